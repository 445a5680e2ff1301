/*
 * Draws each SFTP listing entry as a new panel with a type icon on the left and the filename
 * filling the rest.
 */
package net.bririro.zurvingedit.ssh;

import com.jcraft.jsch.ChannelSftp.LsEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.bririro.zurvingedit.BririroEdit;

public class SFTPDirectoryEntryRenderer implements ListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

		JPanel panel = new JPanel();
		panel.setOpaque(true);
		panel.setLayout(new BorderLayout());
		// Only unselected rows are painted white; a selected row keeps the panel's default
		// background, and that difference is how selection shows.
		if (!isSelected) {
			panel.setBackground(Color.WHITE);
		}

		LsEntry entry = (LsEntry) value;
		boolean isdir = entry.getAttrs().isDir();
		boolean islink = entry.getAttrs().isLink();

		String symlinkIcon = "images/symlink.png";
		// A link always gets the symlink icon, even when it points at a directory; a non-link
		// directory gets the folder icon and everything else the file icon.
		String iconfile = isdir && !islink ? "images/folder.png"
				: (islink ? symlinkIcon : "images/file.png");
		ImageIcon icon = BririroEdit.getImage(iconfile);

		panel.add(new JLabel(icon), BorderLayout.WEST);

		JLabel text = new JLabel(entry.getFilename());

		panel.add(text, BorderLayout.CENTER);

		return panel;
	}

}
