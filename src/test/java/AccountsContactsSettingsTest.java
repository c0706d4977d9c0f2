import static org.junit.jupiter.api.Assertions.assertEquals;

import device.Device;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3 and 4: My Accounts, Contacts and Settings, on the MIDlet's record stores. */
class AccountsContactsSettingsTest {
    @BeforeEach
    void empty() throws Exception {
        Device.start();
        Device.clear("account");
        Device.clear("contact");
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /** The error alert's text, once it is dismissed. */
    static String error() {
        Alert alert = (Alert) Device.waitFor("the error alert", () -> Device.current() instanceof Alert a ? a : null);
        Device.access().commandAction(Alert.DISMISS_COMMAND, alert);
        return alert.getString();
    }

    /** Edit the only entry: its first field becomes the new name; then Delete it. */
    static void editThenDelete(String title, String newName) {
        Device.press("Edit");
        Form edit = (Form) Device.screen("Edit");
        ((TextField) edit.get(0)).setString(newName);
        Device.press("Save");
        assertEquals(newName, ((List) Device.screen(title)).getString(0));
        Device.press("Delete");
        Device.screen("Delete");
        Device.press("Delete");
        assertEquals(0, ((List) Device.screen(title)).size());
        Device.press("Back");
        Device.waitFor("the main menu", () -> Device.current() == Device.mainMenu);
    }

    @Test
    void myAccounts() throws Exception {
        Device.select("My Accounts");
        Device.screen("Accounts");
        Device.press("Add");
        Form add = (Form) Device.screen("Add");
        ((TextField) add.get(0)).setString("Home");
        ((TextField) add.get(1)).setString("me@example.test");
        ((TextField) add.get(4)).setString("me");
        Device.press("Add");
        assertEquals("POP / IMAP server must be entered.", error());
        Device.waitFor("the form again", () -> Device.current() == add);
        Device.press("Back");
        assertEquals(0, ((List) Device.screen("Accounts")).size());

        Device.add("My Accounts", 1, "Home", "me@example.test", "127.0.0.1:3143", "me", "secret");
        Device.select("My Accounts");
        assertEquals("Home", ((List) Device.screen("Accounts")).getString(0));
        editThenDelete("Accounts", "Work");
    }

    @Test
    void contacts() throws Exception {
        Device.select("Contacts");
        Device.screen("Contacts");
        Device.press("Add");
        Form add = (Form) Device.screen("Add");
        ((TextField) add.get(0)).setString("Ann");
        Device.press("Add");
        assertEquals("Email address must be entered.", error());
        Device.waitFor("the form again", () -> Device.current() == add);
        Device.press("Back");
        assertEquals(0, ((List) Device.screen("Contacts")).size());

        Device.add("Contacts", 0, "", "bob@example.test");
        Device.select("Contacts");
        assertEquals("bob@example.test", ((List) Device.screen("Contacts")).getString(0));
        editThenDelete("Contacts", "Bob");
    }

    @Test
    void settingsAreKept() throws Exception {
        Device.select("Settings");
        Device.screen("Settings");

        for (boolean on : new boolean[] {false, true}) {
            Device.select("Images");
            ((List) Device.screen("Images")).setSelectedIndex(0, on);
            Device.press("OK");
            Device.screen("Settings");
            Device.select("Images");
            assertEquals(on, ((List) Device.screen("Images")).isSelected(0));
            Device.press("Back");
            Device.screen("Settings");
        }

        for (boolean[] listing : new boolean[][] {{true, false}, {false, true}, {true, true}}) {
            Device.select("Listing");
            List show = (List) Device.screen("Show message");
            show.setSelectedFlags(listing);
            Device.press("OK");
            Device.screen("Settings");
            Device.select("Listing");
            show = (List) Device.screen("Show message");
            assertEquals(listing[0], show.isSelected(0));
            assertEquals(listing[1], show.isSelected(1));
            Device.press("Back");
            Device.screen("Settings");
        }

        for (String entry : new String[] {"25", "-", "0", "200"}) {
            Device.select("Messages");
            ((TextField) ((Form) Device.screen("Receive")).get(0)).setString(entry);
            Device.press("OK");
            Device.screen("Settings");
            Device.select("Messages");
            assertEquals("25", ((TextField) ((Form) Device.screen("Receive")).get(0)).getString());
            Device.press("Back");
            Device.screen("Settings");
        }
        Device.press("Back");
    }
}
