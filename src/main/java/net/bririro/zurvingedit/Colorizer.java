package net.bririro.zurvingedit;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * One language from definitions/defs.lst: a file filter for its extensions, and the colouring of
 * its keywords, read from definitions/NAME.def (one keyword a line).
 */
public class Colorizer extends FileFilter {

	public static final Color KEYWORD_COLOR = new Color(127, 0, 85);
	private static final SimpleAttributeSet KEYWORD = new SimpleAttributeSet();
	static{
		StyleConstants.setForeground(KEYWORD, KEYWORD_COLOR);
	}

	private String[] extensions;
	private String description;
	private Pattern keywords;

	public Colorizer(String name, String extensions, String description) throws IOException{
		this.extensions = extensions.split(",");
		this.description = description;
		StringBuilder words = new StringBuilder();
		for(String word : new String(Resources.get("definitions/" + name + ".def")).split("\\s+"))
			if(!word.isEmpty())
				words.append(words.length() == 0 ? "" : "|").append(Pattern.quote(word));
		this.keywords = Pattern.compile("\\b(?:" + words + ")\\b");
	}

	//folders are accepted so the chooser can walk into them
	public boolean accept(File f){
		return(f.isDirectory() || accept(f.getName()));
	}

	public boolean accept(String fileName){
		for(int i = 0; i < extensions.length; i++)
			if(fileName.endsWith("." + extensions[i].trim()))
				return(true);
		return(false);
	}

	public String getDescription(){
		return(description);
	}

	//colours the keywords between start and end, which the caller has made plain
	public void colorize(StyledDocument doc, int start, int end) throws BadLocationException{
		Matcher m = keywords.matcher(doc.getText(start, end - start));
		while(m.find())
			doc.setCharacterAttributes(start + m.start(), m.end() - m.start(), KEYWORD, false);
	}
}
