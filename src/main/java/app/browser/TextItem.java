package app.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Renderable text item. */
class TextItem extends Item {
	/**
	 * Selected text is drawn white on a black box, whatever its normal colour.
	 */
	private static final int COLOR_WHITE = 0xFFFFFF;
	private static final int COLOR_BLACK = 0x000000;

	private String text;
	private Font font;
	private int color;

	/**
	 * Creates a new renderable text instance.
	 * 
	 * @param text
	 *            String that this class should communicate to the screen.
	 * @param x
	 *            Position within parent that this element should occupy.
	 * @param y
	 * @param font
	 *            Font used for the text.
	 * @param color
	 *            Color used for the text.
	 */
	TextItem(String text, int x, int y, Font font, int color) {
		super(x, y);
		this.text = text;
		this.font = font;
		this.color = color;
	}

	int getHeight() {
		return font.getHeight();
	}

	int getWidth() {
		return font.stringWidth(text);
	}

	/**
	 * Paints the string.
	 * <p>
	 * Selected items are painted white on black.
	 */
	void paint(Graphics g, boolean selected) {
		int oldColor = g.getColor();

		g.setFont(font);

		if (selected) {
			g.setColor(COLOR_BLACK);
			// The box extends one pixel past the top-left of the text, giving a small margin.
			g.fillRect(x - 1, y - 1, getWidth() + 1, getHeight() + 1);
			g.setColor(COLOR_WHITE);
		} else
			g.setColor(color);

		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);

		// The caller's colour is restored, so other painting is not affected.
		g.setColor(oldColor);
	}
}
