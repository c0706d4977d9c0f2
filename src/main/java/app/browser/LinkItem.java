package app.browser;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A class representing an anchor (link) that can be navigated to.
 */
public class LinkItem
extends Control
{
  // The label associated with the item
  private String label;

  // The starting index of the item
  private int startIndex = -1;

  // The count of items
  private int count = 0;

  // TRUE if the server needs coordinates of a pointer press
  private boolean coordinates = false;

  // The current window's scale factor
  private int scale = 100;

  /**
   * Creates a link item with the given label.
   */
  LinkItem(String label)
  {
    this.label = label;
  }


  /**
   * Sets the flag that indicates whether the location of a pointer event
   * should be translated to a parameter.
   */
  void setCoordinates(boolean enable)
  {
    coordinates = enable;
  }


  /**
   * Sets the current window scale factor.
   * @param scale the scale factor in percent
   */
  void setScale(int scale)
  {
    this.scale = scale;
  }


  /**
   * Paints the link on the specified graphics context. The link
   * paints nothing itself.
   * @param g
   * @param lines
   * @param selected
   */
  void paint(Graphics g, Vector lines, boolean selected)
  {
  }


  /**
   * Activates the link item (by navigating to the link).
   */
  void activate(BrowserCanvas canvas, Display display, Displayable d,
    int x, int y, boolean pointer)
  {
    // The current base URL is saved before navigating so the next page load can resolve a relative
    // label against it.
    canvas.saveBaseUrl();
    if (coordinates)
    {
      // Send the pointer position, adjusting for the current scale
      canvas.navigate(label+'?'+((x*100)/scale)+','+((y*100)/scale));
    }
    else
    {
      // Standard link without pointer coordinates
      canvas.navigate(label);
    }
  }


  /**
   * Gets the index of the item.
   * @return the index of the anchor, i.e. lines.elementAt(index);
   */
  int getIndex()
  {
    return startIndex;
  }


  /**
   * Gets the number of items defining this link.
   * @return the number of items
   */
  int getItemCount()
  {
    return count;
  }


  /**
   * Counts an item of the link; the first index given becomes the
   * start index.
   * @param index
   */
  void setIndex(int index)
  {
    // Only the first counted item sets the start index; later calls just extend the count, so
    // items must be counted in line order.
    if (count++ == 0)
      startIndex = index;
  }

}
