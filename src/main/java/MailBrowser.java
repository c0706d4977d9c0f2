import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import app.mail.client.EmailAddress;
import app.mail.client.MailClient;
import app.mail.client.MailMessage;

/** MailBrowser impliments a GUI for selecting an e-mail account and using
that information to request e-mail (POP3 / IMAP4) messages. These
messages can then be viewed, deleted, replied to, etc. The mail
functionality itself is implemented by the MailClient class.
The MailBrowser simply implements the interface, and communicates with
the server through ServerRequest screens.
*/

public class MailBrowser implements CommandListener
{
   /** The account list, which also holds the selected e-mail account. */
   private AddressBookStore userAddressBook;

   /** The index of the currently selected message or folder. */
   private int currentIndex;

   /** The list of visible e-mail messages or folders. */
   private MailMessage[] mailBoxList;

   /** A history of list screens for easy navigation. */
   private Vector historyList = new Vector();

   /** The request that fetches the list of messages or folders. */
   private ServerRequest serverRequest;

   /** The visible list of messages or folders. */
   private List recordList;

   /** Simple messages and error strings are displayed using this Form. */
   private Form resultForm;

   /** Shows the outcome of a delete request. */
   private Form deleteForm;

   /** Shows the header details of the selected message. */
   private Form detailsForm;

   /** The screen to return to when leaving the mail screens. */
   private List parentList;

   /** The server base URL, including scheme, user name and server. */
   private String baseUrl;

   /** If a message is displayed, it is useful to reply from that message. The
MessageComposer needs access to screen used to display the original
message, so that the user can return to that screen. */
   private ServerRequest messageReader;

   /** The request that deletes a message on the server. */
   private ServerRequest deleteRequest;

   /** Range of messages requested from the server; zero when unset. */
   private int pageStart, pageEnd;

   /** @param host Screen to return to when leaving the mail screens. */
   MailBrowser ( List host )
   {
      /* Remember the host for later, and show the account list. If
      there is only one account, its mail is fetched right away. */

      parentList = host;
      // AddressBookStore forwards every command on the account list to this class as its Next
      // command. That branch starts a fetch.
      userAddressBook = new AddressBookStore (
         true, "Account", this, parentList, null );

      // A single account's list is never displayed, so the fetch starts here. The null screen
      // means no folder and no history entry.
      if ( userAddressBook.recordList.size() == 1 )
         commandAction ( EmailViewer.okCommand, null );
   }

   /** This adds the text representation of the given addresses to
the destination form.

* @param trg Target form.
* @param label Descriptive label for this set of addresses.
* @param pairs Set of zero or more e-mail address pairs. */

   private void appendAddresses ( Form trg, String label, EmailAddress[] pairs )
   {
      int index;

      if ( pairs != null )
      {
         StringBuffer buf = new StringBuffer ( label + ": " );

         for ( index = 0; index < pairs.length; ++index )
            buf.append ( pairs[index].toString() + ',' );

         // This replaces the trailing comma, so "To: a,b," becomes "To: a,b\n". An empty array
         // turns "To: " into "To:\n".
         buf.setCharAt ( buf.length() - 1, '\n' );
         trg.append ( buf.toString() );
      }
   }

   /** This creates a single line of text to represent each message
in the mailbox list. The "from" address and the subject are shown,
each with a default text if no data exists.

* @param errMsg Error message to be displayed, or null for a standard end-of-data message. */

