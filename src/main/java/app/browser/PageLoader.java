/*
 * Runs one page load on its own thread. It builds an XML request describing the URL, referrer,
 * screen and any form fields, POSTs it to the endpoint the canvas names, and keeps the session,
 * client and referrer IDs found in the response headers. It then branches on the response type:
 * multipart parts, a single XML page, a single PNG, or a stream loader for anything else. Layout
 * works through shared cursor, line-height, alignment and font state, appending positioned items
 * to layoutBoxes and selectable controls, which refer to those items by index, to elements. Status
 * goes through setStatus, and cancel() sets a flag that the loops check after each Thread.yield().
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import app.html.HtmlTokenizer;

/**
 * Loads a page through the proxy server.
 */ 
class PageLoader implements Runnable
{
    /**
     * Each name is wrapped in slashes so isBlockTag matches whole names only. Searching for "/h1/"
     * finds an entry, while "/h/" or "/d/" finds nothing even though those letters occur inside
     * other entries. The leading and trailing slash let the first and last entries match too.
     */
    private static final String BLOCK_TAGS =
        "/p/br/div/form/center/li/ul/ol/"
        + "h1/h2/h3/h4/h5/h6/blockquote/dt/dd/pre/address/";

    /**
     * Vertical placement modes read by alignY. The current mode is held in the alignment field,
     * changed by setAlignment when an img names an align value, and put back to bottom by every
     * newLine.
     */
    private static final byte ALIGN_BOTTOM = 0;
    private static final byte ALIGN_TOP    = 1;
    private static final byte ALIGN_MIDDLE = 2;
    
    /**
     * currentState is the state setStatus last applied. lastProgress is the progress last handed
     * to the listener; with no listener it stays 0. run re-reports both with an exception
     * attached, and the multipart branch uses them to tell whether a final images-at-100 report is
     * still needed.
     */
    private int                     currentState = StatusListener.EVENT_START;
    private int                     lastProgress = 0;
    
    /**
     * Supplied by the caller and filled in place. layoutBoxes gets positioned items in layout
     * order, and elements gets selectable controls that store an index into layoutBoxes. forms
     * gets Form2 objects, and anchors maps anchor names to y offsets. forms and anchors are
     * checked for null before use; layoutBoxes and elements are not.
     */
    private Vector                  layoutBoxes;
    private Vector                  elements;
    private Vector                  forms;
    private Hashtable               anchors;

    /**
     * Request parameters taken from the constructor. run strips any '#fragment' off url before
     * sending, and writeRequest sets formFields to null once the fields have been written.
     */
    private String                  url;
    private String                  formMethod;
    private String                  formEnctype;
    private FormValue[]             formFields;
    private String                  formCharset;
    private String                  referrer;
    private boolean                 noCache;
    private String                  userAgent;
    private String                  language;
    /**
     * images turns laying out img, area, map and image-input pictures on or off. width and height
     * are the screen size, used for word wrapping, scaling wide images, clamping control widths
     * and every repaint.
     */
    private boolean                 images;
    private int                     width;
    private int                     height;

    private BrowserCanvas           canvas;
    
    /**
     * volatile so that a cancel() made on another thread is seen by this thread's polling loops
     * without any other synchronisation.
     */
    private volatile boolean        cancelled = false;
    /**
     * Set only from the X-Images header of a multipart part and otherwise left at 0. It decides
     * whether parseHtml creates an image table and a reserve buffer, and it is the divisor for
     * image progress.
     */
    private int                     imageCount = 0;
    
    /**
     * Pen position within the page. cursorX is the horizontal offset in the current line, and
     * cursorY is the top of that line.
     */
    private int                     cursorX = 0;
    private int                     cursorY = 0;
    
    /**
     * Saves the font in force before each a, b, i, tt, pre or address tag, so that the matching
     * close tag can restore it through popFont. Headings do not push; closing one resets to the
     * default font.
     */
    private Stack                   fontStack;
    private Font                    font = Font.getDefaultFont();
    /**
     * Colour passed to every TextItem. It is set when a link opens and reset to 0x000000 by
     * flushLink.
     */
    private int                     linkColor = 0x000000;
    /**
     * Height of the tallest item in the current line so far. ensureLineHeight only ever raises it,
     * and newLine adds it to cursorY before taking the next line's starting height.
     */
    private int                     lineHeight = font.getHeight();
    private byte                    alignment = ALIGN_BOTTOM;

    
    
    /**
     * Stores the request and the target collections. User agent, locale, image flag and screen
     * size are copied from the canvas here, so changes the canvas makes during the load do not
     * reach this loader.
     */
    PageLoader(BrowserCanvas inCanvas,
                String inUrl,
                String inFormMethod,
                String inFormType,
                FormValue[] inFormFields,
                String inFormCharset,
                String inReferrer,
                boolean inNoCache,
                Vector inLayoutBoxes,
                Vector inElements,
                Vector inForms,
                Hashtable inAnchors)
    {
        this.canvas = inCanvas;
        this.url = inUrl;
        this.formMethod = inFormMethod;
        this.formEnctype = inFormType;
        this.formFields = inFormFields;
        this.formCharset = inFormCharset;
        this.referrer = inReferrer;
        this.noCache = inNoCache;
        this.layoutBoxes = inLayoutBoxes;
        this.elements = inElements;
        this.forms = inForms;
        this.anchors = inAnchors;
        this.userAgent = inCanvas.userAgent;
        this.language = inCanvas.locale;
        this.images = inCanvas.images;
        this.width = inCanvas.screenWidth;
        this.height = inCanvas.screenHeight;
    }
    

    
    /**
     * Cancels the load operation.
     */
    void cancel()
    {
        // Only raises the flag. The loader thread notices it at its next check and returns. Once
        // the flag is set, setStatus returns early, so nothing more is reported, and run's finally
        // block still closes whatever was opened.
        cancelled = true;
    }
    
    
    
    /**
     * Writes the request as one req element. Attribute values are escaped with quotes turned into
     * &quot;, while the uri text, which is element content, keeps its quotes. Example: a referrer
     * of a"b is written as ref="a&quot;b".
     */
    private void writeRequest(Writer out) throws IOException
    {
        out.write("<req vid=\"1\" ver=\"" + BrowserCanvas.VERSION + "\">");
        out.write("<uri");
        if (referrer != null)
        {
            out.write(" ref=\"" + escapeHtml(referrer, true) + '"');
        }
        if (noCache)
        {
            out.write(" noCache=\"1\"");
        }
        // The char '>' is concatenated with a String, which makes this a string write, not an int
        // write.
        out.write('>' + escapeHtml(url, false) + "</uri>");
        // Reports the screen size and client capabilities. Booleans such as images and cookies
        // print as true or false through string concatenation.
        out.write("<display width=\"" + width
            + "\" height=\"" + height 
            + "\" images=\"" + images
            + "\" cookies=\"" + canvas.cookies
            + "\" isColor=\"" + canvas.color 
            + "\" numColors=\"" + canvas.numColors 
            + "\"/>");

        // The f element is written only when form fields were given. Each field becomes an nv
        // element with escaped n and v attributes, in array order. An empty array still produces
        // an empty f element.
        if (formFields != null)
        {
            out.write("<f");
            if (formMethod != null)
            {
                out.write(" method=\"" + escapeHtml(formMethod, true) + '"');
            }
            if (formEnctype != null)
            {
                out.write(" enctype=\"" 
                            + escapeHtml(formEnctype, true) + '"');
            }
            if (formCharset != null)
            {
                out.write(" charset=\"" 
                    + escapeHtml(formCharset, true) + '"');
            }
            out.write('>');
            for (int i = 0; i < formFields.length; ++i)
            {
                out.write("<nv n=\"");
                out.write(escapeHtml(formFields[i].name, true));
                out.write("\" v=\"");
                out.write(escapeHtml(formFields[i].value, true));
                out.write("\"/>");
            }
            // Once written, the field array is dropped, so a second call on this loader writes no
            // form section.
            formFields = null;
            out.write("</f>");
        }
        out.write("</req>");
    }

    
    
