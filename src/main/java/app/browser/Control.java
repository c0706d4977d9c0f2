package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for items &quot;attached&quot; to non-text items.
 */
abstract class Control {
	/**
	 * Called on this object when the zoom level changes.
	 * <p>Only some controls use this.
	 */
	void setScale(int scale) {
	}

	/**
	 * Paints this item.
	 * <p>
	 * NB: Some items may not draw anything of their own volition.
	 * 
	 * @param g
	 *            a <code>Graphics</code>
	 * @param items
	 *            The <code>Vector</code> assigning indexes to
	 *            <code>Item</code>s.
	 * @param selected
	 *            whether this item currently has the focus.
	 */
	abstract void paint(Graphics g, Vector items, boolean selected);

	/**
	 * Called to activate this control.
	 * <p>
	 * This method does not need to perform any displayable state
	 * checking/manipulation
	 * 
	 * @param browser
	 *            the parent canvas on which this item is drawn
	 * @param display
	 *            the MIDP display object
	 * @param d
	 *            the MIDP displayable object which should be the next screen to
	 *            display
	 * @param x
	 *            focused x-coordinate
	 * @param y
	 *            focused y-coordinate
	 * @param parent
	 *            whether the focused item should be an ancestor object or the
	 *            object, itself.
	 */
	abstract void activate(BrowserCanvas browser, Display display,
			Displayable d, int x, int y, boolean parent);

	/**
	 * Sets index of the attached object.
	 * <p>
	 * This is mainly needed because the first instance of a control is not
	 * necessarily the first item painted.
	 * 
	 * @param index
	 *            index for item, might be used by the control.
	 */
	abstract void setIndex(int index);

	/**
	 * Gets the index of the attached item.
	 */
	abstract int getIndex();

	/** Returns the number of items attached to the control. */
	abstract int getItemCount();
}
