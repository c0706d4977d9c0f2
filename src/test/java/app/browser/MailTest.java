/*
 * Tests receiving, replying and sending mail against a GreenMail server that runs SMTP, POP3 and
 * IMAP for the whole class, with one user. Each test starts the app with the account and contact
 * stores and all mailboxes emptied. It then delivers mail over SMTP with deliver, adds an account
 * with annAccount and drives the screens through the Device helper. entries, text and pageText
 * turn a List, a Form of StringItems, or the canvas's private laid-out lines into strings for the
 * assertions. The last test swaps the mail gateway for a local HttpServer through the
 * emailviewer.server property and puts the property back afterwards.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import device.Device;

import jakarta.mail.Message;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Receive, Reply and Send, through the gateway stand-in and GreenMail. */
class MailTest {
    static GreenMail mail;

    @BeforeAll
    static void startMail() {
        // ServerSetupTest.SMTP_POP3_IMAP runs the three protocols on GreenMail's test ports: POP3
        // on 3110 and IMAP on 3143, which the accounts below point at.
        mail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
        mail.start();
        // The user's login name differs from its address, and accounts here sign in with that
        // login.
        mail.setUser("ann@example.test", "ann", "pw");
    }

    @AfterAll
    static void stopMail() {
        mail.stop();
    }

    @BeforeEach
    void empty() throws Exception {
        Device.start();
        Device.clear("account");
        Device.clear("contact");
        // Emptying the mailboxes means each test sees only the messages it delivers itself.
        mail.purgeEmailFromAllMailboxes();
    }

    static void deliver(String subject, String to, String cc) throws Exception {
        // The session comes from GreenMail's SMTP test setup, so Transport.send delivers to this
        // server, into the mailbox of each To and Cc address.
        MimeMessage m = new MimeMessage(GreenMailUtil.getSession(ServerSetupTest.SMTP));
        m.setFrom(new InternetAddress("bob@example.test", "Bob"));
        // to and cc are comma-separated lists; the empty string that replyAndReplyAll passes
        // leaves no To address.
        m.setRecipients(Message.RecipientType.TO, to);
        m.setRecipients(Message.RecipientType.CC, cc);
        m.setSubject(subject);
        // The two-line body lets Open check the text, which pageText shows with the break turned
        // into a space.
        m.setText("Text of " + subject + "\nsecond line");
        Transport.send(m);
    }

