package net.bririro.zurvingedit;

import java.util.Observable;

/**
 * A text the editor can load and save, local or remote. Observers are told while it is read or
 * written; getProgress then says how far along it is [0-100].
 */
public abstract class BririroDocument extends Observable {

	//the name shown on the tab
	public abstract String getFileName();

	//reads the text, line breaks as "\n"
	public abstract String getText() throws Exception;

	//writes the text as it is
	public abstract void setText(String text) throws Exception;

	public abstract long lastModified();

	public abstract int getProgress();

	//turns every CRLF and lone CR into "\n"; CRLF goes first, or it would become two, so
	//"a\r\nb\rc" gives "a\nb\nc"
	protected static String normalizeLineBreaks(String text){
		return(text.replaceAll("\r\n", "\n").replaceAll("\r", "\n"));
	}
}
