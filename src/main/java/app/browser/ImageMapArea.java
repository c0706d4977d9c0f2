/*
 * Describes one clickable region of an image map, in coordinates relative to the attached item,
 * and finds and follows the link under a point. The areas of one map form a chain: the parent is
 * the head and each area links to the next sibling. activate with recursion walks that chain from
 * the head and follows the first area whose contains test passes. Paint outlines the shape only
 * while focused.
 */
package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** An image map area/link */
class ImageMapArea extends Control {
    static final short SHAPE_RECT = 0;
    static final short SHAPE_CIRCLE = 1;
    static final short SHAPE_POLY = 2;
    static final short SHAPE_DEFAULT = 4;
    
    private ImageMapArea parent;
    private ImageMapArea next = null;

    private short shape;
    private String href;
    private int index;
    private int[] coords;
    
    /**
     * Creates a new instance.
     * @param parent parent area. If the area has no parent (is no child) pass <code>null</code>
     * @param href Link URL.
     * @param shape Link Shape.
     * @param coords Array of coordinates. (e.g. <code>[x1,y1,x2,y2]</code> for
     * <code>SHAPE_RECT</code>.)
     */
    ImageMapArea(ImageMapArea parent, String href, short shape, int[] coords) {
        this.parent = parent;
        this.href = href;
        this.shape = shape;
        this.coords = coords;
        // Stays -1 until setIndex; paint then hits the out-of-range catch and draws nothing.
        this.index = -1;
    }
        
    /**
     * Sets the next sibling area.
     * @param next New next &quot;sibling&quot; area.
     */
    void setNext(ImageMapArea next) {
        this.next = next;
    }
    
    void paint(Graphics g, Vector items, boolean boxed) {
        if (!boxed) {
            return;
        }

        g.setStrokeStyle(Graphics.DOTTED);

        try {
            Item item = (Item) items.elementAt(index);
            int x = item.getX(), y = item.getY();
            switch (shape) {
            case SHAPE_RECT:
                // Rectangle coords are x1,y1,x2,y2; for 10,10,30,20 the box is 20 wide and 10
                // high.
                g.drawRect(x + coords[0], y + coords[1], coords[2] - coords[0],
                        coords[3] - coords[1]);
                break;
            case SHAPE_CIRCLE:
                // Circle coords are center x, center y and radius; the bounding square starts one
                // radius up and left and is two radii wide.
                g.drawArc(x + coords[0] - coords[2], y + coords[1] - coords[2],
                        coords[2] * 2, coords[2] * 2, 0, 360);
                break;
            case SHAPE_POLY:
                // Joins consecutive vertices; six coords give two segments, from point 0 to 1 and
                // from 1 to 2.
                for (int j = 0; j + 3 < coords.length; j += 2)
                    g.drawLine(x + coords[j], y + coords[j + 1], x
                            + coords[j + 2], y + coords[j + 3]);
                break;
            case SHAPE_DEFAULT:
                /* paint around this item */
                g.drawRect(x - 1, y - 1, item.getWidth() + 1, item.getHeight() + 1);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            /* item index out of range */
        }
    }

    private int square(int i) {
        return i * i;
    }

    boolean contains(int x, int y) {

        switch (shape) {
        case SHAPE_RECT:
            // Edges are inclusive, so with 10,10,30,20 the point 30,20 is inside.
            return x >= coords[0] && x <= coords[2] && y >= coords[1]
                    && y <= coords[3];

        case SHAPE_CIRCLE:
            // Compares squared distances to avoid a square root: center 0,0 radius 5 holds 3,4
            // since 9+16 is not above 25.
            return square(coords[0] - x) + square(coords[1] - y) <= square(coords[2]);

        case SHAPE_POLY:
            // even-odd rule: count edges crossed by a ray to the left of the point
            boolean in = false;
            // j starts at the last vertex, so the edge from last to first is tested too; the
            // crossing x uses integer division.
            for (int i = 0, j = coords.length / 2 - 1; i < coords.length / 2; j = i++)
                if ((coords[i * 2 + 1] <= y && y < coords[j * 2 + 1]
                        || coords[j * 2 + 1] <= y && y < coords[i * 2 + 1]) &&
                        x < (coords[j * 2] - coords[i * 2])
                                * (y - coords[i * 2 + 1])
                                / (coords[j * 2 + 1] - coords[i * 2 + 1])
                                + coords[i * 2])
                    in = !in;
            return in;

        case SHAPE_DEFAULT:
            // Matches every point, so a default area catches whatever earlier areas in the chain
            // miss.
            return true;

        default:
            return false;
        }
    }

    void activate(BrowserCanvas canvas, Display display, Displayable d,
            int x, int y, boolean recurse) {

        if (recurse) {
            ImageMapArea area = (parent == null ? this : parent);

            while (area != null) {
                if (area.contains(x, y)) {
                    area.activate(canvas, display, d, x, y, false);
                    return;
                }
                area = area.next;
            }
        } else {
            if (href != null) {
                canvas.saveBaseUrl();
                canvas.navigate(href);
            }
        }
    }

    int getIndex() {
        return index;
    }

    int getItemCount() {
        return 1;
    }

    void setIndex(int index) {
        this.index = index;
    }
}
