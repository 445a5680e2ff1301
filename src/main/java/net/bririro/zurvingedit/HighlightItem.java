package net.bririro.zurvingedit;

import javax.swing.JRadioButtonMenuItem;

/**
 * The view menu's item for one colorizer, or for no highlighting when it holds null.
 */
public class HighlightItem extends JRadioButtonMenuItem {

	public static final long serialVersionUID = 1L;
	private Colorizer colorizer;

	public HighlightItem(Colorizer colorizer){
		super(colorizer == null ? "none" : colorizer.getDescription());
		this.colorizer = colorizer;
	}

	public Colorizer getColorizer(){return(colorizer);}
}
