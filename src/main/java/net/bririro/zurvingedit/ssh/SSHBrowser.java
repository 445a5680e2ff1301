/*
 * Modal dialog for browsing a remote host over SFTP and choosing a file to open or a name to save
 * under. The connect button starts ConnectThread, which opens a session and channel kept in the
 * dialog's fields and lists the starting directory. Selections, double clicks and the open button
 * then start ProcessFileThread, which resolves links and either lists a directory or builds an
 * SFTPDocument. Each path that produces a document closes the browser's connection, stores the
 * document and disposes the dialog. Cancel or closing the window stops a pending connect and
 * disconnects instead.
 */
package net.bririro.zurvingedit.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.bririro.zurvingedit.ZESettings;
import net.bririro.zurvingedit.BririroEdit;

import org.apache.log4j.Logger;

public class SSHBrowser extends JDialog implements ActionListener,
		ListSelectionListener, MouseListener {

	private ServerInfoPanel serverinfo = null;
	private ViewPanel viewPanel = null;

	/**
	 * jsch, connectThread, client and session are written by ConnectThread and used by listing,
	 * saving and disconnect; client and session stay null until a connect has run.
	 */
	private JSch jsch = null;
	private ConnectThread connectThread = null;
	private ChannelSftp client = null;
	private Session session = null;
	private JButton open = null;
	/**
	 * Absolute remote directory on display, taken from pwd after each listing; new paths are built
	 * as curpath + "/" + name.
	 */
	private String curpath = "";
	private JPanel south = null;
	private JButton cancel = null;

	/**
	 * Result for the caller; it stays null when the dialog is cancelled or closed.
	 */
	private SFTPDocument data = null;
	/**
	 * Visible only when saving; in open mode it still holds the selected name, which is passed on
	 * to ProcessFileThread.
	 */
	private JTextField filenamebox;

	private Logger logger = null;

	public SSHBrowser(JFrame parent, Image icon, boolean saving, String host,
			String username, String password, ZESettings settings) {
		// Modal, so the setVisible(true) at the end of the constructor blocks until the dialog is
		// disposed, and getData can be read right after construction.
		super(parent, true);
		logger = Logger.getLogger(getClass());
		setTitle("SSH Browser");
		setSize(480, 320);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the 480 by 320 window; on a 1920 by 1080 screen, for example, it lands at (720,
		// 380).
		setLocation(
				d.width / 2 - getSize().width / 2,
				d.height / 2 - getSize().height / 2);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the connection as cancel does.
				disconnect(true);
			}
		});
		setResizable(false);
		// The panels must exist before setInfo fills the server fields.
		buildUI(saving, settings);
		setInfo(host, username, password);
		setVisible(true);
	}

	private void buildUI(boolean saving, ZESettings settings) {
		logger.debug("building ui");
		JPanel panel = new JPanel();
		panel.setOpaque(true);
		panel.setLayout(new BorderLayout());

		serverinfo = new ServerInfoPanel(this, settings.getServerList());
		panel.add(serverinfo, BorderLayout.NORTH);

		viewPanel = new ViewPanel();
		viewPanel.addListSelectionListener(this);
		viewPanel.addMouseListener(this);
		panel.add(viewPanel, BorderLayout.CENTER);

		// The content pane is replaced first so that the later add of the south bar lands in this
		// BorderLayout panel.
		setContentPane(panel);

		south = new JPanel();
		south.setLayout(new BorderLayout());
		JPanel south2 = new JPanel();
		south2.setLayout(new BorderLayout());

		// The button label selects the mode, and actionPerformed tests it against "save".
		if (saving) {
			open = new JButton("save");
		} else {
			open = new JButton("open");
		}
		open.addActionListener(this);
		// Disabled until an entry is selected or, in save mode, until a connect succeeds.
		open.setEnabled(false);

		cancel = new JButton("cancel");
		cancel.addActionListener(this);

		filenamebox = new JTextField();
		filenamebox.setVisible(saving);

		south2.add(cancel, BorderLayout.WEST);
		south2.add(open, BorderLayout.EAST);

		south.add(south2, BorderLayout.EAST);
		south.add(filenamebox, BorderLayout.CENTER);

		add(south, BorderLayout.SOUTH);

	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		JButton button = (JButton) arg0.getSource();

		if (button.equals(open)) {
			LsEntry e = viewPanel.getSelectedValue();
			if (button.getText().equals("save")) {
				// An empty name is rejected with an error, and the dialog stays open.
				if ("".equals(filenamebox.getText())) {
					BririroEdit.showError("empty file name",
							"you must enter a file name");
				} else {
					String path = curpath + "/" + filenamebox.getText();
					try {
						Vector<LsEntry> v = new Vector<LsEntry>();
						// A failing ls, as for a missing file, is swallowed and leaves the vector
						// empty, which counts as "does not exist".
						try {
							v = client.ls(path);
						} catch (SftpException e2) { }
						if (v.size() == 0) {
							// Creates the file empty by opening and closing an upload stream, then
							// lists it to get the entry for the document.
							OutputStream out = client.put(path);
							out.close();
							v = client.ls(path);
						}
						e = v.get(0);
						SFTPDocument doc = new SFTPDocument(
								serverinfo.getHostname(),
								serverinfo.getUsername(),
								serverinfo.getPassword(), curpath, e,
								filenamebox.getText());
						// The browser's connection is closed before dispose; the document connects
						// on its own for each read and write.
						client.disconnect();
						session.disconnect();
						this.data = doc;
						this.dispose();
					} catch (SftpException e1) {
						BririroEdit.showError(e1);
					} catch (IOException e1) {
						BririroEdit.showError(e1);
					}
				}
			} else {
				// Opening runs on its own thread, off the event thread that called this listener.
				new ProcessFileThread(e, filenamebox.getText(), this).start();
			}
		} else if (button.equals(serverinfo.getConnectButton())) {
			// The connect button belongs to ServerInfoPanel, which registered this dialog as its
			// listener.
			connect();
		} else if (button.equals(cancel)) {
			disconnect(true);
			this.dispose();
		}
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
		// A double click opens or enters the selected entry in both modes, save mode included.
		if (arg0.getClickCount() == 2) {
			LsEntry e = viewPanel.getSelectedValue();
			new ProcessFileThread(e, filenamebox.getText(), this).start();
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
	}

	private void connect() {
		String user = serverinfo.getUsername();
		String pass = serverinfo.getPassword();
		String hostname = serverinfo.getHostname();

		// Reads the current field values; each press starts a new thread and replaces the
		// reference that disconnect stops.
		connectThread = new ConnectThread(hostname, user, pass);
		connectThread.start();
	}

	public SFTPDocument getData() {
		return data;
	}

	@SuppressWarnings("deprecation")
	private void disconnect(boolean force) {
		if (connectThread != null && force) {
			// Only a forced disconnect stops the connecting thread and closes the channel and the
			// session; otherwise only the panel fields are re-enabled.
			connectThread.stop();
			if (client != null) {
				client.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
		// The server fields are re-enabled in every case.
		serverinfo.setConnecting(false);
	}

	private void listFiles(String path) {
		try {
			// The directory is changed first so that "." lists it and pwd returns its absolute
			// path.
			client.cd(path);

			@SuppressWarnings("unchecked")
			Vector<LsEntry> entries = client.ls(".");
			// Directories first, then by filename.
			Collections.sort(entries, new SFTPDirectorEntryComparitor());
			curpath = client.pwd();
			this.viewPanel.setData(curpath, entries);
		} catch (SftpException e) {
			// On failure, curpath and the shown list stay as they were.
			BririroEdit.showError(e);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent arg0) {
		if (viewPanel.selectionCount() > 0) {
			open.setEnabled(true);
			// The selected name is copied into the box, so saving targets the selected file unless
			// the name is edited.
			filenamebox.setText(viewPanel.getSelectedValue().getFilename());
		} else {
			// With nothing selected, the button stays enabled in save mode, where a typed name is
			// enough, and is disabled in open mode.
			open.setEnabled(filenamebox.isVisible());
		}
	}

	/**
	 * Worker for one chosen entry; name is the filename box text at the moment of the click.
	 */
	private class ProcessFileThread extends Thread {
		private SSHBrowser parent = null;
		private LsEntry entry = null;
		private String name = null;

		public ProcessFileThread(LsEntry entry, String name, SSHBrowser parent) {
			this.parent = parent;
			this.name = name;
			this.entry = entry;
		}

		public void run() {
			try {
				processFile(entry, name);
			} catch (IOException e) {
				BririroEdit.showError(e);
			}
		}

		@SuppressWarnings("unchecked")
		private void processFile(LsEntry entry, String name) throws IOException {
			// The ticker shows while the entry is being resolved.
			serverinfo.setBusy(true);
			LsEntry tfile = entry;
			try {
				// follow symbolic links until a non-link entry is reached
				while (tfile.getAttrs().isLink()) {
					String tpath = curpath + "/" + tfile.getFilename();
					// Collapses doubled slashes in curpath; for example, "//home" becomes "/home".
					curpath = curpath.replaceAll("\\/\\/", "/");
					logger.debug("tfile path: " + tpath);
					tpath = client.readlink(tpath);
                    // A relative link target is resolved against the current directory; for
                    // example, "docs" in "/home/u" becomes "/home/u/docs".
                    if (tpath.charAt(0) != '/') {
                            tpath = curpath + "/" + tpath;
                    }
					logger.debug("new path: " + tpath);
					
					Vector<LsEntry> entries = client.ls(tpath);
					
					// A listing whose first name is "." is read as a directory's contents, so the
					// directory's own entry is looked up by name in its parent's listing instead.
					if (entries.get(0).getFilename().equals(".")) {
						// A trailing slash is removed so that the last path part is the directory
						// name; for example, "/home/u/docs/" gives the name "docs" in "/home/u".
						if (tpath.charAt(tpath.length() - 1) == '/') {
							logger.debug("path ends with a /... truncating");
							tpath = tpath.substring(0, tpath.length() - 1);
						}
						String fname = tpath.substring(tpath.lastIndexOf("/") + 1,
                                tpath.length());
						logger.debug("searching for filename: " + fname);
						String searchPath = tpath.substring(0, tpath.lastIndexOf("/"));
						// A target directly under root, such as "/etc", leaves an empty parent,
						// which becomes "/".
						if (searchPath.equals("")) {
							searchPath = "/";
						}
						logger.debug("searching in: " + searchPath);
						entries = client.ls(searchPath);
						Iterator<LsEntry> i = entries.iterator();
						
						boolean found = false;
						
						while (i.hasNext() && !found) {
							LsEntry item = i.next();
							logger.debug(item.getFilename());
							if (item.getFilename().equals(fname)) {
								logger.debug("found: " + item.getFilename());
								tfile = item;
								// curpath moves to the target's parent so later paths are built
								// from there.
								curpath = searchPath;
								found = true;
							}
						}
						
					} else {
						// For a file target, the listing's first entry is taken as the file's own
						// entry.
						tfile = entries.get(0);	
					} 
					logger.debug(tfile.getFilename());
				}
			} catch (SftpException e) {
				// On an SFTP error the loop stops, and the last entry reached is used as it is.
				logger.error(e.getMessage(), e);
			}

			if (tfile.getAttrs().isDir()) {
				// A directory is listed, and the dialog stays open.
				listFiles(curpath + "/" + tfile.getFilename());
			} else {
				SFTPDocument doc = new SFTPDocument(serverinfo.getHostname(),
						serverinfo.getUsername(), serverinfo.getPassword(),
						curpath, tfile, name);
				// Closes the browser's channel and session. The document opens its own session for
				// every read and write.
				client.disconnect();
				session.disconnect();
				data = doc;
				parent.dispose();
			}
			// Also reached after the dialog is disposed in the document branch.
			serverinfo.setBusy(false);
		}
	}

	/**
	 * Runs the connect handshake and first listing off the event thread.
	 */
	private class ConnectThread extends Thread {
		private String host = null;
		private String user = null;
		private String pass = null;

		public ConnectThread(String host, String user, String pass) {
			this.host = host;
			this.pass = pass;
			this.user = user;
		}

		public void run() {
			serverinfo.setBusy(true);
			jsch = new JSch();
			MyUserInfo userInfo = new MyUserInfo(user, pass);
			try {
				session = jsch.getSession(user, host);
				session.setUserInfo(userInfo);
				// Host-key questions and login go through the MyUserInfo callbacks.
				session.connect();
				Channel channel = session.openChannel("sftp");
				channel.connect();

				client = (ChannelSftp) channel;
				// "." lists the directory the server starts in.
				listFiles(".");
				// In save mode the button is enabled at once, since a typed name is enough.
				if (filenamebox.isVisible()) {
					open.setEnabled(true);
				}
			} catch (JSchException e1) {
				BririroEdit.showError(e1);
				logger.error(e1.getMessage(), e1);
			}

			serverinfo.setBusy(false);
		}
	}

	private void setInfo(String host, String username, String pass) {
		// The fields are filled only when all three values are present; otherwise the values are
		// just logged, with the password masked as "****" when it is present.
		if (host == null || username == null || pass == null) {
			logger.debug("previous values: " + host + "," + username + ","
					+ (pass == null ? "null" : "****"));
		} else {
			serverinfo.setUsername(username);
			serverinfo.setPassword(pass);
			serverinfo.setHostname(host);
		}
	}

	/**
	 * These getters return the panel's current field text.
	 */
	public String getHost() {
		return serverinfo.getHostname();
	}

	public String getUser() {
		return serverinfo.getUsername();
	}

	public String getPassword() {
		return serverinfo.getPassword();
	}

}
