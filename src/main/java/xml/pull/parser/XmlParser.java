package xml.pull.parser;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser that MailClient reads the mail server replies with: kxml2's parser, reading
 * from a Reader, with parse errors reported as IOException.
 */
public class XmlParser extends KXmlParser
{
  /**
   * Only the message of a setInput failure is kept in the IOException.
   */
  public XmlParser(Reader reader) throws IOException
  {
    try
    {
      setInput(reader);
    }
    catch (XmlPullParserException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  public int next() throws IOException
  {
    try
    {
      // Parse errors become IOException, so readers catch one kind of exception for both I/O and
      // bad markup.
      return super.next();
    }
    catch (XmlPullParserException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Gets the value of the attribute of the current start tag, whatever its namespace.
   */
  public String getAttributeValue(String name)
  {
    return getAttributeValue(null, name);
  }
}
