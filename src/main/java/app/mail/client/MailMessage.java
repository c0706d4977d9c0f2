package app.mail.client;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The MailMessage class provides a simple abstraction for an email
 * from another client.
 */
public class MailMessage
{
  public static final int TYPE_FOLDER = 1;
  public static final int TYPE_MESSAGE = 2;

  private int type;

  private String folder;

  private EmailAddress   from;
  private EmailAddress[] to;
  private EmailAddress[] cc;
  private EmailAddress[] bcc;

  private String subject;
  private String body;
  /**
   * Package-private so the mail client can set number and isNew while parsing a reply.
   */
  int    number;
  boolean isNew;

  private Hashtable  headers;

  public int getType()
  {
    return this.type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public void setFrom(EmailAddress address)
  {
    this.from = address;
  }

  public EmailAddress getFrom()
  {
    return this.from;
  }

  public void setTo(EmailAddress[] address)
  {
    this.to = address;
  }

  public EmailAddress[] getTo()
  {
    return this.to;
  }

  public void setCc(EmailAddress[] address)
  {
    this.cc = address;
  }

  public EmailAddress[] getCc()
  {
    return this.cc;
  }

  public void setBcc(EmailAddress[] address)
  {
    this.bcc = address;
  }

  public EmailAddress[] getBcc()
  {
    return this.bcc;
  }

  public void setBody(String body)
  {
    this.body = body;
  }

  public String getBody()
  {
    return this.body;
  }

  public int getNumber()
  {
    return this.number;
  }

  public boolean isNew()
  {
    return this.isNew;
  }

  public void setFolder(String folder)
  {
    this.folder = folder;
  }

  public String getFolder()
  {
    return this.folder;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getSubject()
  {
    return this.subject;
  }

  /**
   * Set an arbitrary header.
   */
  public void setHeader(String name, String value)
  {
    if (headers==null)
    {
      headers = new Hashtable();
    }

    // A null value is stored as an empty string because a Hashtable does not accept null values.
    if (value==null)
      value = "";

    // Setting a name again replaces its earlier value, so only the last one is kept.
    headers.put(name, value);
  }

  /**
   * Get the value of a previously set header, or null if no value has
   * been set. If multiple values have been set, then this method only
   * returns the last one.
   */
  public String getHeader(String name)
  {
    if (headers==null)
      return null;

    // Names match exactly, with case kept as given to setHeader.
    return (String)headers.get(name);
  }

  /**
   * Get an enumeration of all the header names.
   */
  public Enumeration getHeaderNames()
  {
    // This returns null, not an empty enumeration, when no header has been set.
    if (headers==null)
      return null;

    return headers.keys();
  }
}
