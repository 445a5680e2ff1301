/*
 * Orders SFTP listing entries with directories before non-directories, and by case-sensitive
 * filename within each group, so "Zeta" sorts before "alpha".
 */
package net.bririro.zurvingedit.ssh;

import com.jcraft.jsch.ChannelSftp.LsEntry;

import java.util.Comparator;

public class SFTPDirectorEntryComparitor implements Comparator<LsEntry> {

	@Override
	public int compare(LsEntry arg0, LsEntry arg1) {
		int value = 0;

		if (arg0.getAttrs().isDir() && !arg1.getAttrs().isDir()) {
			value = -1;
		} else if (!arg0.getAttrs().isDir() && arg1.getAttrs().isDir()) {
			value = 1;
		} else {
			value = arg0.getFilename().compareTo(arg1.getFilename());
		}

		return value;
	}

}
