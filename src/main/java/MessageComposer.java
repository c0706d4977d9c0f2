/*
 * Walks the user through writing and sending one mail. The user picks a sender account, then To,
 * Cc and Bcc recipients, then enters the subject and body, and Send hands the built message to a
 * ServerRequest. Each picker is an AddressBookStore that calls back into commandAction, and its
 * nextCommand creates the next step's picker. The pickers must be created in this order, because
 * later branches read earlier pickers' lists and selections. When Done arrives, the
 * ServerRequest's status chooses the result text.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.mail.client.EmailAddress;
import app.mail.client.MailMessage;

public class MessageComposer implements CommandListener {
  /**
   * Each picker is replaced by a fresh instance when a contact is added or its step is entered
   * again, so comparisons with d use the current recordList.
   */
  private AddressBookStore fromPicker, toPicker, ccPicker, bccPicker;
  private TextBox subjectBox, messageBox;
  private ServerRequest sender;
  private Form resultForm;
  /**
   * message supplies the prefilled subject, body, To and Cc; outgoingMessage is built only on Send
   * and is read again by the Done handler.
   */
  private MailMessage message, outgoingMessage;
  private Displayable parentScreen;
  private List parentList;

  MessageComposer(List parentList,
      MailMessage m, Displayable parentScreen) {
    this.parentList = parentList;
    this.parentScreen = parentScreen;
    // A null message becomes a blank MailMessage so the getters below can be called.
    if (m == null) {
      m = new MailMessage();
    }
    message = m;
    // prefill subject and body from the given message
    subjectBox = new TextBox("Subject", message.getSubject(), 1024, TextField.ANY);
    subjectBox.addCommand(EmailViewer.okCommand);
    subjectBox.addCommand(EmailViewer.backCommand);
    subjectBox.setCommandListener(this);

    messageBox = new TextBox("Message Text",message.getBody(), 1024, TextField.ANY);
    messageBox.setCommandListener(this);
    messageBox.addCommand(EmailViewer.sendCommand);
    messageBox.addCommand(EmailViewer.backCommand);

    fromPicker = new AddressBookStore(true,"From",this,parentScreen,null);
    // With exactly one account, the To picker is created straight away with parentScreen as its
    // return screen, and no From choice is made.
    if (fromPicker.recordList.size() == 1){
      toPicker = new AddressBookStore(false,"To",this,parentScreen,message.getTo());
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == EmailViewer.mainCommand) {
      EmailViewer.display.setCurrent(parentList);
    } else if (c == EmailViewer.doneCommand){
      resultForm = new Form("Result");
      resultForm.setCommandListener(this);
      resultForm.addCommand(EmailViewer.mainCommand);
      resultForm.addCommand(EmailViewer.backCommand);
      // sender is the ServerRequest made by the Send branch; a null status, "confirmed", "sent"
      // and any other value each give their own text.
      String status = sender.getStatus();
      String resultText;
      if (status == null){
        resultText = "This email message may not have been delivered due to an unexpected error.";
      } else if (status.equals("confirmed")){
        resultText = "Before this message can be delivered, we must confirm that your email address is valid. We have sent a confirmation message to "+outgoingMessage.getFrom().getName()+". Please see this confirmation message for details.";
      } else if (status.equals("sent")){
        String subject = outgoingMessage.getSubject();
        // A null subject is replaced so the text reads '', has been sent rather than containing
        // null.
        if (subject == null){
          subject = "";
        }
        resultText = "Your message, '"+subject+"'"+", has been sent.";
      } else {
        resultText = "Unknown status of sent message.";
      }
      resultForm.append(resultText);
      EmailViewer.display.setCurrent(resultForm);
    } else if (c == EmailViewer.addContactCommand){
      // Adding a contact rebuilds the current picker; To, Cc and Bcc pass their current selections
      // so that checked addresses survive the rebuild.
      if (d == fromPicker.recordList){
        fromPicker = new AddressBookStore(true, "From", this, parentList, null);
        if (fromPicker.recordList.size() == 1){
          toPicker = new AddressBookStore(false,"To",this,parentScreen,message.getTo());
        }
      } else if (d == toPicker.recordList) {
        Displayable returnTo;
        // The rebuilt To picker returns to parentScreen when there is exactly one account, and to
        // the From list otherwise.
        if (fromPicker.recordList.size() == 1){
          returnTo = parentScreen;
        } else {
          returnTo = fromPicker.recordList;
        }
        toPicker = new AddressBookStore(false, "To", this, returnTo, toPicker.getSelectedAddresses());
      } else if (d == ccPicker.recordList){
        ccPicker = new AddressBookStore(false,"Cc",this,toPicker.recordList,ccPicker.getSelectedAddresses());
      } else if (d == bccPicker.recordList){
        bccPicker = new AddressBookStore(false,"Bcc",this,ccPicker.recordList,bccPicker.getSelectedAddresses());
      }
    } else if (c == EmailViewer.backCommand){
      if (d == subjectBox){
        // Back from the subject returns to the last picker, Bcc.
        EmailViewer.display.setCurrent(bccPicker.recordList);
      } else if (d == messageBox){
        EmailViewer.display.setCurrent(subjectBox);
      } else if (d == resultForm){
        EmailViewer.display.setCurrent(messageBox);
      } else {
        EmailViewer.display.setCurrent(parentScreen);
      }
    } else if (c == fromPicker.nextCommand){
      toPicker = new AddressBookStore(false,"To",this,fromPicker.recordList,message.getTo());
    } else if (c == toPicker.nextCommand) {
      // A null selection means there is no To recipient, so the alert shows over the current
      // screen and the To picker stays in place.
      if (toPicker.getSelectedAddresses() == null){
        Alert alert = new Alert("Error","At least one 'To:' recipient required",null, AlertType.ERROR);
        EmailViewer.display.setCurrent(alert);
      } else {
        ccPicker = new AddressBookStore(false,"Cc",this,toPicker.recordList,message.getCc());
      }
    } else if (c == ccPicker.nextCommand){
      // Bcc starts empty rather than prefilled from message.
      bccPicker = new AddressBookStore(false,"Bcc",this,ccPicker.recordList,null);
    } else if (c == bccPicker.nextCommand){
      EmailViewer.display.setCurrent(subjectBox);
    } else if (c == EmailViewer.okCommand){
      EmailViewer.display.setCurrent(messageBox);
    } else if (c == EmailViewer.sendCommand){
      outgoingMessage = new MailMessage();
      String subject = subjectBox.getString();
      outgoingMessage.setSubject(subject);
      outgoingMessage.setTo(toPicker.getSelectedAddresses());
      outgoingMessage.setCc(ccPicker.getSelectedAddresses());
      outgoingMessage.setBcc(bccPicker.getSelectedAddresses());
      // This loads the chosen account into fromPicker's emailAddress and displayName, which the
      // next line reads, so the call must come first.
      fromPicker.loadSelectedRecord();
      outgoingMessage.setFrom(new EmailAddress(fromPicker.emailAddress,fromPicker.displayName));
      outgoingMessage.setBody(messageBox.getString());
      // messageBox is passed as the request's screen, and cookies are turned off for sending.
      sender = new ServerRequest(this,messageBox,ServerRequest.COOKIES_OFF);
      sender.sendMessage(outgoingMessage);
    }
  }
}
