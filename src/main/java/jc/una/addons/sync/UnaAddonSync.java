/*
 * Builds the main window and hosts state that the client and server tabs share. The window has the
 * addon folder picker at the top, the Client and Server tabs in the middle and a read-only status
 * line at the bottom. A tray icon toggles the window's visibility when clicked; if the tray
 * refuses the icon, the AWTException is ignored and the window works without it. The panels save
 * their settings through the one Preferences node returned by getPreferences. They report progress
 * through setStatus, or through setFrequentStatus for fast-repeating updates.
 */
package jc.una.addons.sync;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import jc.una.addons.sync.tools.ClientPanel;
import jc.una.addons.sync.tools.LocationPanel;
import jc.una.addons.sync.tools.ServerPanel;

public class UnaAddonSync extends JFrame
{
	private static final long serialVersionUID = 5459231754230009572L;
	
	public static final int VERSION = 1;
	public static final String TITLE = "UNA Addons Sync v" + VERSION;
	/**
	 * Set by main when any argument contains "server" (for example "--server" or "myserver"), and
	 * read only in the constructor to make the window a utility window.
	 */
	public static boolean sIsServer = false;
	
	
	public static void main(String[] args)
	{
		for(String a : args)
		{
			if(a.contains("server"))
			{
				sIsServer = true;
			}
		}
		new UnaAddonSync();
	}
	
	
	

	private final LocationPanel gPanAddonsLocation;
	private JTextField gTxtStatus;
	private final Preferences mPrefs = Preferences.userNodeForPackage(getClass());
	/**
	 * Starts at 0, so the first frequent status is always shown.
	 */
	private long mLastStatusUpdateMs;
	
	public UnaAddonSync()
	{
		ImageIcon icon = new ImageIcon(getClass().getResource("res/favicon.png"));
		setIconImage(icon.getImage());
		if(sIsServer)
		{
			setType(Window.Type.UTILITY);
		}

		try
		{
			SystemTray tray = SystemTray.getSystemTray();

			Dimension size = tray.getTrayIconSize();
			// Redraws the favicon scaled to the tray's icon size, because the tray expects an
			// image of exactly that size.
			BufferedImage i = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			i.getGraphics().drawImage(icon.getImage(), 
					0, 
					0, 
					size.width, 
					size.height, 
					null);
			

			TrayIcon trayIcon = new TrayIcon(i);
			trayIcon.setToolTip(TITLE);

			trayIcon.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent pE)
				{
					gTray_click();
				}
			});

			tray.add(trayIcon);
		}
		catch (AWTException e)
		{
		}

		JPanel p = new JPanel(new BorderLayout());
		p.add(gPanAddonsLocation = new LocationPanel("Addon Location: "), BorderLayout.NORTH);
		add(p, BorderLayout.NORTH);

		JTabbedPane tp = new JTabbedPane();
		tp.addTab("Client", new ClientPanel(this));
		tp.addTab("Server", new ServerPanel(this));
		add(tp);
		
		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(new JLabel("Status: "), BorderLayout.WEST);
		p1.add(gTxtStatus = new JTextField());
		gTxtStatus.setEditable(false);
		add(p1, BorderLayout.SOUTH);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		
		// Passing null makes the overridden setTitle show the bare TITLE.
		setTitle(null);
		setVisible(true);
	}
	

	protected void gTray_click()
	{
		setVisible(! isVisible());
	}


	public String getAddonsFolder()
	{
		return convertToPath(gPanAddonsLocation.getText());
	}


	public Preferences getPreferences()
	{
		return mPrefs;
	}


	public void setStatus(String pStatus)
	{
		gTxtStatus.setText(pStatus);
	}


	/**
	 * To decrease updating, so it can really load a bit.
	 * 
	 * @param pStatus
	 */
	public void setFrequentStatus(String pStatus)
	{
		long now = System.currentTimeMillis();
		// Drops any update less than 300 ms after the last shown one. For example, calls at 1000,
		// 1200 and 1350 ms show the first and the third, since 200 < 300 and 350 ≥ 300. A dropped
		// text is lost, not queued.
		if(Math.abs(now - mLastStatusUpdateMs) < 300)
		{
			return;
		}
		mLastStatusUpdateMs = now;
		gTxtStatus.setText(pStatus);
	}


	@Override
	public void setTitle(String pTitle)
	{
		String title = pTitle == null ?
			TITLE : 
			TITLE + ": " + pTitle;
		super.setTitle(title);
	}
	
	
	/**
	 * Adds a trailing separator so callers can append a file name directly: "C:\addons" becomes
	 * "C:\addons\", while "/a/" stays unchanged.
	 */
	private static String convertToPath(String pPath)
	{
		String sep = System.getProperty("file.separator");
		String ret = pPath;
		if(ret.endsWith(sep) == false)
		{
			ret += sep;
		}
		return ret;
	}
	
}
