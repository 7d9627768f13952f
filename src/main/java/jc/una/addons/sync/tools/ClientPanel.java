/*
 * Client tab: restores the host and port from the shared preferences, and on Sync saves them and
 * starts a background thread running runSync. That thread fetches the server's file list, reads
 * the local addon folder, and downloads every server file the local list lacks. Each protocol
 * request opens its own MiniSocket; the socket opened first in mSocket only gets closed. Abort
 * clears mMayRun, which runSync checks between steps and the progress listener returns, so a
 * running download stops too.
 */
package jc.una.addons.sync.tools;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jc.una.addons.sync.UnaAddonSync;

public final class ClientPanel extends JPanel
{
	private static final long serialVersionUID = -3139403126098482212L;

	private final JTextField gTxtServer;
	private final JTextField gTxtPort;
	protected final UnaAddonSync mParent;
	private Socket mSocket;
	/**
	 * Written by Abort on the event thread and read on the sync thread, hence volatile.
	 */
	protected volatile boolean mMayRun;

	public ClientPanel(UnaAddonSync pParent)
	{
		mParent = pParent;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel("Server: "), BorderLayout.WEST);
		p.add(gTxtServer = new JTextField());
		add(p);
		
		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(new JLabel("Port: "), BorderLayout.WEST);
		p1.add(gTxtPort = new JTextField());
		add(p1);
		
		JPanel p2 = new JPanel(new BorderLayout());
		JButton b = new JButton("Abort");
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent pE)
			{
				gBtnAbort_click();
			}
		});
		p2.add(b, BorderLayout.WEST);
		
		JButton b1 = new JButton("Sync");
		b1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent pE)
			{
				gBtnSync_click();
			}
		});
		p2.add(b1);

		add(p2);
		
		Preferences prefs = mParent.getPreferences();
		gTxtServer.setText(prefs.get("c-host", null));
		// A missing key yields null, which leaves the field empty on first use.
		gTxtPort.setText(prefs.get("c-port", null));
	}
	
	
	protected void gBtnAbort_click()
	{
		mMayRun = false;
		if(mSocket != null)
		{
			try
			{
				mSocket.close();
			}
			catch (IOException e)
			{
			}
		}
	}


	protected void gBtnSync_click()
	{
		Preferences prefs = mParent.getPreferences();
		prefs.put("c-host", gTxtServer.getText());
		prefs.put("c-port", gTxtPort.getText());
		
		mParent.setTitle("Client Mode");
		new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				runSync();
			}
		}, "sync").start();
	}


	protected void runSync()
	{
		// Set on the sync thread, so an Abort pressed before this line runs is overwritten.
		mMayRun = true;
		try
		{
			//connect:
			mParent.setStatus("Connecting...");
			
			String host = gTxtServer.getText();
			// A non-numeric port throws NumberFormatException, which the catch below shows as
			// "Error: …".
			int port = Integer.parseInt(gTxtPort.getText());
			mSocket = new Socket(host, port);
			
			if(mMayRun == false)
			{
				//aborted by user.
				return;
			}
			
			//get server file list:
			mParent.setStatus("Reading server file list...");
			ArrayList<UnaFile> serverFiles = Protocol.requestFiles(new MiniSocket(host, port));
			
			if(mMayRun == false)
			{
				//aborted by user.
				return;
			}
			
			//get local file list:
			mParent.setStatus("Reading local files...");
			ArrayList<UnaFile> localFiles = SharedTool.readLocalFiles(mParent.getAddonsFolder());
				
			if(mMayRun == false)
			{
				//aborted by user.
				return;
			}
			
			//compare files:
			mParent.setStatus("comparing files...");
			ArrayList<UnaFile> missingFiles = new ArrayList<>();
			long tmpTotalBytes = 0;
			for(UnaFile sf : serverFiles)
			{
				// A server file counts as present when the local list holds an equal UnaFile; what
				// equality compares is defined by UnaFile.
				if(localFiles.contains(sf))
				{
					//seems we already have that file, so skip.
					continue;
				}
				missingFiles.add(sf);
				tmpTotalBytes += sf.Size;
			}
			
			if(mMayRun == false)
			{
				//aborted by user.
				return;
			}


			mParent.setStatus("Downloading files...");

			final long totalBytes = tmpTotalBytes;
			long doneBytes = 0;

			String parentFolder = mParent.getAddonsFolder();

			final DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);

			//download files:
			for(UnaFile mf : missingFiles)
			{
				// Bytes finished before this file, copied into a final local so the listener can
				// use it. With a 1000-byte total, 600 bytes done earlier and pDone 200, the status
				// shows 80 %.
				final long tmpDone = doneBytes;
				Protocol.requestDownloadFile(new MiniSocket(host, port), mf, parentFolder, new ITransferListener()
				{	
					@Override
					public boolean iTransferListener_progress(long pDone, long pTotal)
					{
						float perc = (tmpDone + pDone) * 100.0f / totalBytes;
						mParent.setFrequentStatus("Downloading " + df.format(perc) + " % " + mf.Name + "...");
						// Returning false here makes the transfer stop, so Abort takes effect in
						// the middle of a file.
						return mMayRun;
					}
				});
				
				// Counts the file's listed size, not the bytes actually received.
				doneBytes += mf.Size;
				
				if(mMayRun == false)
				{
					//aborted by user.
					return;
				}
			}
			
			if(mMayRun == false)
			{
				//aborted by user.
				return;
			}

			mSocket.close();
			mParent.setStatus("Sync complete.");
		}
		catch(Exception e)
		{
			mParent.setStatus("Error: " + e.getLocalizedMessage());
			// Closes the unused connection, which only the success path closes itself.
			gBtnAbort_click();
		}
	}
}
