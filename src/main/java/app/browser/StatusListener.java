package app.browser;

/**
 * Indicates that implementing classes can receive status information
 * about the download.
 */

public interface StatusListener
{
  // Status event types

  static final int EVENT_START = 1;
  /**
   * The values are distinct bits, so event types can be combined in a mask.
   */
  static final int EVENT_WAITING = 2;
  static final int EVENT_TEXT = 16;
  static final int EVENT_IMAGES = 64;

  public void reportStatus(int eventType, int progress, Throwable problem);
}
