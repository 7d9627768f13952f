package jc.una.addons.sync.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jc.una.addons.sync.UnaAddonSync;

/**
 * Drives real UnaAddonSync windows, as a user would, on a display with a system tray.
 */
public class UnaAddonSyncTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private final List<UnaAddonSync> mWindows = new ArrayList<>();


	@After
	public void tearDown() throws Exception
	{
		for(UnaAddonSync w : mWindows)
		{
			button(w, ServerPanel.class, "Abort").doClick();
			button(w, ClientPanel.class, "Abort").doClick();
			w.dispose();
		}
		for(TrayIcon i : SystemTray.getSystemTray().getTrayIcons())
		{
			SystemTray.getSystemTray().remove(i);
		}
		UnaAddonSync.sIsServer = false;
	}


	@Test
	public void startShowsWindowTabsAndTrayIconAndServerArgumentMakesUtilityWindow() throws Exception
	{
		UnaAddonSync w = window(mTmp.newFolder());
		assertTrue(w.isVisible());
		assertEquals(UnaAddonSync.TITLE, w.getTitle());
		assertEquals(Window.Type.NORMAL, w.getType());
		JTabbedPane tabs = all(w, JTabbedPane.class).get(0);
		assertEquals("Client", tabs.getTitleAt(0));
		assertEquals("Server", tabs.getTitleAt(1));
		assertEquals(UnaAddonSync.TITLE, trayIcon().getToolTip());

		UnaAddonSync.main(new String[] { "--server" });
		for(Frame f : Frame.getFrames())
		{
			if(f instanceof UnaAddonSync && f != w && f.isDisplayable())
			{
				mWindows.add((UnaAddonSync)f);
				assertEquals(Window.Type.UTILITY, f.getType());
				return;
			}
		}
		fail("--server opened no window");
	}


	@Test
	public void trayClickHidesAndShowsWindow() throws Exception
	{
		UnaAddonSync w = window(mTmp.newFolder());
		TrayIcon icon = trayIcon();
		trayClick(icon);
		assertFalse(w.isVisible());
		trayClick(icon);
		assertTrue(w.isVisible());
	}


	@Test
	public void chosenAddonLocationShowsIsUsedAndIsRememberedAndCancelKeepsIt() throws Exception
	{
		UnaAddonSync w = window(null);
		File chosen = mTmp.newFolder("addons");
		choose(w, chooser -> {
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		assertEquals(chosen.toString(), all(w, JTextField.class).get(0).getText());
		assertEquals(chosen + File.separator, w.getAddonsFolder());

		File other = mTmp.newFolder("other");
		choose(w, chooser -> {
			assertEquals(chosen, chooser.getCurrentDirectory());
			chooser.setSelectedFile(other);
			chooser.cancelSelection();
		});
		assertEquals(chosen + File.separator, w.getAddonsFolder());

		UnaAddonSync again = new UnaAddonSync();
		mWindows.add(again);
		assertEquals(chosen + File.separator, again.getAddonsFolder());
	}


	@Test
	public void clientSyncDownloadsWhatDiffersFromServerAndSecondSyncNothing() throws Exception
	{
		File serverDir = mTmp.newFolder("server");
		File clientDir = mTmp.newFolder("client");
		byte[] bytes = new byte[50000];
		new Random(1).nextBytes(bytes);
		File big = file(serverDir, "big.bin", bytes, 1500000000000L);
		file(serverDir, "same.txt", "same".getBytes(), 1500000001000L);
		file(clientDir, "same.txt", "same".getBytes(), 1500000001000L);
		File changed = file(serverDir, "changed.txt", "new".getBytes(), 1500000002000L);
		file(clientDir, "changed.txt", "old".getBytes(), 1400000000000L);
		file(new File(serverDir, "sub"), "nested.txt", "x".getBytes(), 1500000003000L);

		int port = startServer(serverDir);
		UnaAddonSync client = window(clientDir);
		sync(client, "127.0.0.1", port);
		assertEquals(UnaAddonSync.TITLE + ": Client Mode", client.getTitle());

		for(File f : new File[] { big, changed })
		{
			File copy = new File(clientDir, f.getName());
			assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy.toPath()));
			assertEquals(f.lastModified(), copy.lastModified());
		}
		String[] names = clientDir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "big.bin", "changed.txt", "same.txt" }, names);

		// Same name, time and size but other bytes: a second sync must leave it alone.
		File copy = file(clientDir, "changed.txt", "OLD".getBytes(), changed.lastModified());
		sync(client, "127.0.0.1", port);
		assertEquals("OLD", new String(Files.readAllBytes(copy.toPath())));

		UnaAddonSync again = window(clientDir);
		assertEquals("127.0.0.1", fields(again, ClientPanel.class).get(0).getText());
		assertEquals("" + port, fields(again, ClientPanel.class).get(1).getText());
		assertEquals("" + port, fields(again, ServerPanel.class).get(0).getText());
	}


	@Test
	public void serverAbortEndsListeningAndClientAbortStopsSync() throws Exception
	{
		File serverDir = mTmp.newFolder("server");
		File clientDir = mTmp.newFolder("client");
		// The client holds an older file of the same size: an aborted download must not give it
		// the server's time, or the next sync would take it as current.
		for(File dir : new File[] { serverDir, clientDir })
		{
			try(RandomAccessFile f = new RandomAccessFile(new File(dir, "huge.bin"), "rw"))
			{
				f.setLength(256L * 1024 * 1024);
			}
		}
		File old = new File(clientDir, "huge.bin");
		old.setLastModified(1400000000000L);
		int port = startServer(serverDir);
		UnaAddonSync client = window(clientDir);
		fields(client, ClientPanel.class).get(0).setText("127.0.0.1");
		fields(client, ClientPanel.class).get(1).setText("" + port);
		button(client, ClientPanel.class, "Sync").doClick();
		waitFor(() -> status(client).startsWith("Downloading") && status(client).contains("%"));
		button(client, ClientPanel.class, "Abort").doClick();
		// The download stops and leaves neither its temp file nor the server's time behind.
		File temp = new File(clientDir, "huge.bin.unasync.tmp");
		waitFor(() -> temp.exists() == false);
		assertEquals(1400000000000L, old.lastModified());

		// Server Abort stops the running upload too, so the client ends without the new file.
		button(client, ClientPanel.class, "Sync").doClick();
		waitFor(() -> status(client).startsWith("Downloading") && status(client).contains("%"));
		UnaAddonSync server = mWindows.get(0);
		button(server, ServerPanel.class, "Abort").doClick();
		waitFor(() -> status(client).equals("Sync complete."));
		assertEquals(1400000000000L, old.lastModified());

		// The upload's last status hides the abort's, so it is seen on an idle server.
		button(server, ServerPanel.class, "Start server mode").doClick();
		waitFor(() -> status(server).equals("Waiting for connections..."));
		Thread.sleep(200);
		button(server, ServerPanel.class, "Abort").doClick();
		waitFor(() -> status(server).equals("Error: Socket closed"));
	}


	@Test
	public void emptyPortAndMissingServerShowErrors() throws Exception
	{
		UnaAddonSync w = window(mTmp.newFolder());
		fields(w, ServerPanel.class).get(0).setText("");
		button(w, ServerPanel.class, "Start server mode").doClick();
		waitFor(() -> status(w).equals("Error: For input string: \"\""));

		fields(w, ClientPanel.class).get(0).setText("127.0.0.1");
		fields(w, ClientPanel.class).get(1).setText("");
		button(w, ClientPanel.class, "Sync").doClick();
		waitFor(() -> status(w).equals("Error: For input string: \"\""));

		fields(w, ClientPanel.class).get(1).setText("" + freePort());
		button(w, ClientPanel.class, "Sync").doClick();
		waitFor(() -> status(w).equals("Error: Connection refused"));
	}


	@Test
	public void serverRefusesUnsafeNamesAndUnknownRequests() throws Exception
	{
		File serverDir = mTmp.newFolder("server");
		File clientDir = mTmp.newFolder("client");
		file(serverDir, "a..b", "x".getBytes(), 0);
		file(serverDir, "c:d", "x".getBytes(), 0);
		file(new File(serverDir, "sub"), "e", "x".getBytes(), 0);
		int port = startServer(serverDir);
		UnaAddonSync server = mWindows.get(0);

		for(String name : new String[] { "a..b", "c:d" })
		{
			try
			{
				Protocol.requestDownloadFile(new MiniSocket("127.0.0.1", port), new UnaFile(name, 0, 1), clientDir + File.separator, null);
				fail(name + " was served");
			}
			catch(IOException e)
			{
				assertEquals("File download request failed!", e.getMessage());
			}
		}

		MiniSocket s = new MiniSocket("127.0.0.1", port);
		s.OS.writeByte(Protocol.REQ_FILE_DOWNLOAD);
		s.OS.writeUTF("sub//e");
		s.OS.flush();
		assertEquals(Protocol.RESP_FAIL, s.IS.readByte());
		s.close();

		s = new MiniSocket("127.0.0.1", port);
		s.OS.writeByte(99);
		s.OS.flush();
		assertEquals(Protocol.RESP_FAIL, s.IS.readByte());
		s.close();
		waitFor(() -> status(server).equals("Unknown request #99"));
	}


	@Test
	public void clientRefusesNameOutsideFolderBeforeSending() throws Exception
	{
		int port = startServer(mTmp.newFolder("server"));
		UnaAddonSync server = mWindows.get(0);
		File clientDir = mTmp.newFolder("client");
		try
		{
			Protocol.requestDownloadFile(new MiniSocket("127.0.0.1", port), new UnaFile("../x", 0, 1), clientDir + File.separator, null);
			fail("../x was requested");
		}
		catch(IOException e)
		{
			assertEquals("Invalid file name: ../x", e.getMessage());
		}
		Thread.sleep(300);
		assertEquals("Waiting for connections...", status(server));
	}


	// --- helpers ---

	private UnaAddonSync window(File pAddons) throws Exception
	{
		Preferences prefs = Preferences.userNodeForPackage(LocationPanel.class);
		if(pAddons == null)
		{
			prefs.remove("Addon Location: ");
		}
		else
		{
			prefs.put("Addon Location: ", pAddons.toString());
		}
		UnaAddonSync w = new UnaAddonSync();
		mWindows.add(w);
		return w;
	}


	private int startServer(File pAddons) throws Exception
	{
		int port = freePort();
		UnaAddonSync server = window(pAddons);
		fields(server, ServerPanel.class).get(0).setText("" + port);
		button(server, ServerPanel.class, "Start server mode").doClick();
		waitFor(() -> status(server).equals("Waiting for connections..."));
		assertEquals(UnaAddonSync.TITLE + ": Server Mode", server.getTitle());
		// The socket is bound just after the status shows.
		Thread.sleep(200);
		return port;
	}


	private static int freePort() throws IOException
	{
		try(ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}


	private void sync(UnaAddonSync pClient, String pHost, int pPort) throws Exception
	{
		pClient.setStatus("");
		fields(pClient, ClientPanel.class).get(0).setText(pHost);
		fields(pClient, ClientPanel.class).get(1).setText("" + pPort);
		button(pClient, ClientPanel.class, "Sync").doClick();
		waitFor(() -> status(pClient).equals("Sync complete.") || status(pClient).startsWith("Error"));
		assertEquals("Sync complete.", status(pClient));
	}


	private interface ChooserAction
	{
		void run(JFileChooser pChooser);
	}


	private static void choose(UnaAddonSync pWindow, ChooserAction pAction) throws Exception
	{
		Thread click = new Thread(() -> button(pWindow, LocationPanel.class, "...").doClick());
		click.start();
		List<JFileChooser> found = new ArrayList<>();
		waitFor(() -> {
			for(Window w : Window.getWindows())
			{
				if(w.isShowing() && all(w, JFileChooser.class).isEmpty() == false)
				{
					found.add(all(w, JFileChooser.class).get(0));
					return true;
				}
			}
			return false;
		});
		SwingUtilities.invokeAndWait(() -> pAction.run(found.get(0)));
		click.join();
	}


	private static TrayIcon trayIcon()
	{
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		return icons[icons.length - 1];
	}


	private static void trayClick(TrayIcon pIcon)
	{
		for(MouseListener l : pIcon.getMouseListeners())
		{
			l.mouseClicked(new MouseEvent(new JButton(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
		}
	}


	private static File file(File pDir, String pName, byte[] pBytes, long pTime) throws IOException
	{
		pDir.mkdirs();
		File f = new File(pDir, pName);
		Files.write(f.toPath(), pBytes);
		f.setLastModified(pTime);
		return f;
	}


	private static String status(UnaAddonSync pWindow)
	{
		List<JTextField> f = all(pWindow, JTextField.class);
		return f.get(f.size() - 1).getText();
	}


	private static List<JTextField> fields(UnaAddonSync pWindow, Class<? extends Container> pPanel)
	{
		return all(all(pWindow, pPanel).get(0), JTextField.class);
	}


	private static JButton button(Container pWindow, Class<? extends Container> pPanel, String pText)
	{
		for(JButton b : all(all(pWindow, pPanel).get(0), JButton.class))
		{
			if(b.getText().equals(pText))
			{
				return b;
			}
		}
		throw new AssertionError("no button " + pText);
	}


	private static <T> List<T> all(Component pRoot, Class<T> pType)
	{
		List<T> ret = new ArrayList<>();
		if(pType.isInstance(pRoot))
		{
			ret.add(pType.cast(pRoot));
		}
		if(pRoot instanceof Container)
		{
			for(Component c : ((Container)pRoot).getComponents())
			{
				ret.addAll(all(c, pType));
			}
		}
		return ret;
	}


	private static void waitFor(Callable<Boolean> pCondition) throws Exception
	{
		for(int i = 0; i < 200; i++)
		{
			if(pCondition.call())
			{
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
