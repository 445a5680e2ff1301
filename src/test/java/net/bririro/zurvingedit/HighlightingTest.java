/*
 * Checks keyword colouring end to end: the colorizer picked by file extension, the view menu item
 * that follows the selected tab, switching highlighting off and on, and recolouring after
 * scrolling and typing. It also checks the file filter's extension matching. colored reads the
 * foreground at the last occurrence of a word, so a word that also appears earlier is judged by
 * its final place.
 */
package net.bririro.zurvingedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.text.StyleConstants;

import org.junit.Test;

public class HighlightingTest extends EditorTestSupport {

	private static boolean colored(BririroEditPanel panel, String word) {
		int at = panel.text.getText().lastIndexOf(word);
		return Colorizer.KEYWORD_COLOR.equals(StyleConstants.getForeground(
				panel.text.getStyledDocument().getCharacterElement(at).getAttributes()));
	}

	private static String selectedText(BririroEdit frame) {
		for (String text : new String[] { "javafiles (java)", "cfiles (c,h)", "shfiles (sh)", "none" })
			if (item(frame.getJMenuBar(), text).isSelected())
				return text;
		return null;
	}

	@Test
	public void keywordsColouredByFileTypeAgainAfterEditsAndScrolling() throws Exception {
		// The 80 filler lines push while below the first screen. Only the shown range is coloured,
		// so while stays plain until the scroll bar reaches the bottom.
		String java = "public class K {\n" + String.join("", Collections.nCopies(80, "x = 1;\n")) + "while\n";
		File k = new File(tmp.getRoot(), "K.java");
		Files.write(k.toPath(), java.getBytes());
		File s = new File(tmp.getRoot(), "s.sh");
		Files.write(s.toPath(), "if public then fi\n".getBytes());
		BririroEdit frame = start(k.getPath());
		BririroEditPanel javaPanel = loaded(frame, java);
		waitFor(() -> colored(javaPanel, "public") && colored(javaPanel, "class"));
		assertFalse(onEdt(() -> colored(javaPanel, "while")));
		JScrollBar bar = onEdt(javaPanel.scroller::getVerticalScrollBar);
		edt(() -> {
			bar.setValue(bar.getMaximum());
		});
		waitFor(() -> colored(javaPanel, "while"));

		click(frame, "open");
		choose(s);
		BririroEditPanel shPanel = loaded(frame, "if public then fi\n");
		waitFor(() -> colored(shPanel, "then"));
		// The shell file's public must stay plain, which shows that keywords come from the tab's
		// own language.
		assertFalse(onEdt(() -> colored(shPanel, "public")));
		JTabbedPane tabs = tabs(frame);
		edt(() -> {
			tabs.setSelectedIndex(0);
			assertEquals("javafiles (java)", selectedText(frame));
			tabs.setSelectedIndex(1);
			assertEquals("shfiles (sh)", selectedText(frame));
		});

		click(frame, "none");
		waitFor(() -> !colored(shPanel, "then") && !colored(shPanel, "if"));
		click(frame, "shfiles (sh)");
		waitFor(() -> colored(shPanel, "then"));
		edt(() -> {
			shPanel.text.setCaretPosition(shPanel.text.getDocument().getLength());
		});
		type(shPanel, "done");
		waitFor(() -> colored(shPanel, "done"));
		edt(() -> {
			shPanel.text.setCaretPosition(2);
		});
		type(shPanel, "d");
		// Typing d after if gives ifd, and the word boundaries in the keyword pattern keep ifd
		// plain once it is recoloured.
		waitFor(() -> !colored(shPanel, "ifd"));
	}

	@Test
	public void filterTakesFoldersAndEachListedExtension() throws Exception {
		Colorizer c = new Colorizer("c", "c,h", "C");
		assertTrue(c.accept(tmp.getRoot()));
		assertTrue(c.accept(new File("a.c")));
		assertTrue(c.accept("b.h"));
		// b.ch ends in h but has no dot right before it, and bc has no dot at all, so both are
		// refused.
		assertFalse(c.accept("b.ch"));
		assertFalse(c.accept("bc"));
	}
}
