import app.mail.client.EmailAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** This uses the RMS storage facilities to create a rudimentary
address book on a MIDP device. It can be used both as a
general address book and as a list of e-mail accounts.

* The "edit" and "new" screens are built using a shared method.
*/

public class AddressBookStore implements CommandListener, RecordComparator
{
   /** True for the e-mail account list, false for the contact list. */
   private boolean isAccount;

   /**
    * Text fields of the edit form; buildEditForm creates them again on every call, so they always
    * belong to the form built last.
    */
   private TextField emailField, nameField;

   /** This is the user's preferred name, e-mail address, and POP
account information. */
   protected String emailAddress, displayName;

   /** This is the set of protocols the user can choose from. */
   private ChoiceGroup protocolChoice;

   /* Account fields of the edit form. */

   private TextField passwordField, serverField, userField;

   /**
    * Index into the protocol choice: 0 is POP3, 1 is IMAP. It is stored as a single byte after the
    * password.
    */
   protected byte protocol;
   protected String server, userName, password;

   /** This keeps track of the previous screen, to provide a return entry
from this screen. */
   private Displayable parentScreen;

   /** Current contact or account data. */
   private RecordStore store;

   /** Cached list of data entries. */
   protected List recordList;

   /** Cached descriptions. */
   private MailRequest[] records;

   /** Forms for editing and adding an entry. */
   private Form editForm, addForm;

   /** Command for letting other forms know we continued using Next. */
   protected Command nextCommand;

   /** Notify this listener when an add, save, or next command is performed
by the user. */
   private CommandListener listener;

   /** Title of editing commands. */
   private static final String EDIT_LABEL = "Edit", SAVE_LABEL = "Save";

   /** This lists the available records, and supports the new, delete, and edit
commands. */

   private void showRecordList()
   {
      // showRecords reads the cached records, so they must be reloaded first. This picks up any
      // add, edit or delete just written.
      reloadRecords();
      showRecords ( isAccount ? "Accounts" : "Contacts", null, List.IMPLICIT, null );

      // Add is always offered, even on an empty list. It is the only way to create the first
      // entry.
      recordList.addCommand ( EmailViewer.addContactCommand );

      // Delete and edit are only offered if there are entries.

      if ( recordList.size() > 0 )
      {
         recordList.addCommand ( EmailViewer.deleteCommand );
         recordList.addCommand ( EmailViewer.editCommand );
      }

      recordList.setCommandListener ( this );
      EmailViewer.display.setCurrent ( recordList );
   }

   /** This initializes the address or user account list, and displays
the list screen.

* @param isAccount True if Account edit screen
* @param parentScreen Caller to use in event that the user cancels. */

   public AddressBookStore ( boolean isAccount, Displayable parentScreen )
   {
      // With a null parent screen nothing is loaded or shown and recordList stays null. Such an
      // object serves calls like importAddresses, which reload the records themselves.
      this.isAccount = isAccount;

      if ( parentScreen != null )
      {
         /* Save the parent screen. We will restore it once the list is
         accessed. */

         this.parentScreen = parentScreen;
         showRecordList();
      }
   }

   /** This initializes the address or user account list, and displays a
label with a Next command. Notification is sent to the listener
when Next is selected. It then allows the caller to retrieve the
list of selected addresses. The End-user can also select or
create addresses from among those available.

* @param isAccount True if Account edit screen
* @param msg String that appears above the address list.
* @param listener Caller that handles the Next / Save command.
* @param parentScreen Caller to use in event that the user cancels.
* @param recipientList Initial set of target entries, if any. */

   public AddressBookStore ( boolean isAccount, String msg,
      CommandListener listener, Displayable parentScreen,
      EmailAddress[] recipientList )
   {
      this.isAccount = isAccount;
      this.listener = listener;

      /* Save the parent screen. We will restore it once the list is
      canceled. */

      this.parentScreen = parentScreen;
      reloadRecords();

      // Contacts get a multiple-choice list so several recipients can be checked. Accounts get an
      // implicit list, where a selection acts at once.
      showRecords ( msg, "Next", isAccount ? List.IMPLICIT : List.MULTIPLE,
         recipientList );

      // With exactly one account the list is never shown. The listener receives its commands
      // directly, and MailBrowser then starts the fetch itself.
      recordList.addCommand ( EmailViewer.addContactCommand );

      /* With a single account, the list is not shown; the caller handles
      its commands. */

      if ( isAccount && recordList.size() == 1 )
         recordList.setCommandListener ( listener );
      else
      {
         recordList.setCommandListener ( this );
         EmailViewer.display.setCurrent ( recordList );
      }
   }

