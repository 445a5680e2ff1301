/*
 * Loads and saves one remote file over SFTP and reports transfer progress in whole percent to
 * observers. getText streams the file into memory and updates progress as chunks arrive. setText
 * uploads through LoggingInputStream, whose reads drive the same progress field, and then
 * refreshes the stored listing entry. The progress field is shared between the transfer thread and
 * getProgress and is guarded by the document's own monitor.
 */
package net.bririro.zurvingedit.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import net.bririro.zurvingedit.BririroDocument;
import net.bririro.zurvingedit.BririroEdit;

import org.apache.log4j.Logger;

/**
 * A document backed by a remote file. Each getText and setText opens its own SSH session from the
 * stored credentials and closes the channel and the session when done.
 */
public class SFTPDocument extends BririroDocument {

	private String hostname = null;
	private String username = null;
	private String password = null;
	private String curpath = null;
	/**
	 * Listing entry for the file; its size scales the download percentage, and setText replaces it
	 * with a fresh entry after each upload.
	 */
	private LsEntry entry = null;
	/**
	 * Joined to curpath to form the remote path "curpath/filename".
	 */
	private String filename = null;
	private int progress = 0;

	private Logger logger = null;

	public SFTPDocument(String hostname, String username, String password,
			String curpath, LsEntry entry, String filename) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;
		this.curpath = curpath;
		this.entry = entry;
		this.filename = filename;

		logger = Logger.getLogger(getClass());
	}

	@Override
	public String getFileName() {
		return entry.getFilename();
	}

	private ChannelSftp connect() throws Exception {
		JSch jsch = new JSch();
		MyUserInfo userInfo = new MyUserInfo(username, password);

		// Connects on JSch's default port 22 and authenticates through the MyUserInfo callbacks.
		Session session = jsch.getSession(username, hostname);
		session.setUserInfo(userInfo);
		session.connect();

		Channel channel = session.openChannel("sftp");
		channel.connect();
		return (ChannelSftp) channel;
	}

	@Override
	public String getText() throws Exception {
		synchronized (this) {
			progress = 0;
		}
		InputStream in = null;
		ChannelSftp client = connect();
		try {
			long size = entry.getAttrs().getSize();
			in = client.get(curpath + "/" + filename);
			BufferedInputStream bi = new BufferedInputStream(in);

			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			logger.debug("downloading " + size + " bytes");

			byte[] buffer = new byte[1024];
			int read = -1;
			int percent = 0;

			while ((read = bi.read(buffer)) != -1) {
				bo.write(buffer, 0, read);
				// Percentage is measured against the size recorded in entry; for example, 512 of
				// 2048 bytes gives 25.
				percent = (int) (((double) bo.size() / (double) size) * 100.00); 

				// Held below 100 so that 100 is reported only after the text is built; a file that
				// grew since it was listed would otherwise pass 100.
				if (percent > 99) {
					percent = 99;
				}

				synchronized (this) {
					progress = percent;
				}

				this.setChanged();
				this.notifyObservers();
			}

			// Bytes are decoded with the platform default charset.
			String data = normalizeLineBreaks(new String(bo.toByteArray()));

			percent = 100;
			synchronized (this) {
				progress = percent;
			}
			this.setChanged();
			this.notifyObservers();

			return data;
		} finally {
			// Closes the stream, then the channel, then the session, on success and on failure
			// alike.
			if (in != null) {
				in.close();
			}
			client.disconnect();
			client.getSession().disconnect();
		}
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public void setText(String text) throws Exception {
		synchronized (this) {
			progress = 0;
		}
		ChannelSftp client = connect();
		try {
			int permissions  = entry.getAttrs().getPermissions();

			client.put(new LoggingInputStream(text, this), curpath + "/" + filename);

			// Lists the file again so entry carries its attributes after the upload; if that
			// fails, the error is shown and the old entry is kept.
			try {
				@SuppressWarnings("unchecked")
				Vector<LsEntry> v = client.ls(curpath + "/" + filename);
				entry = v.get(0);
			} catch (SftpException e) {
				BririroEdit.showError(e);
			}
			// The size is set from the text's byte count so the next getText computes percentages
			// against what was just written.
			entry.getAttrs().setSIZE(text.getBytes().length);
		} finally {
			client.disconnect();
			client.getSession().disconnect();
		}
	}

	@Override
	public int getProgress() {
		int data = 0;
		synchronized (this) {
			data = progress;
		}
		return data;
	}

	/**
	 * Upload source that reports progress to the parent document. Only the single-byte read()
	 * reports, so bulk reads are made of it.
	 */
	private class LoggingInputStream extends ByteArrayInputStream {

		/**
		 * Bytes handed out so far; the count is raised before the end-of-stream check.
		 */
		private long at = 0;
		private long total = 0;
		private SFTPDocument parent = null;

		public LoggingInputStream(String text, SFTPDocument doc) {
			super(text.getBytes());
			this.total = text.getBytes().length;
			this.parent = doc;
		}

		@Override
		public int read() {
			at += 1;
			// Whole percent of total; for example, byte 150 of 300 gives 50.
			int percent = (int) (((double) at / (double) total) * 100.00);
			synchronized (parent) {
				// A notification is sent only when the whole percent changes. Each change first
				// waits 50 ms while holding the document's monitor, so getProgress callers also
				// wait during that pause.
				if (parent.progress != percent) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);
					}
					parent.progress = percent;
					parent.setChanged();
					parent.notifyObservers();
				}
			}
			return super.read();
		}

		@Override
		public int read(byte[] b, int off, int len) {
			int n = 0;
			int c = 0;
			while (n < len && (c = read()) != -1) {
				b[off + n++] = (byte) c;
			}
			// Returns -1 only when at least one byte was asked for and none was left; a len of 0
			// returns 0.
			return (n == 0 && len > 0) ? -1 : n;
		}
	}
}
