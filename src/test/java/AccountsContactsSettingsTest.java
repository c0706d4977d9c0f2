/*
 * Drives the accounts, contacts and settings screens through the Device helper, pressing commands
 * and filling fields as a user would. Each test starts the app with the account and contact stores
 * cleared, then checks what the screens show afterwards. addRefused and editThenDelete hold the
 * steps that the accounts and contacts tests share: addRefused leaves the list empty, and
 * editThenDelete expects the list to hold one entry and ends on the main menu. The settings test
 * sets each option, leaves its screen, reopens it and checks that the value was kept.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import device.Device;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** My Accounts, Contacts and Settings, on the MIDlet's record stores. */
class AccountsContactsSettingsTest {
    @BeforeEach
    void empty() throws Exception {
        // Clearing both stores before every test is what lets addRefused expect an empty list and
        // editThenDelete expect a single entry.
        Device.start();
        Device.clear("account");
        Device.clear("contact");
    }

    /** Add with only these fields filled: the error alert names the first empty one, and nothing is saved. */
    static void addRefused(String menuEntry, String title, String error, String... fields) {
        Device.select(menuEntry);
        Device.screen(title);
        Device.press("Add");
        Form add = (Form) Device.screen("Add");
        // Values go into the form's fields in order and the rest stay empty; with the two values
        // that myAccounts passes, the third field stays blank and the alert must name the server.
        for (int i = 0; i < fields.length; i++) {
            ((TextField) add.get(i)).setString(fields[i]);
        }
        Device.press("Add");
        // The alert is not current at once, so the test polls until the current screen is an
        // Alert.
        Alert alert = (Alert) Device.waitFor("the error alert", () -> Device.current() instanceof Alert a ? a : null);
        assertEquals(error, alert.getString());
        // The dismiss goes straight to the app's command handler; afterwards the very same form
        // instance must be current again, not a new one.
        Device.access().commandAction(Alert.DISMISS_COMMAND, alert);
        Device.waitFor("the form again", () -> Device.current() == add);
        Device.press("Back");
        // An empty list shows that the refused add stored nothing.
        assertEquals(0, ((List) Device.screen(title)).size());
    }

    /** Edit the only entry: its first field becomes the new name; then Delete it. */
    static void editThenDelete(String title, String newName) {
        // Edit acts on the list as the caller left it, which in both tests holds just one entry.
        Device.press("Edit");
        Form edit = (Form) Device.screen("Edit");
        ((TextField) edit.get(0)).setString(newName);
        Device.press("Save");
        // The edited first field is what the list shows, so the new name appears at index 0.
        assertEquals(newName, ((List) Device.screen(title)).getString(0));
        // The first Delete only opens a confirmation screen titled Delete; the second press, on
        // that screen, removes the entry.
        Device.press("Delete");
        Device.screen("Delete");
        Device.press("Delete");
        assertEquals(0, ((List) Device.screen(title)).size());
        Device.press("Back");
        Device.waitFor("the main menu", () -> Device.current() == Device.mainMenu);
    }

    @Test
    void myAccounts() throws Exception {
        // An account with only a name and an address filled in is refused for its missing server.
        addRefused("My Accounts", "Accounts", "POP / IMAP server must be entered.", "Home", "me@example.test");

        // Device.add fills in and saves a whole account in one call; the list then shows its name.
        Device.add("My Accounts", 1, "Home", "me@example.test", "127.0.0.1:3143", "me", "secret");
        Device.select("My Accounts");
        assertEquals("Home", ((List) Device.screen("Accounts")).getString(0));
        editThenDelete("Accounts", "Work");
    }

    @Test
    void contacts() throws Exception {
        // A contact with a name but no address is refused, so the address is the required field.
        addRefused("Contacts", "Contacts", "Email address must be entered.", "Ann");

        // The name is left empty, and the assertion below expects the list to show the address in
        // its place.
        Device.add("Contacts", 0, "", "bob@example.test");
        Device.select("Contacts");
        assertEquals("bob@example.test", ((List) Device.screen("Contacts")).getString(0));
        editThenDelete("Contacts", "Bob");
    }

    @Test
    void settingsAreKept() throws Exception {
        Device.select("Settings");
        Device.screen("Settings");

        // Images is set off, then on, and the screen is reopened each time so the value is read
        // back from a freshly shown screen.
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

        // Three of the four flag pairs for the two Listing options are tried, and each pair must
        // come back exactly.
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

        // 25 is stored first; then a dash, zero and 200 are each entered, and each must leave 25
        // in place, so all three are refused and the earlier value is kept.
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