   /** This decodes a record by reading the appropriate fields from
"data" record, and storing them in the object's string fields.

* @param dataBlock Data block extracted from the data file. */

   private void decodeRecord ( byte[] dataBlock )
   {
      // A null block leaves every field unchanged. The add form relies on this after clearing the
      // fields itself.
      if ( dataBlock != null )
      {
         DataInputStream fromData = new DataInputStream (
            new ByteArrayInputStream ( dataBlock ) );

         // The read order must match saveForm exactly: name, address, then for accounts server,
         // user, password and protocol byte. saveAddress writes getAddress() then getName(), which
         // are read back here as display name and address. A short record stops at the first
         // failed read. The fields not reached keep the values of the previously decoded record.
         try
         {
            /* Retrieve the listed data from the stream. Text data is
            stored in "UTF" format. */

            displayName = fromData.readUTF();
            emailAddress = fromData.readUTF();

            if ( isAccount )
            {
               server = fromData.readUTF();
               userName = fromData.readUTF();
               password = fromData.readUTF();
               protocol = fromData.readByte();
            }
         }
         catch ( IOException err ) {}
      }
   }

   /** Builds the form used both for adding and for editing an entry,
filled with the fields of the given record. */

   private Form buildEditForm ( String title, byte[] dataRecord )
   {
      Form newForm = new Form ( title );

      decodeRecord ( dataRecord );

      /* If the account information has been initialized, use it
      to populate the form. */

      newForm.append ( nameField = new TextField ( "Display name: ",
         displayName, 128, TextField.ANY ) );

      newForm.append ( emailField = new TextField ( "Email address: ",
         emailAddress, 128, TextField.EMAILADDR ) );

      /* Contacts don't have a login or protocol, so simply omit those
      fields in this case. */

      if ( isAccount )
      {
         newForm.append ( protocolChoice = new ChoiceGroup (
            "Protocol: ", Choice.EXCLUSIVE,
            new String[] { "POP3", "IMAP" }, null ) );

         // The stored protocol byte is used directly as the choice index, so it must stay 0 or 1.
         protocolChoice.setSelectedIndex ( protocol, true );

         newForm.append ( serverField = new TextField (
            "POP / IMAP server: ", server, 128, TextField.ANY ) );

         newForm.append ( userField = new TextField ( "User name: ",
            userName, 128, TextField.ANY ) );

         newForm.append ( passwordField = new TextField ( "Password: ",
            password, 128, TextField.PASSWORD ) );
      }

      newForm.addCommand ( EmailViewer.backCommand );
      newForm.setCommandListener ( this );

      return ( newForm );
   }

   /** This causes the add screen to display. */

   private void showAddForm()
   {
      /* Clear the address or account fields; protocol 0 is POP3. */

      password = userName = server = emailAddress = displayName = null;
      protocol = 0;
      // A null record keeps the just-cleared fields, so the form opens empty with POP3
      // preselected.
      addForm = buildEditForm ( "Add", null );

      // The add command doubles as this form's confirm command. commandAction tells the two uses
      // apart by the current screen.
      addForm.addCommand ( EmailViewer.addContactCommand );
      EmailViewer.display.setCurrent ( addForm );
   }

   /** Returns the position in the cached records of the entry shown at
the given list index, or the number of records if there is none. */

   private int indexOfListEntry ( int listIndex )
   {
      int index = 0;

      // After showRecords, resultCode holds each record's position in the visible list. List order
      // can differ from record order because selected entries are appended first. A miss returns
      // records.length.
      while ( index < records.length )
      {
         if ( records[index].resultCode == listIndex )
            break;

         ++index;
      }

      return ( index );
   }

   /** This reads or deletes the record selected in the list.

* @param delData True if the record should be deleted.
* @return Record value, or null if deleted or on error. */

   private byte[] readOrDeleteRecord ( boolean delData )
   {
      int index;
      int recordId;
      byte[] recordData = null;

      // On a multiple-choice list, or when nothing is selected, the selected index can be -1. The
      // lookup then misses, records[index] throws below, and null is returned.
      index = indexOfListEntry ( recordList.getSelectedIndex() );
      openStore();

      /* Find the value associated with the specified record. */

      try
      {
         // requestType is used as the record-store ID of the entry. If openStore failed, store is
         // null, and the resulting exception is caught here too.
         recordId = records[index].requestType;

         if ( delData )
            store.deleteRecord ( recordId );
         else
            recordData = store.getRecord ( recordId );
      }
      catch ( Exception err ) {}
      finally
      {
         // Runs on success and failure alike, so each openStore is matched by one close.
         closeStore();
      }

      return ( recordData );
   }