   private void showList ( String errMsg )
   {
      int index, type;
      byte listType;

      if ( mailBoxList != null )
      {
         String title;

         /* The first entry tells whether these are messages or folders. */

         if ( mailBoxList[0].getType() == MailMessage.TYPE_MESSAGE )
         {
            type = 1;
            title = "Messages";
         }
         else
         {
            type = 0;
            title = "Folders";
         }

         listType = EmailViewer.readSetting ( 2, 1 );
         recordList = new List ( title, List.IMPLICIT );

         for ( index = 0; index < mailBoxList.length; ++index )
         {
            StringBuffer buf = new StringBuffer();

            if ( type != 0 )
            {
               if ( mailBoxList[index].isNew() )
                  buf.append ( "[New] " );

               // listType 0 shows the sender, 1 the subject, and 2 both on two lines. Any other
               // value leaves only the [New] mark.
               if ( listType == 0 || listType == 2 )
               {
                  EmailAddress from = mailBoxList[index].getFrom();

                  if ( from != null && from.getAddress() != null )
                     buf.append ( from.getAddress() );
                  else
                     buf.append ( "(No From)" );

                  if ( listType == 2 )
                     buf.append ( '\n' );
               }

               if ( listType == 1 || listType == 2 )
               {
                  if ( mailBoxList[index].getSubject() != null )
                     buf.append ( mailBoxList[index].getSubject() );
                  else
                     buf.append ( "(No Subject)" );
               }
            }
            else
            {
               buf.append ( mailBoxList[index].getFolder() );
            }

            recordList.append ( buf.toString(), null );
         }

         recordList.setCommandListener ( this );
         recordList.addCommand ( EmailViewer.backCommand );

         if ( type != 0 )
         {
            recordList.addCommand ( EmailViewer.openCommand );
            // Clearing the reader makes Back on the details form return to this list rather than
            // to an older message screen.
            messageReader = null;
            recordList.addCommand ( EmailViewer.detailsCommand );
            recordList.addCommand ( EmailViewer.deleteCommand );
         }
         else
         {
            recordList.addCommand ( EmailViewer.openItemCommand );
         }

         recordList.addCommand ( EmailViewer.nextCommand );
         EmailViewer.display.setCurrent ( recordList );
      }
      else
      {
         // A null list means either an error or the end of the data. Back stays available so the
         // previous list can be restored from the history.
         resultForm = new Form ( "Result" );

         resultForm.setCommandListener ( this );
         resultForm.addCommand ( EmailViewer.mainCommand );
         resultForm.addCommand ( EmailViewer.backCommand );

         /* End of data marker. If there is no error text, assume
         that we reached the end. */

         if ( errMsg == null )
            errMsg = "No further data to display";

         resultForm.append ( errMsg );
         EmailViewer.display.setCurrent ( resultForm );
      }
   }

   /** @param action The command triggered by the end-user
* @param current Current screen, used as a key for all events. */

