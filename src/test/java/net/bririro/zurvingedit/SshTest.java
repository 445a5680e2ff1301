/*
 * Runs an embedded Apache SSHD SFTP server rooted at a temporary folder that holds a docs folder
 * with one file, a.txt, and a symbolic link latest to docs, with one account and password. Helpers
 * fill the SSH browser's connection fields, select or double-click list entries and type a save
 * name. Each test drives open, save, save as, cancel or close through the editor's ssh menu items.
 * allClosed waits until the server has no open sessions, which checks that every operation closes
 * its connection.
 */
package net.bririro.zurvingedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.sun.autocomplete.Java2sAutoTextField;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import net.bririro.zurvingedit.ssh.SSHBrowser;
import net.bririro.zurvingedit.ssh.ServerInfoPanel;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ssh menu against an embedded SFTP server on port 22 of the loopback address, as JSch
 * connects to port 22.
 */
public class SshTest extends EditorTestSupport {

	private static final String HOST = "127.0.0.1";
	private SshServer server;
	private File root;

	@Before
	public void startServer() throws Exception {
		root = tmp.newFolder("remote");
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/inner.txt").toPath(), "inner text".getBytes());
		Files.write(new File(root, "a.txt").toPath(), "alpha".getBytes());
		// The link target is relative, so it resolves to docs inside the same remote folder.
		Files.createSymbolicLink(new File(root, "latest").toPath(), new File("docs").toPath());
		server = SshServer.setUpDefaultServer();
		server.setHost(HOST);
		server.setPort(22);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only this one user and password pair is accepted, so any other password fails to
		// authenticate, which wrongPasswordIsReported relies on.
		server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// The remote folder appears as the server's root, so listings show its entries and saves
		// land in it.
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.start();
		// only the test answers host keys itself; the program keeps asking
		JSch.setConfig("StrictHostKeyChecking", "no");
	}

	@After
	public void stopServer() throws Exception {
		server.stop(true);
	}

	/** Waits until the server has no SSH session left open. */
	private void allClosed() {
		waitFor(() -> server.getActiveSessions().isEmpty());
	}

	private static String remote(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static SSHBrowser browser() {
		return waitFor(() -> find(SSHBrowser.class, b -> true));
	}

	private static void connect(SSHBrowser b, String password) {
		edt(() -> {
			ServerInfoPanel info = find(b, ServerInfoPanel.class, p -> true);
			find(info, Java2sAutoTextField.class, f -> true).setText(HOST);
			// Comparing the exact class skips subclasses such as JPasswordField, so the plain user
			// field is the one filled.
			find(info, JTextField.class, f -> f.getClass() == JTextField.class).setText("user");
			find(info, JPasswordField.class, f -> true).setText(password);
			button(b, "connect").doClick();
		});
	}

	private static JButton button(SSHBrowser b, String text) {
		return find(b, JButton.class, x -> text.equals(x.getText()));
	}

	/** The names listed, once the list holds the given one. */
	@SuppressWarnings("unchecked")
	private static List<String> listed(SSHBrowser b, String name) {
		// The listing arrives some time after connecting, so this polls until the name is present,
		// then gives all names in list order.
		return waitFor(() -> {
			ListModel<LsEntry> model = find(b, JList.class, l -> true).getModel();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < model.getSize(); i++)
				names.add(model.getElementAt(i).getFilename());
			return names.contains(name) ? names : null;
		});
	}

	@SuppressWarnings("unchecked")
	private static void select(SSHBrowser b, String name, int clicks) {
		listed(b, name);
		edt(() -> {
			JList<LsEntry> list = find(b, JList.class, l -> true);
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (list.getModel().getElementAt(i).getFilename().equals(name))
					list.setSelectedIndex(i);
			// After selecting, a MOUSE_CLICKED with click count 2 is how the list enters a folder
			// or opens a file.
			if (clicks == 2)
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
		});
	}

	private static void saveAs(SSHBrowser b, String name) {
		edt(() -> {
			// The save name field is told apart from the host and user fields by being visible and
			// outside the server info panel.
			find(b, JTextField.class, f -> f.isVisible() && SwingUtilities.getAncestorOfClass(ServerInfoPanel.class, f) == null)
					.setText(name);
			button(b, "save").doClick();
		});
	}

