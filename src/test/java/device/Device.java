package device;

import static org.junit.jupiter.api.Assertions.fail;

import gateway.Gateway;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs EmailViewer in MicroEmulator once per JVM, behind the gateway stand-in, and works it as its user does. */
public final class Device {
    /** The splash screen, as EmailViewer first showed it. */
    public static Form splash;

    /** The main menu, as OK on the splash showed it. */
    public static List mainMenu;

    /** The screen that the last command was given on. */
    private static Displayable pressedOn;

    private Device() {
    }

    /** Starts the gateway and the MIDlet the first time, and shows the main menu. */
    public static synchronized void start() throws Exception {
        // The emulator and gateway start only once per JVM. Later calls only bring back the main
        // menu, so each test starts there.
        if (mainMenu == null) {
            // Port 0 lets the system pick a free port. Both server properties point at the same
            // plain HTTP address.
            Gateway gateway = new Gateway(0, new File("stubs/site"));
            String url = "http://127.0.0.1:" + gateway.port() + "/Web";
            System.setProperty("emailviewer.server", url);
            System.setProperty("emailviewer.secureServer", url);
            Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "EmailViewer"}));
            // The thread is a daemon, so the running emulator does not keep the JVM alive after
            // the tests.
            host.setDaemon(true);
            host.start();
            // The null checks come first because access() would throw before the MIDlet has
            // started.
            splash = (Form) waitFor("the splash", () -> MIDletBridge.getMIDletAccess() == null
                || access() == null ? null : current() instanceof Form ? current() : null);
            press("OK");
            mainMenu = (List) screen("Main");
        }
        access().setCurrent(mainMenu);
        waitFor("the main menu", () -> current() == mainMenu);
    }

    public static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return access().getCurrent();
    }

    /** Waits for a screen with this title, other than the one the last command was given on. */
    public static Displayable screen(String title) {
        // The screen last pressed on is left out, so a title it shares with the next screen can't
        // end the wait before the switch.
        return waitFor("a screen titled " + title, () -> {
            Displayable d = current();
            return d != null && d != pressedOn && title.equals(d.getTitle()) ? d : null;
        });
    }

    /** Deletes a record store, so that a test starts without accounts or contacts. */
    public static void clear(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreException e) {
            // there was none
        }
    }

    /** Adds an entry through My Accounts or Contacts: its text fields in order, and the protocol. */
    public static void add(String menuEntry, int protocol, String... fields) throws Exception {
        start();
        String title = menuEntry.equals("Contacts") ? "Contacts" : "Accounts";
        select(menuEntry);
        screen(title);
        press("Add");
        Form form = (Form) screen("Add");
        int field = 0;
        for (int i = 0; i < form.size(); i++) {
            // Text fields take the given values in form order, and every other item is taken to be
            // the protocol choice. Fewer values than text fields throws.
            if (form.get(i) instanceof TextField text) {
                text.setString(fields[field++]);
            } else {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(protocol, true);
            }
        }
        press("Add");
        screen(title);
        press("Back");
        waitFor("the main menu", () -> current() == mainMenu);
    }

    /** Presses the command with this label on the current screen. */
    public static void press(String label) {
        Displayable d = current();
        // This is recorded before the command runs, so the following screen() waits for a
        // different screen.
        pressedOn = d;
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                access().commandAction((Command) c, d);
                return;
            }
        }
        fail("no " + label + " command on " + d.getTitle());
    }

    /** Picks an entry of the current list, as the select key does. */
    public static void select(String entry) {
        List list = (List) current();
        pressedOn = list;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no " + entry + " in " + list.getTitle());
    }

    /** Presses a game key (Canvas.FIRE, UP, ...) on the current canvas. */
    public static void key(int gameAction) {
        access().keyPressed(((Canvas) current()).getKeyCode(gameAction));
    }

    /** The commands on a screen. */
    public static Vector<?> commands(Displayable d) {
        try {
            // getCommands is not public, so it is reached through reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to 20 s for a value that is neither null nor false. */
    public static <T> T waitFor(String what, Supplier<T> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            // Boolean.FALSE counts as not ready, so a boolean condition can be polled as well as a
            // screen.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and leads to the failure below.
                break;
            }
        }
        // fail always throws. The return only gives the method its type.
        return fail("timed out waiting for " + what + "; showing " + current());
    }
}
