package app.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/** A text field drawn onscreen. */
class TextFieldItem extends Item {

    private FormField field;
    private int width;
    private int height;
    private Font font;
    private int maskMode;

    /**
     * Create a new instance.
     * 
     * @param font
     *            Font for input text.
     * @param maskMode
     *            Input constraints; if equal to
     *            <code>TextField.PASSWORD</code> the text is masked.
     */
    TextFieldItem(FormField field, int x, int y, int width, int height,
            int maskMode, Font font) {
        super(x, y);
        this.field = field;
        this.width = width;
        this.height = height;
        this.font = font;
        this.maskMode = maskMode;
    }

    int getHeight() {
        return height;
    }

    int getWidth() {
        return width;
    }

    void paint(Graphics g, boolean selected) {
        if (font == null)
            return;

        g.setFont(font);
        // A dotted frame marks the focused field.
        g.setStrokeStyle((selected ? Graphics.DOTTED : Graphics.SOLID));
        g.drawRect(x, y, width - 1, height);

        /* Now draw the text - if any */
        String s = field.getValue();
        if (s == null || s.length() <= 0)
            return;

        int oldX, oldY, oldW, oldH;

        // draw as much of the string as fits
        oldX = g.getClipX();
        oldY = g.getClipY();
        oldW = g.getClipWidth();
        oldH = g.getClipHeight();
        g.clipRect(x, y, width, height);

        // Password input shows one asterisk per character, so line breaks are masked too and
        // everything draws on one line.
        if (maskMode == TextField.PASSWORD) {
            // mask input
            char mask[] = new char[s.length()];
            for (int k = 0; k < mask.length; k++)
                mask[k] = '*';
            s = new String(mask);
        }

        // Each newline starts a new line one font height lower; an empty line only moves down.
        int yPos = y;
        int eol;
        for (int i = 0; i < s.length(); i = eol + 1) {
            eol = s.indexOf('\n', i);

            if (eol < 0) {
                // no more newlines; this is the last part
                g.drawSubstring(s, i, s.length() - i, x + 1, yPos,
                        Graphics.TOP | Graphics.LEFT);
                break;
            } else if (eol - i > 0)
                g.drawSubstring(s, i, eol - i, x + 1, yPos, Graphics.TOP
                        | Graphics.LEFT);

            yPos += font.getHeight();
            // Lines that would start below the field are not drawn.
            if (yPos >= y + height)
                break;
        }

        // The caller's clip is restored; the early returns above happen before it was changed.
        g.setClip(oldX, oldY, oldW, oldH);
    }
}
