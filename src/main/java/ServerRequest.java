import app.browser.FormValue;
import app.browser.StatusListener;
import app.mail.client.MailClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Browser interface to a host server. This class manages all communication
with the host application.
*/

public class ServerRequest extends MailClient
   implements StatusListener, CommandListener
{
   /** The parent screen that called the dialog. */
   private CommandListener parentListener;

   /** Previous screen when returning from a result. */
   private Displayable returnScreen;

   /* The URLs of visited pages (prefixed with the first letter of the
request method) and their form values, allowing a page to be requested
again when going back. */

   private Vector pendingUrls;
   /**
    * Parallel to pendingUrls. Both are created, appended and shortened together, so they always
    * have equal length.
    */
   private Vector pendingForms;

   /** Set while going back, so that the page requested again is not
recorded a second time. */

   private boolean suppressNextResult;

   /** This is the URL of the first server to use
for the proxy request. */
   private static final String PRIMARY_SERVER_URL = "http://203.0.113.10:8080/Web";

   /** This is the URL of the secondary secure server. */
   private static final String SECONDARY_SERVER_URL = "https://mail-gateway.example/Web";

   /* Create a status window using the supplied display context.

* @param listener Notified when server reply is received.
* @param returnScreen Previous screen when returning from a result.
* @param cookies Cookies flag passed on to the server. */

   public ServerRequest ( CommandListener listener, Displayable returnScreen, byte cookies )
   {
      /* Save the parent screen. We will restore it once we complete
the transaction. */

      super ( EmailViewer.display );
      parentListener = listener;
      this.returnScreen = returnScreen;

      /* The system properties, when set, name the servers to use instead. */

      String server = System.getProperty ( "emailviewer.server" );
      // When set, the system properties replace both built-in server URLs.
      setUrl ( server != null ? server : PRIMARY_SERVER_URL );
      server = System.getProperty ( "emailviewer.secureServer" );
      setBackupUrl ( server != null ? server : SECONDARY_SERVER_URL );
      setListener ( this );
      setImages ( EmailViewer.readSetting ( 0, 1 ) == 1 );
      setCookies ( cookies );

      addCommand ( EmailViewer.backCommand );
      addCommand ( EmailViewer.stopCommand );
      setCommandListener ( this );
      // The request screen is shown at once, so Stop and Back are available while it runs.
      EmailViewer.display.setCurrent ( this );
   }

   /** We monitor requests, and keep track of visited pages as they are
encountered. */

   public void reportStatus ( int type, int statusValue, Throwable err )
   {
      try
      {
         if ( statusValue == 100 )
         {
            if ( type == EVENT_TEXT )
            {
               // The request itself is passed as the screen, so MailBrowser can tell a delete
               // apart from a listing.
               parentListener.commandAction ( EmailViewer.doneCommand, this );
            }
            else if ( type == EVENT_START )
            {
               // Set by Back, this skips recording exactly one start, the one for the page
               // requested again.
               if ( suppressNextResult )
                  suppressNextResult = false;
               else
               {
                  String newName = getBaseUrl();

                  if ( newName != null )
                  {
                     if ( pendingUrls == null )
                     {
                        pendingUrls = new Vector();
                        pendingForms = new Vector();
                     }

                     // The first letter of the method is kept in front of the URL. 'P' later
                     // selects POST when going back.
                     pendingUrls.addElement ( super.previousMethod.charAt ( 0 )
                        + newName );

                     pendingForms.addElement ( super.previousParams );
                  }
               }
            }
         }
      }
      catch ( OutOfMemoryError err2 ) {}
   }

   /** Manage command actions from the status window. We only care about
the user canceling the request, or the operation terminating. */

   public void commandAction ( Command t, Displayable current )
   {
      // Only Stop and Back are handled here. Any other command, such as those MailBrowser adds to
      // a message screen, goes to the parent listener with the current screen.
      if ( t == EmailViewer.stopCommand )
      {
         cancel();
         EmailViewer.display.setCurrent ( this );
      }

      /* If there is a request for the previous level, pass the URL and
parameters to the server, and restore the associated form fields. */

      else if ( t == EmailViewer.backCommand )
      {
         // The running request is cancelled before going back. With no recorded pages, the
         // previous screen is shown.
         cancel();

         if ( pendingUrls == null || pendingUrls.isEmpty() )
            EmailViewer.display.setCurrent ( returnScreen );
         else
         {
            FormValue[] fieldList = ( FormValue[] )  pendingForms.lastElement();
            String fieldUrl = ( String ) pendingUrls.lastElement();

            String newRequest = fieldUrl.substring ( 1 );
            // One index serves both vectors because they always have equal length.
            int lastRef = pendingForms.size() - 1;

            pendingForms.removeElementAt ( lastRef );
            pendingUrls.removeElementAt ( lastRef );
            // This must be set before navigating, or the new start event would push the popped URL
            // back onto the history.
            suppressNextResult = true;

            if ( fieldUrl.charAt ( 0 ) == 'P' )
               navigateForm ( newRequest, "POST", null, fieldList, null );
            else
               navigate ( newRequest );
         }
      }

      // Otherwise, move up to the caller, to trigger the next result.

      else
         parentListener.commandAction ( t, current );
   }
}
