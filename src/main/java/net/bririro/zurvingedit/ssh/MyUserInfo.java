/*
 * Answers JSch's login callbacks for an SSH session from a stored user name and password. Password
 * requests get the stored password, every keyboard-interactive prompt is answered with that same
 * password, and yes/no questions go to a modal Swing confirm dialog. Each callback logs that it
 * was called.
 */
package net.bririro.zurvingedit.ssh;

import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class MyUserInfo implements UserInfo, UIKeyboardInteractive {

	private String user = null;
	private String password = null;
	private String passphrase = null;

	private Logger logger = null;

	public MyUserInfo(String user, String password) {
		logger = Logger.getLogger(getClass());
		this.user = user;
		this.password = password;
	}

	@Override
	public String[] promptKeyboardInteractive(String destination, String name,
			String instruction, String[] prompt, boolean[] echo) {
		// Only the prompt texts are logged; the responses are not.
		StringBuffer buf = new StringBuffer();
		buf.append("promptKeyboardInteractive called: \n");
		for (int i = 0; i < prompt.length; i++) {
			buf.append("\t" + prompt[i] + "\n");
		}
		logger.debug(buf.toString());

		// One response per prompt, all the same password; with no prompts the result is an empty
		// array.
		String[] responses = new String[prompt.length];
		for (int i = 0; i < responses.length; i++) {
			responses[i] = password;
		}
		return responses;
	}

	@Override
	public String getPassword() {
		logger.debug("password requested");
		return password;
	}

	/**
	 * Returning true tells JSch to go on and fetch the secret through getPassphrase.
	 */
	@Override
	public boolean promptPassphrase(String arg0) {
		logger.debug("asking if prompting for passphrase: " + arg0);
		return true;
	}

	/**
	 * Returning true tells JSch to go on and fetch the secret through getPassword.
	 */
	@Override
	public boolean promptPassword(String arg0) {
		logger.debug("asking if prompting for password: " + arg0);
		return true;
	}

	@Override
	public boolean promptYesNo(String arg0) {
		logger.debug("promptYesNo called: " + arg0);
		// Only an explicit Yes gives true; No or closing the dialog counts as refusal.
		int answer = JOptionPane.showConfirmDialog(null, arg0, "SSH",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return answer == JOptionPane.YES_OPTION;
	}

	@Override
	public void showMessage(String msg) {
		// Messages are only logged at error level and are not shown to the user.
		logger.error("message: " + msg);
	}

	@Override
	public String getPassphrase() {
		logger.debug("asking for passphrase");
		return passphrase;
	}

}
