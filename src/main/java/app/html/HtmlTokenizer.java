package app.html;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Splits an HTML page into start tags, end tags and text, for the page
 * loader to lay out.
 */
public class HtmlTokenizer
{
  // Named character references, and the characters they stand for
  private static final String[] ENTITY_NAMES =
    { "amp", "lt", "gt", "quot", "apos", "nbsp" };
  private static final String ENTITY_CHARS = "&<>\"'\u00A0";

  // The page being read
  private Reader in;

  // Characters read ahead and given back, the last one on top
  private int[] pushback = new int[2];
  private int pushed = 0;

  // The number of characters taken from the page so far
  private int position = 0;

  // The name of the current tag, in lower case
  private String tagName;

  // The attributes of the current tag, by lower case name
  private Hashtable attributes = new Hashtable();

  // The current text
  private String text;

  // TRUE if the current start tag closed itself, so its end tag comes next
  private boolean pendingEnd = false;

  /**
   * Creates a tokenizer reading the given page.
   * @param in the page
   */
  public HtmlTokenizer(Reader in)
  {
    this.in = in;
  }

  /**
   * Reads the next token.
   * @return 1 at the end of the page, 2 for a start tag, 3 for an end tag,
   * 4 for text
   */
  public int nextToken() throws IOException
  {
    // A self-closing start tag gives two tokens, the start tag and then its end tag. The end tag
    // keeps the start tag's name and attributes, because nothing is read in between.
    if (pendingEnd)
    {
      pendingEnd = false;
      return 3;
    }

    StringBuffer buf = new StringBuffer();
    while (true)
    {
      int c = read();
      if (c == -1)
      {
        break;
      }
      if (c == '<')
      {
        int next = read();
        // A '<' followed by anything else stays as text, so "a < b" reads as plain text.
        if (isLetter(next) || next == '/' || next == '!' || next == '?')
        {
          // Text and a tag never share a token. When text is pending, the tag is left for the next
          // call.
          if (buf.length() > 0)
          {
            // Return the text first; the tag is read on the next call
            unread(next);
            unread(c);
            break;
          }
          if (next == '!' || next == '?')
          {
            skipMarkup(next);
            continue;
          }
          return readTag(next);
        }
        // Giving back -1 does nothing, so a '<' at the very end of the page stays in the text.
        unread(next);
      }
      buf.append((char) c);
    }

    // Text is never empty when 4 is returned. Markup skipped just before the end of the page gives
    // 1.
    if (buf.length() == 0)
    {
      return 1;
    }
    // Collapsing runs before decoding, so a space written as a reference such as "&#32;" is kept
    // rather than merged.
    text = decode(collapse(buf.toString()));
    return 4;
  }

  /**
   * Gets the name of the current tag, in lower case.
   */
  public String tagName()
  {
    return tagName;
  }

  /**
   * Gets the value of an attribute of the current tag.
   * @param name the attribute name, in any case
   * @return the value, "" for an attribute written without one, or null
   * if the tag has no such attribute
   */
  public String attribute(String name)
  {
    return (String) attributes.get(name.toLowerCase());
  }

  /**
   * Gets the current text, with each run of white space as one space.
   */
  public String text()
  {
    return text;
  }

  /**
   * Gets the number of characters read so far.
   */
  public int position()
  {
    return position;
  }

  private int read() throws IOException
  {
    int c = (pushed > 0) ? pushback[--pushed] : in.read();
    // The end of the page is not counted, and unread() takes back only what read() counted.
    if (c != -1)
    {
      position++;
    }
    return c;
  }

  private void unread(int c)
  {
    if (c != -1)
    {
      pushback[pushed++] = c;
      position--;
    }
  }

