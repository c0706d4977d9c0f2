/*
 * Renders a select field as a text box plus a square button holding a filled circle. On activation
 * it swaps the screen for an LCDUI List of the owning SelectionGroup's options. activate keeps the
 * display and previous screen; commandAction copies the choice back on OK and then restores that
 * screen, so each activate pairs with one commandAction.
 */
package app.browser;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/** A drop-down list */
class DropDown extends Control implements CommandListener {
	private SelectionGroup owner;
	private int index;
	private Font font;

	/**
	 * Set only between activate and commandAction; commandAction clears all three so the list and
	 * the prior screen are not held afterward.
	 */
	private List list = null;
	private Displayable previous = null;
	private Display display = null;

	DropDown(SelectionGroup owner, int index, Font font) {
		this.owner = owner;
		this.index = index;
		this.font = font;
	}

	void paint(Graphics g, Vector items, boolean selected) {
		try {
			g.setStrokeStyle(selected ? Graphics.DOTTED : Graphics.SOLID);
			Item item = (Item) items.elementAt(index);

			g.setFont(font);

			// The text box takes the item width minus a square of the item height; for width 100
			// and height 20 at x 0 it spans 79 pixels and the button starts at x 80.
			g.drawRect(item.getX(), item.getY(),
					item.getWidth() - item.getHeight() - 1, item.getHeight());

			String s = owner.getDisplayText();
			if (s != null) {
				// draw as much of the string as fits
				int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g
						.getClipHeight();
				g.clipRect(item.getX(), item.getY(), item.getWidth()
						- item.getHeight(), item.getHeight());
				g.drawString(s, item.getX(), item.getY(), Graphics.TOP
						| Graphics.LEFT);
				// Restores the caller's clip, since clipRect only narrows it and later painting
				// would otherwise be cut to this box.
				g.setClip(x, y, w, h);
			}

			g.drawRect(item.getX() + item.getWidth() - item.getHeight(), item
					.getY(), item.getHeight() - 1, item.getHeight());

			g.fillArc(item.getX() + item.getWidth() - item.getHeight() + 2, item
					.getY() + 2, item.getHeight() - 4, item.getHeight() - 4, 0,
					360);
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/** Shows the list. */
	void activate(BrowserCanvas canvas, Display display, Displayable d,
			int x, int y, boolean parent) {
		// A fresh List is built on each activation so it reflects the options' current labels and
		// selection.
		list = new List(null, owner.isMultiple() ? List.MULTIPLE : List.EXCLUSIVE);

		Enumeration e = owner.getItems().elements();
		while (e.hasMoreElements())
			list.append(((Option) e.nextElement()).getLabel(), null);

		if (owner.isMultiple()) {
			int i = 0;
			e = owner.getItems().elements();
			while (e.hasMoreElements())
				list.setSelectedIndex(i++, ((Option) e.nextElement())
						.isSelected());
		} else
			list.setSelectedIndex(owner.getSelectedIndex(), true);

		list.addCommand(new Command("OK", Command.OK, 1));
		list.addCommand(new Command("Cancel", Command.CANCEL, 69));
		list.setCommandListener(this);

		previous = d;
		this.display = display;

		display.setCurrent(list);
	}

	/** Looks at the option user selected. */
	public void commandAction(Command c, Displayable previous) {
		if (c.getCommandType() == Command.OK) {
			if (owner.isMultiple())
				for (int i = 0; i < list.size(); i++)
					try {
						((Option) owner.getItems().elementAt(i))
								.setSelected(list.isSelected(i));
					} catch (ArrayIndexOutOfBoundsException e) {
					}
			else
				owner.setSelectedIndex(list.getSelectedIndex());
		}

		// Runs for OK and Cancel alike; only OK writes back.
		display.setCurrent(this.previous);
		this.previous = null;
		list = null;
		display = null;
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
