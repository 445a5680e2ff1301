/*
 * Drives the editor's main window through its menus, its popup menu and synthetic key and mouse
 * events, then checks what is visible: title, size and menus at start, tabs added and closed, the
 * margin line, clipboard editing, the caret line in the status, the about text, the log level
 * switch and the number of printed pages. Each test starts the program through its main method.
 * Menu clicks are queued on the event thread, so results are polled with waitFor. The exit test
 * runs this class's own main in a child JVM, so the program's exit cannot end the test run.
 */
package net.bririro.zurvingedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class EditorWindowTest extends EditorTestSupport {

	@Test
	public void startShowsOneNewDocument() {
		BririroEdit frame = start();
		edt(() -> {
			assertEquals("BririroEdit", frame.getTitle());
			assertEquals(640, frame.getWidth());
			assertEquals(480, frame.getHeight());
			JMenuBar bar = frame.getJMenuBar();
			String menus = "";
			for (int i = 0; i < bar.getMenuCount(); i++)
				menus += bar.getMenu(i).getText() + " ";
			assertEquals("file edit view help ", menus);
			assertEquals(1, tabs(frame).getTabCount());
			assertEquals("New Document", tabs(frame).getTitleAt(0));
		});
	}

	@Test
	public void newAddsSelectedTabAndCloseTabRemovesIt() {
		BririroEdit frame = start();
		JTabbedPane tabs = tabs(frame);
		click(frame, "new");
		waitFor(() -> tabs.getTabCount() == 2 && tabs.getSelectedIndex() == 1);
		edt(() -> {
			assertEquals("New Document", tabs.getTitleAt(1));
			assertEquals("", panel(frame).text.getText());
			tabs.setSelectedIndex(0);
		});
		// The second tab is read while the first is selected, so close tab must remove the
		// selected first tab and leave this one at index 0.
		BririroEditPanel second = onEdt(() -> (BririroEditPanel) tabs.getComponentAt(1));
		click(frame, "close tab");
		waitFor(() -> tabs.getTabCount() == 1);
		assertEquals(second, onEdt(() -> tabs.getComponentAt(0)));
	}

	@Test
	public void marginLineTogglesAndShowsBlue() {
		BririroEdit frame = start();
		BririroEditPanel panel = panel(frame);
		assertEquals(Color.BLUE.getRGB(), marginPixel(panel));
		click(frame, "Toggle 80 Char. Margin");
		// waitFor lets the queued click take effect before the pixel is sampled again.
		waitFor(() -> !panel.isShowingBackgroundImage());
		assertNotEquals(Color.BLUE.getRGB(), marginPixel(panel));
		click(frame, "Toggle 80 Char. Margin");
		waitFor(() -> panel.isShowingBackgroundImage());
	}

	private static int marginPixel(BririroEditPanel panel) {
		return onEdt(() -> {
			BufferedImage img = new BufferedImage(panel.text.getWidth(), 20, BufferedImage.TYPE_INT_RGB);
			panel.text.paint(img.getGraphics());
			// One pixel at x 562, y 10 of a fresh paint; the test expects blue there only while
			// the margin is on.
			return img.getRGB(562, 10);
		});
	}

	@Test
	public void contextMenuWorksWithSystemClipboard() throws Exception {
		BririroEdit frame = start();
		BririroEditPanel panel = panel(frame);
		type(panel, "hello world");
		// Right after typing nothing is selected, so the items that act on a selection must be
		// off.
		JPopupMenu menu = rightClick(panel);
		edt(() -> {
			assertFalse(item(menu, "cut").isEnabled());
			assertFalse(item(menu, "copy").isEnabled());
			assertFalse(item(menu, "delete").isEnabled());
			panel.text.select(0, 5);
		});
		menuClick(panel, "copy");
		assertEquals("hello", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		edt(() -> {
			panel.text.select(6, 11);
		});
		// Cutting 6 to 11 removes world and keeps the space; the two pastes then insert world
		// twice at the caret.
		menuClick(panel, "cut");
		assertEquals("hello ", onEdt(panel.text::getText));
		menuClick(panel, "paste");
		menuClick(panel, "paste");
		assertEquals("hello worldworld", onEdt(panel.text::getText));
		menuClick(panel, "select all");
		menuClick(panel, "delete");
		assertEquals("", onEdt(panel.text::getText));
	}

	/**
	 * A fresh popup is opened for each action because clicking an item closes the menu that was
	 * showing; the assertion message names the item if it is disabled.
	 */
	private static void menuClick(BririroEditPanel panel, String text) {
		JPopupMenu menu = rightClick(panel);
		edt(() -> {
			JMenuItem i = item(menu, text);
			assertTrue(text, i.isEnabled());
			i.doClick();
		});
	}

	/**
	 * The press uses button 3 and is marked as a popup trigger; polling for a showing popup also
	 * covers a menu that appears later on the queue.
	 */
	private static JPopupMenu rightClick(BririroEditPanel panel) {
		edt(() -> {
			panel.text.dispatchEvent(new MouseEvent(panel.text, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3));
		});
		return waitFor(() -> find(JPopupMenu.class, JPopupMenu::isShowing));
	}

	@Test
	public void statusShowsCaretLine() {
		BririroEdit frame = start();
		BririroEditPanel panel = panel(frame);
		edt(() -> {
			panel.text.setText("one\ntwo\nthree");
		});
		waitFor(() -> "line: 3".equals(panel.rows.getText()));
		edt(() -> {
			panel.text.setCaretPosition(5);
		});
		waitFor(() -> "line: 2".equals(panel.rows.getText()));
		assertEquals(2, (int) onEdt(panel.text::getCaretColumnPosition));
	}

	@Test
	public void aboutShowsTextWithBuildNumber() {
		BririroEdit frame = start();
		click(frame, "about");
		JDialog about = dialog("About BririroEdit");
		String text = onEdt(() -> find(about, JTextArea.class, t -> true).getText());
		assertTrue(text, text.contains("build 1\n"));
		edt(() -> {
			about.dispose();
		});
	}

	@Test
	public void toggleDebugSwitchesLevelAndSaysSo() {
		BririroEdit frame = start();
		StringWriter log = new StringWriter();
		// The appender is added before either click, so both level messages land in the writer.
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		assertEquals(Level.ERROR, Logger.getRootLogger().getLevel());
		click(frame, "toggle debug");
		waitFor(() -> Level.DEBUG.equals(Logger.getRootLogger().getLevel()));
		click(frame, "toggle debug");
		waitFor(() -> Level.ERROR.equals(Logger.getRootLogger().getLevel()));
		assertTrue(log.toString().contains("set level to DEBUG"));
		assertTrue(log.toString().contains("set level to ERROR"));
	}

	@Test
	public void exitAndClosingTheWindowEndTheProgram() throws Exception {
		// Each way runs in its own JVM with the test classpath (surefire's if set) and the
		// temporary home, and passes only if that process exits with 0 within 60 seconds.
		for (String how : new String[] { "exit", "close" }) {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
					"-Duser.home=" + tmp.getRoot(), EditorWindowTest.class.getName(), how).inheritIO().start();
			assertTrue(how, p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(how, 0, p.exitValue());
		}
	}

	/** Started by exitAndClosingTheWindowEndTheProgram: the editor, then exit or closing the window. */
	public static void main(String[] args) throws Exception {
		// Exit goes through the menu, while close sends WINDOW_CLOSING as a title bar would. If
		// neither ends the JVM within 30 seconds, exit code 3 makes the parent test fail.
		BririroEdit frame = start();
		if (args[0].equals("exit"))
			click(frame, "exit");
		else
			SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(30000);
		System.exit(3);
	}

	@Test
	public void printGivesEveryPageAndNoBlankOne() throws Exception {
		// No window is needed here: the text area is sized 800 by 2000 and the page is 400 by 600
		// with no margins. The loop stops at the first answer other than PAGE_EXISTS and is capped
		// at 5. The expected 2 means no empty page follows the last printed one.
		BririroEditPanel panel = onEdt(() -> new BririroEditPanel(null));
		panel.text.setSize(800, 2000);
		Paper paper = new Paper();
		paper.setSize(400, 600);
		paper.setImageableArea(0, 0, 400, 600);
		PageFormat format = new PageFormat();
		format.setPaper(paper);
		BufferedImage page = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
		int pages = 0;
		while (pages < 5 && panel.text.print(page.createGraphics(), format, pages) == Printable.PAGE_EXISTS)
			pages++;
		assertEquals(2, pages);
	}
}