    /**
     * Translate URL-escaped ('%xy') characters.
     */
    static String urlDecode(String in)
    {
        // Strings without '%' are returned as the same object, with no copying.
        if (in.indexOf('%') < 0)
        {
            return in;
        }
        
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < in.length(); ++i)
        {
            char ch = in.charAt(i);
            // Decodes only when two more characters follow the '%'. Example: in "a%41", i = 1, 1 +
            // 2 < 4 holds, "41" parses as hex 65, which gives 'A', and i skips the two digits. A
            // '%' near the end, or one followed by non-hex text, is copied literally because the
            // exception leaves ch as '%' and i unchanged.
            if (ch == '%' && i + 2 < in.length())
            {
                try
                {
                    ch = (char)Integer.parseInt(in.substring(i + 1, i + 3), 16);
                    i += 2;
                }
                catch (NumberFormatException e)
                {
                }
            }
            out.append(ch);
        }
        return out.toString();
    }

    

    // Helper routine that extracts a session cookie from a 
    // "Cookie:" or "Set-Cookie:" header.
    private String extractSessionId(String in)
    {
        // Returns the text after the first "JSESSIONID=" up to the next ';', or up to the end of
        // the header if no ';' follows. Example: "JSESSIONID=abc; Path=/" yields "abc". A header
        // without that name yields null.
        final String cookieName = "JSESSIONID=";
        int i = in.indexOf(cookieName);
        if (i == -1)
        {
            // Couldn't find the session cookie.
            return null;
        }
        int j = in.indexOf(';', i);
        if (j == -1)
        {
            return in.substring(i + cookieName.length());
        }
        else
        {
            return in.substring(i + cookieName.length(), j);
        }
    }

    
    
    /**
     * Downloads and layouts the page.
     */
    public void run()
    {
        // The fragment is cut off before sending, so only the page part is requested. It is put
        // back on the base URL and used after loading to scroll to the anchor. Example:
        // "page.html#top" requests "page.html" and then jumps to "top".
        String anchor = null;   // Name of anchor we're jumping to.
        int i = url.indexOf('#');
        if (i >= 0)
        {
            anchor = url.substring(i + 1);
            url = url.substring(0, i);
        }
        
        HttpConnection   connection = null;
        InputStream      input = null;
        OutputStreamWriter output = null;
        
        try
        {
            // Send request to the server, and get rendered page.
            
            setStatus(StatusListener.EVENT_START, 0, null);
            
            // An https page is routed to canvas.backupUrl and any other page to canvas.url. A null
            // endpoint raises an IOException, which the catch below reports through setStatus.
            boolean secure = url.toLowerCase().startsWith("https:");
            String connectUrl = secure ? canvas.backupUrl : canvas.url;
            if (connectUrl == null)
            {
                throw new IOException((secure ? "Secure " : "")
                    + "Corvano server not set");
            }
            // secure is recomputed from the chosen endpoint, so the X-RW-SID header is sent and
            // read only when the connection itself uses https, whatever scheme the page URL had.
            secure = connectUrl.toLowerCase().startsWith("https:");
            
            // The request is a POST with a text/xml body. The session cookie, referrer session ID,
            // user agent, language and client ID headers are each added only when a value is
            // known.
            connection = (HttpConnection)Connector.open(connectUrl);
            connection.setRequestMethod("POST");
            String cookie = canvas.sessionId;
            if (cookie != null)
            {
                connection.setRequestProperty("Cookie", "JSESSIONID=" + cookie);
            }
            if (secure)
            {
                String referrerSid = canvas.referrerSid;
                if (referrerSid != null)
                {
                    connection.setRequestProperty("X-RW-SID", referrerSid);
                }
            }
            connection.setRequestProperty("Content-Type", "text/xml");
            if (userAgent != null)
            {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (language != null)
            {
                connection.setRequestProperty("Accept-Language", language);
            }
            String clientID = canvas.clientId;
            if (clientID != null)
            {
                connection.setRequestProperty("X-RW-ClientID", clientID);
            }

            // Let other threads run, then check if operation was cancelled.
            Thread.yield();
            // Checked before the body is written. Returning here still runs the finally block,
            // which closes the connection.
            if (cancelled)
            {
                return;
            }
                
            // Send the request.
            output = new OutputStreamWriter(connection.openOutputStream());
            writeRequest(output);
            // Closing the writer finishes the request body before the response stream is opened.
            // The finally block closes it again.
            output.close();
    
            // Let other threads run, then check if operation was cancelled.
            Thread.yield();
            if (cancelled)
            {
                return;
            }
            
            // Ends the contacting phase at 100 and then starts the waiting phase at 0. The
            // EVENT_START report always reaches the listener whatever its progress.
            setStatus(StatusListener.EVENT_START, 100, null);
            setStatus(StatusListener.EVENT_WAITING, 0, null);

            // Start download.
            input = connection.openInputStream();
            
            // Let other threads run, then check if operation was cancelled.
            Thread.yield();
            if (cancelled)
            {
                return;
            }
            
            // A Set-Cookie header replaces the stored session ID. If the header has no JSESSIONID,
            // extractSessionId returns null and the stored ID is cleared.
            cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null)
            {
                // Remember the session ID for future requests.
                canvas.sessionId = extractSessionId(cookie);
            }
            
            // The server-assigned client ID is saved as one UTF string in the "clientID" record
            // store. setRecord replaces record 1, and if that record does not exist yet, the
            // InvalidRecordIDException path adds it instead. canvas.clientId is updated only after
            // the write succeeds. Any failure is caught here, so the page load goes on.
            cookie = connection.getHeaderField("X-RW-ClientID");
            if (cookie != null)
            {
                // Remember the client ID with which the user is identified.
                RecordStore store = null;
                DataOutputStream clientIdOutput = null;
                try
                {
                    // Open the handle to the record store.
                    store = RecordStore.openRecordStore("clientID", true);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    clientIdOutput = new DataOutputStream(os);
                    // Store the client ID in the record.
                    clientIdOutput.writeUTF(cookie);
                    clientIdOutput.flush();
                    byte[] b = os.toByteArray();
                    try
                    {
                        // Replace the previous clientID, if any.
                        store.setRecord(1, b, 0, b.length);
                    }
                    catch (InvalidRecordIDException irie)
                    {
                        store.addRecord(b, 0, b.length);
                    }
                    canvas.clientId = cookie;
                }
                catch (Exception rse)
                {
                }
                finally
                {
                    if (clientIdOutput != null)
                    {
                        clientIdOutput.close();
                    }
                    // Close the handle to the record store.
                    if (store != null)
                    {
                        try
                        {
                            store.closeRecordStore();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            
            if (secure)
            {
                // The referrer session ID is read only over a secure endpoint, matching the
                // condition under which it is sent.
                String newReferrerSid = connection.getHeaderField("X-RW-SID");
                if (newReferrerSid != null)
                {
                    // Remember the referrer session ID for future requests.
                    canvas.referrerSid = newReferrerSid;
                }
            }

            // Provide the new URL to BrowserCanvas, so it can resolve
            // relative links.
            String newBaseUrl = connection.getHeaderField("Content-Location");
            // Content-Location gives the URL the server actually served. The fragment is put back
            // on it so the canvas gets the full address for resolving relative links.
            if (anchor != null)
            {
                newBaseUrl = newBaseUrl + '#' + anchor;
            }
            canvas.setBaseUrl(newBaseUrl);

            setStatus(StatusListener.EVENT_WAITING, 100, null);
            
            // Read response.
            String type = connection.getType();
            if (type == null)
            {
                throw new IOException("Unexpected server response");
            }
            // Chooses handling by content type prefix, so parameters such as a charset after the
            // type are ignored. Multipart and XML responses are laid out, a bare PNG becomes a
            // single image, and other types go to the canvas's stream loader.
            if (type.startsWith("multipart/related"))
            {
                // Multipart response.
                readMultipart(connection, input);
                // readMultipart may already have finished with images at 100, for example after an
                // XML part with no images announced. In that case the closing report is skipped so
                // the listener does not get it twice.
                if (currentState != StatusListener.EVENT_IMAGES
                    || lastProgress != 100)
                {
                    setStatus(StatusListener.EVENT_IMAGES, 100, null);
                }
            }
            else if (type.startsWith("text/xml"))
            {
                // Text-only response.
                parseHtml(input, (int)connection.getLength());
                // A plain XML response never goes through the X-Images parsing, so imageCount is
                // still 0 here, parseHtml clears the image table, and loading is reported done
                // right away.
                setStatus(StatusListener.EVENT_IMAGES, 100, null);
            }
            else if (type.startsWith("image/png"))
            {
                // Image-only response.
                anchor = null;
                // An image-only response has no anchor to jump to. The text phase is marked
                // complete, and the image bytes are read with last = true, so readFully reports
                // image progress up to 90 before this 100.
                setStatus(StatusListener.EVENT_TEXT, 100, null);
                setStatus(StatusListener.EVENT_IMAGES, 0, null);
                loadImage(input, newBaseUrl,
                    (int)connection.getLength(), true);
                setStatus(StatusListener.EVENT_IMAGES, 100, null);
            }
            else
            {
                // Other response type: hand it to the stream loader.
                StreamLoader loader = canvas.getStreamLoader();
                // Anchors do not apply to streamed content. If the canvas offers no stream loader,
                // the response is treated as unexpected and reported as an error.
                anchor = null;
                if (loader == null)
                {
                    throw new IOException("Unexpected server response");
                }
                loader.loadStream(type, input, (int)connection.getLength());
            }
            
            // Let other threads run, then check if operation was cancelled.
            Thread.yield();
            if (cancelled)
            {
                return;
            }
            
            // Runs only after a load that was not cancelled and kept its anchor. The name is
            // URL-decoded first; for example "a%20b" becomes "a b". The whole screen is repainted
            // to show the new scroll position.
            if (anchor != null)
            {
                canvas.jumpToAnchor(urlDecode(anchor));
                canvas.repaint(0, 0, width, height);
            }
        }
        catch (OutOfMemoryError e)
        {
            // Release any large objects not currently in use.
            url = null;
            formMethod = null;
            formEnctype = null;
            formCharset = null;
            referrer = null;
            userAgent = null;
            language = null;
            
            // Garbage collect all that unused memory.
            System.gc();
            // The reference fields are dropped before collection so that the error report itself
            // has room to run. The report reuses the last state and progress with the error
            // attached.
            setStatus(currentState, lastProgress, e);
        }
        catch (Exception e)
        {
            // Any other failure, including a missing endpoint, an unexpected type or a malformed
            // numeric header, is reported against the state the load had reached.
            Thread.yield();
            setStatus(currentState, lastProgress, e);
        }
        finally
        {
            // Closes the input, then the writer, then the connection, each only if it was opened.
            // This runs on cancellation returns as well.
            try
            {
                if (input != null)
                {
                    input.close();
                }
                if (output != null)
                {
                    output.close();
                }
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }
    
    
    
    /**
     * Reads a body made of parts, each laid out as a skipped line, header lines, a blank line, the
     * data and one trailing byte. hasLine discards everything up to the next newline, which skips
     * the boundary line, and it returns false at end of stream, which ends the loop. Header names
     * are compared case-sensitively.
     */
    private void readMultipart(HttpConnection connection,
                                    InputStream input) throws IOException
    {
        while (hasLine(input))
        {
            // Read the header lines of the part.
            int contentLength = -1;
            // Header values are reset for each part. A part without Content-Length passes -1,
            // which makes loadImage read to end of stream.
            String contentLocation = null;
            String contentType = null;
            while (true)
            {
                String lineIn = readLine(input);
                
                Thread.yield();
                if (cancelled)
                {
                    return;
                }

                // A line with no colon, or one beginning with a colon, ends the header block. An
                // empty line, or a lone "\r" left by readLine, falls into this case. Example:
                // "Content-Length: 512" splits into the tag "Content-Length" and the trimmed value
                // "512".
                int colon = lineIn.indexOf(':');
                if (colon <= 0)
                {
                    break;
                }
                String headerTag = lineIn.substring(0, colon);
                String headerValue = lineIn.substring(colon + 1).trim();
                if (headerTag.equals("Content-Type"))
                {
                    contentType = headerValue;
                }
                else if (headerTag.equals("Content-Length"))
                {
                    // A non-numeric length throws NumberFormatException. It is not caught here, so
                    // it ends the load and run reports it as an error.
                    contentLength = Integer.parseInt(headerValue);
                }
                else if (headerTag.equals("Content-Location"))
                {
                    contentLocation = headerValue;
                }
                else if (headerTag.equals("X-Images"))
                {
                    // Remember how many image responses will follow.
                    imageCount = Integer.parseInt(headerValue);
                }
                // All other headers are ignored.
            }
            
            // Retrieve the HTML page or image.
            if (contentType != null)
            {
                // Image parts are read without byte-level progress. Progress then follows the
                // number of images stored so far: with 3 of 4 announced images in
                // canvas.resources, 3 * 100 / 4 gives 75. When imageCount is 0 nothing is
                // reported.
                if (contentType.startsWith("image/png"))
                {
                    loadImage(input, contentLocation, contentLength, false);
                    // Integer division, so fractions are dropped; 1 of 3 images shows 33.
                    if (imageCount > 0 )
                    {
                        // If we are expecting more images later, advance 
                        // the progress indicator a little.

                        setStatus(StatusListener.EVENT_IMAGES,
                                canvas.resources.size() * 100 / imageCount, 
                                null);

                    }
                }
                else if (contentType.startsWith("text/xml"))
                {
                    // HTML page may contain images.
                    parseHtml(new LimitedInputStream(input, contentLength),
                                contentLength);
                    
                    // If we are expecting no more images, done loading. 
                    setStatus(StatusListener.EVENT_IMAGES,
                            (imageCount == 0 ? 100 : 0), null);
                }
            }

            // Let other threads run, then check if operation was cancelled.
            Thread.yield();
            // Checked between parts so a cancel ends the loop before the next boundary is read.
            if (cancelled)
            {
                return;
            }

            // If there is an empty line after the data, skip over it.
            if (input.read() == -1)
            {
                // No content - we're done.
                return;
            }
        } // while (hasLine(input))
        
    }
    
    
    
    /**
     * Returns the bytes before the next '\n', each cast straight to char, so only single-byte text
     * reads correctly. A '\r' before the newline stays in the result. End of stream or a cancel
     * returns whatever was collected, which may be empty.
     */
    private String readLine(InputStream in) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        
        while (true)
        {
            int b = in.read();
            if (cancelled || b == '\n' || b == -1)
            {
                break;
            }
            buf.append((char)b);
        }
        return buf.toString();
    }



    /**
     * Discards input up to and including the next '\n'. It returns false, leaving no line to
     * process, at end of stream or once cancelled.
     */
    private boolean hasLine(InputStream in) throws IOException
    {
        while (true)
        {
            int b = in.read();
            if (cancelled || b == -1)
            {
                return false;
            }
            if (b == '\n')
            {
                return true;
            }
        }
    }

    

    /**
     * Does nothing after a cancel. Otherwise it picks the message for the state and always passes
     * it to the canvas. The listener hears only about changed progress, progress of 100, errors or
     * the start state, so for example three reports of 69 in a row reach the listener once. A
     * state outside the four cases passes a null message.
     */
    private void setStatus(int state, int progress, Throwable e)
    {
        if (cancelled)
        {
            return;
        }

        String message = null;
        switch (state)
        {
            case StatusListener.EVENT_START:
                message = BrowserCanvas.MSG_CONTACTING;
                break;
                
            case StatusListener.EVENT_WAITING:
                // Report latency as "Waiting for reply".
                message = BrowserCanvas.MSG_WAITING;
                break;
                
            case StatusListener.EVENT_IMAGES:
                // Images show "Done loading" only at 100. Any other progress shows "Loading
                // images".
                if (progress == 100)
                {
                    message = BrowserCanvas.MSG_DONE;
                }
                else
                {
                    message = BrowserCanvas.MSG_LOADING_IMAGES;
                }
                break;
            
            case StatusListener.EVENT_TEXT:
                message = BrowserCanvas.MSG_LOADING_TEXT;
                break;
        }
        
        // currentState is updated even when the listener is skipped, but lastProgress only when
        // the listener is actually told.
        canvas.setStatus(message, progress, e);
        currentState = state;
        StatusListener listener = canvas.getListener();
        if (listener != null)
        {
            if (progress != lastProgress
                || progress == 100
                || e != null
                || state == StatusListener.EVENT_START)
            {
                listener.reportStatus(state, progress, e);
                lastProgress = progress;
            }
        }
    }

    
    
    /**
     * Reads up to bufSize bytes in chunks of at most 256, growing the result as bytes come in. End
     * of stream or a cancel stops early, so the array can be shorter than bufSize; a bufSize of 0
     * or less returns an empty array. A negative progressBase turns progress reports off.
     */
    private byte[] readFully(InputStream in, int bufSize, int progressBase)
                                                   throws IOException
    {
        // Grow the result as data arrives rather than trusting the
        // announced size for a single allocation.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int totalRead = 0;
        
        while (totalRead < bufSize)
        {
            // Takes the smaller of the remaining count and the buffer size. Example: 600 bytes are
            // read as 256, 256 and 88.
            int len = (bufSize - totalRead < 256
                        ? bufSize - totalRead
                        : 256);
            len = in.read(buf, 0, len);
            
            // Let other threads run, then check if operation was cancelled.
            Thread.yield();
            if (cancelled)
            {
                break;
            }
            
            if (len == -1)
            {
                break;
            }
            data.write(buf, 0, len);
            totalRead += len;

            // Update the status bar with how much has been read.
            if (progressBase >= 0)
            {
                // Progress is scaled to 90 of the phase, and the caller reports 100 after
                // decoding. The long cast keeps large sizes from overflowing: 30,000,000 bytes
                // times 90 is past the int range. Example: 256 of 1000 bytes gives 23.
                setStatus(progressBase,
                          (int)((long)totalRead * 90 / bufSize), null);
            }
        }
        byte[] result = data.toByteArray();
        data.close();
        return result;
    }
    
    
    
    /**
     * Sets the image table before layout. ImageItems built during parsing get the table only when
     * images are expected, and with none expected it stays null so loadImage can create one for a
     * standalone image.
     */
    private void parseHtml(InputStream input, int size) throws IOException
    {
        if (imageCount > 0)
        {
            canvas.resources = new Hashtable();
        }
        else
        {
            canvas.resources = null;
        }

        byte[] reserve = null;
        // Reserve memory that can be released if parsing runs out of memory.
        try
        {
            // When images are expected, a spare buffer of canvas.getLoadCount() bytes is held
            // during parsing. If parsing runs out of memory, this buffer is freed so the error can
            // still be reported. If it could not be allocated, or no images were expected, the
            // error is passed up to run instead.
            if (imageCount > 0)
            {
                int loadCount = canvas.getLoadCount();
                if (loadCount > 0)
                {
                    reserve = new byte[loadCount];
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            // Memory pre-allocation failed, just continue without it
        }

        try
        {
            // InputStreamReader without a charset decodes with the platform default encoding.
            HtmlTokenizer t = new HtmlTokenizer(
                new InputStreamReader(input));
    
            // Parser state. currentLink is the open a with href, currentControl an open button,
            // and currentForm the latest form, which stays set after </form>. currentField is an
            // open textarea and currentSelect an open select; optionValue, optionLabel and
            // selected describe the pending option. areaHead and areaTail are the image-map area
            // list.
            fontStack = new Stack();
            LinkItem currentLink = null; 
            ImageSubmit currentControl = null;
            Form2 currentForm = null; 
            FormField currentField = null; 
            SelectionGroup currentSelect = null;
            String optionValue = null;
            String optionLabel = null;
            ImageMapArea areaHead = null; 
            ImageMapArea areaTail = null; 
            boolean selected = false; 
            boolean inHead = false; 
            boolean inTitle = false; 
            boolean preformat = false; 
            // listItem is -1 outside any list, 0 inside ul, and the next number to print inside
            // ol. listItemStack saves the outer list's value for each nested list.
            int listItem = -1; 
            Stack listItemStack = null;
    
            // Labelled so the end-of-document case can leave the loop; a plain break there would
            // only leave the switch.
            parse:
            while (true)
            {
                // Let other threads run, then check if operation was cancelled.
                Thread.yield();
                if (cancelled)
                {
                    break;
                }
        
                // Token codes are 1 end of document, 2 open tag, 3 close tag and 4 text. Any other
                // value is ignored and the loop reads on.
                switch (t.nextToken())
                {
                    // End of document.
                    case 1:
                        // Ending normally marks the text phase complete. A cancel breaks out
                        // without this report.
                        setStatus(StatusListener.EVENT_TEXT, 100, null);
                        break parse;

                    // Open tag.
                    case 2:
                        // Found start of tag (e.g. "<p ...>").
                        if (size > 0)
                        {
                            // If we know the length, report the percentage.
                            setStatus(StatusListener.EVENT_TEXT, 
                                      t.position() * 100 / size,
                                      null);
                        }
                        else
                        {
                            // If we don't know the length, report a fixed 
                            // percentage.
                            setStatus(StatusListener.EVENT_TEXT, 69, null);
                        }
                        // Example: at position 2500 of a 10000-byte part, the progress above is
                        // 2500 * 100 / 10000 = 25.
                        String tagName = t.tagName();
                        // Inside head only title is noticed. Every other tag is ignored until
                        // </head>, including a body tag written before it.
                        if (inHead)
                        {
                            if (tagName.equals("title"))
                            {
                                inTitle = true;
                            }
                        }
                        else if (tagName.equals("head"))
                        {
                            inHead = true;
                        }
                        else if (isBlockTag(tagName))
                        {
                            // A block tag breaks the line only when the current line has content
                            // or preformatted text is active. Every block tag except br first adds
                            // a third of the font height as extra space: with a 15-pixel font,
                            // cursorY grows by 5 before newLine adds the line height.
                            if (cursorX > 0 || preformat)
                            {
                                if (!tagName.equals("br"))
                                {
                                    cursorY += font.getHeight() / 3;
                                }
                                // Advance to the next line.
                                newLine(font.getHeight());
                            }
                            // Builds the bullet. It adds two no-break spaces for each saved outer
                            // list, up to four levels, then "n." in an ordered list, after which
                            // the counter advances, or '*' otherwise. Example: the second item of
                            // an ol nested inside a ul gives two spaces and "2.".
                            if (tagName.equals("li"))
                            {
                                StringBuffer bullet = new StringBuffer(2);
                                int i;
            
                                if (listItemStack != null)
                                {
                                    int n = listItemStack.size();
                                    // Indent by 2 spaces for each nested list,
                                    // up to 4 levels.
                                    for (i = 0; i < n && i < 4; ++i)
                                    {
                                        bullet.append('\u00A0').append('\u00A0');
                                    }
                                }
            
                                if (listItem > 0)
                                {
                                    bullet.append(String.valueOf(listItem++));
                                    bullet.append('.');
                                }
                                else
                                {
                                    bullet.append('*');
                                }
            
                                layoutText(bullet.toString(), null);
                                // One space width separates the bullet from the item text.
                                cursorX += font.charWidth(' ');
                            }
                            else if (tagName.equals("ul") || tagName.equals("ol"))
                            {
                                // Entering a list saves the enclosing counter, unless it is -1,
                                // meaning not inside a list. Trace: ul sets 0 with nothing saved;
                                // a nested ol saves 0 and sets 1; </ol> restores 0 and drops the
                                // now empty stack; </ul> finds no stack and sets -1.
                                if (listItem >= 0)
                                {
                                    if (listItemStack == null)
                                    {
                                        listItemStack = new Stack();
                                    }
                                    listItemStack.push(new Integer(listItem));
                                }
                                listItem = (tagName.equals("ol") ? 1 : 0);
                            }
                            else if (tagName.charAt(0) == 'h')
                            {
                                // Only heading names start with 'h' in the block list. h1 and h2
                                // get large bold and h3 to h6 medium bold, always in the
                                // proportional face. Nothing is pushed, which is why the close tag
                                // resets to the default font.
                                char level = tagName.charAt(1);
                                font = Font.getFont(Font.FACE_PROPORTIONAL,
                                                Font.STYLE_BOLD, 
                                                (level == '1' || level == '2'
                                                            ? Font.SIZE_LARGE
                                                            : Font.SIZE_MEDIUM));
                            }
                            else if (tagName.equals("form"))
                            {
                                // Every form start makes a new Form2 from its action, method,
                                // enctype and accept-charset attributes. Fields that come later
                                // are added to it.
                                currentForm = new Form2(
                                    t.attribute("action"),
                                    t.attribute("method"),
                                    t.attribute("enctype"),
                                    t.attribute("accept-charset"));
                                if (forms != null)
                                {
                                    forms.addElement(currentForm);
                                }
                            }
                            else if (tagName.equals("pre"))
                            {
                                preformat = true;
                                pushMonospaceFont();
                            }
                            else if (tagName.equals("address"))
                            {
                                pushItalicFont();
                            }
                        }
                        else if (tagName.equals("a"))
                        {
                            // Only an a with href starts a link; an a with only a name just
                            // records an anchor. A link still open is flushed first, which
                            // restores its font, so links do not nest. The local url here hides
                            // the field of the same name.
                            String url = t.attribute("href");
                            if (url != null)
                            {
                                if (currentLink != null)
                                {
                                    flushLink(currentLink);
                                }
                                currentLink= new LinkItem(url);
                                fontStack.push(font);
                                font = Font.getFont(
                                            font.getFace(),
                                            font.getStyle()
                                                        | Font.STYLE_UNDERLINED,
                                            font.getSize());
                                linkColor = 0x0000FF;
                            }
                            // Remember the anchor name, if any.
                            String anchor = t.attribute("name");
                            // The anchor's offset is cursorY, the top of the current line, which
                            // is what jumpToAnchor later receives.
                            if (anchor != null && anchors != null)
                            {
                                anchors.put(anchor, new Integer(cursorY));
                            }
                        }
                        else if (images && tagName.equals("img"))
                        {
                            // addImage() will do nothing if the image URL 
                            // or its attributes are missing or invalid.
                            if (addImage(t,
                                currentLink != null ? currentLink : currentControl)
                                    && t.attribute("usemap") == null)
                            {
                                // ismap is honoured only for an image that was actually laid out
                                // inside a link and has no usemap. The link is then marked to send
                                // click coordinates.
                                if (currentLink != null)
                                {
                                    if (t.attribute("ismap") != null)
                                    {
                                        currentLink.setCoordinates(true);
                                    }
                                }
                            }
                        }
                        else if (tagName.equals("b"))
                        {
                            // Bold adds STYLE_BOLD to the current style, so it combines with
                            // italic or underline already in force.
                            fontStack.push(font);
                            font = Font.getFont(
                                        font.getFace(),
                                        font.getStyle() | Font.STYLE_BOLD,
                                        font.getSize());
                        }
                        else if (tagName.equals("i"))
                        {
                            pushItalicFont();
                        }
                        else if (tagName.equals("input"))
                        {
                            // A missing type, text or password makes a one-row text field. size
                            // defaults to 20 columns and maxlength to -1. A bad number stops
                            // reading at that attribute: maxlength="x" leaves size at 20 even if
                            // size is valid.
                            final String inputType = t.attribute("type");
                            if (inputType == null || inputType.equals("text")
                                    || inputType.equals("password"))
                            {
                                int maxLength = -1;
                                int fieldSize = 20;
                                try
                                {
                                    // Read the "maxlength" and "size" 
                                    // parameters.
                                    String lenStr = t.attribute("maxlength");
                                    if (lenStr != null)
                                    {
                                        maxLength = Integer.parseInt(lenStr);
                                    }
                                    String sizeStr = t.attribute("size");
                                    if (sizeStr != null)
                                    {
                                        fieldSize = Integer.parseInt(sizeStr);
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                }

                                String value = t.attribute("value");
                                if (value == null)
                                {
                                    value = "";
                                }
                                // A password input passes TextField.PASSWORD as the constraint and
                                // any other input passes 0.
                                addTextArea(t.attribute("name"), value, 1, 
                                                fieldSize, maxLength, 
                                                "password".equals(inputType)
                                                     ? TextField.PASSWORD
                                                     : 0,
                                                currentForm);
                            }
                            else if (inputType.equals("checkbox"))
                            {
                                // A checkbox without a value submits "on". The ToggleMarker is
                                // given layoutBoxes.size() before the box is added, which is the
                                // index the checkbox's own box receives just below.
                                String value = t.attribute("value");
                                if (value == null)
                                {
                                    value = "on";
                                }
                                Checkbox cb = new Checkbox(
                                    t.attribute("name"),
                                    value, 
                                    t.attribute("checked") != null);
                                if (currentForm != null)
                                {
                                    currentForm.addField(cb);
                                }
                                elements.addElement(
                                            new ToggleMarker(cb, 
                                                        layoutBoxes.size()));
                                // The box is two pixels smaller than the font height, so the line
                                // needs exactly the font height. It moves to a new line only when
                                // it is wider than the space left.
                                int diameter = font.getHeight() - 2;
                                if (diameter > width - cursorX)
                                {
                                    newLine(diameter + 2);
                                }
                                else
                                {
                                    ensureLineHeight(diameter + 2);
                                }
                                layoutBoxes.addElement(
                                        new TextFieldItem(
                                            cb, 
                                            cursorX,
                                            computeY(diameter),
                                            diameter, diameter, 0, null));
                                cursorX += diameter + 1;
                            }
                            else if (inputType.equals("radio"))
                            {
                                String value = t.attribute("value");
                                if (value == null)
                                {
                                    value = "on";
                                }
                                // Radio buttons join the form through addRadio instead of
                                // addField. Their box uses the full font height, so the line needs
                                // the font height plus 2.
                                SelectableItem radio = new SelectableItem(
                                    currentForm,
                                    t.attribute("name"),
                                    value, 
                                    t.attribute("checked") != null);
                                if (currentForm != null)
                                {
                                    currentForm.addRadio(radio);
                                }
                                elements.addElement(
                                                new ToggleMarker(radio, 
                                                    layoutBoxes.size()));
                                int diameter = font.getHeight();
                                if (diameter > width - cursorX)
                                {
                                    newLine(diameter + 2);
                                }
                                else
                                {
                                    ensureLineHeight(diameter + 2);
                                }
                                layoutBoxes.addElement(
                                        new TextFieldItem(
                                                radio, 
                                                cursorX,
                                                computeY(diameter),
                                                diameter, diameter, 0, null));
                                cursorX += diameter + 1;
                            }
                            else if (inputType.equals("submit")
                                    || inputType.equals("reset"))
                            {
                                String value = t.attribute("value");
                                FormField button = null;
                                // A reset button gets no FormField, so it submits nothing and its
                                // ImageSubmit holds a null field. An empty or missing value falls
                                // back to "Reset" or "Submit".
                                if (inputType.equals("reset"))
                                {
                                    if (value == null || value.length() == 0)
                                    {
                                        value = "Reset";
                                    }
                                }
                                else
                                {
                                    if (value == null || value.length() == 0)
                                    {
                                        value = "Submit";
                                    }
                                    // Submit button.
                                    button = new FormField(t.attribute("name"),
                                                        value, false);
                                    if (currentForm != null)
                                    {
                                        currentForm.addField(button);
                                    }
                                }
                                
                                // Calculate the button label.
                                String title = '\u00A0' 
                                    + value 
                                    + '\u00A0';
                                
                                // Create a fake "image" so that the button can 
                                // be selected using the keypad. 
                                ImageSubmit imageControl =
                                    new ImageSubmit(currentForm, button, null);
                                
                                // The button wraps only when its padded label is wider than the
                                // space left and the line already has content. A label wider than
                                // the screen at line start is left for layoutText to break.
                                if (font.stringWidth(title) > width - cursorX)
                                {
                                    if (cursorX > 0)
                                    {
                                        newLine(font.getHeight() + 1);
                                    }
                                }
                                // Add a text area containing the title.
                                cursorX = layoutText(title, imageControl) + 1;
                                // cursorX is set from layoutText's result, the right edge of the
                                // label's widest line, plus a gap of 1. The control's index was
                                // set by layoutText as the label was laid out.
                                elements.addElement(imageControl);
                                // Any open button control is dropped here without being
                                // registered.
                                currentControl = null;
                            }
                            else if (inputType.equals("image"))
                            {
                                // The click coordinates are sent as two fields named after the
                                // input: name "go" gives "go.x" and "go.y", and no name gives "x"
                                // and "y".
                                String name = t.attribute("name");
                                if (name == null)
                                {
                                    name = "";
                                }
                                if (name.length() > 0)
                                {
                                    name = name + '.';
                                }
                                FormField x = new FormField(name + 'x',
                                                    null, false);
                                FormField y = new FormField(name + 'y',
                                                    null, false);
                                if (currentForm != null)
                                {
                                    currentForm.addField(x);
                                    currentForm.addField(y);
                                }
                                ImageSubmit imageControl =
                                    new ImageSubmit(currentForm, x, y);
                                // With images off, or with no usable width and height, the alt
                                // text becomes the selectable label instead. With neither, the
                                // control is registered but has nothing laid out.
                                if (!(images && addImage(t, imageControl)))
                                {
                                    // Alt-text.
                                    String altText = t.attribute("alt");
                                    if (altText != null)
                                    {
                                        cursorX = layoutText(altText,
                                            imageControl) + 1;
                                    }
                                }
                                elements.addElement(imageControl);
                                currentControl = null;
                            }
                            else if (inputType.equals("hidden"))
                            {
                                // Hidden inputs are kept only inside a form and only with a name.
                                // A missing value is sent as an empty string.
                                if (currentForm != null)
                                {
                                    String name = t.attribute("name");
                                    if (name != null)
                                    {
                                        String value = t.attribute("value");
                                        if (value == null)
                                        {
                                            value = "";
                                        }
                                        currentForm.addField(
                                            new FormField(name, value, true));
                                    }
                                }
                            }
                        }
                        else if (tagName.equals("select"))
                        {
                            // Options are collected until </select>, which adds the group to the
                            // form and lays it out.
                            currentSelect = new SelectionGroup(
                                                    t.attribute("name"),
                                                    t.attribute("multiple") 
                                                        != null);
                        }
                        else if (tagName.equals("option"))
                        {
                            // The label comes from the text token that follows; the value and
                            // selected flag are held until </option>.
                            optionValue = t.attribute("value");
                            selected = (t.attribute("selected") != null);
                        }
                        else if (tagName.equals("textarea"))
                        {
                            // Default number of rows and columns.
                            int rows = 3;
                            int columns = 30;
                            // Defaults to 3 rows of 30 columns. As with text inputs, a bad rows
                            // value leaves cols unread.
                            try
                            {
                                // Read the "rows" and "columns" parameters.
                                String rowStr = t.attribute("rows");
                                if (rowStr != null)
                                {
                                    rows = Integer.parseInt(rowStr);
                                }
                                String colStr = t.attribute("cols");
                                if (colStr != null)
                                {
                                    columns = Integer.parseInt(colStr);
                                }
                            }
                            catch (NumberFormatException e)
                            {
                            }
                            // The field starts with a null value. It is filled by the following
                            // text token, or set to an empty string at </textarea>.
                            currentField = addTextArea(t.attribute("name"),
                                                null, rows, columns, -1, 0, currentForm);
                        }
                        else if (tagName.equals("tt"))
                        {
                            pushMonospaceFont();
                        }
                        else if (tagName.equals("button"))
                        {
                            final String buttonType = t.attribute("type");
                            FormField button = null;
                            // A missing type or "submit" creates a submitting field. Any other
                            // type leaves button null.
                            if (buttonType == null || buttonType.equals("submit"))
                            {
                                String value = t.attribute("value");
                                if (value == null)
                                {
                                    value = "";
                                }
                                button = new FormField(
                                    t.attribute("name"),
                                    value, false);
                                if (currentForm != null)
                                {
                                    currentForm.addField(button);
                                }
                            }
                            // While this control is open, text and images in it are laid out as
                            // part of it. The button always starts on a new line.
                            currentControl = 
                                new ImageSubmit(currentForm, button, null);
                            if (cursorX > 0)
                            {
                                newLine(font.getHeight() + 1);
                            }
                        }
                        else if (images && tagName.equals("area"))
                        {
                            // Each area is appended to the current map's list. The first area is
                            // created with a null head and later ones with the first area. Its
                            // index is the next layout position. Only areas with an href are added
                            // to elements.
                            String url = t.attribute("href");
                            
                            // An unknown shape is -1.
                            String shapeName = t.attribute("shape");
                            short shape;
                            if (shapeName == null
                                    || shapeName.equals("rect"))
                            {
                                shape = ImageMapArea.SHAPE_RECT;
                            }
                            else if (shapeName.equals("circle"))
                            {
                                shape = ImageMapArea.SHAPE_CIRCLE;
                            }
                            else if (shapeName.equals("poly"))
                            {
                                shape = ImageMapArea.SHAPE_POLY;
                            }
                            else if (shapeName.equals("default"))
                            {
                                shape = ImageMapArea.SHAPE_DEFAULT;
                            }
                            else
                            {
                                shape = -1;
                            }

                            // Returns null for missing or malformed coordinates.
                            int[] coords = parseCoords(t.attribute("coords"));

                            ImageMapArea area = new ImageMapArea(areaHead,
                                                    url, shape, coords);
                            if (areaHead == null)
                            {
                                areaHead = area;
                            }
                            if (areaTail != null)
                            {
                                areaTail.setNext(area);
                            }
                            areaTail = area;
                            area.setIndex(layoutBoxes.size());
                            
                            if (url != null)
                            {
                                elements.addElement(area);
                            }
                        }
                        break;
                
                    // Close tag.
                    case 3:
                        // Found end of tag (e.g. "</p").
                        tagName = t.tagName();
                        // Closing title ends title capture. Closing head resumes normal parsing,
                        // and other close tags inside head are ignored.
                        if (inHead)
                        {
                            if (inTitle && tagName.equals("title"))
                            {
                                inTitle = false;
                            }
                            else if (tagName.equals("head"))
                            {
                                inHead = false;
                            }
                        }
                        else if (isBlockTag(tagName))
                        {
                            // Heading close resets to the default font, whatever was in force
                            // before the heading.
                            if (tagName.charAt(0) == 'h')
                            {
                                font = Font.getDefaultFont();
                            }
                            else if (tagName.equals("ul")
                                || tagName.equals("ol"))
                            {
                                // Restores the enclosing list's counter. When no list was saved,
                                // this was the outermost list, so the state returns to -1.
                                if (listItemStack != null)
                                {
                                    try
                                    {
                                        listItem = 
                                            ((Integer)listItemStack.pop())
                                                .intValue();
                                    }
                                    catch (EmptyStackException e)
                                    {
                                    }
                                    if (listItemStack.empty())
                                    {
                                        // Allow the Stack to be garbage 
                                        // collected.
                                        listItemStack = null;
                                    }
                                }
                                else
                                {
                                    listItem = -1;
                                }
                            }
                            else if (tagName.equals("pre"))
                            {
                                // Ends preformatted text by restoring the font pushed by pre.
                                popFont();
                                preformat = false;
                            }
                            else if (tagName.equals("address"))
                            {
                                popFont();
                            }
                            // Unlike the open-tag case, this line break depends only on cursorX.
                            // Breaking after the font reset means the gap uses the restored font's
                            // height.
                            if (cursorX > 0)
                            {
                                // Advance to the next line.
                                if (!tagName.equals("br"))
                                {
                                    cursorY += font.getHeight() / 3;
                                }
                                newLine(font.getHeight());
                            }
                        }
                        else if (tagName.equals("a"))
                        {
                            // </a> registers the link if it collected any items, restores the
                            // colour and font, and closes it.
                            if (currentLink != null)
                            {
                                flushLink(currentLink);
                                currentLink = null;
                            }
                        }
                        else if (tagName.equals("b") || tagName.equals("i")
                                || tagName.equals("tt"))
                        {
                            // Restores whatever font is on top of the stack. With mismatched
                            // nesting such as <b><i>x</b>, the italic push is the one undone.
                            popFont();
                        }
                        else if (tagName.equals("option"))
                        {
                            // An option with no text gets an empty label, and a missing value
                            // falls back to the label. Example: <option>Red</option> gives label
                            // and value "Red". Options outside a select are dropped, but the
                            // pending state is still cleared.
                            if (currentSelect != null)
                            {
                                if (optionLabel == null)
                                {
                                    // Value with no associated text.
                                    optionLabel = "";
                                }
                                currentSelect.getItems().addElement(new Option(
                                    currentSelect, optionLabel, 
                                    optionValue == null 
                                            ? optionLabel 
                                            : optionValue, 
                                    selected));
                            }
                            optionLabel = null;
                            optionValue = null;
                        }
                        else if (tagName.equals("select") && currentSelect != null)
                        {
                            // Width of the <select> box.
                            int w;
        
                            // Add the finished select list to the form.
                            currentSelect.getItems().trimToSize();
                            if (currentForm != null)
                            {
                                currentForm.addField(currentSelect);
                            }
                            elements.addElement(
                                new DropDown(
                                    currentSelect, 
                                    layoutBoxes.size(), font));
        
                            // Width is the widest label, clamped to the screen width minus one
                            // font height, plus one font height for the arrow. Example: a
                            // 176-pixel screen, a 16-pixel font and a 200-pixel label clamp to 160
                            // and end at 176.
                            w = 0;
                            Enumeration iter =
                                currentSelect.getItems().elements();
                            while (iter.hasMoreElements())
                            {
                                Option option = (Option)iter.nextElement();
                                int optionWidth = font.stringWidth(
                                                            option.getLabel());
                                if (optionWidth > w)
                                {
                                    w = optionWidth;
                                    if (w > width - font.getHeight())
                                    {
                                        // Clamp to the screen width.
                                        w = width - font.getHeight();
                                        break;
                                    }
                                }
                            }
                            
                            // Make room for the drop-down arrow. 
                            w += font.getHeight();
                                    
                            // The DropDown added above took layoutBoxes.size() as its index, which
                            // is the index this box now takes.
                            if (w > width - cursorX)
                            {
                                newLine(font.getHeight() + 2);
                            }
                            else
                            {
                                ensureLineHeight(font.getHeight() + 2);
                            }
                            layoutBoxes.addElement(
                                new TextFieldItem(
                                    currentSelect, 
                                    cursorX, 
                                    computeY(font.getHeight()),
                                    w, 
                                    font.getHeight(),
                                    0, null));
                            
                            cursorX += w + 1;
                            currentSelect = null;
                        }
                        else if (tagName.equals("textarea"))
                        {
                            // A textarea with no text content submits an empty string, not null.
                            if (currentField != null)
                            {
                                if (currentField.getValue() == null)
                                {
                                    currentField.setValue("");
                                }
                                currentField = null;
                            }
                        }
                        else if (tagName.equals("button"))
                        {
                            if (currentControl != null)
                            {
                                // A button is registered as selectable only if some text or image
                                // was laid out inside it.
                                if (currentControl.getItemCount() > 0)
                                {
                                    elements.addElement(currentControl);
                                }
                                currentControl = null;
                                if (cursorX > 0)
                                {
                                    // Advance to the next line.
                                    newLine(font.getHeight());
                                }
                            }
                        }
                        else if (images && tagName.equals("map"))
                        {
                            // Forget the current list of image map areas.
                            areaHead = null;
                            areaTail = null;
                        }
                        break;
        
                    // Text.
                    case 4:
                        if (inHead)
                        {
                            if (inTitle)
                            {
                                // Each text token inside title replaces the title, so the last one
                                // wins.
                                canvas.title = t.text();
                            }
                        }
                        else
                        {
                            String text = t.text();
                            if (text == null)
                            {
                                text = "";
                            }
                            if (currentSelect != null)
                            {
                                optionLabel = text;
                            }
                            else if (currentField != null)
                            {
                                currentField.setValue(text);
                            }
                            else
                            {
                                // Strip leading whitespace from text.
                                int i;
                                // At the start of a line, outside pre, leading characters up to
                                // and including space are removed. Example: "  Hello" at cursorX 0
                                // becomes "Hello". Text in the middle of a line keeps its spacing.
                                if (cursorX <= 0 && !preformat)
                                {
                                    for (i = 0; i < text.length()
                                        && text.charAt(i) <= ' '; ++i)
                                    {
                                    }
                                    if (i > 0)
                                    {
                                        text = text.substring(i);
                                    }
                                }
                                // Text inside a link belongs to the link, and otherwise to an open
                                // button, if any.
                                layoutText(text,
                                    currentLink != null
                                        ? currentLink
                                        : currentControl);
                            }
                        }
                        break;
                        
                } // case
                
            } // while (true) 

        }
        catch (OutOfMemoryError e)
        {
            // Without the spare buffer, the error goes up to run's handler. With it, the buffer is
            // freed and the error reported, and up to size further bytes are skipped, so the page
            // is cut off where parsing stopped.
            if (reserve == null)
            {
                // No reserved memory to release; propagate the error.
                throw e;
            }
            else
            {
                // Release the reserved memory, report the error and skip
                // the rest of the stream.
                reserve = null;
                System.gc();
                setStatus(StatusListener.EVENT_TEXT, lastProgress, e);
                input.skip(size);
            }
        }
        finally
        {
            // Runs on every exit, so the collections are trimmed to their final size even after
            // cancellation or an error.
            layoutBoxes.trimToSize();
            elements.trimToSize();
        }
    }
    
    
    
    /**
     * Pushes the current font and switches to a monospace font.
     */
    private void pushMonospaceFont()
    {
        fontStack.push(font);
        font = Font.getFont(Font.FACE_MONOSPACE,
                    font.getStyle(),
                    font.getSize());
    }
    
    
    
    /**
     * Pushes the current font and switches to its italic variant.
     */
    private void pushItalicFont()
    {
        fontStack.push(font);
        font = Font.getFont(font.getFace(),
                    font.getStyle() | Font.STYLE_ITALIC,
                    font.getSize());
        
    }
    
    
    
    /**
     * Finishes a link: registers it if it has content, and restores the
     * colour and font used before it.
     */
    private void flushLink(LinkItem link)
    {
        // A link is registered only if layout gave it at least one item. Colour and font are
        // restored in every case, undoing what the a tag set.
        if (link.getItemCount() > 0)
        {
            elements.addElement(link);
        }
        linkColor = 0x000000;
        popFont();
    }
    
    
    
    /**
     * Determines whether a tag is written on a separate line if it occurs
     * between two blocks of text.
     */
    private boolean isBlockTag(String d)
    {
        // Example: "h3" becomes "/h3/", which is in the list, while "b" becomes "/b/", which is
        // not. Matching is case-sensitive against lower-case names.
        return BLOCK_TAGS.indexOf('/' + d + '/') != -1;
    }
    
    
    
    /**
     * Counts commas to size the array, then parses each comma-separated piece. "0,0,10,10" gives
     * four values. Any piece that is not a plain integer makes the result null: a space before a
     * number, an empty string, or a trailing comma as in "1,2,".
     */
    private int[] parseCoords(String cs)
    {
        int[] coords = null;
        if (cs != null)
        {
            // n starts at 1 because k commas separate k + 1 values.
            int n = 1;
            int pos = 0;
            while (pos < cs.length())
            {
                pos = cs.indexOf(',', pos);
                if (pos == -1)
                {
                    break;
                }
                ++n;
                ++pos;
            }
            coords = new int[n];
            
            int i = 0;
            int j = 0;
            while (j < n)
            {
                pos = cs.indexOf(',', i);
                try
                {
                    String s;
                    if (pos >= 0)
                    {
                        s = cs.substring(i, pos);
                    }
                    else
                    {
                        s = cs.substring(i);
                    }
                    coords[j] = Integer.parseInt(s);
                }
                catch (IndexOutOfBoundsException e)
                {
                    // coords may be truncated
                    coords = null;
                    break;
                }
                catch (NumberFormatException e)
                {
                    // coords may be corrupt
                    coords = null;
                    break;
                }
                // When no comma is left, pos is -1 and i becomes 0, but j then reaches n, so the
                // loop ends.
                i = pos + 1;
                ++j;
            }
        }
        return coords;
    }

    
    
    /**
     * Lays out an img only when it has a src and both width and height are positive integers,
     * because the box size is needed before the picture arrives. It returns true only when a box
     * was added. A non-numeric width or height returns false with nothing laid out.
     */
    private boolean addImage(HtmlTokenizer t, Control control)
    {
        String url = t.attribute("src");
        if (url != null)
        {
            try
            {
                // Ignore image if width and height are not all specified. 
                // We need the size beforehand in order to layout the text.
                int w = 0;
                int h = 0;
                String ws = t.attribute("width");
                if (ws != null)
                {
                    w = Integer.parseInt(ws);
                }
                String hs = t.attribute("height");
                if (hs != null)
                {
                    h = Integer.parseInt(hs);
                }
                if (w > 0 && h > 0)
                {
                    // The declared size is added to the URL, so "pic.png" 40 by 30 becomes
                    // "pic.png#40,30". That string is the key the ImageItem is given together with
                    // the image table.
                    url = url + '#' + w + ',' + h;
                    int percent = 100;
                    // Pictures wider than the screen are scaled down to its width, keeping the
                    // aspect ratio. Example: 352 by 100 on a 176-pixel screen gives percent 50 and
                    // 176 by 50. A height that would round to 0 becomes 1.
                    if (w > width)
                    {
                        // Shrink image so that it fits on the screen.
                        percent = 100 * width / w;
                        h = width * h / w;
                        w = width;
                        if (h == 0)
                        {
                            h = 1;
                        }
                    }
                    // Layout the image.
                    if (w > width - cursorX)
                    {
                        // A picture wider than the space left starts a new line. The line must be
                        // at least the picture's height plus 2.
                        newLine(h + 2);
                    }
                    else
                    {
                        ensureLineHeight(h + 2);
                    }
                    
                    // Any align value other than top or middle, like a missing one, means bottom.
                    // Changing the mode realigns the items already on the line.
                    String align = t.attribute("align");
                    if (align != null)
                    {
                        if (align.equals("top"))
                        {
                            setAlignment(ALIGN_TOP);
                        }
                        else if (align.equals("middle"))
                        {
                            setAlignment(ALIGN_MIDDLE);
                        }
                        else
                        {
                            setAlignment(ALIGN_BOTTOM);
                        }
                    }
                    else
                    {
                        // If not specified, default alignment is 
                        // "bottom".
                        setAlignment(ALIGN_BOTTOM);
                    }

                    // The control gets the index of the box about to be added and the scale, so
                    // coordinates can be mapped back to the original size.
                    if (control != null)
                    {
                        control.setScale(percent);
                        control.setIndex(layoutBoxes.size());
                    }
                    ImageItem image = new ImageItem(
                                        canvas.resources,
                                        url,
                                        cursorX, computeY(h), w, h);
                    layoutBoxes.addElement(image);
                    // Two pixels of gap follow each picture.
                    cursorX += w + 2;

                    return true;
                }
            }
            catch (NumberFormatException e)
            {
            }
        }
        return false;
    }
    
    
    
    private FormField addTextArea(String name, String value, int rows, 
                    int cols, int maxLength, int constraint, Form2 form)
    {
        // A field never shares a line with earlier content. The line grows to rows times the font
        // height plus 2.
        if (cursorX > 0)
        {
            newLine(rows * font.getHeight() + 2);
        }
        else
        {
            ensureLineHeight(rows * font.getHeight() + 2);
        }
        
        // Determine the width using the standard column width.
        int w = cols * font.charWidth(' ');
        // Clamp the width to at most 100% of the screen.
        if (w >= width)
        {
            // Width is columns times the width of a space, capped at the screen width. Example: 30
            // columns with a 4-pixel space gives 120.
            w = width;
        }

        FormField field = new FormField(name, value, true);
        
        // Register the field so that it can be selected using the keypad.
        elements.addElement(new TextInput(field, layoutBoxes.size(), 
            maxLength, constraint));

        // The field sits one pixel below the line top regardless of alignment. The TextInput above
        // took this box's index.
        layoutBoxes.addElement(new TextFieldItem(
                        field, cursorX, cursorY + 1,
                        w, rows * font.getHeight(), constraint, font));

        if (form != null)
        {
            form.addField(field);
        }
        cursorX += w + 1;

        // The screen is repainted only when the canvas reports it is at the end, where new content
        // is on view.
        if (canvas.atEnd)
        {
            canvas.repaint(0, 0, width, height);
        }
        return field;
    }

    
    
    /**
     * Adds a block of text to the page.
     *
     * @return  right edge of the widest line of text
     */
    private int layoutText(String text, Control control)
    {
        // New line if width of text is more than width of screen.
        int i = 0;
        // Words end at single spaces. Words that fit are only measured and added to cursorX, and a
        // TextItem covering start up to the current word is created when a word overflows or the
        // text ends. The result is the largest cursorX reached at the end of an emitted line.
        int n = text.length();
        int lineX = cursorX;        // Starting position of this piece of text.
        int lineWidth = 0;
        int start = 0;              // Starting location of this piece of text.

        while (i < n)
        {
            // Example: "aa bb" on a wide line measures "aa" and advances, then measures "bb", and
            // because it is the last word emits one TextItem "aa bb" at lineX.
            int pos = text.indexOf(' ', i);  // Next space within this line.
            
            if (pos < 0)
            {
                pos = n;
            }
            
            // A space at index 0 has no word before it, so only the space width is added.
            if (pos > 0)
            {
                int len = font.substringWidth(text, i, pos - i); 
                // Example: at cursorX 70 on a 100-pixel screen, a 40-pixel word does not fit the
                // 30 left. The words before it are emitted up to the space before it, the line
                // breaks, and the same word is tried again at x = 0.
                if (len >= width - cursorX)
                {
                    // Flush the text before this word as its own line.
                    int end = i - 1;
                    // A single word wider than the whole line is split. Characters are dropped
                    // from its end one at a time until the rest fits, and that prefix becomes its
                    // own line. The remainder is laid out from the next line, with cancellation
                    // checked on each attempt.
                    if (start == i && cursorX == 0)
                    {
                        // Unbreakable still can't fit. Break it down.
                        int reduce = 1;
                        while (true)
                        {
                            Thread.yield();
                            if (cancelled)
                            {
                                return lineWidth;
                            }
                            len = font.substringWidth(text, i, pos - i - reduce);
                            if (len <= width - cursorX)
                            {
                                i = end = pos - reduce;
                                break;
                            }
                            ++reduce;
                        }
                    }
                    
                    // Nothing is emitted when the overflowing word is the first one since start,
                    // so no empty TextItem is made.
                    if (end > start)
                    {
                        if (control != null)
                        {
                            control.setIndex(layoutBoxes.size());
                        }
                        ensureLineHeight(font.getHeight());
                        TextItem label = new TextItem(
                                text.substring(start, end), 
                                lineX, alignY(font.getHeight(), true),
                                font, linkColor);
                        layoutBoxes.addElement(label);
                        // Before the line break, lineWidth records how far this line reached.
                        if (cursorX + len > lineWidth)
                        {
                            lineWidth = cursorX + len;
                        }
                    }
                    // The next line starts at the font height, and lineX and start are moved to
                    // the word being retried.
                    newLine(font.getHeight());
                    lineX = 0;
                    start = i;
                    // Lay out the current word again on the new line.
                    continue;
                }
                else
                {
                    // Flush to next unbreakable or end of text.
                    if (pos + 1 >= n)
                    {
                        // The last word flushes everything from start. The piece's index goes to
                        // the control before the box is added, so the control records where its
                        // content lies.
                        if (control != null)
                        {
                            control.setIndex(layoutBoxes.size());
                        }
                        ensureLineHeight(font.getHeight());
                        TextItem label = new TextItem(
                                    text.substring(start, pos),
                                    lineX, alignY(font.getHeight(), true),
                                    font, linkColor);
                        layoutBoxes.addElement(label);
                        cursorX += len;
                        if (cursorX > lineWidth)
                        {
                            lineWidth = cursorX;
                        }
                    }
                    else
                    {
                        // A middle word is only measured; its text is emitted later with the rest
                        // of the line.
                        cursorX += len;
                    }
                }
            }
            
            // Each space found adds one space width, so runs of spaces each take room.
            if (pos < n)
            {
                cursorX += font.charWidth(' ');
            }
            i = pos + 1;
        }
        
        if (canvas.atEnd)
        {
            canvas.repaint(0, 0, width, height);
        }
        
        return lineWidth;
    }

    
    
    /** 
     * Loads an image.
     * 
     * @param input    input stream to retrieve the image from
     * @param url      URL to assign to the image
     * @param length   length of the image data
     * @param last     whether to report progress while reading the data
     */
    private void loadImage(InputStream input, String url, int length, 
                            boolean last) throws IOException
    {
        // A length of 0 adds nothing. A negative length, meaning unknown, reads to end of stream,
        // checking cancellation before each read. A known length goes through readFully, with
        // progress only for a response that is a lone image.
        if (length == 0)
        {
            return;
        }
        byte[] png;
        if (length < 0)
        {
            // Image length is not specified.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte buf[] = new byte[256];
            while (true)
            {
                Thread.yield();
                if (cancelled)
                {
                    return;
                }
                int len = input.read(buf);
                if (len == -1)
                {
                    png = data.toByteArray();
                    data.close();
                    break;
                }
                data.write(buf, 0, len);
            }
        }
        else
        {
            // Image length is specified.
            png = readFully(input, length, last 
                    ? StatusListener.EVENT_IMAGES
                    : -1);
        }
        
        // An empty or fully cancelled read makes no image.
        if (png != null && png.length > 0)
        {
            Thread.yield();
            if (cancelled)
            {
                return;
            }
            try
            {
                // The PNG bytes are decoded into an Image and the array is dropped straight after.
                // Data the platform cannot decode raises IllegalArgumentException, and the image
                // is skipped.
                Image image = Image.createImage(png, 0, png.length);
                png = null;
                Thread.yield();
                if (cancelled)
                {
                    return;
                }
    
                // A null table means no page created one, as with a lone PNG response. A table is
                // made here, and a box of the image's natural size is placed at the top left.
                if (canvas.resources == null)
                {
                    // No image table yet: create one and lay out the
                    // image at the top of the page.
                    canvas.resources = new Hashtable();
                    ImageItem holdImage = new ImageItem(canvas.resources, 
                        url, 0, 0, 
                        image.getWidth(), image.getHeight());
                    layoutBoxes.addElement(holdImage);
                }
                // Add the image from the PNG.
                canvas.resources.put(url, image);

                // The whole screen is repainted after each image so boxes that were waiting for it
                // are drawn.
                canvas.repaint(0, 0, width, height);
            }
            catch (IllegalArgumentException e)
            {
                // Invalid image data: don't display the image.
                return;
            }
        }
    }

    
    
    /**
     * Escapes any XML special characters in a string.
     */
    private final String escapeHtml(String in, boolean escapeQuotes)
    {
        // Escapes &, < and > always and " only on request. Any other character up to 0x7F is
        // copied unchanged, including the apostrophe. Characters above 0x7F become decimal
        // references: 233 gives "&#233;".
        int n = in.length();
        StringBuffer out = new StringBuffer(n);
        
        for (int i = 0; i < n; ++i)
        {
            char c = in.charAt(i);
            switch (c)
            {
                case '&':
                    out.append("&amp;");
                    break;
                    
                // Without escapeQuotes, the quote falls through to the default branch and, being
                // below 0x80, is appended unchanged. Case order in a switch does not affect
                // matching.
                case '"':
                    if (escapeQuotes)
                    {
                        out.append("&quot;");
                        break;
                    }
                    // Fall through.
                    
                default:
                    // Escape characters outside US-ASCII range
                    if (c > 0x7F)
                    {
                        out.append("&#" + ((int)c) + ';');
                    }
                    else
                    {
                        out.append(c);
                    }
                    break;
                    
                case '<':
                    out.append("&lt;");
                    break;
                    
                case '>':
                    out.append("&gt;");
                    break;
            }
        }
        return out.toString();
    }
    
    
    
    /**
     *  Restores the most recently pushed font, if any.
     */
    private void popFont()
    {
        try
        {
            // An unmatched close tag finds the stack empty and leaves the current font as it is.
            font = (Font)fontStack.pop();
        }
        catch (EmptyStackException e)
        {
        }
    }
    
    
    
    /**
     * Called to insert a line break.
     */
    private void newLine(int newLineHeight)
    {
        // The finished line's height, not the new one, moves cursorY down. Example: cursorY 100
        // and lineHeight 20, then newLine(15), gives cursorY 120 and lineHeight 15, with alignment
        // back to bottom.
        cursorX = 0;
        cursorY += lineHeight;
        lineHeight = newLineHeight;
        alignment = ALIGN_BOTTOM;
    }
    
    
    
    private int computeY(int itemHeight)
    {
        // Non-text items take the one-pixel offsets in alignY.
        return alignY(itemHeight, false);
    }
    
    
    
    private int alignY(int itemHeight, boolean isText)
    {
        int top;
        // The default label shares the bottom case, so an unknown mode places items at the bottom.
        switch (alignment)
        {
            default:
            case ALIGN_BOTTOM:
                // Bottom places the item's lower edge on the line's lower edge. Example: cursorY
                // 40, lineHeight 20 and a 12-pixel image give 48, or 47 for non-text.
                top = cursorY + lineHeight - itemHeight;
                if (!isText)
                {
                    // Non-text items sit one pixel above the bottom.
                    top -= 1;
                }
                break;
                
            case ALIGN_TOP:
                top = cursorY;
                if (!isText)
                {
                     top += 1;
                }
                break;
                
            case ALIGN_MIDDLE:
                // Middle centres the item on the line: cursorY 40, lineHeight 20 and height 12
                // give 40 + 10 - 6 = 44. Both halves are rounded down separately.
                top = cursorY + lineHeight / 2 - itemHeight / 2;
                break;
        }
        return top;
    }
    
    
    
    private void ensureLineHeight(int newLineHeight)
    {
        // The line height only ever grows. When items are already on the line, they are moved so
        // they keep their alignment against the taller line.
        if (newLineHeight > lineHeight)
        {
            lineHeight = newLineHeight;
            if (cursorX > 0)
            {
                realignItems();
            }
        }
    }
    
    
    
    private void setAlignment(byte newAlignment)
    {
        // Items are realigned only on an actual change, so repeated img tags with the same align
        // value cost nothing.
        if (alignment != newAlignment)
        {
            alignment = newAlignment;
            realignItems();
        }
    }
    
    
    
    private void realignItems()
    {
        // Walks back from the newest box and stops at the first one whose top is above cursorY,
        // treating that as the end of earlier lines. Each box on the current line is then
        // recomputed with the current height and mode, with text items flagged so they get no
        // one-pixel offset.
        for (int i = layoutBoxes.size() - 1; i >= 0; --i)
        {
            Item item = (Item)layoutBoxes.elementAt(i);
            if (item.getY() < cursorY)
            {
                break;
            }
            item.setY(alignY(item.getHeight(), 
                item instanceof TextItem));
        }
    }

 

}