   /** This decodes the record selected in the list, storing the
resulting information in the appropriate object members. */

   public void loadSelectedRecord()
   {
      decodeRecord ( readOrDeleteRecord ( false ) );
   }

   /**
    * Returns the addresses of all checked entries in list order, or null (not an empty array) when
    * none are checked. Counting first sizes the array exactly.
    */
   public EmailAddress[] getSelectedAddresses()
   {
      /* Count the number actually selected. */

      int elements = recordList.size();
      int selCount = 0;

      for ( int index = 0; index < elements; ++index )
      {
         if ( recordList.isSelected ( index ) )
            selCount++;
      }

      if ( selCount > 0 )
      {
         /* Build the list of selected entries. */

         EmailAddress[] outAddr = new EmailAddress[selCount];
         int thisIndex = 0;

         for ( int index = 0; index < elements; ++index )
         {
            if ( recordList.isSelected ( index ) )
            {
               // body holds the entry's e-mail address as read by getEmail, so the display name is
               // not carried over.
               outAddr[thisIndex++] = new EmailAddress (
                  records[indexOfListEntry ( index )].body, null );
            }
         }

         return ( outAddr );
      }

      return ( null );
   }

   private boolean isBlank ( TextField fromEntry )
   {
      String data = fromEntry.getString();

      return ( data == null || data.length() == 0 );
   }

   /** This insures that all fields have been entered properly. */

   private boolean validateForm ( Form fromForm )
   {
      String badField = null;

      // The address is always required. For accounts a later blank field replaces this message, so
      // only one field is ever reported. The password may stay blank.
      if ( isBlank ( emailField ) )
         badField = "Email address";

      if ( isAccount )
      {
         if ( isBlank ( nameField ) )
         {
            badField = "Display name";
         }
         else if ( isBlank ( serverField ) )
         {
            badField = "POP / IMAP server";
         }
         else if ( isBlank ( userField ) )
         {
            badField = "User name";
         }
      }

      /* Complain if the field were left empty. */

      if ( badField != null )
      {
         String errorReason = badField + " must be entered.";

         EmailViewer.display.setCurrent ( new Alert ( "Error",
            errorReason, null, AlertType.ERROR ) );
      }

      return ( badField == null );
   }

   /** This handles all user commands while editing or viewing. */

   public void commandAction ( Command effect, Displayable current )
   {
      String cmdText;

      // On the add form this command means "save", so that case falls through to the addForm
      // branch below.
      if ( effect == EmailViewer.addContactCommand && current != addForm )
         showAddForm();
      else if ( effect == EmailViewer.backCommand )
      {
         if ( current == recordList )
            EmailViewer.display.setCurrent ( parentScreen );
         else if ( current == editForm )
            EmailViewer.display.setCurrent ( recordList );
         else if ( current == addForm )
         {
            /* Without a list, return to the calling screen. */

            if ( recordList != null )
               EmailViewer.display.setCurrent ( recordList );
            else
               EmailViewer.display.setCurrent ( parentScreen );
         }
      }

      /* If there is a listener, we simply forward this event on. It is up to the
      caller to determine whether to display the form again. */

      else if ( effect == nextCommand && listener != null )
         listener.commandAction ( effect, current );

      /* Any other command on the list is passed to the listener as a Next
      command, if there is one. */

      else if ( current == recordList )
      {
         // When a listener is present, every other list command, including an implicit selection,
         // reaches it as the Next command.
         if ( listener != null )

            listener.commandAction ( nextCommand, current );
         else
         {
            // An implicit selection opens the entry for editing. Any other command's label becomes
            // both the form title and its confirm command.
            if ( effect == List.SELECT_COMMAND )
               cmdText = EDIT_LABEL;
            else
               cmdText = effect.getLabel();

            /* Build the form from the selected record, with the command
            label as its title. */

            editForm = buildEditForm ( cmdText, readOrDeleteRecord ( false ) );

            if ( cmdText.equals ( EDIT_LABEL ) )
               cmdText = SAVE_LABEL;

            editForm.addCommand ( new Command ( cmdText,
               Command.SCREEN, 999 ) );

            EmailViewer.display.setCurrent ( editForm  );
         }
      }
      else if ( current == editForm )
      {
         // Back never gets here, as it is handled above. Any confirm command other than Save
         // deletes the entry without validation. Save validates first, then deletes and re-adds,
         // so the edited entry gets a new record ID.
         cmdText = effect.getLabel();

         /* The old record is removed; a valid "Save" writes the edited
         record back. */

         if ( !cmdText.equals ( SAVE_LABEL ) || validateForm ( editForm ) )
         {
            readOrDeleteRecord ( true );

            if ( cmdText.equals ( SAVE_LABEL ) )
               saveForm ( editForm );

            showRecordList();
         }
      }
      else if ( current == addForm )
      {
         if ( validateForm ( addForm ) )
         {
            saveForm ( addForm );

            // MailBrowser rebuilds its account list when it receives the add command from this
            // list.
            if ( listener != null )

               /* If we're called as a list screen, pass this request on. */

               listener.commandAction ( EmailViewer.addContactCommand, recordList );
            else
            {
               showRecordList();
            }
         }
      }
   }

