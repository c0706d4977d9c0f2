public class MailRequest {
  protected int requestType;
  protected String url;
  protected int resultCode;
  protected String body;

  /**
   * simple constructor for creating a mail request
   */
  MailRequest(int type, String url, String body) {
    requestType = type;
    this.url = url;
    this.body = body;
    // -1 marks a request that has no result yet.
    resultCode = -1;
  }
}
