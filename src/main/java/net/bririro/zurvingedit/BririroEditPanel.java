package net.bririro.zurvingedit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Panel holding one text area in a scroll pane, with a line label and progress bar below. Caret,
 * key and scroll events feed the change flag and timestamp passed to the update thread.
 */
public class BririroEditPanel extends JPanel implements CaretListener, KeyListener, AdjustmentListener{

	//since we have to be serializable...
	public static final long serialVersionUID=1;
	//last time the document was updated--
	//used for syntax highlighting
	private long lastUpdateAt = -1;
	//if it has changed
	//(since last save)
	//this is NOT set by caret movements
	private boolean hasChanged = true;
	//the last time we saved...
	private long lastSave = -1;
	//the thread which does our document update
	//i.e. when we do syntac highlighting
	private BririroEditDocumentUpdateThread update = null;
	//our text-area
	BririroEditPrintableTextArea text = null;
	BririroDocument ourFile= null;
	//our scrolling capability
	JScrollPane scroller = new JScrollPane();
	//the row of text
	JLabel rows = null;
	//our progress bar
	JProgressBar progress = null;
	//our colorizer
	private Colorizer colorizer;

	//creates our entire panel...
	public BririroEditPanel(MouseListener mListener){
		//make the gui
		setupGUI(mListener);
	}

	/**
	 * ourFile is set before the load thread starts, so getCurrentDocument returns inf even while
	 * loading or if the load reads null text.
	 */
	public BririroEditPanel(MouseListener mListener, BririroDocument inf){
		//ourfile...
		ourFile = inf;
		//make our gui
		setupGUI(mListener);
		//open the file
		openFile(inf);
	}

	/**
	 * -1 means no timed change since the last load or colorizer switch.
	 */
	public long getTimeOfLastChange(){return lastUpdateAt;}
	public boolean textHasChanged(){return hasChanged;}
	//we probably SHOULD do this about the file--
	//that is, only set hasChanged back to
	//false if the caret update after a save
	//is NOT for the first element...
	public void resetTextChanged(){hasChanged = false;}

	//loads the document
	//into our text...
	public void openFile(BririroDocument inf){
		//spawn a thread to load this!
		(new LoadingThread(inf, this.progress)).start();
	}

	//save the document
	public void saveFile(BririroDocument inf){
		//spawn a thread to save this
		(new SavingThread(inf, this.progress)).start();
	}

	//finds some text
	//(does NOT increment the selection)
	public void find(String textToGet){
		//find the text...
		String tmpText = text.getText();
		int caret = text.getCaretPosition();
		// Searches forward from the caret only, with no wrap-around; an empty search string
		// matches at the caret itself.
		int start = tmpText.indexOf(textToGet, caret);

		if(start != -1){
			text.setCaretPosition(start);
			text.setSelectionStart(start);
			// Selects the match, e.g. "foo" found at 10 selects 10 to 13.
			text.setSelectionEnd(start+textToGet.length());
		}else
			BririroEdit.showMessage("Text Not Found", "Text Not Found: " + textToGet, JOptionPane.INFORMATION_MESSAGE);
	}

	//replaces some text... only does one occurrence
	//at a time!
	public void replace(String textToGet, String textToSet){
		int caret = text.getCaretPosition();
		String txt = text.getText();

		int start = txt.indexOf(textToGet, caret);

		if(start != -1){
			// Rebuilds the whole text, e.g. "abcXd" with "X" at 3 replaced by "YY" gives "abcYYd";
			// the area's setText also marks it loading until the next paint.
			txt = (txt.substring(0, start) + textToSet + txt.substring(start+textToGet.length(), txt.length()));
			//set the text
			text.setText(txt);
			//put the caret in place...
			text.setCaretPosition(start);
			//select all the text we've put in!
			text.setSelectionStart(start);
			// The selection spans the inserted text, so its length is taken from textToSet, not
			// textToGet.
			text.setSelectionEnd(start+textToSet.length());
		}else
			BririroEdit.showMessage("Text Not Found", "Text Not Found: " + textToGet, JOptionPane.INFORMATION_MESSAGE);
	}

	//toggles word-wrap on/off
	public void wordWrap(){
		// Toggling wrap re-sets the whole text in the area, so the panel is flagged changed.
		hasChanged = true;
		text.setWordWrap(!text.isWordWrapping());
	}

	//cheap accessor
	public BririroDocument getCurrentDocument(){
		return(ourFile);
	}

