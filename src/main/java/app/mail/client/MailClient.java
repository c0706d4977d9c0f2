package app.mail.client;

import app.browser.BrowserCanvas;
import app.browser.FormValue;
import app.browser.StatusListener;
import app.browser.StreamLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;

import xml.pull.parser.XmlParser;

/**
 * A MailClient takes the existing browser interface and uses it to
 * communicate with a mail server.
 */
public class MailClient extends BrowserCanvas implements StreamLoader
{
  private static final int ACTION_SEND = 1;
  private static final int ACTION_DELETE = 2;
  private static final int ACTION_SUMMARY = 3;
  private static final int ACTION_LIST = 4;

  private int action;

  private FormValue[] params;
  private String method;

  public FormValue[] previousParams;
  public String      previousMethod;

  private String status;
  private String errorText;

  private MailMessage[] messages;

  /**
   * Set to stop the transfer in progress
   */
  private volatile boolean cancelled = false;

  /**
   * Construct a mail client
   */
  public MailClient(Display display)
  {
    super(display);
  }

  public void cancel()
  {
    super.finishLoad();
    this.cancelled = true;
  }

  private EmailAddress[] appendAddress(EmailAddress[] existing, String value)
  {
    // A null value leaves the array as it was, which may still be null.
    if (value==null)
      return existing;

    EmailAddress addr;
    
    // Text before the first comma is the name and the rest is the address, so "a,b,c" gives name
    // "a" and address "b,c".
    int pos = value.indexOf(',');
    if (pos==-1)
    {
      addr = new EmailAddress(value, null);
    }
    else
    {
      addr = new EmailAddress(value.substring(0, pos), value.substring(pos+1));
    }

    EmailAddress[] ret;
    int index = 0;
    if (existing != null)
    {
      // The new array is one longer, and the new address goes in the last slot.
      ret = new EmailAddress[existing.length + 1];
      while (index < existing.length)
      {
        ret[index] = existing[index];
        index++;
      }
    }
    else
    {
      ret = new EmailAddress[1];
    }

    ret[index] = addr;

    return ret;
  }

  public String getErrorText()
  {
    return errorText;
  }

