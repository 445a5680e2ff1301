package net.bririro.zurvingedit;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Recolours a panel's visible text with its colorizer once the text has loaded and typing or
 * scrolling has paused.
 */
public class BririroEditDocumentUpdateThread extends Thread {

	//how long typing or scrolling must pause before we recolour (ms)
	private static final long PAUSE = 300;
	private BririroEditPanel panel;
	private BririroEditPrintableTextArea text;

	public BririroEditDocumentUpdateThread(BririroEditPanel panel, BririroEditPrintableTextArea text){
		this.panel = panel;
		this.text = text;
		//an open panel keeps no program alive
		setDaemon(true);
	}

	public void run(){
		while(true){
			try{
				sleep(100);
			}catch(InterruptedException e){
				return;
			}
			if(panel.textHasChanged() && !text.isLoading()
					&& System.currentTimeMillis() - panel.getTimeOfLastChange() > PAUSE){
				//reset first, so a change during the colouring is seen next time
				panel.resetTextChanged();
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						colorize();
					}
				});
			}
		}
	}

	private void colorize(){
		StyledDocument doc = text.getStyledDocument();
		int start = text.getDisplayStart();
		int end = text.getDisplayEnd();
		if(start < 0 || end <= start)
			return;
		doc.setCharacterAttributes(start, end - start, SimpleAttributeSet.EMPTY, true);
		Colorizer colorizer = panel.getColorizer();
		try{
			if(colorizer != null)
				colorizer.colorize(doc, start, end);
		}catch(BadLocationException e){
			BririroEdit.showError(e);
		}
	}
}
