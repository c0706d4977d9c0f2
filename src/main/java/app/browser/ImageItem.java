package app.browser;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Renderable image item. */
class ImageItem extends Item {
    private String key;
    private int width, height;
    /**
     * Images can still be loading, so a missing key draws a placeholder.
     */
    private Hashtable images;

    private static final Font PLACEHOLDER_FONT = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Creates a new instance.
     * 
     * @param images
     *            Image collection that we use to look up our image key.
     * @param key
     *            Key to use for images. (Specifically,
     *            images.get(<code>key</code>) will return the image.)
     * @param x
     *            Position in parent that this item should occupy.
     * @param y
     * @param width
     *            Intended width of the image.
     * @param height
     *            Intended height of the image.
     */
    ImageItem(Hashtable images, String key, int x, int y, int width, int height) {
        super(x, y);
        this.images = images;
        this.key = key;
        this.width = width;
        this.height = height;
    }

    int getHeight() {
        return height;
    }

    int getWidth() {
        return width;
    }

    /**
     * Display Image or placeholder
     */
    void paint(Graphics g, boolean selected) {
        // Looked up on every paint, so an image added later shows on the next repaint.
        Image image = (Image) images.get(key);

        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // A focused placeholder skips the solid frame because the dotted frame below covers
            // the same rectangle.
            if (!selected) {
                g.setStrokeStyle(Graphics.SOLID);
                g.drawRect(x, y, width - 1, height - 1);
            }

            int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g
                    .getClipHeight();
            // The placeholder label is cut to the image box so it cannot overflow small images.
            g.clipRect(x, y, width, height);

            g.setFont(PLACEHOLDER_FONT);
            g.drawString("[Image]", x + 1, y + 1, Graphics.TOP
                    | Graphics.LEFT);

            g.setClip(clipX, clipY, clipW, clipH);
        }
        // The dotted focus frame is drawn on top of both a real image and the placeholder.
        if (selected) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect(x, y, width - 1, height - 1);
        }
    }
}