	//prints the document
	public void printText(){
		try{
			PrinterJob pjob = PrinterJob.getPrinterJob();
			PageFormat pf = pjob.defaultPage();
			pjob.setPrintable(text, pf);
			// A false result means the dialog was cancelled and nothing is printed.
			if(!pjob.printDialog())
				return;
			pjob.print();
		}catch(PrinterException e){
			System.err.println("A printing error has occurred");
		}
	}

	//returns the current area
	//of the text (in screen coordinates)
	//which is visible...
	public Rectangle getVisibleTextRectangle(){
		// The view rectangle is in the text area's own coordinates; its x and y are the scroll
		// offsets.
		return(scroller.getViewport().getViewRect());
	}

	//setup our GUI
	private void setupGUI(MouseListener mListener){
		this.setLayout(new BorderLayout());
		//our main thing... a text area
		text = new BririroEditPrintableTextArea(this);
		//add some listeners
		text.addCaretListener(this);
		text.addKeyListener(this);
		//set a font
		text.setFont(BririroEdit.textFont);
		//just so we're transparent
		text.setOpaque(false);
		//the area can handle clicks...
		//so pass them on!
		text.addMouseListener(mListener);
		scroller.createHorizontalScrollBar();
		scroller.createVerticalScrollBar();
		//our scroll pane
		this.add(scroller, BorderLayout.CENTER);
		//we need to add our text component
		//into our scrollpane
		scroller.add(text);
		scroller.setViewportView(text);
		//allows notification of the scroll...
		addAdjustmentListeners();
		//our row text...
		JPanel bottom = new JPanel();
		bottom.setPreferredSize(new Dimension(600, 25));
		bottom.setLayout(new BorderLayout());
		rows = new JLabel("line: 1");
		bottom.add(rows, BorderLayout.EAST);
		// Range 0 to 100 matches the progress values the loading and saving threads pass on.
		progress = new JProgressBar();
		progress.setStringPainted(true);
		progress.setMinimum(0);
		progress.setMaximum(100);
		// Hidden until a load or save thread shows it.
		progress.setVisible(false);
		bottom.add(progress, BorderLayout.CENTER);
		this.add(bottom, BorderLayout.SOUTH);
		//add our update class...
		update = new BririroEditDocumentUpdateThread(this, text);
		//start the update thread
		//which performs document callbacks
		//for syntax highlighting, etc...
		update.start();
	}

	//helper to add adjustment listeners to the scroll bars...
	private void addAdjustmentListeners(){
		// Only the scroll bars are toggled here; the loading thread removes them around setText so
		// the reset does not count as a scroll change.
		scroller.getVerticalScrollBar().addAdjustmentListener(this);
		scroller.getHorizontalScrollBar().addAdjustmentListener(this);
	}

	//helper to remove scrollbar listeners
	private void removeAdjustmentListeners(){
		scroller.getVerticalScrollBar().removeAdjustmentListener(this);
		scroller.getHorizontalScrollBar().removeAdjustmentListener(this);
	}

	//set's whether or not we show the background image...
	public void showBackgroundImage(boolean showImage){
		text.showBackgroundImage(showImage);
	}

	//accessor...
	public boolean isShowingBackgroundImage(){
		return(text.isShowingBackgroundImage());
	}


	public void caretUpdate(CaretEvent e) {
		if(text.getCaret() != null){
			//do NOT update the had changed flag...
			//it is set by keyTyped, etc...
			int rowPos = text.getCaretRowPosition();
			// Shows the 1-based line number only; the change flag is not touched here.
			rows.setText("line: " + rowPos);
		}
	}

	public void keyPressed(KeyEvent e){}

	public void keyReleased(KeyEvent e){}

	public long getLastSaveTime(){return(lastSave);}

	public void keyTyped(KeyEvent e){
		// Only keyTyped marks a change; keyPressed and keyReleased do nothing, and edits through
		// cut, paste or delete do not raise the flag here.
		hasChanged = true;
		lastUpdateAt = System.currentTimeMillis();
	}

	//allows one to set the colorizer...
	//(public b/c of BririroEditDocumentUpdateThread, who also has
	// access to the change callbacks...
	public void setColorizer(Colorizer colorizer){
		this.colorizer = colorizer;
		//set the update paramaters
		lastUpdateAt = -1;
		hasChanged = true;
	}

