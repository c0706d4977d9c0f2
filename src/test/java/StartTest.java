/*
 * Starts the app and checks its first two screens: the StringItem parts of the splash, joined,
 * must carry the app's name and version, and the main menu must list exactly these seven entries
 * in this order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.Device;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void splashThenMainMenu() throws Exception {
        Device.start();
        StringBuilder splash = new StringBuilder();
        for (int i = 0; i < Device.splash.size(); i++) {
            if (Device.splash.get(i) instanceof javax.microedition.lcdui.StringItem s) {
                splash.append(s.getText());
            }
        }
        assertTrue(splash.toString().contains("EmailViewer 1.0.1"), splash.toString());
        String[] entries = {"Receive", "Send", "My Accounts", "Contacts", "About", "User's Guide", "Settings"};
        assertEquals(entries.length, Device.mainMenu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], Device.mainMenu.getString(i));
        }
    }
}