  /**
   * Load a resource from a stream. Used to parse the mail server responses
   */
  public void loadStream(String mimetype, InputStream in, int contentLength) throws IOException
  {
    // Any other content type is rejected with an IOException rather than handed to the parser.
    if (mimetype.equals("application/reqwireless-email"))
    {
      StatusListener listener = this.getListener();

      XmlParser reader = new XmlParser(new InputStreamReader(in));

      // Cleared here, so a cancel that comes before a load starts does not stop this parse.
      this.cancelled = false;
      errorText = null;

      int eventType;
      boolean done = false;
      // Send and delete replies stop at the first reply start tag or the first text event,
      // whichever comes first, or at the end of the document.
      if (action == ACTION_SEND || action == ACTION_DELETE)
      {
        status = null;
        while (!done)
        {
          // Yielding each event lets the UI thread run and set cancelled while the stream is
          // parsed.
          Thread.yield();
          if (cancelled)
            break;

          eventType = reader.next();
          switch (eventType)
          {
          case XmlParser.START_TAG:
            // get the name of this start tag
            if (reader.getName().equals("reply"))
            {
              Thread.yield();
              if (cancelled)
                break;

              status = reader.getAttributeValue("status");
              done = true;
            }
            break;

          case XmlParser.TEXT:
            Thread.yield();
            if (cancelled)
              break;
            // get the text
            errorText = reader.getText();
            done = true;
            break;

          case XmlParser.END_DOCUMENT:
            done = true;
            break;
          }
        }
      }
      else if (action == ACTION_SUMMARY || action == ACTION_LIST)
      {
        // For summary and list replies each entry becomes one MailMessage, and its child end tags
        // fill its fields.
        String text = null;
        String name = null;
        String folder = null;

        int msgIndex=0;
        int msgCount=0;
        int index=0;
        messages = null;
        MailMessage current = null;
        
        int type = 0;
        
        while (!done)
        {
          Thread.yield();
          if (cancelled)
            break;

          eventType = reader.next();
          switch (eventType)
          {
          case XmlParser.START_TAG:
            // get the name of this start tag
            name = reader.getName();
            text = null;        

            if (name.equals("reply"))
            {
              String tempStr = reader.getAttributeValue("num");
              if (tempStr == null)
                msgCount = 1;
              else
                msgCount = Integer.parseInt(tempStr);

              // determine whether we are showing a list of folders
              // or a list of messages.
              tempStr = reader.getAttributeValue("type");
              if (tempStr == null ||
                  tempStr.equals("messages"))
              {
                type = MailMessage.TYPE_MESSAGE;
                folder = reader.getAttributeValue("folder");
              }
              else
              {
                type = MailMessage.TYPE_FOLDER;
              }

              // When num is zero or negative messages stays null, so every entry is skipped.
              if (msgCount > 0)
              {
                // the array grows with each entry; position before the first message
                messages = new MailMessage[0];
                index = -1;
              }
            }
            else if (name.equals("entry"))
            {
              index++;
              current = null;
              // Entries past the announced count are ignored; current is null so their fields are
              // dropped too.
              if (messages == null || index >= msgCount)
                break;

              // The array grows by one per entry, so after three entries it has length three and
              // index is 2.
              MailMessage[] grown = new MailMessage[index + 1];
              System.arraycopy(messages, 0, grown, 0, messages.length);
              messages = grown;
              messages[index] = new MailMessage();

              if (type == MailMessage.TYPE_MESSAGE)
              {
                // Message entries need a numeric num attribute; if it is missing or not a number
                // parsing throws.
                messages[index].number = Integer.parseInt(reader.getAttributeValue("num"));
                if (reader.getAttributeValue("new")!=null)
                  messages[index].isNew=true;
              }
              messages[index].setType(type);
              current = messages[index];
            }
            break;

          case XmlParser.TEXT:
            Thread.yield();
            if (cancelled)
              break;
            // get the text
            text = reader.getText();
            break;

          case XmlParser.END_DOCUMENT:
            done = true;
            break;

          case XmlParser.END_TAG:
            // get the name of this end tag
            name = reader.getName();
            if (name.equals("reply"))
            {
              // we are done now
              done = true;
              break;
            }
            else if (name.equals("entry"))
            {
            }
            else if (name.equals("x-reqwireless-email-error"))
            {
              // The text is whatever the last text event held, which may be from an earlier
              // element if the error tag is empty.
              errorText = text;
              done = true;
            }
            else
            {
              // Field tags outside an accepted entry are dropped.
              if (current == null)
                break;
              MailMessage message = current;
              if (type == MailMessage.TYPE_FOLDER)
              {
                if (name.equals("x-reqwireless-email-folder"))
                {
                  message.setFolder(text);
                }
              }
              else
              {
                // Every message takes the folder from the reply tag, and this runs again for each
                // field end tag.
                message.setFolder(folder);

                // handle the rest
                String lowerName = name.toLowerCase();
                if (lowerName.equals("from"))
                {
                  // Each from tag replaces the sender; to, cc and bcc tags add one address each.
                  message.setFrom(text == null ? null : this.appendAddress(null, text)[0]);
                }
                else if (lowerName.equals("to"))
                {
                  message.setTo(this.appendAddress(message.getTo(), text));
                }
                else if (lowerName.equals("cc"))
                {
                  message.setCc(this.appendAddress(message.getCc(), text));
                }
                else if (lowerName.equals("bcc"))
                {
                  message.setBcc(this.appendAddress(message.getBcc(), text));
                }
                else if (lowerName.equals("subject"))
                {
                  message.setSubject(text);
                }
                else if (lowerName.equals("x-reqwireless-email-message"))
                {
                  message.setBody(text);
                }
                else
                {
                  message.setHeader(name, text);
                }
              }
            }
            break;
          }
        }
      }

      // Completion is reported even when the parse was cancelled or broke off early.
      if (listener!=null)
      {
        listener.reportStatus(StatusListener.EVENT_TEXT, 100, null);
      }
    }
    else
    {
      throw new IOException("Unknown contentType: " + mimetype);
    }
  }

