package net.bririro.zurvingedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 *
 * This class is like a scrollable, auto-wrapping, printable
 * version of a JTextArea.
 *
 * On the wrapping...
 * The JAVA text area does not really wrap
 * bi-directionally -- it wraps mono-directionally,
 * soft UNLESS lines are too large...then it wraps
 * on words...
 * (getScrollableTracksViewportWidth sometimes does
 * some horizontal scrolling), which under certain
 * conditions (increased word wrap) --causes it
 * to do the word wrap correctly...
 *
 */
public class BririroEditPrintableTextArea extends JTextPane implements Printable  {

	public static final long serialVersionUID=0;
	private boolean showBGImage=true;
	private boolean isPrinting=false;
    private Element root;
	private boolean wordwrap = false;
	private BririroEditPanel editPanel;
	/**
	 * Guards loading, which is written by setText and paintComponent and read by the loading
	 * thread.
	 */
	private Object load_lock = new Object();
	private boolean loading = false;

	/**
	 * See JTextArea's.
	 * We can't accept anything BUT an editPanel!
	 *
	 */
	public BririroEditPrintableTextArea(BririroEditPanel editPanel){
		super();
		this.editPanel = editPanel;
		// Cached once; the row lookup depends on it staying the document's root element.
		root = this.getDocument().getDefaultRootElement();
		// This goes through setText, so the area is marked loading from construction until its
		// first paint.
		setWordWrap(wordwrap);
	    TabStop[] tabs = new TabStop[20];
	    for(int i=0; i<tabs.length;i++){
	      // 20 stops 28 points apart, at 28, 56, up to 560.
	      tabs[i] = new TabStop(28*(i+1));
	    }
	    TabSet tabSet = new TabSet(tabs);
	    Style defStyle = StyleContext.getDefaultStyleContext().
	                         getStyle(StyleContext.DEFAULT_STYLE);
	    StyleConstants.setTabSet(defStyle, tabSet);
	    this.setParagraphAttributes(defStyle, true);
	    this.addStyle("regular", defStyle);
	}

	/**
	 * Lets one set whether the background image is
	 * rendered...
	 */
	public void showBackgroundImage(boolean show){this.showBGImage = show;}

	/**
	 * See if we're showing the background image!
	 */
	public boolean isShowingBackgroundImage(){return(this.showBGImage);}

	/**
	 * Are we word wrapping?
	 */
	public boolean isWordWrapping(){return(this.wordwrap);}

	/**
	 * Set the word wrap
	 */
	public void setWordWrap(boolean wrap){
		this.wordwrap = wrap;
		//we need to get our text...
		//and re-set it!
		this.setText(this.getText());
	}

	public void paintComponent(Graphics g) {
		// Non-opaque, so the superclass paints no background over the border and guide line drawn
		// before it.
		this.setOpaque(false);
		Color foreground = g.getColor();
		g.drawRect(0,0, getWidth(), getHeight());
		if(showBGImage && !isPrinting){
			g.setColor(Color.BLUE);
			// Vertical guide at x 562, left out when printing or when the background image is off.
			g.drawLine(562, 0, 562, getHeight());
		}
		g.setColor(foreground);
		super.paintComponent(g);

		//she's done!
		if(isLoading())
			this.setLoading(false);
	}

	/** this returns the row position of the caret */
	public int getCaretRowPosition(){
		int caretpos = getCaretPosition();
		// Element index is 0-based; a caret in the third paragraph gives 3.
		return root.getElementIndex(caretpos)+1;
	}

	/** this returns the column position of the caret */ 
	public int getCaretColumnPosition(){
		int caretpos = getCaretPosition();
		// 1-based like the row; a caret at the start of its line gives 1.
		return caretpos - root.getElement(root.getElementIndex(caretpos)).getStartOffset() + 1;
	}

	/**
	 * We override the superclass's setSize...
	 * so that we never get narrower than our parent.
	 */
	 public void setSize(Dimension d) {
		 // Needs a parent; the width is never allowed below the parent's width.
		 if (d.width < getParent().getSize().width) {
			 d.width = getParent().getSize().width;
		 }
		 super.setSize(d);
	 }

	 /**
	  * This is done b/c the realities
	  * of screen real estate suck!
	  * Of course, it is still possible to
	  * wrap on a file that takes WAY too long to load...
	  * but we'll handle that separately!
	  * @return an indicator of word wrapping...
	  */
	 public boolean getScrollableTracksViewportWidth()
	 {
		 //we track the view port only when word wrapping
		 return(wordwrap);
	 }

	 /**
	  * Prints the page
	  * This thing should
	  * be made robuster...
	  */
	 public int print(Graphics g, PageFormat pg, int pgIndex)
	 throws PrinterException {

		 Dimension size = getSize();
		 double compW = size.width;
		 double compH = size.height;
		 double pageW = pg.getImageableWidth();
		 double pageH = pg.getImageableHeight();
		 double scaleFactor = pageW/compW;
		 double scaleComponentH = scaleFactor*compH;
		 double numPages = scaleComponentH/pageH;
		 // E.g. an 800 by 2000 component on a 400 by 600 page scales by 0.5 to 1000 high, which is
		 // 1.67, so 2 pages.
		 int inumpages = (int)Math.ceil(numPages);
		 if(pgIndex >= inumpages)
			 return(NO_SUCH_PAGE);
		 Graphics2D g2d = (Graphics2D)g;
		 g2d.translate(pg.getImageableX(), pg.getImageableY());
		 g2d.translate(0.0,0.0);
		 // Shifts up by whole page heights in page units before scaling, so each page shows its
		 // slice of the scaled component.
		 g2d.translate(0.0,-pgIndex*pageH);
		 g2d.scale(scaleFactor, scaleFactor);
		 // Set only around paint so the guide line is left off the printed page.
		 isPrinting = true;
		 paint(g2d);
		 isPrinting = false;
		 return(PAGE_EXISTS);
	 }




	 /**
	  * Returns the offset of the first
	  * visible character--in the model
	  * (i.e. NOT the matrix of display characters)
	  *
	  */
	 public int getDisplayStart(){
		 //our anwser
		 int anwser = -1;
		 //get our location...
		 Rectangle visible = editPanel.getVisibleTextRectangle();
		 //work on a copy:
		 visible = (Rectangle)visible.clone();
		 // x is forced to 0 so the start is the left end of the top visible line, whatever the
		 // horizontal scroll.
		 visible.x = 0;
		 anwser = this.viewToModel(visible.getLocation());
		 return(anwser);
	 }


	 /**
	  * Gets the last number of a line visible...
	  *
	  */
	 public int getDisplayEnd(){
		 int anwser = -1;
		 Rectangle visible = editPanel.getVisibleTextRectangle();
		 Point loc = (Point)visible.getLocation().clone();
		 // The bottom-right corner of the visible area is mapped to the nearest model offset.
		 loc.x = this.getWidth();
		 loc.y += visible.height;

		 anwser = this.viewToModel(loc);
		 return(anwser);
	 }

	 public void setText(String s){
		 // Every text reset, including those from the constructor, setWordWrap and replace, marks
		 // loading until the next paint.
		 setLoading(true);
		 super.setText(s);
	 }

	 private void setLoading(boolean l){
		 synchronized(load_lock){
			 loading = l;
		 }
	 }

	 public boolean isLoading(){
		 boolean retval = true;
		 synchronized(load_lock){
		 	retval = loading;
		 }
		 return(retval);
	 }


}