	private BririroEdit openInner() {
		BririroEdit frame = start();
		click(frame, "open from ssh");
		SSHBrowser b = browser();
		connect(b, "secret");
		List<String> names = listed(b, "docs");
		// Once . and .. are dropped, the link latest must sort after a.txt among the files, not
		// with the folders.
		names.removeAll(Arrays.asList(".", ".."));
		// folders first
		assertEquals(Arrays.asList("docs", "a.txt", "latest"), names);
		select(b, "docs", 2);
		listed(b, "inner.txt");
		// the new listing clears the selection, and open waits for one
		waitFor(() -> !button(b, "open").isEnabled());
		select(b, "inner.txt", 1);
		edt(() -> {
			button(b, "open").doClick();
		});
		// The opened file becomes a second tab named after it, and its session must be closed once
		// it has loaded.
		waitFor(() -> tabs(frame).getTabCount() == 2 && "inner.txt".equals(tabs(frame).getTitleAt(1)));
		loaded(frame, "inner text");
		allClosed();
		return frame;
	}

	@Test
	public void openFromSshListsEntersFoldersAndOpens() throws Exception {
		openInner();
		// Connecting must store the host in .zurvingedit.json in the temporary home.
		assertTrue(remote(new File(tmp.getRoot(), ".zurvingedit.json")).contains(HOST));
	}

	@Test
	public void doubleClickFollowsALinkToAFolder() {
		BririroEdit frame = start();
		click(frame, "open from ssh");
		SSHBrowser b = browser();
		connect(b, "secret");
		// Double-clicking the link enters docs as a folder would, and double-clicking inner.txt
		// there opens it without the open button.
		select(b, "latest", 2);
		select(b, "inner.txt", 2);
		loaded(frame, "inner text");
	}

	@Test
	public void saveToSshWritesBackOrAsksForANewFile() throws Exception {
		BririroEdit frame = openInner();
		// The assertion expects Xinner text, so the caret is at the start after loading. save to
		// ssh then writes back to the same remote path without showing the browser.
		type(panel(frame), "X");
		click(frame, "save to ssh");
		waitFor(() -> "Xinner text".equals(remote(new File(root, "docs/inner.txt"))) && !panel(frame).progress.isVisible());
		click(frame, "new");
		type(panel(frame), "fresh");
		// A new document has no remote path, so save to ssh shows the browser. Only connect is
		// pressed, so the browser must still hold the earlier connection details.
		click(frame, "save to ssh");
		SSHBrowser b = browser();
		edt(() -> button(b, "connect").doClick());
		listed(b, "a.txt");
		saveAs(b, "new.txt");
		File created = new File(root, "new.txt");
		waitFor(() -> created.exists() && "fresh".equals(remote(created)) && "new.txt".equals(tabs(frame).getTitleAt(2))
				&& !panel(frame).progress.isVisible());
		allClosed();
	}

	@Test
	public void saveAsToSshWritesTheChosenFile() throws Exception {
		BririroEdit frame = start();
		type(panel(frame), "copy");
		click(frame, "save as to ssh");
		SSHBrowser b = browser();
		connect(b, "secret");
		select(b, "a.txt", 1);
		// Saving under the selected name a.txt must replace alpha with copy.
		saveAs(b, "a.txt");
		waitFor(() -> "copy".equals(remote(new File(root, "a.txt"))) && !panel(frame).progress.isVisible());
	}

	@Test
	public void cancelOrClosingTheBrowserEndsItsConnection() {
		BririroEdit frame = start();
		for (String how : new String[] { "cancel", "close" }) {
			click(frame, "open from ssh");
			SSHBrowser b = browser();
			connect(b, "secret");
			listed(b, "a.txt");
			// Both cancel and a window-closing event must hide the browser and end its session on
			// the server.
			if (how.equals("cancel"))
				edt(() -> button(b, "cancel").doClick());
			else
				edt(() -> b.dispatchEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING)));
			waitFor(() -> !b.isShowing());
			allClosed();
		}
	}

	@Test
	public void rememberedServerIsOfferedAfterARestart() throws Exception {
		openInner();
		// closeWindows disposes every window, so the next start must read the saved host back from
		// the settings file in the temporary home.
		closeWindows();
		BririroEdit frame = start();
		click(frame, "open from ssh");
		SSHBrowser b = browser();
		Java2sAutoTextField field = onEdt(() -> find(b, Java2sAutoTextField.class, f -> true));
		edt(() -> {
			// Typing the host's first character must complete the rest of the remembered host and
			// leave the completed part selected.
			field.replaceSelection("1");
			assertEquals(HOST, field.getText());
			assertEquals(HOST.substring(1), field.getSelectedText());
		});
	}

	@Test
	public void wrongPasswordIsReported() {
		BririroEdit frame = start();
		click(frame, "open from ssh");
		connect(browser(), "wrong");
		// A refused password must reach an option pane whose title holds the JSch exception's
		// class name.
		assertEquals("Error: com.jcraft.jsch.JSchException", answer(null));
	}
}
