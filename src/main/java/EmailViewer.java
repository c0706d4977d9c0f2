/*
 * Runs the mail client's top-level screens: a splash form leads to a seven-entry main menu whose
 * choices hand control to the address book, composer, mail browser, web pages or a Settings
 * submenu. One commandAction serves every screen built here, first matching the screen that raised
 * the command and then the command itself. Three setting bytes live in a single record of the
 * "Settings" record store. readSetting and writeSetting open that store, work on the record and
 * close it through closeStore in a finally block, so the static store and enumeration fields are
 * set only during one call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** 
 * EmailViewer
 *
 * An Internet Email client application for J2ME cellular devices
 *
 */
public class EmailViewer extends MIDlet implements CommandListener {
  // main menu UI
  private Form splashForm = new Form(null);
  private List mainMenu;
  /**
   * The settings screens below are rebuilt each time they are chosen, and commandAction tells them
   * apart by comparing the raising Displayable with these references, so each field holds the
   * newest instance.
   */
  private List settingsMenu;
  private List imagesList;
  private Form receiveForm;
  private List showMessageList;
  private TextField messagesField;

  /**
   * These are open only for the length of one readSetting or writeSetting call, and closeStore
   * resets both to null.
   */
  private static RecordStore settingsStore;
  private static RecordEnumeration recordEnum;

  // public UI shared variables
  public static Display display;

