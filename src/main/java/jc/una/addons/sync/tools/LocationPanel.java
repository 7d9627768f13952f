/*
 * Labelled, read-only path field with a "..." button that opens a directory chooser. The chosen
 * folder is stored in this package's preference node under the label text, and the constructor
 * restores it from there. Callers read the path through getText.
 */
package jc.una.addons.sync.tools;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LocationPanel extends JPanel
{
	private static final long serialVersionUID = 4383445174497085881L;
	private final JTextField gTxtPath;
	/**
	 * Keyed by mTitle, so panels with the same label share one stored path.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(getClass());
	private final String mTitle;

	public LocationPanel(String pTitle)
	{
		mTitle = pTitle;
		setLayout(new BorderLayout());
		add(new JLabel(pTitle), BorderLayout.WEST);
		add(gTxtPath = new JTextField());
		gTxtPath.setEditable(false);
		JButton b = new JButton("...");
		b.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				gBtnSelect_Click();
			}
		});
		add(b, BorderLayout.EAST);
		gTxtPath.setText(prefs.get(mTitle, null));
	}
	
	
	protected void gBtnSelect_Click()
	{
		JFileChooser jfc = new JFileChooser(gTxtPath.getText());
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = jfc.showOpenDialog(this);
		File ret = jfc.getSelectedFile();
		// A folder clicked before Cancel stays selected, so the answer, not ret, tells a cancel.
		if(result != JFileChooser.APPROVE_OPTION)
		{
			//dialog was cancelled.
			return;
		}
		String selPath = ret.toString();
		gTxtPath.setText(selPath);
		// Saved only after an approved choice, so a cancel keeps both the field and the stored
		// value.
		prefs.put(mTitle, selPath);
	}


	public String getText()
	{
		return gTxtPath.getText();
	}
}
