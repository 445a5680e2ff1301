package net.bririro.zurvingedit;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the editor as its users do and drives its real windows from a test.
 */
public abstract class EditorTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void pointHomeAtTemp() {
		// the window reads its settings file from the user's home
		System.setProperty("user.home", tmp.getRoot().getPath());
	}

	@After
	public void closeWindows() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	static BririroEdit start(String... args) {
		BririroEdit.main(args);
		return waitFor(() -> find(BririroEdit.class, w -> true));
	}

	static <T> T onEdt(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<T>();
		Runnable run = () -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		try {
			if (SwingUtilities.isEventDispatchThread())
				run.run();
			else
				SwingUtilities.invokeAndWait(run);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	static void edt(Runnable run) {
		onEdt(() -> {
			run.run();
			return null;
		});
	}

	/** Polls until the call gives something other than null or false. */
	static <T> T waitFor(Callable<T> call) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(call);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out");
		return null;
	}

	/** The first component of a type in any showing window that passes the test. */
	static <T> T find(Class<T> type, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			T found = w.isShowing() ? find(w, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static <T> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem found = item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks a menu item later, since it may open a modal dialog. */
	static void click(BririroEdit frame, String text) {
		JMenuItem i = onEdt(() -> item(frame.getJMenuBar(), text));
		SwingUtilities.invokeLater(i::doClick);
	}

	static JTabbedPane tabs(BririroEdit frame) {
		return onEdt(() -> find(frame, JTabbedPane.class, t -> true));
	}

	static BririroEditPanel panel(BririroEdit frame) {
		return onEdt(() -> (BririroEditPanel) tabs(frame).getSelectedComponent());
	}

	static JDialog dialog(String title) {
		return waitFor(() -> find(JDialog.class, d -> title.equals(d.getTitle())));
	}

	/** Answers the showing option pane: its input, if any, then its first button; gives its title. */
	static String answer(String input) {
		JDialog d = waitFor(() -> find(JDialog.class, x -> find(x, JOptionPane.class, p -> true) != null));
		return onEdt(() -> {
			JTextField field = find(d, JTextField.class, f -> true);
			if (field != null)
				field.setText(input);
			find(d, JButton.class, b -> true).doClick();
			return d.getTitle();
		});
	}

	/** Picks files in the showing file chooser. */
	static void choose(File... files) {
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		edt(() -> {
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
		});
	}

	/** Types into the text area as the keyboard does. */
	static void type(BririroEditPanel panel, String keys) {
		edt(() -> {
			for (char c : keys.toCharArray())
				panel.text.dispatchEvent(new KeyEvent(panel.text, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
		});
	}

	/** Waits until the selected tab has loaded this text. */
	static BririroEditPanel loaded(BririroEdit frame, String text) {
		return waitFor(() -> {
			BririroEditPanel p = panel(frame);
			return text.equals(p.text.getText()) && !p.progress.isVisible() ? p : null;
		});
	}
}
