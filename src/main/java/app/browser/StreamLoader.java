package app.browser;

import java.io.IOException;
import java.io.InputStream;

/**
 * A helper class for opening streams of content.
 */
public interface StreamLoader
{
  /**
   * Loads page data from a stream into the browser.
   * @param url the URL of the request
   * @param stream the stream delivering the data to be loaded
   * @param length the amount of data in the stream
   * @exception IOException if an exception occurred while trying to read the data
   */
  public void loadStream(String url, InputStream stream, int length) throws IOException;
}