	public Colorizer getColorizer(){return this.colorizer;}

	public void adjustmentValueChanged(AdjustmentEvent arg0) {
		// Scrolling is treated like typing: the panel is flagged changed and timestamped although
		// the text is the same.
		lastUpdateAt = System.currentTimeMillis();
		hasChanged = true;
	}

	//system clip-board aware cut
	public void cut(){
		text.cut();
	}

	//system clip-board aware copy
	public void copy(){
		text.copy();
	}

	//system clip-board aware paste
	public void paste(){
		text.paste();
	}

	//same as BACKSPACE, DELETE
	public void delete(){
		// With no selection this inserts nothing and removes nothing.
		text.replaceSelection("");
	}

	//Selects all
	public void selectAll(){
		text.selectAll();
	}

	//returns word-wrap setting...
	public boolean isWordWrapping(){return(text.isWordWrapping());}

	//helper class for asynchronous loading...
	//for progress...
	private class LoadingThread extends Thread implements Observer{
		private BririroDocument inf = null;
		private JProgressBar progress = null;
		public LoadingThread(BririroDocument inf, JProgressBar progress){
			this.inf = inf;
			this.progress = progress;
		}

		public void run(){
			progress.setValue(0);
			progress.setVisible(true);
			// Registered before getText so progress reported during the read reaches the bar;
			// removed once the load finishes.
			inf.addObserver(this);
			//we REALLY don't want to know about the changes that'll occur!
			removeAdjustmentListeners();
			try{
				//get the text
				String t = inf.getText();
				// Null text leaves the current contents, ourFile and flags as they were.
				if(t != null){
					//then set the text
					text.setText(t);
					//cool -- the file is open!
					ourFile = inf;
					//the document IS dirty...
					hasChanged = true;
					lastUpdateAt = -1;
					//does any of our colorizers accept our filename?
					Colorizer[] colorizers = BririroEdit.getColorizers();
					boolean acceptFound = false;
					// The first colorizer that accepts wins; if none accepts, the previous
					// colorizer stays.
					for(int i = 0; i < colorizers.length && !acceptFound; i++){
						if(colorizers[i].accept(inf.getFileName())){
							//use our color
							setColorizer(colorizers[i]);
							// just use the first one found!
							acceptFound = true;
						}
					}
					// lastSave comes from the document's modification time, not the clock.
					lastSave = inf.lastModified();
				}
			}catch(Exception e){
				BririroEdit.showError(e);
			}
			addAdjustmentListeners();
			//the document did get
			//laid out some time after
			//we set the text... so
			//this may happen well after!
			while(text.isLoading()){
				try{
					// An interrupt is reported and polling goes on.
					sleep(100);
				}catch(InterruptedException e){
					BririroEdit.showError(e);
				}
			}
			//re-align to the top...
			scroller.getVerticalScrollBar().setValue(0);
			inf.deleteObserver(this);
			progress.setVisible(false);
		}

		public void update(Observable o, Object arg) {
			//update the progress to
			//how far along we are...
			//[0-100]
			int prog = inf.getProgress();
			this.progress.setValue(prog);
		}
	}//end LoadingThread


	//helper class for asynchronous saving...
	//for progress...
	private class SavingThread extends Thread implements Observer{
		private BririroDocument inf = null;
		private JProgressBar progress = null;
		public SavingThread(BririroDocument inf, JProgressBar progress){
			this.inf = inf;
			this.progress = progress;
		}

		public void run(){
			progress.setValue(0);
			progress.setVisible(true);
			inf.addObserver(this);
			//get the text
			String t = text.getText();
			//make sure our line separators
			//are correct...
			t = BririroDocument.normalizeLineBreaks(t);
			//now, we have to be able to be
			//multi-platform, so
			//we gotta switch these back!
			t = t.replaceAll("\n", BririroEdit.RETURN_LINE);
			//write the file...
			try{
				inf.setText(t);
				// ourFile and lastSave change only if setText does not throw; hasChanged is left
				// for resetTextChanged.
				ourFile = inf;
				lastSave = inf.lastModified();
			}catch(Exception e){
				BririroEdit.showError(e);
			}
			inf.deleteObserver(this);
			progress.setVisible(false);
		}

		public void update(Observable o, Object arg) {
			//update the progress to
			//how far along we are...
			//[0-100]
			int prog = inf.getProgress();
			this.progress.setValue(prog);
		}
	}//end SavingThread
}
