/*
 * Main window of a tabbed text editor: it builds the menu bar and a right-click popup, opens local
 * files and SFTP documents into BririroEditPanel tabs, and sends every menu action through
 * actionPerformed to the selected panel. Static state is shared by every instance: the frame used
 * as parent for message dialogs, an icon cache, the colorizer array read from
 * definitions/defs.lst, the text font and the RETURN_LINE separator. Each constructor must call
 * loadColorizers before createGUI, because the view menu and the file-chooser filters are built
 * from that array. Host, user and password from the last successful SSH dialog are kept and
 * prefilled into the next one.
 */
package net.bririro.zurvingedit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import net.bririro.zurvingedit.ssh.SFTPDocument;
import net.bririro.zurvingedit.ssh.SSHBrowser;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BririroEdit extends JFrame implements ActionListener, MouseListener, ChangeListener
{

	public static final long serialVersionUID = 1L;
	private JTabbedPane tabs = new JTabbedPane();
	private JMenuBar menu = new JMenuBar();
	private JMenu file, edit, view, help;
	private JMenuItem open, save, saveAs, sshopen, sshsave, sshsaveas, print, newText, closeTab, exit, find, findAgain, replace;
	private JCheckBoxMenuItem wordWrap;
	private JMenuItem returnlines, backgroundImage;
	private HighlightItem[] highlightItems;
	private JMenuItem toggleDebug;
	private JMenuItem about;
	/**
	 * Last text confirmed in the find dialog; while it is null, "find again" prompts like "find"
	 * does.
	 */
	private String lastFind = null;
	private String lastReplace = null;
	private JPopupMenu contextMenu = null;
	private JMenuItem cut = null;
	private JMenuItem copy = null;
	private JMenuItem paste = null;
	private JMenuItem delete = null;
	private JMenuItem select_all = null;
	/**
	 * Set by the constructors only after createGUI, so dialogs raised while colorizers load in the
	 * first window get a null parent.
	 */
	private static JFrame frame = null;
	/**
	 * Last local file opened or saved; both file choosers start in its location.
	 */
	private File currentFile = null;
	/**
	 * Filled only after an SSH dialog returns a document, and passed to the next SSHBrowser so the
	 * user need not retype them.
	 */
	private String currentHost = null, currentUser = null, currentPass = null;
	/**
	 * Icon cache keyed by resource path; getImage reads and writes it while synchronized on the
	 * table.
	 */
	private static Hashtable<String, ImageIcon> icons = new Hashtable<String, ImageIcon>();
	/**
	 * Replaced by each loadColorizers call; null until the first constructor runs it.
	 */
	private static Colorizer[] colorizers = null;
	public static Font textFont = Font.decode("Courier-Plain-12");
	/**
	 * Starts as the platform separator, and the returnlines item flips it between "\r\n" and "\n"
	 * for the whole process.
	 */
	public static String RETURN_LINE = System.getProperty("line.separator");
	/**
	 * System clipboard; mousePressed asks it for string data to decide whether paste is enabled.
	 */
	private Clipboard clipboard = null;
	/**
	 * Holds all highlight items so that selecting one deselects the rest.
	 */
	private ButtonGroup group = new ButtonGroup();
	private static Logger logger = Logger.getLogger(BririroEdit.class);
	/**
	 * Settings kept in ".zurvingedit.json"; each successful SSH open or save adds its host through
	 * addServer.
	 */
	private ZESettings settings = null;

	/**
	 * Opens the window with one empty "New Document" tab.
	 */
	public BririroEdit()
	{
		this.settings = new ZESettings(".zurvingedit.json");
		this.loadColorizers();
		this.createGUI(null);
		BririroEdit.frame = this;
	}

	/**
	 * Opens the window with f loaded in the first tab, titled with the file name.
	 */
	public BririroEdit(File f)
	{
		this.settings = new ZESettings(".zurvingedit.json");
		this.loadColorizers();
		this.createGUI(f);
		BririroEdit.frame = this;
	}

	/**
	 * Each line of the list must have the form name=extensions and is split at its first '='. For
	 * "a=b=c" the name is "a" and the extensions are "b=c". A read error keeps the colorizers
	 * parsed so far, and a list that cannot be read at all gives none.
	 */
	private void loadColorizers()
	{
		byte[] buffer = null;
		try
		{
			buffer = Resources.get("definitions/defs.lst");
		} catch (IOException e)
		{
			BririroEdit.showError(e);
			// An empty array rather than null lets createGUI and the file choosers loop over zero
			// colorizers.
			BririroEdit.colorizers = new Colorizer[0];
			return;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		// No charset is given, so the list is decoded with the platform default.
		InputStreamReader reader = new InputStreamReader(bis);
		BufferedReader br = new BufferedReader(reader);
		String s = null;
		ArrayList<Colorizer> a = new ArrayList<Colorizer>();
		try
		{
			while ((s = br.readLine()) != null)
			{
				// Lines become colorizers in file order, and that order is the order of the view
				// menu and of the chooser filters.
				String filterName = s.substring(0, s.indexOf("="));
				String extensions = s.substring(s.indexOf("=") + 1);
				String description = filterName + "files (" + extensions + ")";
				a.add(new Colorizer(filterName, extensions, description));
			}
		} catch (IOException e)
		{
			BririroEdit.showError(e);
		}

		BririroEdit.colorizers = new Colorizer[a.size()];

		for (int i = 0; i < BririroEdit.colorizers.length; i++)
			BririroEdit.colorizers[i] = a.get(i);
	}

	/**
	 * Builds the menus and the popup, sizes the window to 640x480 and centers it, adds the first
	 * tab, then shows the window.
	 */
	private void createGUI(File f)
	{
		this.clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		this.setJMenuBar(this.menu);
		JPanel contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(this.tabs, BorderLayout.CENTER);
		this.tabs.setOpaque(false);
		// Switching tabs calls stateChanged, which syncs the word-wrap box and the highlight
		// selection to the new panel.
		this.tabs.addChangeListener(this);
		this.edit = new JMenu("edit");
		this.file = new JMenu("file");
		this.view = new JMenu("view");
		this.help = new JMenu("help");
		this.menu.add(this.file);
		this.menu.add(this.edit);
		this.menu.add(this.view);
		this.menu.add(this.help);
		this.open = new JMenuItem("open", BririroEdit.getImage("images/open.gif"));
		this.save = new JMenuItem("save", BririroEdit.getImage("images/save.gif"));
		this.saveAs = new JMenuItem("save As", BririroEdit.getImage("images/save.gif"));
		this.print = new JMenuItem("print", BririroEdit.getImage("images/print.gif"));
		this.newText = new JMenuItem("new", BririroEdit.getImage("images/new.gif"));
		this.closeTab = new JMenuItem("close tab", BririroEdit.getImage("images/closetab.gif"));
		this.exit = new JMenuItem("exit", BririroEdit.getImage("images/close.gif"));
		this.find = new JMenuItem("find", BririroEdit.getImage("images/find.gif"));
		this.findAgain = new JMenuItem("find again", BririroEdit.getImage("images/find.gif"));
		this.replace = new JMenuItem("replace", BririroEdit.getImage("images/replace.gif"));
		this.wordWrap = new JCheckBoxMenuItem("word wrap", BririroEdit.getImage("images/wrap.gif"));
		// The label names the format the item switches to, so it depends on RETURN_LINE at this
		// moment.
		String returnLineMenuText = this.getReturnLineMenuText();
		this.returnlines = new JMenuItem(returnLineMenuText, BririroEdit.getImage("images/return.gif"));
		this.file.add(this.newText);
		this.newText.addActionListener(this);
		this.newText.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
		this.file.add(this.open);
		this.open.addActionListener(this);
		this.open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		JSeparator separator = new JSeparator();
		this.file.add(separator);
		this.file.add(this.closeTab);
		this.closeTab.addActionListener(this);
		this.file.add(this.save);
		this.save.addActionListener(this);
		this.save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		this.file.add(this.saveAs);
		this.saveAs.addActionListener(this);
		// Save As is bound to Ctrl+A.
		this.saveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		this.file.add(new JSeparator());
		// create ssh sub menu
		JMenu sshMenu = new JMenu("ssh");
		this.file.add(sshMenu);
		this.sshopen = new JMenuItem("open from ssh", BririroEdit.getImage("images/open.gif"));
		this.sshopen.addActionListener(this);
		sshMenu.add(this.sshopen);
		this.sshsave = new JMenuItem("save to ssh", BririroEdit.getImage("images/open.gif"));
		this.sshsave.addActionListener(this);
		sshMenu.add(this.sshsave);
		this.sshsaveas = new JMenuItem("save as to ssh", BririroEdit.getImage("images/open.gif"));
		this.sshsaveas.addActionListener(this);
		sshMenu.add(this.sshsaveas);
		this.file.add(new JSeparator());
		this.file.add(this.print);
		this.print.addActionListener(this);
		this.print.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
		JSeparator separator1 = new JSeparator();
		this.file.add(separator1);
		this.file.add(this.exit);
		this.exit.addActionListener(this);
		this.edit.add(this.find);
		this.find.addActionListener(this);
		this.find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
		this.edit.add(this.findAgain);
		this.findAgain.addActionListener(this);
		// Find again is F3 with no modifier key.
		this.findAgain.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		this.edit.add(this.replace);
		this.replace.addActionListener(this);
		this.replace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
		this.edit.add(this.wordWrap);
		this.wordWrap.addActionListener(this);
		this.edit.add(this.returnlines);
		this.returnlines.addActionListener(this);
		// One item per colorizer plus a last item holding a null colorizer; with 3 colorizers
		// there are 4 items and index 3 is the null one.
		this.highlightItems = new HighlightItem[BririroEdit.colorizers.length + 1];
		for (int i = 0; i < BririroEdit.colorizers.length; i++)
			this.highlightItems[i] = new HighlightItem(BririroEdit.colorizers[i]);
		this.highlightItems[this.highlightItems.length - 1] = new HighlightItem(null);
		for (int i = 0; i < this.highlightItems.length; i++)
		{
			this.highlightItems[i].addActionListener(this);
			this.view.add(this.highlightItems[i]);
			this.group.add(this.highlightItems[i]);
		}
		this.backgroundImage = new JMenuItem("Toggle 80 Char. Margin");
		this.backgroundImage.addActionListener(this);
		this.view.add(new JSeparator());
		this.view.add(this.backgroundImage);
		this.about = new JMenuItem("about");
		this.about.addActionListener(this);
		this.help.add(this.about);
		this.toggleDebug = new JMenuItem("toggle debug");
		this.toggleDebug.addActionListener(this);
		this.help.add(this.toggleDebug);
		// create the context menu popup
		this.contextMenu = new JPopupMenu();
		this.cut = new JMenuItem("cut");
		this.cut.addActionListener(this);
		this.contextMenu.add(this.cut);
		this.copy = new JMenuItem("copy");
		this.copy.addActionListener(this);
		this.contextMenu.add(this.copy);
		this.paste = new JMenuItem("paste");
		this.paste.addActionListener(this);
		this.contextMenu.add(this.paste);
		this.delete = new JMenuItem("delete");
		this.delete.addActionListener(this);
		this.contextMenu.add(this.delete);
		this.contextMenu.add(new JSeparator());
		this.select_all = new JMenuItem("select all");
		this.select_all.addActionListener(this);
		this.contextMenu.add(this.select_all);
		this.setSize(640, 480);
		this.setTitle("BririroEdit");
		this.setIconImage(BririroEdit.getImage("images/BririroEdit.gif").getImage());
		// Closing the window ends the process in the same way as the exit item.
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the frame: on a 1920x1080 screen a 640x480 window goes to (960-320, 540-240) =
		// (640, 300).
		this.setLocation((d.width / 2) - (this.getWidth() / 2), (d.height / 2) - (this.getHeight() / 2));
		if (f != null)
		{
			BririroDocument doc = new FileDocument(f);
			this.tabs.add(f.getName(), new BririroEditPanel(this, doc));
		} else
			this.tabs.add("New Document", new BririroEditPanel(this));
		this.setVisible(true);
	}

	/**
	 * Most actions work on the selected tab and do nothing when there is none (index -1). Every
	 * tab component is cast to BririroEditPanel.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		Object source = ae.getSource();
		// Sources are compared one branch after another and the first match wins; anything
		// unmatched falls through to the highlight items at the end.
		if (source.equals(open))
		{
			openFile();
		} else if (source.equals(save))
		{
			if (this.tabs.getSelectedIndex() != -1)
				this.saveFile((BririroEditPanel) this.tabs.getSelectedComponent(), false);
		} else if (source.equals(saveAs))
		{
			if (this.tabs.getSelectedIndex() != -1)
				this.saveFile((BririroEditPanel) this.tabs.getSelectedComponent(), true);
		} else if (source.equals(print))
		{
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).printText();
		} else if (source.equals(newText))
		{
			// New tabs are appended, so the last index is the one just added and becomes selected.
			BririroEditPanel zep = new BririroEditPanel(this);
			this.tabs.add("New Document", zep);
			this.tabs.setSelectedIndex(this.tabs.getTabCount() - 1);
		} else if (source.equals(closeTab))
		{
			// The tab is removed at once, with no prompt.
			if (this.tabs.getSelectedIndex() != -1)
				this.tabs.remove(this.tabs.getSelectedIndex());
		} else if (source.equals(find) || (source.equals(findAgain) && this.lastFind == null))
		{
			// A cancelled dialog returns null, which leaves lastFind and the panel untouched; the
			// previous search is shown as the initial value.
			if (this.tabs.getSelectedIndex() != -1)
			{
				BririroEditPanel zep = (BririroEditPanel) this.tabs.getSelectedComponent();
				String find = JOptionPane.showInputDialog(this, "text to find:", this.lastFind);
				if (find != null)
				{
					this.lastFind = find;
					zep.find(find);
				}
			}
		} else if (source.equals(findAgain))
		{
			if (this.tabs.getSelectedIndex() != -1)
			{
				BririroEditPanel zep = (BririroEditPanel) this.tabs.getSelectedComponent();
				// lastFind is non-null here, since the null case was caught by the branch above.
				zep.find(this.lastFind);
			}
		} else if (source.equals(replace))
		{
			// The two dialogs appear in order, find then replace, and a cancel passes null for
			// that argument as it is.
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).replace(JOptionPane.showInputDialog(this, "String To Find"),
					JOptionPane.showInputDialog(this, "String To Replace"));
		} else if (source.equals(wordWrap))
		{
			// The check box flips its own state on click while the panel's wordWrap is called
			// without it; stateChanged later sets the box from isWordWrapping.
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).wordWrap();
		} else if (source.equals(returnlines))
		{
			// "\r\n" becomes "\n", and any other value, such as a platform "\n", becomes "\r\n".
			if (BririroEdit.RETURN_LINE.equals("\r\n"))
			{
				BririroEdit.RETURN_LINE = "\n";
			} else
			{
				BririroEdit.RETURN_LINE = "\r\n";
			}
			this.returnlines.setText(this.getReturnLineMenuText());
		} else if (source.equals(exit))
		{
			System.exit(0);
		} else if (source.equals(this.backgroundImage))
		{
			if (this.tabs.getSelectedIndex() != -1)
			{
				BririroEditPanel zep = (BririroEditPanel) this.tabs.getSelectedComponent();
				// Flips the panel's 80-character margin image and repaints so the change shows at
				// once.
				zep.showBackgroundImage(!zep.isShowingBackgroundImage());
				zep.repaint();
			}
		} else if (source.equals(sshopen))
		{
			// The false argument opens the browser for loading, while the save branches pass true;
			// getData gives the chosen document or null.
			SSHBrowser ssh = new SSHBrowser(this, null, false, this.currentHost, this.currentUser, this.currentPass, this.settings);
			SFTPDocument doc = ssh.getData();
			// user clicked cancel
			if (doc == null)
			{
				return;
			}
			BririroEditPanel zep = new BririroEditPanel(this);
			// The tab is added and selected before the document is loaded into it.
			this.tabs.addTab(doc.getFileName(), zep);
			this.tabs.setSelectedIndex(this.tabs.getTabCount() - 1);
			zep.openFile(doc);
			// Credentials and the host are stored only after a document was chosen.
			this.currentHost = ssh.getHost();
			this.currentUser = ssh.getUser();
			this.currentPass = ssh.getPassword();
			this.settings.addServer(this.currentHost);
		} else if (source.equals(sshsave))
		{
			if (this.tabs.getSelectedIndex() != -1)
			{
				BririroEditPanel zep = (BririroEditPanel) this.tabs.getSelectedComponent();
				BririroDocument d = zep.getCurrentDocument();
				// An SFTP document is written back to its own location, while any other document
				// goes through the browser in save mode and the tab takes the remote file name.
				if (d instanceof SFTPDocument)
				{ // already open, just save.
					zep.saveFile(d);
				} else
				{
					SSHBrowser sshBrowser = new SSHBrowser(this, null, true, this.currentHost, this.currentUser, this.currentPass, this.settings);
					SFTPDocument doc = sshBrowser.getData();
					if (doc != null)
					{
						zep.saveFile(doc);
						this.tabs.setTitleAt(this.tabs.getSelectedIndex(), doc.getFileName());
						this.currentHost = sshBrowser.getHost();
						this.currentUser = sshBrowser.getUser();
						this.currentPass = sshBrowser.getPassword();
						this.settings.addServer(this.currentHost);
					}
				}
			}
		} else if (source.equals(sshsaveas))
		{
			if (this.tabs.getSelectedIndex() != -1)
			{
				// Unlike "save to ssh", this always opens the browser, even when the tab already
				// holds an SFTP document.
				SSHBrowser sshBrowser = new SSHBrowser(this, null, true, this.currentHost, this.currentUser, this.currentPass, this.settings);
				SFTPDocument doc = sshBrowser.getData();
				if (doc != null)
				{
					((BririroEditPanel) this.tabs.getSelectedComponent()).saveFile(doc);
					this.tabs.setTitleAt(this.tabs.getSelectedIndex(), doc.getFileName());
					this.currentHost = sshBrowser.getHost();
					this.currentUser = sshBrowser.getUser();
					this.currentPass = sshBrowser.getPassword();
					this.settings.addServer(this.currentHost);
				}
			}
		} else if (source.equals(cut))
		{
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).cut();
		} else if (source.equals(copy))
		{
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).copy();
		} else if (source.equals(paste))
		{
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).paste();
		} else if (source.equals(delete))
		{
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).delete();
		} else if (source.equals(select_all))
		{
			if (this.tabs.getSelectedIndex() != -1)
				((BririroEditPanel) this.tabs.getSelectedComponent()).selectAll();
		} else if (this.toggleDebug.equals(source))
		{
			// Root level switches between ERROR and DEBUG; any level other than ERROR goes back to
			// ERROR.
			if (Logger.getRootLogger().getLevel().equals(Level.ERROR))
			{
				Logger.getRootLogger().setLevel(Level.DEBUG);
			} else
			{

				Logger.getRootLogger().setLevel(Level.ERROR);
			}
			// Logged at error level so the message appears whichever level is now set.
			BririroEdit.logger.error("set level to " + Logger.getRootLogger().getLevel());

		} else if (this.about.equals(source))
		{
			String about = null;
			try
			{
				// If the about text cannot be read, it stays null and no dialog is shown.
				about = new String(Resources.get("data/about.txt"));
			} catch (Exception e)
			{
				BririroEdit.logger.error(e.getMessage(), e);
			}
			String buildNumber = "unknown version";
			try
			{
				String tmp = new String(Resources.get("build.number"));
				// With DOTALL the leading greedy .* spans lines and backtracks to the last
				// "build.number=", so "#x\nbuild.number=42\n" yields "42"; a file without it keeps
				// "unknown version".
				Pattern pc = Pattern.compile(".*build.number=([0-9]*).*", Pattern.DOTALL | Pattern.MULTILINE);
				Matcher m = pc.matcher(tmp);
				if (m.matches())
				{
					buildNumber = m.group(1);
				}

			} catch (Exception e)
			{
				BririroEdit.logger.error(e.getMessage(), e);
			}
			if (about != null)
				about = about.replace("$$$buildnumber$$$", buildNumber);
			if (about != null)
			{
				JDialog dialog = new JDialog(this);
				// A modal dialog makes setVisible block, so the debug line below runs only after
				// the dialog is closed.
				dialog.setModal(true);
				// Centers the 320x240 dialog on the frame: 160 and 120 are half its width and
				// height.
				dialog.setLocation(this.getLocation().x + (this.getSize().width / 2) - 160, this.getLocation().y + (this.getSize().height / 2) - 120);
				dialog.setResizable(false);
				dialog.setTitle("About BririroEdit");
				dialog.setSize(new Dimension(320, 240));
				JPanel dialogPane = (JPanel) dialog.getContentPane();
				JScrollPane j = new JScrollPane();
				JTextArea ta = new JTextArea(about);
				ta.setWrapStyleWord(true);
				j.add(ta);
				j.setViewportView(ta);
				dialogPane.add(j);
				dialog.setVisible(true);
				BririroEdit.logger.debug("dialog closed!");
			}
		} else
		{ // colorization, iterate over remaining high light items
			boolean found = false;
			// The loop stops at the first matching item; with no tab selected the click changes
			// nothing.
			for (int i = 0; i < this.highlightItems.length && !found; i++)
				if (source.equals(this.highlightItems[i]))
				{
					if (this.tabs.getSelectedIndex() != -1)
						((BririroEditPanel) this.tabs.getSelectedComponent()).setColorizer(this.highlightItems[i].getColorizer());
					found = true;
				}
		}
	}

	/**
	 * Returns "use unix format" while RETURN_LINE is "\r\n" and "use windows format" for any other
	 * value.
	 */
	private String getReturnLineMenuText()
	{
		String s = "use windows format";
		if (BririroEdit.RETURN_LINE.equals("\r\n"))
		{
			s = "use unix format";
		}
		return s;
	}

	/**
	 * Asks for a target when showFileChooser is set or the panel has no document yet; cancelling
	 * leaves doc null, so nothing is saved.
	 */
	private void saveFile(BririroEditPanel panel, boolean showFileChooser)
	{
		BririroDocument doc = null;
		if (showFileChooser || panel.getCurrentDocument() == null)
		{
			JFileChooser jfc;
			if (this.currentFile != null)
			{
				jfc = new JFileChooser(this.currentFile);
			} else
			{
				jfc = new JFileChooser();
			}

			for (int i = 0; i < BririroEdit.colorizers.length; i++)
				jfc.addChoosableFileFilter(BririroEdit.colorizers[i]);
			if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				doc = new FileDocument(jfc.getSelectedFile());
		} else
			doc = panel.getCurrentDocument();
		if (doc != null)
		{
			if (doc instanceof FileDocument)
			{
				FileDocument fd = (FileDocument) doc;
				// currentFile follows only local files, so SFTP saves do not move where the
				// chooser starts.
				this.currentFile = fd.getFile();
			}
			panel.saveFile(doc);
			// Retitles the selected tab, which must be the panel just saved; actionPerformed
			// always passes the selected component.
			this.tabs.setTitleAt(this.tabs.getSelectedIndex(), doc.getFileName());
		}
	}

	/**
	 * Every chosen file opens in its own new tab, and currentFile ends as the last file in the
	 * selection.
	 */
	private void openFile()
	{
		File[] f = null;
		JFileChooser jfc = null;
		if (this.currentFile != null)
		{
			jfc = new JFileChooser(this.currentFile);
		} else
		{
			jfc = new JFileChooser();
		}

		// addChoosableFileFilter also makes the added filter current, so the default filter is
		// saved here and put back after the loop.
		FileFilter ff = jfc.getFileFilter();
		for (int i = 0; i < BririroEdit.colorizers.length; i++)
			jfc.addChoosableFileFilter(BririroEdit.colorizers[i]);
		jfc.setFileFilter(ff);
		jfc.setMultiSelectionEnabled(true);
		if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			f = jfc.getSelectedFiles();
		if ((f == null) || (f.length < 1))
			return;
		for (int i = 0; i < f.length; i++)
		{
			BririroEditPanel zep = new BririroEditPanel(this);
			this.tabs.addTab(f[i].getName(), zep);
			this.tabs.setSelectedIndex(this.tabs.getTabCount() - 1);
			zep.openFile(new FileDocument(f[i]));
			this.currentFile = f[i];
		}
	}

	/**
	 * Shows a dialog parented on the last constructed frame, with severity a JOptionPane message
	 * type.
	 */
	public static void showMessage(String title, String message, int severity)
	{
		JOptionPane.showMessageDialog(BririroEdit.frame, message, title, severity);
	}

	/**
	 * Logs e with its stack trace, then shows it with title "Error: <class name>" and message
	 * "<class name> - <message>".
	 */
	public static void showError(Exception e)
	{
		String s = "Error: " + e.getClass().getName();
		String msg = e.getClass().getName() + " - " + e.getMessage();
		BririroEdit.logger.error(e.getMessage(), e);
		BririroEdit.showError(s, msg);
	}

	public static void showError(String title, String message)
	{
		BririroEdit.showMessage(title, message, JOptionPane.ERROR_MESSAGE);
	}

	public static Colorizer[] getColorizers()
	{
		return BririroEdit.colorizers;
	}

	/**
	 * Loads a bundled image once and serves it from the cache after that; on a read error it
	 * prints the trace and returns null without caching, so the next call tries again.
	 */
	public static ImageIcon getImage(String filename)
	{
		ImageIcon ii = null;
		synchronized (BririroEdit.icons)
		{
			if (BririroEdit.icons.containsKey(filename))
			{
				ii = BririroEdit.icons.get(filename);
			} else
			{
				try
				{
					byte[] buffer = Resources.get(filename);
					ii = new ImageIcon(buffer);
					BririroEdit.icons.put(filename, ii);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return ii;
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Button 3 shows the popup at the click point and any other button hides it.
	 */
	public void mousePressed(MouseEvent e)
	{
		BririroEdit.logger.debug("mouse clicked");
		if (e.getButton() == MouseEvent.BUTTON3)
		{
			BririroEdit.logger.debug("showing context menu");
			// Paste is enabled only while the clipboard holds text.
			boolean pasteEnabled = this.clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor);
			boolean cutEnabled = true;
			boolean copyEnabled = true;
			boolean deleteEnabled = true;
			// Cut, copy and delete are disabled only when the click is on a
			// BririroEditPrintableTextArea with nothing selected; on other components they stay
			// enabled.
			if (e.getComponent() instanceof BririroEditPrintableTextArea)
			{
				BririroEditPrintableTextArea z = (BririroEditPrintableTextArea) e.getComponent();
				if ((z.getSelectedText() == null) || (z.getSelectedText().equals("")))
				{
					copyEnabled = false;
					cutEnabled = false;
					deleteEnabled = false;
				}
			}
			this.paste.setEnabled(pasteEnabled);
			this.cut.setEnabled(cutEnabled);
			this.copy.setEnabled(copyEnabled);
			this.delete.setEnabled(deleteEnabled);
			this.contextMenu.show(e.getComponent(), e.getX(), e.getY());
		} else
		{
			this.contextMenu.setVisible(false);
		}
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * Runs when the selected tab changes and copies that panel's word-wrap state and colorizer
	 * into the menu items.
	 */
	public void stateChanged(ChangeEvent ce)
	{
		if (this.tabs.getSelectedIndex() != -1)
		{
			Component c = this.tabs.getSelectedComponent();
			if (c != null)
			{
				BririroEditPanel zep = (BririroEditPanel) c;
				if (zep != null)
				{
					this.wordWrap.setSelected(zep.isWordWrapping());
					Colorizer cc = zep.getColorizer();
					for (int i = 0; i < this.highlightItems.length; i++)
					{
						// The null-colorizer item is selected exactly when the panel has no colorizer.
						boolean selected;
						if (this.highlightItems[i].getColorizer() == null)
						{
							selected = cc == null;
						} else
						{
							// Matching uses Colorizer.equals, so the item whose colorizer equals
							// the panel's one is marked selected.
							selected = this.highlightItems[i].getColorizer().equals(cc);
						}

						this.highlightItems[i].setSelected(selected);
					}
				}
			}
		}
	}

	/**
	 * Sets up log4j console logging at ERROR level and the system look and feel before any window
	 * is built.
	 */
	public static void main(String[] args)
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.ERROR);
		try
		{
			// If the look and feel cannot be set, the failure is logged and Swing's default stays
			// in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e)
		{
			BririroEdit.logger.error(e.getMessage(), e);
		} catch (InstantiationException e)
		{
			BririroEdit.logger.error(e.getMessage(), e);
		} catch (IllegalAccessException e)
		{
			BririroEdit.logger.error(e.getMessage(), e);
		} catch (UnsupportedLookAndFeelException e)
		{
			BririroEdit.logger.error(e.getMessage(), e);
		}
		// Only the first argument is used, as a file to open; further arguments are ignored.
		if (args.length > 0)
			new BririroEdit(new File(args[0]));
		else
			new BririroEdit();
	}
}