  public void navigate(String url)
  {
    // remember the previous parameters before changing the location
    previousParams = params;
    params = null;

    previousMethod = method;
    method = "GET";

    super.navigate(url);
  }

  public void navigateForm(String url, String method, String text, FormValue[] params, String var)
  {
    // remember the previous parameters before changing the location
    previousParams = this.params;
    this.params = params;

    previousMethod = this.method;
    this.method = method == null ? "GET" : method.toUpperCase();

    super.navigateForm(url, method, text, params, var);
  }

  /**
   * Send a command to the remote mail server.
   *
   * @param password An optional password.
   */
  private void sendCommand(String action, int returnAction, String msgNums, String url,
    String password, String folder, String filter)
  {
    if (url==null)
      throw new NullPointerException("'url' parameter cannot be null.");

    // COMMAND is always present in slot 0; each non-null option adds one slot in a fixed order.
    int paramCount = 1;
    if (msgNums!=null)
      paramCount++;
    if (folder!=null)
      paramCount++;
    if (filter!=null)
      paramCount++;
    if (password!=null)
      paramCount++;

    FormValue[] params = new FormValue[paramCount];

    int pos=1;
    params[0] = new FormValue("COMMAND", action);
    if (msgNums!=null)
      params[pos++] = new FormValue("NUM", msgNums);
    if (folder!=null)
      params[pos++] = new FormValue("FOLDER", folder);
    if (filter!=null)
      params[pos++] = new FormValue("FILTER", filter);
    if (password!=null)
      params[pos++] = new FormValue("PASSWORD", password);

    // -1 means no response parsing is set up, so the reply loads through whatever stream loader
    // was set before.
    if (returnAction !=-1)
    {
      this.setStreamLoader(this);
      this.action = returnAction;
    }

    // make the HTTP request
    this.navigateForm(url, "POST", null, params, null);
  }

  private FormValue buildAddressHeader(String header, EmailAddress[] addresses)
  {
    // append all the addresses together
    String addressString = null;
    // Addresses whose toString is null are skipped; if none remain the result is null.
    for (int pos=0; pos < addresses.length; pos++)
    {
      String temp = addresses[pos].toString();
      if (temp==null)
        continue;
      if (addressString==null)
        addressString = temp;
      else
        addressString = addressString + ", " + temp;
    }
    if (addressString==null)
      return null;

    return new FormValue(header, addressString);
  }

  public String getStatus()
  {
    return status;
  }

  /**
   * Send a MailMessage to the network for delivery.
   */
  public void sendMessage(MailMessage email)
  {
    if (email==null || email.getFrom()==null || email.getTo()==null)
      throw new NullPointerException("'from' or 'to' message elements are missing.");

    // From, To and __RF always take slots 0 to 2; optional fields follow in the order body,
    // subject, cc, bcc.
    int paramCount = 3 ; //From, To, and __RF
    if (email.getBody()!=null)
      paramCount++;
    if (email.getSubject()!=null)
      paramCount++;
    if (email.getCc()!=null)
      paramCount++;
    if (email.getBcc()!=null)
      paramCount++;

    FormValue[] params = new FormValue[paramCount];

    int pos=3;
    params[0] = new FormValue("From", email.getFrom().toString());
    // When no To address yields text, this slot holds null.
    params[1] = buildAddressHeader("To", email.getTo());
    params[2] = new FormValue("__RF", "1");
    if (email.getBody()!=null)
      params[pos++] = new FormValue("Body", email.getBody());
    if (email.getSubject()!=null)
      params[pos++] = new FormValue("Subject", email.getSubject());
    if (email.getCc()!=null)
      params[pos++] = buildAddressHeader("Cc", email.getCc());
    if (email.getBcc()!=null)
      params[pos]   = buildAddressHeader("Bcc", email.getBcc());

    this.setStreamLoader(this);
    this.action = ACTION_SEND;

    // make the HTTP request to send the mail
    this.navigateForm("mailto:"+email.getTo()[0].getName(),
      "POST", null, params, null);
  }