   /** Add the result of the edit form to the address / account database. */

   private void saveForm ( Form editForm )
   {
      /* Construct a simple record using the fields from the supplied form. */

      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      DataOutputStream outData = new DataOutputStream ( outStream );

      // The write order must match decodeRecord. Accounts append the three login fields and the
      // protocol index as one byte.
      try
      {
         /* Text data is stored in "UTF" format. */

         outData.writeUTF ( nameField.getString() );
         outData.writeUTF ( emailField.getString() );

         if ( isAccount )
         {
            outData.writeUTF ( serverField.getString() );
            outData.writeUTF ( userField.getString() );
            outData.writeUTF ( passwordField.getString() );
            outData.writeByte ( ( byte ) protocolChoice.getSelectedIndex() );
         }

         outData.flush();

         addRecord ( outStream.toByteArray() );
      }
      catch ( IOException err ) {}
   }

   /** This saves an e-mail address as a new record. */

   private void saveAddress ( EmailAddress newAddr )
   {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      DataOutputStream outData = new DataOutputStream ( outStream );

      try
      {
         outData.writeUTF ( newAddr.getAddress() );
         outData.writeUTF ( newAddr.getName() );
         outData.flush();

         addRecord ( outStream.toByteArray() );
      }
      catch ( IOException err ) {}
   }

   /** This saves a single record to persistent store. If an error occurs,
the record is lost. */

   private void addRecord ( byte[] recordData )
   {
      // Any failure, including a store that could not be opened, silently drops the record.
      try
      {
         openStore();
         store.addRecord ( recordData, 0, recordData.length );
      }
      catch ( Exception err ) {}
      finally
      {
         closeStore();
      }
   }

   /** Adds the given addresses to the stored list, skipping those whose
e-mail address is already stored. */

   protected void importAddresses ( EmailAddress[] dataArr )
   {
      int index, outIndex;
      EmailAddress newAddr;

      if ( dataArr != null )
      {
         /* Scan the set of all addresses, comparing each against the list,
         read again each time so that it holds those just saved. */

         for ( index = 0; index < dataArr.length; ++index )
         {
            // The records are reloaded on every pass, so an address saved earlier in the same
            // array is also found. Duplicates within dataArr are therefore stored only once.
            reloadRecords();
            newAddr = dataArr[index];

            /* Look for a stored entry with the same e-mail address. */

            if ( records != null )
            {
               outIndex = 0;

               // The stored e-mail address is matched against getName(). An address is saved only
               // if no record matches.
               while ( outIndex < records.length
                  && !records[outIndex].body.equals ( newAddr.getName() ) )
                  ++outIndex;

               if ( outIndex == records.length )
                  saveAddress ( newAddr );
            }

            /* If there are no entries yet, this has to be a new addition! */

            else
               saveAddress ( newAddr );
         }
      }
   }

   /** This appends all entries whose record code matches the supplied
selection code to the list; with a positive code they are also selected. */

   private void refreshSelection ( int selCode )
   {
      // Each matching entry is appended and its resultCode is replaced by its list position. For
      // example, with records A(-1), B(1), C(-1), the call with 1 appends B at 0; the call with -1
      // then appends A at 1 and C at 2.
      for ( int index = 0; index < records.length; ++index )
         if ( records[index].resultCode == selCode )
         {
            records[index].resultCode =
               recordList.append ( records[index].url, null );

            // Only the positive code marks its entries as selected, which puts the recipients'
            // checks on a multiple-choice list.
            if ( selCode > 0 )
               recordList.setSelectedIndex ( records[index].resultCode, true );
         }
   }

