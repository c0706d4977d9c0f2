package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** An image submission control. */
class ImageSubmit extends Control {
    private Form2 form;
    private FormField xField;
    private FormField yField;
    /**
     * The first index is recorded on the first setIndex call; later calls only increase count.
     */
    private int firstIndex = -1;
    private int count = 0;
    /**
     * The zoom is given as a percentage; 100 means no scaling.
     */
    private int scale = 100;

    /**
     * Creates a new instance.
     * 
     * @param form
     *            Form object. Pass <code>null</code> to do nothing on
     *            activation.
     * @param xField
     *            Where to save X-coordinate, if present. If
     *            <code>null</code>, activation resets the form.
     * @param yField
     *            Where to save Y-coordinate, if present.
     */
    ImageSubmit(Form2 form, FormField xField, FormField yField) {
        this.form = form;
        this.xField = xField;
        this.yField = yField;
    }

    void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Outlines the box around every attached item, and only when there is no y field.
     */
    void paint(Graphics g, Vector items, boolean boxed) {
        if (count > 0) {
            int x = -1;
            int y = -1;
            int w = 0;
            int h = 0;

            // Bounding box of all attached items, computed row by row.

            Item previous = null;

            try {
                for (int i = 0; i < count; i++) {
                    // Attached items must be contiguous in the list, starting at firstIndex.
                    Item item = (Item) items.elementAt(firstIndex + i);

                    if (i == 0) {
                        // first item
                        x = item.getX();
                        y = item.getY();
                    } else {
                        if (item.getY() < y)
                            // higher than first element
                            y = item.getY();
                    }

                    // A larger y than the previous item marks a wrapped row, so the previous
                    // item's right edge may set the width.
                    if (i != 0 && item.getY() > previous.getY()) {
                        // new row: the previous item ended the old row
                        int oldWidth = previous.getX() + previous.getWidth() - x;
                        if (oldWidth > w)
                            w = oldWidth;

                        h = item.getY() + item.getHeight() - y;
                    }
                    // The last item closes the final row, which no later item will end.
                    if (i == count - 1) {
                        int newWidth = item.getX() + item.getWidth() - x;
                        if (newWidth > w)
                            w = newWidth;
                    }

                    int insideHeight = item.getY() + item.getHeight() - y;
                    if (insideHeight > h)
                        h = insideHeight;
                    previous = item;
                }

                g.setStrokeStyle(Graphics.SOLID);

                if (yField == null) {
                    g.drawRect(x, y, w, h);

                    // The extra lines along the right and bottom edges thicken those sides of the
                    // frame.
                    g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                    g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    void activate(BrowserCanvas canvas, Display display, Displayable d,
            int x, int y, boolean parent) {
        if (form != null) {
            if (xField != null) {
                // Coordinate fields are only enabled for this one submission, so other submits
                // leave them out.
                xField.setEnabled(true);

                if (yField != null) {
                    // Screen coordinates are converted to image pixels, for example x=150 at scale
                    // 200 gives 75. A scale of 0 would throw.
                    xField.setValue(String.valueOf((x * 100) / scale));
                    yField.setValue(String.valueOf((y * 100) / scale));
                    yField.setEnabled(true);
                }
                form.submit(canvas);

                xField.setEnabled(false);
                if (yField != null)
                    yField.setEnabled(false);
            } else {
                // no coordinate field: reset the form
                form.reset();
            }
        }
    }

    /** Gets the index of the first item attached to this object. */
    int getIndex() {
        return firstIndex;
    }

    int getItemCount() {
        return count;
    }

    /** Adds an item for this object. */
    void setIndex(int index) {
        if (count++ == 0)
            firstIndex = index;
    }
}
