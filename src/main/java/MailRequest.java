public class MailRequest {
  protected int requestType;
  protected String url;
  protected int resultCode;
  protected String body;

  /**
   * simple constructor for creating a mail request
   */
  MailRequest(int type, String url1, String body1) {
    requestType = type;
    url = url1;
    body = body1;
    // -1 marks a request that has no result yet.
    resultCode = -1;
  }
}
