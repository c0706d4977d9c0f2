/*
 * Draws and toggles the box or ring shown for a checkbox or a selectable item, using the Item at
 * its fixed index for position and size.
 */
package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** A marker for a checkbox/selectable item */
class ToggleMarker extends Control {
	private FormField ctl;
	private int index;

	ToggleMarker(FormField ctl, int index) {
		this.ctl = ctl;
		this.index = index;
	}

	void paint(Graphics g, Vector items, boolean selected) {
		try {
			g.setStrokeStyle(Graphics.SOLID);
			Item item = (Item) items.elementAt(index);

			// A checked box shows an X from corner to corner; a selected item shows a filled
			// circle inset by 2 pixels.
			if (ctl instanceof Checkbox && ((Checkbox) ctl).isChecked()) {
				g.drawLine(item.getX(), item.getY(), item.getX()
						+ item.getWidth(), item.getY() + item.getHeight());
				g.drawLine(item.getX(), item.getY() + item.getHeight(), item
						.getX()
						+ item.getWidth(), item.getY());
			} else {
				if (ctl instanceof SelectableItem
						&& ((SelectableItem) ctl).isSelected()) {
					// draw filled arc
					g.fillArc(item.getX() + 2, item.getY() + 2,
							item.getWidth() - 4, item.getHeight() - 4, 0, 360);
				}
			}

			if (ctl instanceof SelectableItem)
				g.drawArc(item.getX(), item.getY(), item.getWidth(), item
						.getHeight(), 0, 360);

			if (selected)
				g.setStrokeStyle(Graphics.DOTTED);

			// Checkboxes always get a square outline, solid unless focused; other controls get one
			// only as the dotted focus box.
			if (selected || ctl instanceof Checkbox) {
				g.drawRect(item.getX(), item.getY(), item.getWidth(), item
						.getHeight());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	void activate(BrowserCanvas canvas, Display display, Displayable d,
			int x, int y, boolean recurse) {
		// Checkboxes flip state; any other field is cast to SelectableItem and only ever set to
		// selected.
		if (ctl instanceof Checkbox)
			((Checkbox) ctl).setChecked(!((Checkbox) ctl).isChecked());
		else
			((SelectableItem) ctl).setSelected(true);
	}

	int getIndex() {
		return index;
	}

	int getItemCount() {
		return 1;
	}

	void setIndex(int index) {
	}
}
