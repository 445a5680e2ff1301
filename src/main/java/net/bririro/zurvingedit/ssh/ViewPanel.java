/*
 * Shows one remote folder: setData puts the path in the label above the list and replaces the
 * list's entries, which SFTPDirectoryEntryRenderer draws. Selection and mouse listeners are
 * attached to the inner list rather than to the panel, so whoever wires the panel gets the
 * entries' own events. getSelectedValue and selectionCount read that same list.
 */
package net.bririro.zurvingedit.ssh;

import com.jcraft.jsch.ChannelSftp.LsEntry;

import java.awt.BorderLayout;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

/**
 * The SSH browser's list of the current remote folder, with its path above it.
 */
public class ViewPanel extends JPanel {

	private JLabel path = new JLabel(" ");
	private JList<LsEntry> list = new JList<LsEntry>();

	@SuppressWarnings("unchecked")
	public ViewPanel() {
		setLayout(new BorderLayout());
		list.setCellRenderer(new SFTPDirectoryEntryRenderer());
		add(path, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	public void setData(String path, Vector<LsEntry> entries) {
		this.path.setText(path);
		list.setListData(entries);
	}

	public LsEntry getSelectedValue() {
		return list.getSelectedValue();
	}

	public int selectionCount() {
		return list.getSelectedIndices().length;
	}

	public void addListSelectionListener(ListSelectionListener listener) {
		list.addListSelectionListener(listener);
	}

	// clicks happen on the list, so its listeners go there
	@Override
	public void addMouseListener(MouseListener listener) {
		list.addMouseListener(listener);
	}
}
