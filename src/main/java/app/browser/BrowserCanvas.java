package app.browser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The page canvas on which the browser displays the page.
 */
public class BrowserCanvas
extends Canvas
{
  /**
   * The current browser version.
   */
  final static String VERSION = "1.4.2";

  /**
   * The user agent string to include when making requests to the server.
   */
  private final static String USER_AGENT = "ExampleBrowser/" + VERSION +
    ' ' + System.getProperty("microedition.profiles") +
    ' ' + System.getProperty("microedition.configuration");

  /**
   * Text for the status message when connecting to the server.
   */
  final static String MSG_CONTACTING = "Contacting server";

  /**
   * Text for the status message when waiting for a response from the server.
   */
  final static String MSG_WAITING = "Waiting for reply";

  /**
   * Text for the status message when loading text lines.
   */
  final static String MSG_LOADING_TEXT = "Loading text";

  /**
   * Text for the status message when loading images.
   */
  final static String MSG_LOADING_IMAGES = "Loading images";

  /**
   * Text for the status message when loading is finished.
   */
  final static String MSG_DONE = "Done loading";

  /**
   * Text for the status message when an out of memory condition arises.
   */
  private final static String MSG_OUT_OF_MEMORY = "Out of memory";

  /**
   * Flag that asks the server to leave cookies off.
   */
  public final static byte COOKIES_OFF = 0;

  /**
   * Flag that asks the server to keep cookies.
   */
  public final static byte COOKIES_ON = 1;

  // The URL of the server that pages are requested through
  volatile String url = null;

  // The URL of the secure server, used for https: pages
  volatile String backupUrl = null;

  // Indicates whether the display supports colors
  volatile boolean color;

  // Number of colors on the display
  volatile int numColors;

  // Value for the 'User-Agent' HTTP header
  volatile String userAgent;

  // The device locale, with the bare language appended as a fallback
  volatile String locale;

  // An ID that can be used to identify this device to the server
  volatile String clientId = null;

  // The title of the page
  volatile String title = null;

  // Contains all resources that the page references
  volatile Hashtable resources = null;

  // Indicates whether the browser loads the images in pages
  volatile boolean images = true;

  // The cookies flag sent with each request
  volatile byte cookies = COOKIES_ON;

  // The session ID that the server set in its JSESSIONID cookie
  volatile String sessionId = null;

  // The session ID that the secure server sent in its X-RW-SID header
  volatile String referrerSid = null;

  // The width of the MIDP screen
  volatile int screenWidth;

  // The height of the MIDP screen minus the height of the status bar
  volatile int viewHeight;

  // The height of the MIDP screen
  volatile int screenHeight;

  // Indicates whether the browser is displaying the bottom of the current page
  volatile boolean atEnd = true;

  // Base URL saved for the next page load
  private String savedUrl = null;

  // The base URL of the current page
  private String baseUrl = null;

  // The current position of the visible area
  private int scrollY = 0;

  // Index in the lines Vector at the top of the visible area.
  private int startIndex = 0;

  // Index in the blocks Vector of the current block (selected block)
  private int currentBlock = 0;

  // The collection of line items in the page
  private Vector lines = null;

  // The collection of blocks in the page
  private Vector blocks = null;

  // The forms in the page, filled in by the page loader
  private Vector forms = null;

  // Page offsets of named anchors
  private Hashtable anchorIndex = null;

  // TRUE if an anchor was selected (i.e. jump to the anchor)
  private boolean anchorJump = false;

  // TRUE if the current block must be set to the visible area on the next paint
  private boolean relayoutNeeded = false;

  // The device display
  private volatile Display display;

  // The page loading thread
  private PageLoader loader = null;

  // Listens for status information
  private StatusListener listener = null;

  // Opens new stream read request streams
  private volatile StreamLoader streamLoader = null;

  // The number of subrequests on a single page
  private int loadCount = 0;

  // Extra space below the status bar on some devices
  private int statusBarOffset;

  // Alert dialog to display problems to the user
  private volatile Alert errorAlert = new Alert("Error", null,
    null, AlertType.ERROR);

  // Text of latest error which hasn't been reported, or null if all is fine
  private volatile String pendingError = null;

  /**
   * Load the client ID from persistent storage.
   */
  private void loadClientId()
  {
    RecordStore recStore = null;
    DataInputStream din = null;
    ByteArrayInputStream bais = null;

    try
    {
      recStore = RecordStore.openRecordStore("clientID", false);
      byte[] clientIdBytes = recStore.getRecord(1);
      bais = new ByteArrayInputStream(clientIdBytes);
      din = new DataInputStream(bais);
      // A missing store or record leaves clientId null; every failure is ignored so startup
      // continues.
      this.clientId = din.readUTF();
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (din != null)
      {
        try { din.close(); } catch (Exception ignored) { }
      }
      if (recStore != null)
      {
        try { recStore.closeRecordStore(); } catch (Exception ignored) { }
      }
    }
  }

  /**
   * Creates a new page canvas and initializes the HTTP header values.
   * @param display the device's display
   */
  public BrowserCanvas(Display display)
  {
    // Keep the error on screen until it is dismissed
    errorAlert.setTimeout(Alert.FOREVER);

    this.display = display;

    color = display.isColor();
    numColors = display.numColors();

    // Indicate what this browser is and some details about the device
    String platform = System.getProperty("microedition.platform");
    if (platform != null)
      userAgent = USER_AGENT + ' ' + platform;
    else
      userAgent = USER_AGENT;

    // Determine the device locale settings, adding the bare language as a fallback
    locale = System.getProperty("microedition.locale");
    if (locale != null && locale.length() > 2)
    {
      // A locale such as "en-GB" becomes "en-GB, en;q=0.5", ranking the bare language below the
      // full locale.
      locale = locale + ", " + locale.substring(0,2) + ";q=0.5";
    }

    screenWidth = getWidth();
    screenHeight = getHeight();

    // Some display configurations without a platform property need extra
    // space below the status bar
    if (platform == null &&
      ((screenWidth == 111 && screenHeight == 100 && numColors == 4) ||
        (screenWidth == 120 && screenHeight == 160 && numColors == 256 && color) ||
        (screenWidth == 119 && screenHeight == 64 && numColors == 2)))
    {
      statusBarOffset = 10;
    }
    else
    {
      statusBarOffset = 0;
    }
    // The page area excludes the status bar and any extra offset; reset recomputes the same value.
    viewHeight = screenHeight - statusBarHeight - statusBarOffset;

    // Use an offscreen buffer when the canvas isn't double buffered, and on
    // one specific display configuration
    if (!isDoubleBuffered() ||
      (screenHeight == 238 && screenWidth == 240 && numColors == 4))
    {
      // The back buffer covers the whole screen, and paint draws through it whenever it exists.
      backBuffer = Image.createImage(screenWidth,screenHeight);
      bufferGraphics = backBuffer.getGraphics();
    }

    // Retrieve the client ID from storage
    loadClientId();
  }

  /**
   * Sets the URL of the server that pages are requested through.
   * @param url the URL of the server
   */
  public void setUrl(String url)
  {
    this.url = url;
  }

  /**
   * Sets the URL of the secure server, used for https: pages.
   * @param backupUrl the URL of the secure server
   */
  public void setBackupUrl(String backupUrl)
  {
    this.backupUrl = backupUrl;
  }

  /**
   * Registers a status event listener for this class.
   * @param listener the status listener
   */
  public void setListener(StatusListener listener)
  {
    this.listener = listener;
  }


  /**
   * Gets the status event listener for this class.
   * @return the status listener
   */
  public StatusListener getListener()
  {
    return listener;
  }


  /**
   * Registers a new stream loader with this class.
   * @param streamLoader new stream loader
   */
  public void setStreamLoader(StreamLoader streamLoader)
  {
    this.streamLoader = streamLoader;
  }


  /**
   * Gets the stream loader associated with this class.
   * @return the stream loader
   */
  StreamLoader getStreamLoader()
  {
    return streamLoader;
  }


  /**
   * Gets the base URL of the current page.
   * @return the current page's URL
   */
  public String getBaseUrl()
  {
    return baseUrl;
  }

  /**
   * Sets the base URL of the current URL.
   * @param baseUrl the new URL
   */
  void setBaseUrl(String baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  /**
   * Sets whether or not to load images.
   * @param images TRUE if images are loaded
   */
  public void setImages(boolean images)
  {
    this.images = images;
  }


  /**
   * Sets the cookies flag sent with each request.
   * @param cookies COOKIES_ON or COOKIES_OFF
   */
  public void setCookies(byte cookies)
  {
    this.cookies = cookies;
  }

  /**
   * Gets the number of subrequests that a page caused.
   * @return the number of subrequests
   */
  public int getLoadCount()
  {
    return loadCount;
  }

  /**
   * The status bar font, the height of the status bar and the default
   * font height.
   */
  private final static Font statusFont = Font.getFont(Font.FACE_PROPORTIONAL,
    Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private final static int statusBarHeight = statusFont.getHeight() + 2;
  private final static int fontHeight = Font.getDefaultFont().getHeight();

  /**
   * Attempts to perform an intuitive form of pageup/down based on page structure
   * @param direction TRUE if moving forward, FALSE if moving backward
   */
  public void pageScroll(boolean direction)
  {
    try
    {
      if (direction)
      {
        // Going forward
        if (blocks != null && currentBlock < blocks.size() - 1)
        {
          Control control = (Control) blocks.elementAt(currentBlock);
          // A block covers lines getIndex() to getIndex()+getItemCount()-1; this fetches its last
          // line.
          Item lastItem = (Item) lines.elementAt(control.getIndex() + control.getItemCount() - 1);
          // One font height is left as margin, matching the overlap that pageDown keeps between
          // pages.
          if (lastItem.getY() + lastItem.getHeight() < scrollY + viewHeight - fontHeight)
          {
            // Jump to next block
            currentBlock += 1;

            // Check it's not hidden below the fold
            Control nextControl = (Control) blocks.elementAt(currentBlock);
            Item firstItem = (Item) lines.elementAt(nextControl.getIndex());
            // The next block starting at or below the bottom of the view means it is not visible
            // yet, so the page is scrolled to it.
            if (firstItem.getY() >= scrollY + viewHeight && !atEnd)
            {
              // Page down
              pageDown();
            }
            repaint(0, 0, screenWidth, screenHeight);
          }
          else if (((Item) lines.elementAt(
            ((Control) blocks.elementAt(currentBlock + 1)).getIndex())).getY() < scrollY + viewHeight)
          {
            // The next block starts within the view, so move to it
            currentBlock += 1;
            repaint(0, 0, screenWidth, screenHeight);
          }
          else if (!atEnd)
          {
            // We have no choice but to scroll
            pageDown();
            repaint(0, 0, screenWidth, screenHeight);
          }
        }
        else if (!atEnd)
        {
          // No scrollable blocks, so default to page scroll
          pageDown();
          repaint(0, 0, screenWidth, screenHeight);
        }
      }
      else
      {
        // Going backwards
        if (blocks != null && currentBlock > 0 && currentBlock < blocks.size())
        {
          Control control = (Control) blocks.elementAt(currentBlock);
          Item firstItem = (Item) lines.elementAt(control.getIndex());
          // When the current block begins above the view, the page scrolls up within it instead of
          // leaving it.
          if (firstItem.getY() < scrollY)
          {
            // The current block starts above the view, so page up
            pageUp();
          }
          else
          {
            // A clean backup to the previous block
            currentBlock -= 1;
            control = (Control) blocks.elementAt(currentBlock);
            Item lastItem = (Item) lines.elementAt(control.getIndex() + control.getItemCount() - 1);
            if (lastItem.getY() + lastItem.getHeight() <= scrollY && scrollY > 0)
            {
              // Page up
              pageUp();
              // If one page up still leaves the previous block above the view, the selection
              // returns to the block that stays visible.
              if (lastItem.getY() + lastItem.getHeight() <= scrollY) currentBlock += 1;
            }
          }
          repaint(0, 0, screenWidth, screenHeight);
        }
        else if (scrollY > 0)
        {
          // No scrollable blocks, so default to page scroll
          pageUp();
          repaint(0, 0, screenWidth, screenHeight);
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException ignored)
    {
    }
  }

  /**
   * Scrolls forward or backward by one view height, less one text line.
   * @param direction TRUE if the scroll is forwards
   */
  public void scrollByPage(boolean direction)
  {
    if (direction)
    {
      // Scroll forward if we're not at the bottom already
      if (!atEnd)
      {
        pageDown();
        relayoutNeeded = true;
        repaint(0, 0, screenWidth, screenHeight);
      }
    }
    else if (scrollY > 0)
    {
      // Scroll backwards if we're not at the top
      pageUp();
      relayoutNeeded = true;
      repaint(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Activate the current block.
   */
  public void activateBlock()
  {
    try
    {
      if (blocks != null && currentBlock >= 0 && currentBlock < blocks.size())
      {
        Control item = (Control) blocks.elementAt(currentBlock);
        item.activate(this, display, this, 0, 0, false);
        repaint(0, 0, screenWidth, screenHeight);
      }
    }
    catch (ArrayIndexOutOfBoundsException ignored)
    {
    }
  }

  /**
   * Processes keys for selection, scrolling etc.
   * @param key
   */
  protected void keyPressed(int key)
  {
    try
    {
      switch (getGameAction(key))
      {
        case Canvas.UP:
          pageScroll(false);
          break;
        case Canvas.DOWN:
          pageScroll(true);
          break;
        case Canvas.LEFT:
          scrollByPage(false);
          break;
        case Canvas.RIGHT:
          scrollByPage(true);
          break;
        case Canvas.FIRE:
          // Activate the link item
          activateBlock();
          break;
      }
    }
    catch (OutOfMemoryError ignored)
    {
      try
      {
        // After memory is freed the key is handled once more; a second out-of-memory error is
        // dropped.
        if (releaseMemory()) keyPressed(key);
      }
      catch (OutOfMemoryError ignoredToo)
      {
      }
    }
  }


  /**
   * Attempts to recover from an out-of-memory condition.
   */
  private boolean releaseMemory()
  {
    // The anchor table is only dropped while it is empty, so no anchor jump is lost; the forms go
    // next.
    if (anchorIndex != null && anchorIndex.isEmpty())
    {
      anchorIndex = null;
      return true;
    }
    else if (forms != null)
    {
      forms = null;
      return true;
    }
    return false;
  }


  protected void keyRepeated(int key)
  {
    keyPressed(key);
  }


  /**
   * Moves the display to hold the line item.
   * @param anchor
   */
  void jumpToAnchor(String anchor)
  {
    // Do nothing if there are no anchors
    if (anchorIndex == null || anchorIndex.isEmpty()) return;

    Integer index = (Integer) anchorIndex.get(anchor);
    if (index != null)
    {
      scrollY = index.intValue();
      anchorJump = true;
      relayoutNeeded = true;
    }
  }

  /**
   * Saves the current base URL to hand to the next page load.
   */
  void saveBaseUrl()
  {
    this.savedUrl = baseUrl;
  }

  /**
   * Stops any page loading and marks loading as done.
   */
  public void finishLoad()
  {
    if (loader != null)
    {
      loader.cancel();
      loader = null;
    }
    statusText = MSG_DONE;
    repaint(0, 0, screenWidth, screenHeight);
  }

  /**
   * Resets the computed layout information.
   */
  public void reset()
  {
    // Cancel any loading we might be doing, just in case
    finishLoad();

    // Reset the information
    lines = null;
    blocks = null;
    forms = null;
    anchorIndex = null;
    resources = null;
    title = null;
    atEnd = true;
    statusText = MSG_CONTACTING;
    progress = 0;
    viewHeight = screenHeight - statusBarHeight - statusBarOffset;

    // Ease demand on memory available
    System.gc();
  }

  /**
   * Navigates to a page in the renderer.
   * @param url the URL to load
   */
  public void navigate(String url)
  {
    navigateTo(url,false);
  }

  /**
   * Navigates to a page in the renderer.
   * @param url the URL to load
   * @param reload if TRUE, the resource is always loaded again
   */
  public void navigateTo(String url, boolean reload)
  {
    // Check if it's an anchor offset without server request
    if (url.length() > 0 && url.charAt(0) == '#')
    {
      savedUrl = null;
      finishLoad();
      jumpToAnchor(PageLoader.urlDecode(url.substring(1)));

      // Remove the current fragment identifier and append the new one
      int hash = baseUrl.indexOf('#');
      if (hash != -1)
      {
        baseUrl = baseUrl.substring(0, hash) + url;
      }
      else
      {
        baseUrl = baseUrl + url;
      }
    }
    else
    {
      startLoad(url,null,null,null,null,reload);
    }
  }

  /**
   * Navigates the HTML renderer to the contents of a form after a submit
   * button has been pressed.
   * @param url
   * @param method
   * @param enctype
   * @param formValues
   */
  public void navigateForm(String url, String method, String enctype,
    FormValue[] formValues, String acceptCharsets)
  {
    navigateFormTo(url, method, enctype, formValues, acceptCharsets, false);
  }


  /**
   * Sends a form submission request.
   * @param url
   * @param method
   * @param enctype
   * @param formValues
   * @param reload TRUE if the resource must always be loaded
   */
  public void navigateFormTo(String url, String method, String enctype,
    FormValue[] formValues, String acceptCharsets, boolean reload)
  {
    // Form submissions require a URL and values, unlike plain navigation.
    if (url == null || formValues == null) throw new NullPointerException();

    startLoad(url, method, enctype, formValues, acceptCharsets, reload);
  }


  /**
   * Re-initializes the state and starts loading a new page.
   * @param url
   * @param method
   * @param formValues
   * @param reload TRUE if the resource must always be loaded
   */
  private void startLoad(String url, String method, String enctype,
    FormValue[] formValues, String acceptCharsets, boolean reload)
  {
    // We can't keep rendering the old page
    reset();

    this.scrollY = 0;
    this.startIndex = 0;
    this.currentBlock = 0;
    this.lines = new Vector();
    this.blocks = new Vector();
    this.forms = new Vector();
    this.anchorIndex = new Hashtable();
    // The loader shares these very collections, so the canvas sees lines and blocks as they
    // arrive; the saved base URL is passed once and then cleared.
    this.loader = new PageLoader(this, url, method, enctype, formValues,
      acceptCharsets, savedUrl, reload, lines, blocks, forms, anchorIndex);
    savedUrl = null;

    new Thread(loader).start();
  }

  /**
   * Scrolls the current canvas to be one page down.
   */
  private void pageDown()
  {
    // Each page step keeps one line of overlap; with a view of 150 and a font of 15 it moves 135
    // pixels.
    scrollY += viewHeight - fontHeight;
  }

  /**
   * Scrolls the current canvas to be one page up.
   */
  private void pageUp()
  {
    scrollY -= viewHeight - fontHeight;
    // Scrolling never goes above the top of the page.
    if (scrollY < 0) scrollY = 0;
  }

  // Buffer graphics for double buffering
  private Graphics bufferGraphics;
  private Image backBuffer;

  protected void pointerPressed(int x, int y)
  {
    if (blocks != null)
    {
      try
      {
        int pageY = y + scrollY;
        int blockIndex = currentBlock;
        boolean directionDown = true;
        boolean directionSet = false;
        // The search starts at the current block and moves only one way, set by the first line
        // missed, so it stops as soon as the press falls behind a line already passed.
        while (blockIndex >= 0 && blockIndex < blocks.size())
        {
          Control control = (Control) blocks.elementAt(blockIndex);
          int lineIndex = control.getIndex();
          if (directionSet && !directionDown)
          {
            // When searching upwards, lines in each block are scanned from the last one back.
            lineIndex += control.getItemCount() - 1;
          }
          while (lineIndex >= control.getIndex() && lineIndex < control.getIndex() + control.getItemCount())
          {
            Item line = (Item) lines.elementAt(lineIndex);
            if (pageY < line.getY())
            {
              if (!directionSet)
              {
                directionDown = false;
                directionSet = true;
              }
              else if (directionDown)
              {
                // Too low, it's not here
                return;
              }
              lineIndex--;
            }
            else if (pageY > line.getY() + line.getHeight())
            {
              if (!directionSet)
              {
                directionDown = true;
                directionSet = true;
              }
              else if (!directionDown)
              {
                // Too high
                return;
              }
              lineIndex++;
            }
            else
            {
              if (x < line.getX())
              {
                if (!directionSet)
                {
                  directionDown = false;
                  directionSet = true;
                }
                else if (directionDown)
                {
                  // Too far right
                  return;
                }
                lineIndex--;
              }
              else if (x > line.getX() + line.getWidth())
              {
                if (!directionSet)
                {
                  directionDown = true;
                  directionSet = true;
                }
                else if (!directionDown)
                {
                  // Too far left
                  return;
                }
                lineIndex++;
              }
              else
              {
                // Hit, so activate the control and repaint
                control.activate(this, display, this, x - line.getX(), pageY - line.getY(), true);
                repaint(0, 0, screenWidth, screenHeight);
                return;
              }
            }
          }
          if (directionDown)
          {
            blockIndex++;
          }
          else
          {
            blockIndex--;
          }
        }
      }
      catch (OutOfMemoryError ignored)
      {
        try
        {
          if (releaseMemory()) pointerPressed(x,y);
        }
        catch (OutOfMemoryError ignoredToo)
        {
        }
      }
      catch (ArrayIndexOutOfBoundsException ignored)
      {
      }
    }
  }

  private void paintContent(Graphics g)
  {
    // Once loading is done, the status bar is gone and the page uses the full screen height.
    if (statusText == MSG_DONE) viewHeight = screenHeight;

    // Clear out the background in one shot
    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, viewHeight);

    // Only paint the page when the clip area reaches into the view
    g.setColor(0);
    // Page items are laid out in page coordinates, so the graphics are shifted by scrollY and
    // shifted back after painting.
    if (g.getClipY() < viewHeight && lines != null && !lines.isEmpty())
    {
      // Translate the starting point to scrollY
      if (scrollY > 0) g.translate(0, -scrollY);

      // Move startIndex as necessary as view changes
      boolean foundInLine = false, stopLayout = false, forward = false;

      // Set the starting point (forwards or backwards) from where startIndex
      // refers to an item at the top of the screen.
      if (startIndex >= lines.size()) startIndex = lines.size() - 1;
      // startIndex is moved from its last position to the first item that reaches into the view,
      // stopping at the start of a row, where x is 0, so a row is never painted only in part.
      while (startIndex >= 0 && startIndex < lines.size())
      {
        Item line = (Item) lines.elementAt(startIndex);
        if (stopLayout)
        {
          if (line.getY() + line.getHeight() > scrollY) break;
        }
        else if (line.getY() <= scrollY && line.getY() + line.getHeight() > scrollY)
        {
          foundInLine = true;
        }
        else
        {
          if (foundInLine)
          {
            if (line.getX() == 0)
            {
              stopLayout = true;
              continue;
            }
          }
          else if (line.getY() + line.getHeight() <= scrollY)
          {
            // The item lies above the view
            if (anchorJump)
            {
              // After an anchor jump, search forward from here
              forward = true;
              startIndex += 1;
              continue;
            }
            else
            {
              foundInLine = true;
              if (line.getX() == 0)
              {
                stopLayout = true;
                continue;
              }
            }
          }
        }

        // We're near enough to the right place, stop now
        if (stopLayout) startIndex += 1;
        else if (forward) break;
        else startIndex -= 1;
      }
      // The forward search is used once per jump; later paints search from the found position.
      anchorJump = false;

      // Clamp the start index
      if (startIndex < 0) startIndex = 0;
      else if (startIndex >= lines.size()) startIndex = lines.size() - 1;

      // Find the block at the top of the view
      int tempBlockIndex = findBlockIndex();
      if (relayoutNeeded)
      {
        currentBlock = tempBlockIndex;
        relayoutNeeded = false;
      }

      // Set the current controls
      Control block = null;
      Control cBlock = null;
      int blockIndex = 0;
      if (blocks != null && blocks.size() > 0)
      {
        // Set the block index for the renderer
        blockIndex = tempBlockIndex;
        cBlock = (Control) blocks.elementAt(currentBlock);
        block = (Control) blocks.elementAt(blockIndex);
      }

      // Paint the visible items in the window
      Item line = null;
      boolean foundItem = false;
      while (startIndex < lines.size())
      {
        line = (Item) lines.elementAt(startIndex);
        if (line.getY() >= scrollY + viewHeight)
        {
          // Painting goes on past the bottom until the second line that starts a row, so a row cut
          // by the view edge is finished.
          if (foundItem && line.getX() == 0) break;
          foundItem = true;
        }
        else
        {
          line.paint(g, cBlock != null && cBlock.getIndex() <= startIndex &&
            startIndex < cBlock.getIndex() + cBlock.getItemCount());

          while (block != null && block.getIndex() <= startIndex &&
            startIndex < block.getIndex() + block.getItemCount())
          {
            block.paint(g, lines, currentBlock == blockIndex);
            if (blockIndex < blocks.size() - 1)
              block = (Control)blocks.elementAt(++blockIndex);
            else
              block = null;
          }
        }
        startIndex++;
      }

      // Set if the renderer has got to the end of the page
      atEnd = (line == null || (startIndex >= lines.size() && line.getY() +
        line.getHeight() <= scrollY + viewHeight));

      // Always reset the translation
      if (scrollY > 0) g.translate(0, scrollY);
    }

    // The status bar stays visible until loading is done
    if (statusText != MSG_DONE)
    {
      // Repaint the old area in white
      g.setColor(0xffffff);
      g.fillRect(0, screenHeight - statusBarHeight - statusBarOffset,
        screenWidth, statusBarHeight + statusBarOffset);
      if (statusText != null)
      {
        // Draw the bounding rectangle
        g.setColor(0x000000);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawRect(0, screenHeight - statusBarHeight - statusBarOffset,
          screenWidth - 1, statusBarHeight - 1);

        g.setColor(0xff0000);
        g.setFont(statusFont);

        // progress and statusText are read under the same lock setStatus uses, so the bar and text
        // match.
        synchronized (this)
        {
          // Fill in the status bar
          int statusWidth = (screenWidth - 2) * progress / 100;
          g.fillRect(1, screenHeight - statusBarHeight - statusBarOffset + 1,
            statusWidth, statusBarHeight - 2);
          if (progress > 0)
          {
            // Change the text to white where it hovers over a filled
            // part of the bar. Use a clip to avoid chopping off
            // letters part way over
            g.setColor(0xffffff);
            // The text is drawn twice, white over the filled part and red over the rest, each
            // clipped to its part.
            g.setClip(1, screenHeight - statusBarHeight - statusBarOffset + 1,
              statusWidth, statusBarHeight - 2);
            g.drawString(statusText, 2, screenHeight - statusBarHeight -
              statusBarOffset + 1, Graphics.LEFT | Graphics.TOP);
          }

          // Draw the part that isn't filled in
          if (progress < 100)
          {
            g.setColor(0xff0000);
            g.setClip(1 + statusWidth,
              screenHeight - statusBarHeight - statusBarOffset + 1,
              screenWidth - 2 - statusWidth, statusBarHeight - 2);
            g.drawString(statusText, 2, screenHeight - statusBarHeight -
              statusBarOffset + 1, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
    }
  }

  protected void paint(Graphics outputGraphics)
  {
    try
    {
      if (bufferGraphics == null)
      {
        paintContent(outputGraphics);
      }
      else
      {
        // The buffer's clip follows the screen's clip so only the requested area is redrawn before
        // the image is copied.
        bufferGraphics.setClip(outputGraphics.getClipX(),
          outputGraphics.getClipY(), outputGraphics.getClipWidth(),
          outputGraphics.getClipHeight());

        paintContent(bufferGraphics);
        outputGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      }
    }
    catch (Throwable t)
    {
    }
  }


  /**
   * Finds the block that holds the start index, searching from the
   * current block.
   * @return the index of the block found
   */
  private int findBlockIndex()
  {
    int blockIndex = currentBlock;

    if (blocks != null && blocks.size() > 0 && startIndex < lines.size())
    {
      try
      {
        Control block = (Control) blocks.elementAt(blockIndex);
        // The search direction is fixed by where the current block starts relative to startIndex
        // and never reverses.
        boolean forward = block.getIndex() < startIndex;
        while (true)
        {
          block = (Control) blocks.elementAt(blockIndex);
          if (block.getIndex() == startIndex)
          {
            break;
          }
          else if (block.getIndex() < startIndex)
          {
            // startIndex falls in the middle of this block
            for (int i = 1; i < block.getItemCount(); i++)
            {
              if (block.getIndex() + i == startIndex) return blockIndex;
            }

            if (!forward)
            {
              // Searching backwards: take the following block
              if (blockIndex < blocks.size() - 1) blockIndex += 1;
              break;
            }
            else if (blockIndex < blocks.size() - 1)
            {
              // Check the next again
              blockIndex += 1;
            }
            else
            {
              // Already at the last block
              break;
            }
          }
          else if (!forward && blockIndex > 0)
          {
            // Check the previous
            blockIndex -= 1;
          }
          else
          {
            break;
          }
        }
      }
      catch (Exception ignored)
      {
      }
    }

    return blockIndex;
  }

  // The browser's current status text
  private volatile String statusText;

  // The current progress
  private volatile int progress;


  /**
   * Displays a status update for a page load event.
   * @param newStatusText new status text
   * @param newProgress the current progress in percent (0..100)
   * @param t a possible exception to be displayed (if not NULL).
   */
  void setStatus(String newStatusText, int newProgress, Throwable t)
  {
    // Only update when something has changed
    if (progress != newProgress || statusText != newStatusText ||
      t != null)
    {
      synchronized (this)
      {
        progress = newProgress;
        if (t != null)
        {
          String msg = t.getMessage();
          // An out-of-memory error during text loading, once other loads have run and resources
          // exist, only changes the status text; the page shown so far stays.
          if (t instanceof OutOfMemoryError && newStatusText == MSG_LOADING_TEXT &&
            loadCount > 0 && resources != null)
          {
            // Out of memory while loading text: only show it in the status bar
            statusText = MSG_OUT_OF_MEMORY;
          }
          else
          {
            // We indeed have a problem somewhere...
            if (msg == null)
            {
              if (t instanceof OutOfMemoryError)
                msg = MSG_OUT_OF_MEMORY;
              else
                msg = t.toString();
            }

            // An error raised while the canvas is hidden is kept until showNotify, since the alert
            // could not return to this canvas otherwise.
            if (isShown())
            {
              errorAlert.setString(msg);
              display.setCurrent(errorAlert);
            }
            else
            {
              // Make it appear when shown
              pendingError = msg;
            }

            // An error ends loading, which hides the status bar on the next paint.
            statusText = MSG_DONE;
          }
        }
        else
        {
          statusText = newStatusText;
        }
      }
      // Only the status bar strip is repainted.
      repaint(0, viewHeight, screenWidth, statusBarHeight);
    }
  }


  protected void showNotify()
  {
    // Check for any errors that have cropped up
    if (pendingError != null)
    {
      errorAlert.setString(pendingError);
      pendingError = null;

      // Display this as a pop-up on top of the current screen
      display.setCurrent(errorAlert, this);
    }
  }

}