  // main menu commands
  public static final Command backCommand = new Command("Back", Command.BACK, 998);
  /**
   * Commands are shared by every screen in the program; OK moves from the splash to the menu and
   * also saves on each settings screen.
   */
  public static final Command okCommand = new Command("OK", Command.OK, 999);
  public static final Command exitCommand = new Command("Exit", Command.EXIT, 999);
  public static final Command selectCommand = new Command("Select", Command.SCREEN, 999);
  public static final Command stopCommand = new Command("Stop", Command.SCREEN, 999);
  public static final Command addContactCommand = new Command("Add", Command.SCREEN, 999);
  public static final Command sendCommand = new Command("Send", Command.SCREEN, 999);
  public static final Command mainCommand = new Command("Main", Command.SCREEN, 999);
  public static final Command doneCommand = new Command("Done", Command.SCREEN, 999);
  public static final Command openCommand = new Command("Open", Command.SCREEN, 999);
  /**
   * This is a separate instance from openCommand with the same label, so a listener comparing by
   * reference can tell the two apart.
   */
  public static final Command openItemCommand = new Command("Open", Command.SCREEN, 999);
  public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 999);
  public static final Command editCommand = new Command("Edit", Command.SCREEN, 999);
  public static final Command replyCommand = new Command("Reply", Command.SCREEN, 999);
  public static final Command replyAllCommand = new Command("Reply All",Command.SCREEN, 999);
  public static final Command detailsCommand = new Command("Details", Command.SCREEN, 999);
  public static final Command nextCommand = new Command("Next", Command.SCREEN, 999);


  /**
   * Constructor
   */
  public EmailViewer() {
    // append splash text
    try {
      // If the image resource can't be loaded, the splash shows only its text.
      Image image = Image.createImage("/r.png");
      splashForm.append(image);
    } catch (IOException e) {
      // do nothing
    }
    splashForm.append("\nEmailViewer 1.0.1\nby Sample Software");
    splashForm.addCommand(okCommand);
    splashForm.setCommandListener(this);
  }

  /**
   * startApp
   */
  public void startApp() {
    // Display is stored statically so other screens of the program can switch views through
    // EmailViewer.display.
    display = Display.getDisplay(this);

    // Main menu
    mainMenu = new List("Main", List.IMPLICIT);
    mainMenu.addCommand(exitCommand);
    mainMenu.addCommand(selectCommand);
    mainMenu.setCommandListener(this);
    // Entry positions matter: commandAction maps selected indexes 0 to 6 to Receive, Send, My
    // Accounts, Contacts, About, User's Guide and Settings, in that order.
    mainMenu.append("Receive", null);
    mainMenu.append("Send", null);
    mainMenu.append("My Accounts", null);
    mainMenu.append("Contacts", null);
    mainMenu.append("About", null);
    mainMenu.append("User's Guide", null);
    mainMenu.append("Settings", null);

    // Show splash screen; command will takes us to main menu
    display.setCurrent(splashForm);
  }

  /**
   * pauseApp
   */
  public void pauseApp() {
  }

  /**
   * destroyApp
   */
  public void destroyApp(boolean unconditional) {
  }

  /**
   * commandAction
   */
  public void commandAction(Command c, Displayable d) {
    // Settings sub-screens are matched by Displayable first because they also carry okCommand,
    // which would otherwise reach the splash branch further down and jump to the main menu.
    if (d == showMessageList) {
      if (c == okCommand) {
        // The two check boxes map to byte 2: both checked gives 2, From only gives 0, and Subject
        // only or neither gives 1.
        int contents = 0;
        if (showMessageList.isSelected(0) && showMessageList.isSelected(1)) {
          contents = 2;
        } else if (showMessageList.isSelected(0)) {
          contents = 0;
        } else {
          contents = 1;
        }
        writeSetting(2, contents);
      }
      // Back and OK both return to the Settings list, and only OK saves.
      display.setCurrent(settingsMenu);
    } else if (d == settingsMenu) {
      if (c == backCommand) {
        display.setCurrent(mainMenu);
      } else if (c == selectCommand || c == List.SELECT_COMMAND) {
        int index = settingsMenu.getSelectedIndex();
        Displayable displayable = null;
        // Indexes 0, 1 and 2 correspond to the Images, Messages and Listing entries of
        // settingsMenu.
        if (index == 0) {
          displayable = imagesList = new List("Images", List.MULTIPLE);
          imagesList.append("Enable images", null);
          // load images enabled status
          imagesList.setSelectedIndex(0, readSetting(0, 1) == 1);
        } else if (index == 1) {
          displayable = receiveForm = new Form("Receive");
          // NUMERIC limits input to digits with an optional minus sign; the OK handler keeps only
          // values that the stored byte can hold.
          messagesField = new TextField("Messages per display: ", "" + readSetting(1, 10), 6, TextField.NUMERIC);
          receiveForm.append(messagesField);
        } else if (index == 2) {
          displayable = showMessageList = new List("Show message", List.MULTIPLE);
          showMessageList.append("From:", null);
          showMessageList.append("Subject:", null);
          // Stored option 0 checks From, 1 checks Subject and 2 checks both; a missing store
          // returns the default 1, so only Subject starts checked.
          byte option = readSetting(2, 1);
          if (option == 0 || option == 2) {
            showMessageList.setSelectedIndex(0, true);
          }
          if (option == 1 || option == 2) {
            showMessageList.setSelectedIndex(1, true);
          }
        }
        // Each sub-screen gets the same Back and OK commands and this listener.
        if (displayable != null) {
          displayable.addCommand(backCommand);
          displayable.addCommand(okCommand);
          displayable.setCommandListener(this);
          display.setCurrent(displayable);
        }
      }
    } else if (d == imagesList) {
      if (c == okCommand) {
        // Byte 0 holds 1 when images are enabled and 0 otherwise.
        writeSetting(0, (imagesList.isSelected(0)) ? 1 : 0);
      }
      display.setCurrent(settingsMenu);
    } else if (d == receiveForm) {
      if (c == okCommand) {
        try {
          // A blank entry makes parseInt throw, and the catch below swallows it.
          int num = Integer.parseInt(messagesField.getString());
          // Zero, negative, non-numeric or over 127 (more than the stored byte holds) entries are
          // dropped and the old value kept.
          if (num > 0 && num <= Byte.MAX_VALUE) {
          writeSetting(1, num);
        }
        } catch(NumberFormatException nfe) {
            // do nothing
        }
      }
      display.setCurrent(settingsMenu);
    } else if (c == okCommand) {
      // intro choice; return to main menu
      display.setCurrent(mainMenu);
    } else if (c == exitCommand) {
      // we want to exit the application
      destroyApp(false);
      // destroyApp does no cleanup here, so this call only tells the application manager that the
      // MIDlet has ended.
      notifyDestroyed();
    }else if (c == selectCommand || c == List.SELECT_COMMAND) {
      // determine which operation was selected from the main menu
      int operationType = mainMenu.getSelectedIndex();

      // Both address-book branches pass mainMenu as the screen to come back to, with true for My
      // Accounts and false for Contacts.
      if (operationType == 3) {
        new AddressBookStore(false,mainMenu);
      } else if (operationType == 2) {
        new AddressBookStore(true,mainMenu);
      } else if (operationType == 4 || operationType == 5) {
        // About opens the base page and User's Guide opens the guide/ page under it, each fetched
        // by a ServerRequest with cookies on and mainMenu as its parent screen.
        StringBuffer url = new StringBuffer("http://www.samplesoft.example/ev/");
        if (operationType == 5) {
          url = url.append("guide/");
        }
            ServerRequest req = new ServerRequest(this, mainMenu, ServerRequest.COOKIES_ON);
        req.navigate(new String(url));
      } else if (operationType == 6) {
        // The Settings list is rebuilt on each visit, so its selection starts fresh.
        settingsMenu = new List("Settings", List.IMPLICIT);
        settingsMenu.append("Images", null);
        settingsMenu.append("Messages", null);
        settingsMenu.append("Listing", null);
        settingsMenu.addCommand(backCommand);
        settingsMenu.addCommand(selectCommand);
        settingsMenu.setCommandListener(this);
        display.setCurrent(settingsMenu);
      } else if (operationType == 1) {
        // A null message makes the composer start from a new blank MailMessage.
        new MessageComposer(mainMenu, null, mainMenu);
      } else if (operationType == 0) {
        new MailBrowser(mainMenu);
      }
    }
  }

  /**
   * Releases the enumeration and the store and clears both statics; a failing close is ignored
   * because the next call reopens the store anyway.
   */
  private static void closeStore() {
    if (recordEnum != null) {
      recordEnum.destroy();
      recordEnum = null;
    }

    if (settingsStore != null) {
      try {
        settingsStore.closeRecordStore();
      } catch (Exception e) {
        // do nothing
      }
      settingsStore = null;
    }
  }

  /**
   * Returns byte index of the settings record, or defaultValue cast to a byte when the store is
   * missing or empty or the read fails. Index 0 is the images flag, 1 is messages per display and
   * 2 is the show-message option.
   */
  public static byte readSetting(int index, int defaultValue) {
    byte data = (byte)defaultValue;
    try {
      settingsStore = RecordStore.openRecordStore("Settings",false);
      recordEnum = settingsStore.enumerateRecords(null,null,false);
      // Only the first record is read, and writeSetting keeps a single record by deleting it and
      // adding it back.
      data = settingsStore.getRecord(recordEnum.nextRecordId())[index];
    } catch (RecordStoreNotFoundException rse) {
      // no settings yet; store the defaults
      writeSetting(2,1);
      writeSetting(0,1);
      writeSetting(1,10);
    } catch (Exception e) {
      // do nothing; use default value
    } finally {
      closeStore();
    }
    return data;
  }

  /**
   * Changes one byte of the settings record by reading the record, deleting it and adding the
   * changed copy, creating the store if needed. Any exception is ignored.
   */
  private static void writeSetting(int index, int data) {
    try {
      settingsStore = RecordStore.openRecordStore("Settings",true);
      recordEnum = settingsStore.enumerateRecords(null,null,false);
      byte[] settings = new byte[3];
      if (recordEnum.hasNextElement()) {
        int recordId = recordEnum.nextRecordId();
        settings = settingsStore.getRecord(recordId);
        settingsStore.deleteRecord(recordId);
      } else {
        // A new store starts from three zero bytes, so settings not yet written read as 0.
        settings[0] = settings[1] = settings[2] = 0;
      }
      // Only the low byte is stored; the Messages entry keeps its value within one.
      settings[index] = (byte)data;
      settingsStore.addRecord(settings,0,settings.length);
    } catch (Exception e) {
      // do nothing
    } finally {
      closeStore();
    }
  }
}
