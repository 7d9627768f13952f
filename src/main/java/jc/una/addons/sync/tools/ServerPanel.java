/*
 * Server tab: saves the port as "s-port", then on Start runs runServer on a background thread.
 * runServer opens a ServerSocket and accepts connections in a loop, giving each one its own
 * handler thread. Each connection serves one request: the file list of the addon folder, the bytes
 * of one named file, or RESP_FAIL for an unknown code. Abort clears mMayRun and closes the
 * listening socket.
 */
package jc.una.addons.sync.tools;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jc.una.addons.sync.UnaAddonSync;

public final class ServerPanel extends JPanel
{
	private static final long serialVersionUID = -3139403126098482212L;

	private final JTextField gTxtPort;
	protected final UnaAddonSync mParent;
	private ServerSocket mSocket;
	protected volatile boolean mMayRun;

	public ServerPanel(UnaAddonSync pParent)
	{
		mParent = pParent;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel("Listen on port: "), BorderLayout.WEST);
		p.add(gTxtPort = new JTextField());
		add(p);
		
		JPanel p1 = new JPanel(new BorderLayout());
		JButton b = new JButton("Abort");
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent pE)
			{
				gBtnAbort_click();
			}
		});
		p1.add(b, BorderLayout.WEST);
		
		JButton b1 = new JButton("Start server mode");
		b1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent pE)
			{
				gBtnStart_click();
			}
		});
		p1.add(b1);

		add(p1);
		
		Preferences prefs = mParent.getPreferences();
		gTxtPort.setText(prefs.get("s-port", null));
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


	protected void gBtnStart_click()
	{
		Preferences prefs = mParent.getPreferences();
		prefs.put("s-port", gTxtPort.getText());
		
		mParent.setTitle("Server Mode");
		new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				runServer();
			}
		}, "sync").start();
	}

	
	
	protected void runServer()
	{
		mMayRun = true;
		try
		{
			mParent.setStatus("Waiting for connections...");
			
			int port = Integer.parseInt(gTxtPort.getText());
			mSocket = new ServerSocket(port);
			// mMayRun is only checked after accept returns; closing the socket in Abort is what
			// unblocks accept, which then throws into the catch.
			while(mMayRun)
			{
				Socket s = mSocket.accept();
				handleSocket(s);
			}
		}
		catch(Exception e)
		{
			mParent.setStatus("Error: " + e.getLocalizedMessage());
		}
	}


	private void handleSocket(Socket pSocket)
	{
		new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				runHandleSocket(pSocket);
			}
		}, "socket handler").start();
	}


	protected void runHandleSocket(Socket pSocket)
	{
		try
		{
			// The input stream is built first because the client sends its header before reading.
			// Resources close in reverse order: oos, ois, then the socket.
			try (Socket s = pSocket;
					ObjectInputStream ois = new ObjectInputStream(pSocket.getInputStream());
					ObjectOutputStream oos = new ObjectOutputStream(pSocket.getOutputStream()))
			{
				byte op = ois.readByte();
				switch(op)
				{
				case Protocol.REQ_FILES_LIST:
					mParent.setStatus("Hanlding file list");
					//stream the file data objects to client:
					ArrayList<UnaFile> files = SharedTool.readLocalFiles(mParent.getAddonsFolder());
					Protocol.replyFiles(oos, files);
					mParent.setStatus("Done.");
					break;
				case Protocol.REQ_FILE_DOWNLOAD:
					mParent.setStatus("Hanlding file upload");
					//stream the file data itself to client:
					String fileName = ois.readUTF();
					// The addon folder already ends with a separator, so the name is appended to
					// it directly.
					File file = new File(mParent.getAddonsFolder() + fileName);
					//safety checks if someone is trying to fool us:
					if(fileName.contains("..") ||
							fileName.contains(":") ||
							fileName.contains("//"))
					{
						// A null file makes replyDownloadFile answer RESP_FAIL; for example,
						// "../x" or "C:x" are refused this way.
						file = null;
					}
					ITransferListener listener = new ITransferListener()
					{
						@Override
						public boolean iTransferListener_progress(long pDone, long pTotal)
						{
							// KB values use integer division: 1536 bytes shows as 1.
							mParent.setStatus("Uploading " + fileName + ": " + pDone / 1024 + " / " + pTotal / 1024 + " KB");
							// The server's Abort also stops uploads in progress, since the
							// transfer breaks when this returns false.
							return mMayRun;
						}
					};
					Protocol.replyDownloadFile(oos, file, listener);
					mParent.setStatus("Done.");
					break;
				default:
					oos.writeByte(Protocol.RESP_FAIL);
					mParent.setStatus("Unknown request #" + op);
					break;
				}
			}
		}
		catch(EOFException e)
		{
			//socket was closed by client.
		}
		catch(IOException e)
		{
			// Other I/O errors are only printed; the status line is not updated.
			e.printStackTrace();
		}
	}
}