    static void annAccount(int protocol, String server, String password) throws Exception {
        // The protocol index is passed through unchanged; tests pair 0 with the POP3 port and 1
        // with the IMAP port.
        Device.add("My Accounts", protocol, "Ann", "ann@example.test", server, "ann", password);
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** The text that the canvas laid out. */
    static String pageText(BrowserCanvas canvas) throws Exception {
        // Takes only the TextItem entries of the private lines vector, reads each one's private
        // text by reflection and joins them with single spaces, so items and line breaks each
        // become one space.
        Field lines = BrowserCanvas.class.getDeclaredField("lines");
        Field text = TextItem.class.getDeclaredField("text");
        lines.setAccessible(true);
        text.setAccessible(true);
        StringBuilder out = new StringBuilder();
        for (Object item : (Vector<?>) lines.get(canvas)) {
            if (item instanceof TextItem) {
                out.append(text.get(item)).append(' ');
            }
        }
        return out.toString();
    }

    static void settings(String entry) {
        Device.select("Settings");
        Device.screen("Settings");
        Device.select(entry);
    }

    @Test
    void receiveOverPop3PagesDetailsOpensAndDeletes() throws Exception {
        for (String subject : new String[] {"one", "two", "three"}) {
            deliver(subject, "ann@example.test", "carl@example.test");
        }
        settings("Messages");
        ((TextField) ((Form) Device.screen("Receive")).get(0)).setString("2");
        Device.press("OK");
        Device.screen("Settings");
        Device.select("Listing");
        ((List) Device.screen("Show message")).setSelectedFlags(new boolean[] {true, true});
        Device.press("OK");
        Device.screen("Settings");
        Device.press("Back");
        annAccount(0, "127.0.0.1:3110", "pw");

        Device.select("Receive");
        List first = (List) Device.screen("Messages");
        // Newest first: three and two, then one on the next page, and a further Next reports that
        // there is no more data.
        assertArrayEquals(new String[] {"[New] Bob\nthree", "[New] Bob\ntwo"}, entries(first));
        Device.press("Next");
        assertArrayEquals(new String[] {"[New] Bob\none"}, entries((List) Device.screen("Messages")));
        Device.press("Next");
        assertEquals("No further data to display", text((Form) Device.screen("Result")));
        // Back from the result returns to the second page, and a second Back to the first page,
        // which must list the same entries again.
        Device.press("Back");
        Device.screen("Messages");
        Device.press("Back");
        List list = (List) Device.screen("Messages");
        assertArrayEquals(entries(first), entries(list));

        // Index 1 is two; Details shows each address with its display name in parentheses, or the
        // address again when there is no name, as for the Cc address.
        list.setSelectedIndex(1, true);
        Device.press("Details");
        String details = text((Form) Device.screen("Details"));
        for (String line : new String[] {"From: bob@example.test (Bob)", "To: ann@example.test (ann@example.test)",
            "Cc: carl@example.test (carl@example.test)", "Subject: two", "Date: "}) {
            assertTrue(details.contains(line), details);
        }
        Device.press("Back");
        Device.waitFor("the list", () -> Device.current() == list);

        // Index 0 opens three in the browser canvas, which titles the page with the subject.
        list.setSelectedIndex(0, true);
        Device.press("Open");
        BrowserCanvas message = BrowseTest.loaded("three");
        assertTrue(pageText(message).contains("Text of three second line"), pageText(message));
        Device.press("Delete");
        assertEquals("This message has been deleted.", text((Form) Device.screen("Result")));
        Device.press("Back"); // the list as the server has it now
        // With three deleted, the refreshed first page holds two and one.
        assertArrayEquals(new String[] {"[New] Bob\ntwo", "[New] Bob\none"}, entries((List) Device.screen("Messages")));
        Device.press("Back");
        Device.waitFor("the main menu", () -> Device.current() == Device.mainMenu);
    }

    @Test
    void receiveOverImapListsFoldersThenMessages() throws Exception {
        deliver("hello", "ann@example.test", "carl@example.test");
        annAccount(1, "127.0.0.1:3143", "pw");
        Device.select("Receive");
        // Over IMAP the first screen lists folders, and this account has only INBOX.
        assertArrayEquals(new String[] {"INBOX"}, entries((List) Device.screen("Folders")));
        Device.press("Open");
        List messages = (List) Device.screen("Messages");
        // Only the status prefix and the subject at the end are checked.
        assertTrue(messages.getString(0).startsWith("[New] "), messages.getString(0));
        assertTrue(messages.getString(0).endsWith("hello"), messages.getString(0));
    }

    @Test
    void accountListFirstAndErrorsOnTheResultForm() throws Exception {
        deliver("hello", "ann@example.test", "carl@example.test");
        annAccount(0, "127.0.0.1:3110", "pw");
        // With three accounts, Receive asks for one first: Wrong has a bad password, and Down
        // points at port 1, where nothing normally listens.
        Device.add("My Accounts", 0, "Wrong", "ann@example.test", "127.0.0.1:3110", "ann", "bad");
        Device.add("My Accounts", 0, "Down", "ann@example.test", "127.0.0.1:1", "ann", "pw");
        Device.select("Receive");
        Device.screen("Account");
        Device.select("Wrong");
        String refused = text((Form) Device.screen("Result"));
        // Errors land on the Result form, and only a fragment of the wording is checked: auth in
        // any case, and connect.
        assertTrue(refused.toLowerCase().contains("auth"), refused);
        Device.press("Back");
        Device.screen("Account");
        Device.select("Down");
        String down = text((Form) Device.screen("Result"));
        assertTrue(down.contains("connect"), down);
        Device.press("Back");
        Device.screen("Account");
        Device.select("Ann");
        assertTrue(((List) Device.screen("Messages")).getString(0).endsWith("hello"));
    }

    /** Opens the only message and replies with this command; returns the To list. */
    static List reply(String command) throws Exception {
        // With a single account and a single message, Receive shows the message list at once and
        // Open opens its first entry.
        Device.select("Receive");
        Device.screen("Messages");
        Device.press("Open");
        BrowseTest.loaded("hello");
        Device.press(command);
        return (List) Device.screen("To");
    }

    static ArrayList<String> chosen(List list) {
        ArrayList<String> chosen = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.isSelected(i)) {
                chosen.add(list.getString(i));
            }
        }
        return chosen;
    }

    @Test
    void replyAndReplyAll() throws Exception {
        deliver("hello", "ann@example.test, dave@example.test", "carl@example.test");
        annAccount(0, "127.0.0.1:3110", "pw");
        // Reply selects only the sender, shown by its contact name, then steps through Cc and Bcc
        // to a subject prefixed with Re:.
        assertEquals(java.util.List.of("Bob"), chosen(reply("Reply")));
        Device.press("Next");
        Device.screen("Cc");
        Device.press("Next");
        Device.screen("Bcc");
        Device.press("Next");
        assertEquals("Re: hello", ((TextBox) Device.screen("Subject")).getString());

        // A fresh start between replies returns to the main menu before the next reply.
        Device.start();
        // Reply All keeps the sender and each To address except the account's own, and the Cc
        // address comes up chosen on the Cc list.
        assertEquals(java.util.List.of("Bob", "dave@example.test"), chosen(reply("Reply All")));
        Device.press("Next");
        assertEquals(java.util.List.of("carl@example.test"), chosen((List) Device.screen("Cc")));

        Device.start();
        Device.select("Contacts");
        java.util.List<String> contacts = java.util.List.of(entries((List) Device.screen("Contacts")));
        // The addresses met in the replies have become contacts; only membership is checked, not
        // order.
        assertTrue(contacts.containsAll(java.util.List.of("Bob", "carl@example.test", "dave@example.test")), contacts.toString());

        mail.purgeEmailFromAllMailboxes(); // Ann only in Cc: every To address stays
        deliver("hello", "dave@example.test, erin@example.test", "ann@example.test");
        Device.start();
        // The second To address is kept along with the first, and the account's own address, which
        // sat in Cc, does not appear.
        assertEquals(java.util.List.of("Bob", "dave@example.test", "erin@example.test"), chosen(reply("Reply All")));
        mail.purgeEmailFromAllMailboxes(); // no To header at all
        deliver("hello", "", "ann@example.test");
        Device.start();
        assertEquals(java.util.List.of("Bob"), chosen(reply("Reply All")));
    }

    @Test
    void sendNeedsARecipientThenDelivers() throws Exception {
        annAccount(0, "127.0.0.1:3110", "pw");
        // Contacts are added in a known order, so To, Cc and Bcc below pick them by index 0, 1 and
        // 2.
        for (String contact : new String[] {"ann", "carl", "dave"}) {
            Device.add("Contacts", 0, "", contact + "@example.test");
        }
        Device.select("Send");
        List to = (List) Device.screen("To");
        // Next with no To recipient chosen brings up an alert, and dismissing it must return to
        // the same To list.
        Device.press("Next");
        Alert alert = (Alert) Device.waitFor("the error", () -> Device.current() instanceof Alert a ? a : null);
        assertEquals("At least one 'To:' recipient required", alert.getString());
        Device.access().commandAction(Alert.DISMISS_COMMAND, alert);
        Device.waitFor("the To list", () -> Device.current() == to);
        to.setSelectedIndex(0, true);
        Device.press("Next");
        ((List) Device.screen("Cc")).setSelectedIndex(1, true);
        Device.press("Next");
        ((List) Device.screen("Bcc")).setSelectedIndex(2, true);
        Device.press("Next");
        ((TextBox) Device.screen("Subject")).setString("Hi there");
        Device.press("OK");
        ((TextBox) Device.screen("Message Text")).setString("Body text\nsecond line");
        Device.press("Send");
        assertEquals("Your message, 'Hi there', has been sent.", text((Form) Device.screen("Result")));

        assertTrue(mail.waitForIncomingEmail(5000, 3)); // To, Cc and Bcc
        // The Cc recipient's copy is checked: the body's newline arrives as CRLF, and From and To
        // carry the account's address and the first contact.
        MimeMessage got = mail.getReceivedMessagesForDomain("carl@example.test")[0];
        assertEquals("Hi there", got.getSubject());
        assertEquals("Body text\r\nsecond line", GreenMailUtil.getBody(got).trim());
        assertEquals("ann@example.test", ((InternetAddress) got.getFrom()[0]).getAddress());
        assertEquals("ann@example.test", got.getHeader("To", ","));
        assertEquals("carl@example.test", got.getHeader("Cc", ","));
    }

    /** A gateway whose mail replies break off: a summary with no closing tag, a send with no reply. */
    @Test
    void cutOffRepliesEndTheirScreens() throws Exception {
        // A local server in place of the gateway: a request containing mailto: gets an empty body,
        // and any other request gets a message list cut off before its closing tags.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The first entry has an empty From, and the second entry never closes, nor does the
            // reply.
            byte[] body = (request.contains("mailto:") ? "" : "<reply num=\"2\" folder=\"INBOX\">"
                + "<entry num=\"2\"><From></From><Subject>first</Subject></entry>"
                + "<entry num=\"1\"><From>bob@example.test,Bob</From><Subject>second</Subject>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/reqwireless-email");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        gateway.start();
        // The previous value is saved here and put back in finally, so later tests reach the usual
        // gateway again.
        String server = System.getProperty("emailviewer.server");
        System.setProperty("emailviewer.server", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/Web");
        try {
            annAccount(0, "127.0.0.1:3110", "pw");
            Device.add("Contacts", 0, "", "carl@example.test");
            Device.select("Receive");
            String[] entries = entries((List) Device.screen("Messages"));
            // Both entries are listed even though the reply breaks off.
            assertEquals(2, entries.length);
            assertTrue(entries[0].endsWith("first") && entries[1].endsWith("second"), String.join("|", entries));

            Device.start();
            Device.select("Send");
            ((List) Device.screen("To")).setSelectedIndex(0, true);
            Device.press("Next");
            Device.screen("Cc");
            Device.press("Next");
            Device.screen("Bcc");
            Device.press("Next");
            Device.screen("Subject");
            Device.press("OK");
            Device.screen("Message Text");
            Device.press("Send");
            // An empty reply to a send ends on the Result form with the general failure text.
            assertEquals("This email message may not have been delivered due to an unexpected error.",
                text((Form) Device.screen("Result")));
        } finally {
            System.setProperty("emailviewer.server", server);
            gateway.stop(0);
        }
    }
}