   /** This builds the list of records, selecting the entries that match
the given recipients. If a Next label is given, a Next command is added.

*   @param msg List title.
*   @param nextLabel Label of the Next command, or null for none.
*   @param listType List type.
*   @param recipientList Entries to select, or null for none. */

   private void showRecords ( String msg, String nextLabel, int listType,
      EmailAddress[] recipientList )
   {
      recordList = new List ( msg, listType );

      // With no stored records the list stays empty and no Next command is created. nextCommand
      // then keeps its previous value.
      if ( records != null )
      {
         if ( recipientList != null )
         {
            /* Mark the entries of the recipients with the code 1. */

            for ( int outIndex = 0; outIndex < recipientList.length;
                  ++outIndex )
            {
               int index;
               String fndName = recipientList[outIndex].getName();

               for ( index = 0; index < records.length; ++index )
               {
                  if ( records[index].body.equals ( fndName ) )
                  {
                     // Only the first record with a matching address is marked for each recipient.
                     records[index].resultCode = 1;
                     break;
                  }
               }
            }

            refreshSelection ( 1 );
         }

         refreshSelection ( -1 );

         if ( nextLabel != null )
         {
            recordList.addCommand ( nextCommand = new Command (
               nextLabel, Command.SCREEN, 999 ) );
         }
      }

      recordList.addCommand ( EmailViewer.backCommand );
   }

   /** This opens the account or contact record store; store is null
if that fails. */

   private void openStore()
   {
      try
      {
         // Accounts and contacts live in separate stores, named by mode, and each is created on
         // first use.
         store = RecordStore.openRecordStore ( isAccount ? "account" :
            "contact", true );
      }
      catch ( Exception err )
      {
         store = null;
      }
   }

   /** This returns the name shown for a single entry, which is the
display name or, for a contact without one, the e-mail address.

* @param data Address book entry.
* @return Name to show. */

   private String getDisplayKey ( byte[] data )
   {
      decodeRecord ( data );

      // Accounts always show the display name, even if empty. Contacts without a name fall back to
      // the address.
      return ( isAccount || ( displayName != null
         && displayName.length() > 0 ) ? displayName : emailAddress );
   }

   /** This extracts the e-mail address from the supplied database entry. */

   private String getEmail ( byte[] data )
   {
      decodeRecord ( data );

      return ( emailAddress );
   }

   /** This returns -1 (less than), 0 (equal), or 1 (greater than) for
each pair of records, comparing their e-mail addresses. */

   public int compare ( byte[] first, byte[] second )
   {
      // Both decodes overwrite the shared displayName, emailAddress and account fields. Anyone
      // reading those fields after sorting must decode the wanted record again, as
      // loadSelectedRecord does.
      int result = getEmail ( first ).compareTo ( getEmail ( second ) );

      // The result is reduced to -1, 0 or 1, the values RecordComparator defines for precedes,
      // equivalent and follows.
      if ( result < 0 )
         return ( -1 );
      else if ( result > 0 )
         return ( 1 );
      else
         return ( 0 );
   }

   /** This reloads the cached records, sorted by e-mail address. */

   private void reloadRecords()
   {
      RecordEnumeration dataList = null;

      try
      {
         openStore();
         int listCount = store.getNumRecords();

         if ( listCount > 0 )
         {
            int outIndex = 0;

            // The array is sized from the record count before enumerating. A null array means the
            // store is empty, and callers check for it.
            records = new MailRequest[listCount];
            // No filter, sorted by compare, and not kept updated, so the cache reflects the store
            // only as of this call.
            dataList = store.enumerateRecords ( null, this, false );

            while ( dataList.hasNextElement() )
            {
               byte[] storeRec;
               int recordId = dataList.nextRecordId();

               storeRec = store.getRecord ( recordId );

               // The record ID is kept so that edits and deletes can find the stored entry again.
               records[outIndex++] = new MailRequest (
                  recordId, getDisplayKey ( storeRec ), getEmail ( storeRec ) );
            }
         }
         else
            records = null;
      }
      catch ( Exception err ) {}
      finally
      {
         // The enumeration is released before the store is closed, on every path.
         if ( dataList != null )
            dataList.destroy();

         closeStore();
      }
   }

   /** This closes the data store if necessary. */

   private void closeStore()
   {
      if ( store != null )
      {
         try
         {
            store.closeRecordStore();
         }
         catch ( Exception err ) {}
         // Clearing the reference makes a second close a no-op, so finally blocks may call this
         // freely.
         store = null;
      }
   }
}
