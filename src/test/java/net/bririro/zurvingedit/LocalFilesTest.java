/*
 * Works on real files in the temporary folder through the editor's menus and file chooser. It
 * covers opening from the command line and from open, with CR and CRLF turned into \n, then save
 * and save As, the line ending used for saving, find, replace and word wrap. file writes a fixture
 * in the default charset. read gives null until the file exists, so waitFor keeps polling until a
 * save has happened.
 */
package net.bririro.zurvingedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;

import org.junit.Test;

public class LocalFilesTest extends EditorTestSupport {

	private File file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	@Test
	public void fileGivenOnCommandLineOpensHighlighted() throws Exception {
		// The CRLF line breaks must load as \n, and the .java name must pick the colorizer whose
		// description starts with java.
		BririroEdit frame = start(file("Hello.java", "public class Hello {\r\n}\r\n").getPath());
		BririroEditPanel panel = loaded(frame, "public class Hello {\n}\n");
		assertEquals("Hello.java", onEdt(() -> tabs(frame).getTitleAt(0)));
		assertEquals("java", onEdt(() -> panel.getColorizer().getDescription().substring(0, 4)));
	}

	@Test
	public void openReadsEachChosenFileIntoATab() throws Exception {
		BririroEdit frame = start();
		click(frame, "open");
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		// Every colorizer must be offered as a filter in the open chooser.
		assertTrue(onEdt(() -> Arrays.asList(chooser.getChoosableFileFilters())
				.containsAll(Arrays.asList(BririroEdit.getColorizers()))));
		// Choosing two files at once opens two tabs after the first, and both the lone CR and the
		// CRLF become \n. The last opened tab ends up selected, with its progress bar at 100.
		choose(file("a.txt", "one\rtwo"), file("b.sh", "three\r\nfour\n"));
		JTabbedPane tabs = tabs(frame);
		waitFor(() -> tabs.getTabCount() == 3 && "b.sh".equals(tabs.getTitleAt(2)));
		BririroEditPanel b = loaded(frame, "three\nfour\n");
		assertEquals(100, (int) onEdt(b.progress::getValue));
		edt(() -> {
			tabs.setSelectedIndex(1);
		});
		assertEquals("a.txt", onEdt(() -> tabs.getTitleAt(1)));
		loaded(frame, "one\ntwo");
	}

	@Test
	public void saveAsksForANameOnceAndSaveAsAlways() throws Exception {
		BririroEdit frame = start();
		BririroEditPanel panel = panel(frame);
		File first = new File(tmp.getRoot(), "first.txt");
		File second = new File(tmp.getRoot(), "second.txt");
		// The new document has no file yet, so the first save opens the chooser. The second save
		// writes straight to first.txt. save As asks every time, then retitles the tab.
		type(panel, "abc");
		click(frame, "save");
		choose(first);
		waitFor(() -> "abc".equals(read(first)) && "first.txt".equals(tabs(frame).getTitleAt(0)));
		type(panel, "d");
		click(frame, "save");
		waitFor(() -> "abcd".equals(read(first)));
		click(frame, "save As");
		choose(second);
		waitFor(() -> "abcd".equals(read(second)) && "second.txt".equals(tabs(frame).getTitleAt(0)));
	}

	@Test
	public void lineEndingItemChoosesWhatSaveWrites() throws Exception {
		File f = file("lines.txt", "a\nb");
		BririroEdit frame = start(f.getPath());
		loaded(frame, "a\nb");
		// Once a format is chosen, the item's text switches to the other format, and waitFor looks
		// for that change before saving. The file then holds CRLF, and it holds \n again after
		// switching back.
		click(frame, "use windows format");
		waitFor(() -> item(frame.getJMenuBar(), "use unix format"));
		click(frame, "save");
		waitFor(() -> "a\r\nb".equals(read(f)));
		click(frame, "use unix format");
		waitFor(() -> item(frame.getJMenuBar(), "use windows format"));
		click(frame, "save");
		waitFor(() -> "a\nb".equals(read(f)));
	}

	@Test
	public void findSelectsNextMatchAfterCaret() throws Exception {
		BririroEdit frame = start(file("f.txt", "one two one two").getPath());
		BririroEditPanel panel = loaded(frame, "one two one two");
		edt(() -> {
			panel.text.setCaretPosition(0);
		});
		// From caret 0, two is found at 4 to 7, then at 12 to 15. A third search finds nothing
		// after the caret and shows the pane titled Text Not Found rather than wrapping to the
		// start.
		click(frame, "find");
		answer("two");
		waitFor(() -> panel.text.getSelectionStart() == 4 && panel.text.getSelectionEnd() == 7);
		click(frame, "find again");
		waitFor(() -> panel.text.getSelectionStart() == 12 && panel.text.getSelectionEnd() == 15);
		click(frame, "find again");
		assertEquals("Text Not Found", answer(null));
	}

	@Test
	public void replaceChangesTheNextOccurrence() throws Exception {
		BririroEdit frame = start(file("r.txt", "one two one two").getPath());
		BririroEditPanel panel = loaded(frame, "one two one two");
		// With the caret at 5, inside the first two, the one at 0 is skipped and the one at 8
		// becomes three, which is left selected. four is not in the text, so the next replace only
		// reports Text Not Found.
		edt(() -> {
			panel.text.setCaretPosition(5);
		});
		click(frame, "replace");
		answer("one");
		answer("three");
		waitFor(() -> "one two three two".equals(panel.text.getText()));
		assertEquals("three", onEdt(panel.text::getSelectedText));
		click(frame, "replace");
		answer("four");
		answer("five");
		assertEquals("Text Not Found", answer(null));
	}

	@Test
	public void wordWrapFitsLongLinesToTheWindowAndBack() throws Exception {
		// 100 words make one line wider than the viewport. With wrap on, the text area must fit
		// the viewport and grow taller than three lines; with wrap off, it widens again.
		String line = String.join(" ", java.util.Collections.nCopies(100, "word"));
		BririroEdit frame = start(file("w.txt", line).getPath());
		BririroEditPanel panel = loaded(frame, line);
		int viewport = onEdt(() -> panel.scroller.getViewport().getWidth());
		assertTrue(onEdt(panel.text::getWidth) > viewport);
		click(frame, "word wrap");
		waitFor(() -> panel.text.getWidth() <= viewport && panel.text.getHeight() > 3 * panel.text.getFontMetrics(panel.text.getFont()).getHeight());
		click(frame, "word wrap");
		waitFor(() -> panel.text.getWidth() > viewport);
	}
}
