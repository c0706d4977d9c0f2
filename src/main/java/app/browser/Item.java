package app.browser;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for items.
 * 
 * An item has a position within the document.
 */
abstract class Item {
	/**
	 * Canvas coordinates that controls read to place their decorations.
	 */
	protected int x, y;

	Item(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Gets the y-position of this item within the canvas. */
	int getY() {
		return y;
	}

	/** Gets the x-position of this item within the canvas. */
	int getX() {
		return x;
	}

	/** Sets the y-position of this item within the canvas. */
	void setY(int y) {
		this.y = y;
	}

	/** Gets the display height for this item. */
	abstract int getHeight();

	/** Gets the display width for this item. */
	abstract int getWidth();

	/**
	 * Paints this item.
	 * 
	 * @param g
	 *            a <code>Graphics</code>
	 * @param selected
	 *            whether this item is selected.
	 */
	abstract void paint(Graphics g, boolean selected);
}
