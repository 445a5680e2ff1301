/*
 * Form for host, username and password, with a connect button and a busy ticker, laid out at fixed
 * pixel positions. The owner passes in the listener for the connect button, reads the fields
 * through the getters, and toggles setConnecting and setBusy while work runs.
 */
package net.bririro.zurvingedit.ssh;

import com.sun.autocomplete.Java2sAutoTextField;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.bririro.zurvingedit.BririroEdit;

public class ServerInfoPanel extends JPanel {
	private Java2sAutoTextField server = null;
	private JTextField username = null;
	private JPasswordField password = null;
	private JButton connect = null;
	private JLabel ticker = null;
	private ImageIcon tickerIcon = null;

	public ServerInfoPanel(ActionListener actionListener,
			List<String> serverList) {
		setOpaque(true);
		// Three 20-pixel rows at y 5, 30 and 55 end at 75, within the 80-pixel height; the ticker
		// and the button at x 365 lie past the 320 width and show only when the container is
		// wider.
		Dimension dim = new Dimension(320, 80);
		setPreferredSize(dim);
		setMinimumSize(dim);

		// With a null layout, each child needs setBounds or it has zero size and is not shown.
		setLayout(null);

		JLabel serverLabel = new JLabel("server:");
		serverLabel.setBounds(5, 5, 100, 20);
		add(serverLabel);

		// The text field is built from the server list passed in by the owner.
		server = new Java2sAutoTextField(serverList);
		server.setStrict(false);
		server.setBounds(110, 5, 200, 20);
		add(server);

		JLabel usernameLabel = new JLabel("username:");
		usernameLabel.setBounds(5, 30, 100, 20);
		add(usernameLabel);

		username = new JTextField();
		username.setBounds(110, 30, 200, 20);
		add(username);

		JLabel passwordLabel = new JLabel("password:");
		passwordLabel.setBounds(5, 55, 100, 20);
		add(passwordLabel);

		password = new JPasswordField();
		password.setBounds(110, 55, 200, 20);
		add(password);

		// The image is looked up relative to this class's package first, then from the classpath
		// root.
		URL tickerURL = getClass().getResource("images/ticker.gif");

		if (tickerURL == null) {
			tickerURL = getClass().getResource("/images/ticker.gif");
		}

		if (tickerURL != null) {
			tickerIcon = new ImageIcon(tickerURL);
		} else {
			BririroEdit.showError("load error", "unable to load icon");
			// An empty icon keeps setBusy working when the image is missing.
			tickerIcon = new ImageIcon();
		}

		ticker = new JLabel();
		ticker.setBounds(365, 5, 100, 45);

		add(ticker);

		connect = new JButton("connect");
		connect.addActionListener(actionListener);
		connect.setBounds(365, 55, 100, 20);

		add(connect);
	}

	public JButton getConnectButton() {
		return connect;
	}

	public String getUsername() {
		return username.getText();
	}

	public String getPassword() {
		// The password field's char array is turned into a new String on each call.
		return new String(password.getPassword());
	}

	public String getHostname() {
		return server.getText();
	}

	public void setHostname(String host) {
		server.setText(host);
	}

	public void setUsername(String username) {
		this.username.setText(username);
	}

	public void setPassword(String pass) {
		this.password.setText(pass);
	}

	public void setConnecting(boolean value) {
		connect.setEnabled(!value);
		server.setEnabled(!value);
		username.setEnabled(!value);
		// The password field is made read-only rather than disabled, unlike the other inputs.
		password.setEditable(!value);
	}

	public void setBusy(boolean value) {
		if (value) {
			// Shows or clears the animated ticker image.
			ticker.setIcon(tickerIcon);
		} else {
			ticker.setIcon(null);
		}
	}
}