   public void commandAction ( Command action, Displayable current )
   {
      /* Delete the selected message. */

      if ( action == EmailViewer.deleteCommand )
      {
         // The current list is pushed before deleting, so Back on the result form can pop it and
         // fetch the listing again.
         historyList.addElement ( mailBoxList );
         deleteRequest = new ServerRequest ( this, parentList,
            ServerRequest.COOKIES_OFF );

         int messageNum;

         // Delete a single message

         int[] msgArr = new int[1];
         currentIndex = recordList.getSelectedIndex();

         messageNum = mailBoxList[currentIndex].getNumber();
         msgArr[0] = messageNum;

         deleteRequest.deleteMessages ( msgArr, baseUrl,
            userAddressBook.password, mailBoxList[currentIndex].getFolder() );
      }
      else if ( action == EmailViewer.openCommand
         || ( current == recordList && mailBoxList != null
         && mailBoxList[0].getType() == MailMessage.TYPE_MESSAGE
         && action == List.SELECT_COMMAND ) )
      {
         // An implicit selection opens a message only on a message list. On a folder list it falls
         // through to the listing request below.
         currentIndex = recordList.getSelectedIndex();
         messageReader = new ServerRequest ( this,
            recordList, ServerRequest.COOKIES_ON );

         if ( current == recordList )
         {
            messageReader.addCommand ( EmailViewer.deleteCommand );
            messageReader.addCommand ( EmailViewer.replyCommand );
            messageReader.addCommand ( EmailViewer.replyAllCommand );
            messageReader.addCommand ( EmailViewer.detailsCommand );
         }

         messageReader.displayMessage ( mailBoxList[currentIndex].getNumber(),
            mailBoxList[currentIndex].getFolder(), baseUrl, userAddressBook.password );
      }

      /* If we are displaying a summary, the user can view the details of the
active message, if any. The details are displayed using a simple form
containing all the relevant message information.
*/
      else if ( action == EmailViewer.detailsCommand )
      {
         detailsForm = new Form ( "Details" );

         // The list selection is used even when details are asked for from a message screen. It
         // still marks that message.
         currentIndex = recordList.getSelectedIndex();
         MailMessage msgHdr = mailBoxList[currentIndex];

         if ( msgHdr.getFrom() != null )
            detailsForm.append ( "From: " + msgHdr.getFrom() + "\n" );

         appendAddresses ( detailsForm, "To", msgHdr.getTo() );
         appendAddresses ( detailsForm, "Cc", msgHdr.getCc() );

         if ( msgHdr.getSubject() != null )
            detailsForm.append ( "Subject: " + msgHdr.getSubject() + "\n" );

         if ( msgHdr.getHeader ( "Date" ) != null )
            detailsForm.append ( "Date: " + msgHdr.getHeader ( "Date" ) + "\n" );

         detailsForm.setCommandListener ( this );
         detailsForm.addCommand ( EmailViewer.backCommand );

         EmailViewer.display.setCurrent ( detailsForm );
      }
      else if ( action == EmailViewer.mainCommand )
      {
         EmailViewer.display.setCurrent ( parentList );
      }

      /* A server request has finished. */

      else if ( action == EmailViewer.doneCommand )
      {
         // ServerRequest reports completion with itself as the screen, so the request object
         // identifies which operation finished.
         if ( current == deleteRequest )
         {
            String reply;

            deleteForm = new Form ( "Result" );
            deleteForm.setCommandListener ( this );
            deleteForm.addCommand ( EmailViewer.mainCommand );
            deleteForm.addCommand ( EmailViewer.backCommand );

            reply = deleteRequest.getReplyStatus();

            // Any reply status at all is shown as a successful delete.
            if ( reply != null )
            {
               deleteForm.append ( "This message has been deleted." );
            }
            else
            {
               deleteForm.append ( "This message no longer exists." );
            }

            EmailViewer.display.setCurrent ( deleteForm );
         }
         else if ( current == serverRequest )
         {
            mailBoxList = serverRequest.getMessages();
            showList ( serverRequest.getErrorText() );
         }
      }

      /* Show the account list again. With a single account, its mail is
fetched at once.
*/
      else if ( action == EmailViewer.addContactCommand )
      {
         // Sent by AddressBookStore after a new account is saved. The list is rebuilt so it
         // includes the new account.
         userAddressBook = new AddressBookStore ( true, "Account",
            this, parentList, null );

         if ( userAddressBook.recordList.size() == 1 )
            commandAction ( EmailViewer.okCommand, null );
      }
      else if ( action == userAddressBook.nextCommand )
      {
         /* This refreshes the current e-mail options, and starts a new
e-mail request. */

         commandAction ( EmailViewer.okCommand, null );
      }

      /* If the user asks to leave the current form, the previous list is
displayed, or the account list if there is none. */

      else if ( action == EmailViewer.backCommand )
      {
         if ( current == detailsForm )
         {
            // messageReader is null whenever the list was shown last, so details return to the
            // screen they came from.
            if ( messageReader == null )
               EmailViewer.display.setCurrent ( recordList );
            else
               EmailViewer.display.setCurrent ( messageReader );
         }
         else if ( current == recordList || current == resultForm
            || current == deleteForm )
         {
            /* Reset the paging when backing up. */

            pageStart = pageEnd = 0;

            // Backing out of any list resets paging, so the next listing starts from the last page
            // again.
            if ( !historyList.isEmpty() )
            {
               mailBoxList = ( MailMessage[] )
                  historyList.lastElement();

               historyList.removeElementAt ( historyList.size() - 1 );

               // After a delete the popped list is fetched again instead of shown, since it may
               // still contain the deleted message.
               if ( current == deleteForm )
                  commandAction ( EmailViewer.okCommand, deleteForm );
               else
                  showList ( null );
            }
            else
               EmailViewer.display.setCurrent ( ( userAddressBook.recordList.size() == 1 )
                  ? parentList : userAddressBook.recordList );
         }
         else if ( current != deleteForm )
            EmailViewer.display.setCurrent ( ( userAddressBook.recordList.size() == 1 )
               ? parentList : userAddressBook.recordList );
      }

      /* Request a listing of messages or folders from the server.
*/

      else if ( action == EmailViewer.okCommand
         || action == EmailViewer.openItemCommand
         || action == EmailViewer.nextCommand
         || ( current == recordList && mailBoxList != null
            && mailBoxList[0].getType() == MailMessage.TYPE_FOLDER
            && action == List.SELECT_COMMAND ) )
      {
         // Opening a folder or paging from a list pushes that list, so Back returns to it. Account
         // selection and the refetch after delete push nothing.
         if ( action != EmailViewer.okCommand
            && current == recordList )
         {
            currentIndex = recordList.getSelectedIndex();
            historyList.addElement ( mailBoxList );

            if ( action == EmailViewer.nextCommand )
            {
               /* Continue the listing from the last message shown. */

               int msgNum = mailBoxList[mailBoxList.length - 1].getNumber();

               // For example, last shown message 57 and a setting of 10 give pageStart 56 and
               // pageEnd 47. Both are clamped at 0.
               pageStart = msgNum - 1;
               pageEnd = msgNum - EmailViewer.readSetting ( 1, 10 );

               if ( pageStart < 0 )
                  pageStart = 0;

               if ( pageEnd < 0 )
                  pageEnd = 0;
            }
         }

         // A zero start means no range has been set. A Next that clamped to 0 keeps 0 rather than
         // being reset.
         if ( pageStart == 0 && action != EmailViewer.nextCommand )
         {
            /* No range set yet: request the last page of messages. */

            pageStart = -1;
            pageEnd = -EmailViewer.readSetting ( 1, 10 );
         }

         /* Start the request for messages. */

         userAddressBook.loadSelectedRecord();

         String path = null;

         /* Protocol 0 is POP3, anything else IMAP. */

         if ( userAddressBook.protocol == 0 )
         {
            baseUrl = "pop://";
            path = "INBOX";
         }
         else
         {
            // POP3 always reads INBOX. IMAP uses the chosen folder only when coming from a list or
            // a delete, and otherwise leaves path null.
            if ( current != null && ( current == recordList
               || current == deleteForm ) )
            {
               path = mailBoxList[currentIndex].getFolder();
            }

            baseUrl = "imap://";
         }

         // The user name is encoded because it sits before the '@' that separates it from the
         // server.
         baseUrl = baseUrl + MailClient.urlEncode ( userAddressBook.userName )
            + '@' + userAddressBook.server;

         /* Connect to the server and retrieve messages. */

         serverRequest = new ServerRequest ( this, parentList,
            ServerRequest.COOKIES_OFF );

         serverRequest.requestSummary ( baseUrl, pageStart, pageEnd,
            userAddressBook.password, path, "To:Subject:From:Cc:Date:" );
      }

      /* Reply to the current message, or to all of its recipients.
*/
      else if ( action == EmailViewer.replyCommand
         || action == EmailViewer.replyAllCommand )
      {
         MailMessage msgHdr = mailBoxList[currentIndex];
         MailMessage replyMessage = new MailMessage();

         replyMessage.setFrom ( new EmailAddress ( userAddressBook.emailAddress,
            userAddressBook.displayName ) );

         replyMessage.setSubject ( msgHdr.getSubject() == null ? "Re: "
            : "Re: " + msgHdr.getSubject() );

         /* If replying to all, allocate room to note Cc field, and set up the
         default To names. */

         int addressSize = 1;

         if ( action == EmailViewer.replyAllCommand )
         {
            replyMessage.setCc ( msgHdr.getCc() );

            if ( msgHdr.getTo() != null )
               addressSize += msgHdr.getTo().length;
         }

         /* Create the new To field by adding the sender, along with all
         other members of the original set of To names, minus your own
         name. */

         EmailAddress[] toList = new EmailAddress[addressSize];
         toList[0] = msgHdr.getFrom();

         if ( action == EmailViewer.replyAllCommand )
         {
            int outIndex = 1;
            // The user's own address is compared without regard to case against each getName().
            String userName = userAddressBook.emailAddress.toLowerCase();

            for ( int index = 0;
                  outIndex < addressSize && index < msgHdr.getTo().length; ++index )
            {
               EmailAddress newName = msgHdr.getTo()[index];

               if ( !newName.getName().toLowerCase().equals ( userName ) )
               {
                  toList[outIndex++] = newName;

                  if ( outIndex == addressSize )
                     break;
               }
            }

            /* Your own name left a slot empty; drop it. */

            if ( outIndex < addressSize )
            {
               EmailAddress[] shortList = new EmailAddress[outIndex];
               System.arraycopy ( toList, 0, shortList, 0, outIndex );
               toList = shortList;
            }
         }

         replyMessage.setTo ( toList );

         // The contact store is opened without a screen, and every reply recipient not yet stored
         // is added as a contact.
         AddressBookStore newAddr = new AddressBookStore ( false, null );
         newAddr.importAddresses ( replyMessage.getTo() );
         newAddr.importAddresses ( replyMessage.getCc() );

         new MessageComposer ( parentList, replyMessage, messageReader );
      }
   }
}