  private static boolean isLetter(int c)
  {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  private static boolean isSpace(int c)
  {
    // Every control character counts as white space. -1 does not, so loops that skip spaces stop
    // at the end of the page.
    return c >= 0 && c <= ' ';
  }

  /**
   * Skips a comment, a declaration such as DOCTYPE, or a processing
   * instruction, whose second character is given.
   */
  private void skipMarkup(int kind) throws IOException
  {
    int c = read();
    int d = read();
    // "?>" ends a processing instruction and "-->" ends a comment begun with "<!--". Any other
    // declaration ends at the first '>'.
    String end = (kind == '?') ? "?>" : (c == '-' && d == '-') ? "-->" : ">";
    if (end.length() == 1)
    {
      // For a lone '>' the two characters read ahead may already be the end, as in "<!x>", so they
      // are given back.
      unread(d);
      unread(c);
    }
    int matched = 0;
    while (matched < end.length() && (c = read()) != -1)
    {
      if (c == end.charAt(matched))
      {
        matched++;
      }
      else
      {
        // A mismatch restarts the match, counting this character at once if it can begin the
        // marker.
        matched = (c == end.charAt(0)) ? 1 : 0;
      }
    }
  }

  /**
   * Reads a start or end tag whose character after '<' is given.
   */
  private int readTag(int first) throws IOException
  {
    boolean end = (first == '/');
    StringBuffer name = new StringBuffer();
    // For an end tag the name starts after the '/'. For a start tag its first letter is already
    // read.
    int c = end ? read() : first;
    while (c != -1 && c != '>' && c != '/' && !isSpace(c))
    {
      name.append((char) c);
      c = read();
    }
    tagName = name.toString().toLowerCase();
    attributes.clear();

    // The tag ends at '>' or at the end of the page, and the '>' is consumed.
    while (c != -1 && c != '>')
    {
      if (isSpace(c))
      {
        c = read();
      }
      else if (c == '/')
      {
        // "/>" marks a start tag as self-closing and is ignored on an end tag. A '/' not followed
        // by '>' is dropped.
        c = read();
        if (c == '>')
        {
          pendingEnd = !end;
        }
      }
      else
      {
        // An attribute name, then an optional value
        StringBuffer attrName = new StringBuffer();
        while (c != -1 && c != '>' && c != '=' && c != '/' && !isSpace(c))
        {
          attrName.append((char) c);
          c = read();
        }
        while (isSpace(c))
        {
          c = read();
        }
        // An attribute written without '=' gets "", as attribute() documents.
        String value = "";
        if (c == '=')
        {
          c = read();
          while (isSpace(c))
          {
            c = read();
          }
          StringBuffer valueBuf = new StringBuffer();
          if (c == '"' || c == '\'')
          {
            int quote = c;
            while ((c = read()) != -1 && c != quote)
            {
              valueBuf.append((char) c);
            }
            // Steps past the closing quote. A quote never closed takes the rest of the page.
            c = read();
          }
          else
          {
            while (c != -1 && c != '>' && !isSpace(c))
            {
              valueBuf.append((char) c);
              c = read();
            }
          }
          value = decode(valueBuf.toString());
        }
        String key = attrName.toString().toLowerCase();
        // The first of repeated attributes wins. An empty name, as from a stray '=', is dropped.
        if (key.length() > 0 && !attributes.containsKey(key))
        {
          attributes.put(key, value);
        }
      }
    }
    return end ? 3 : 2;
  }

  /**
   * Replaces each run of white space with one space.
   */
  private static String collapse(String s)
  {
    StringBuffer out = new StringBuffer(s.length());
    boolean space = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (isSpace(c))
      {
        if (!space)
        {
          out.append(' ');
        }
        space = true;
      }
      else
      {
        out.append(c);
        space = false;
      }
    }
    return out.toString();
  }

  /**
   * Decodes character references; an unknown one stays as written.
   */
  private static String decode(String s)
  {
    int amp = s.indexOf('&');
    if (amp < 0)
    {
      return s;
    }
    StringBuffer out = new StringBuffer(s.length());
    int i = 0;
    while (amp >= 0)
    {
      out.append(s.substring(i, amp));
      int semi = s.indexOf(';', amp);
      // At least one character must lie between '&' and ';', so "&;" and an '&' with no later ';'
      // stay as written.
      int ch = (semi > amp + 1) ? entity(s.substring(amp + 1, semi)) : -1;
      if (ch < 0)
      {
        out.append('&');
        // Only the '&' is copied. The rest of an unknown reference is copied as plain text on the
        // next pass.
        i = amp + 1;
      }
      else
      {
        out.append((char) ch);
        i = semi + 1;
      }
      amp = s.indexOf('&', i);
    }
    out.append(s.substring(i));
    return out.toString();
  }

  /**
   * Gets the character a reference names, or -1 if it is unknown.
   */
  private static int entity(String name)
  {
    if (name.charAt(0) == '#')
    {
      try
      {
        if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
        {
          // "#x41" gives 65, which is 'A'. An empty number as in "&#x;" throws and stays as
          // written, and a negative one is refused at the caller.
          return Integer.parseInt(name.substring(2), 16);
        }
        return Integer.parseInt(name.substring(1));
      }
      catch (NumberFormatException e)
      {
        return -1;
      }
    }
    for (int i = 0; i < ENTITY_NAMES.length; i++)
    {
      if (ENTITY_NAMES[i].equals(name))
      {
        // ENTITY_CHARS must keep the same order as ENTITY_NAMES, since each name's index picks its
        // character.
        return ENTITY_CHARS.charAt(i);
      }
    }
    return -1;
  }
}