  public String getReplyStatus()
  {
    return status;
  }

  /**
   * Send a reqWireless command to delete messages from the remote
   * mail server.
   *
   * @param msgNums is an array of message numbers to delete.
   * @param password An optional password.
   */
  public void deleteMessages(int[] msgNums, String url, String password, String folder)
  {
    // An empty array also raises NullPointerException, since the first number is needed to start
    // the list.
    if (msgNums==null || msgNums.length==0)
      throw new NullPointerException("'msgNums' parameter cannot be null or empty.");

    // The numbers are joined with commas, so {3, 7, 9} is sent as "3,7,9".
    StringBuffer nums = new StringBuffer(""+msgNums[0]);
    for (int pos=1; pos < msgNums.length; pos++)
    {
      nums = nums.append("," + msgNums[pos]);
    }

    this.sendCommand("DELETE", ACTION_DELETE, nums.toString(), url, password, folder, null);
  }

  /**
   * Display a message from the remote mail server.
   */
  public void displayMessage(int msgNum, String folder, String url, String password)
  {
    this.sendCommand("DISPLAY", -1, "" + msgNum, url, password, folder, null);
  }

  public MailMessage[] getMessages()
  {
    return this.messages;
  }

  /**
   * Request a summary of messages from a remote mail server.
   *
   * @param from The first message
   * @param to The last message to get
   * @param password An optional password
   * @param folder The name of the folder to parse
   * @param filter An optional string to filter messages with
   */
  public void requestSummary(String url, int from, int to,
    String password, String folder, String filter)
  {
    // The range is sent as "from/to", so 1 and 20 become "1/20".
    this.sendCommand("SUMMARY", ACTION_SUMMARY, ""+from+"/"+to, url,
      password, folder, filter);
  }

  /**
   * Encode a string into a form that is fit for putting into a URL that
   * is to be passed in an HTTP request.
   *
   * Spaces become '+', newlines become an escaped CRLF, letters, digits
   * and the characters . - _ * are kept, and every other byte of the
   * UTF-8 form is escaped as %XX.
   */
  public static String urlEncode(String text)
  {
    StringBuffer buf = new StringBuffer();
    byte[] bytes = null;

    try
    {
      bytes = text.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException exp)
    {
      bytes = text.getBytes();
    }

    for (int pos=0; pos < bytes.length; pos++)
    {
      // Masking makes bytes above 127 non-negative, so 0xC3 is 195 and encodes as "%c3".
      int chr = (0x00ff & bytes[pos]);

      // A lone newline becomes an escaped CRLF; a carriage return is escaped on its own as %0d.
      if (chr == '\n')
        buf.append("%0D%0A");
      else
      {
      // safe characters don't change
      if (chr == ' ')
        buf.append('+');
      else if ((chr >= '0' && chr <= '9') || // digit
                (chr >= 'A' && chr <= 'Z') || // capital
                (chr >= 'a' && chr <= 'z') || // non-capital
               chr == '.' || chr == '-' ||  // others
               chr == '_' || chr == '*')
      { // mark
        buf.append((char)chr);
      }
      else
      {
        buf.append('%');
        String hex = Integer.toHexString(chr);
        // Hex digits come out in lowercase, and one-digit values get a leading zero, so 10 becomes
        // "%0a".
        if (hex.length() < 2)
        {
          buf.append('0');
        }
        else if (hex.length() > 2)
        {
          hex = hex.substring(hex.length()-2);
        }
        buf.append(hex);
      }
      }
    }

    return buf.toString();
  }
}
