/*
 * Tests the browser canvas against a local HttpServer that is started once for the class. The
 * fixed pages come from PAGES, /pic.png returns a 4 by 4 PNG, /slow answers after three seconds,
 * /echo records the last form submission in received, and any other path returns a page whose
 * title and body are the path without its slash. Each test starts the app, opens About and
 * navigates that same BrowserCanvas from there. loaded polls until a page with the wanted title is
 * fully laid out, and type and choose work form fields with FIRE and the screen it opens.
 */
package app.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import device.Device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** About, User's Guide and browsing, through the gateway stand-in. */
class BrowseTest {
    /**
     * Shared by every test: started in serve and stopped in stop.
     */
    static HttpServer pages;
    /**
     * The loopback scheme, host and the port chosen at start; tests append paths to it.
     */
    static String base;
    /** What the last form submission sent: method, then query or body. */
    static volatile String received;

    /**
     * /form holds two forms: a GET form with one field of each kind, ending in a named submit, and
     * a form that posts to the relative action echo and has an unnamed submit. /map pairs an image
     * map with an in-page anchor. /odd holds the markup checked by
     * oddFormMarkupStillLaysOutAndSubmits.
     */
    static final Map<String, String> PAGES = Map.of(
        "/form", "<html><head><title>form</title></head><body><form action=\"/echo\">"
            + "<input name=\"t\" size=\"4\"><input type=\"password\" name=\"p\" size=\"4\">"
            + "<textarea name=\"ta\" rows=\"1\" cols=\"4\"></textarea>"
            + "<input type=\"checkbox\" name=\"c\" value=\"yes\"><input type=\"radio\" name=\"r\" value=\"1\" checked>"
            + "<input type=\"radio\" name=\"r\" value=\"2\"><select name=\"s\"><option>one</option>"
            + "<option value=\"2\">two</option></select><select name=\"m\" multiple><option>A</option>"
            + "<option>B</option><option>C</option></select><input type=\"hidden\" name=\"h\" value=\"hv\">"
            + "<input type=\"submit\" name=\"go\" value=\"Go\"></form>"
            + "<form action=\"echo\" method=\"post\"><input name=\"q\" size=\"4\"><input type=\"submit\"></form></body></html>",
        "/img", "<html><head><title>img</title></head><body><img src=\"pic.png\" width=\"10\" height=\"8\"></body></html>",
        "/map", "<html><head><title>map</title></head><body><map name=\"m\">"
            + "<area shape=\"rect\" coords=\"0,0,9,19\" href=\"/left\"><area shape=\"circle\" coords=\"15,10,4\" href=\"/right\">"
            + "</map><img src=\"/pic.png\" width=\"20\" height=\"20\" usemap=\"#m\"><br><a href=\"#end\">jump</a>"
            + "<p>text</p><a name=\"end\">end</a></body></html>",
        "/odd", "<html><head><title>odd</title></head><body><form action=\"/echo\"></select>"
            + "<input type=\"radio\" value=\"a\"><input type=\"radio\" name=\"r\" value=\"b\">"
            + "<input type=\"image\" name=\"go\" alt=\"Go\">after<textarea name=\"ta\" rows=\"1\" cols=\"4\">");

    @BeforeAll
    static void serve() throws Exception {
        // A blank 4 by 4 image is encoded as PNG once, and every request for /pic.png gets those
        // same bytes.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which base reads back from the bound address
        // after start.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/pic.png")) {
                body = png.toByteArray();
            } else {
                // The stop test presses Stop while this delay runs and then waits four seconds,
                // which is past its end.
                if (path.equals("/slow")) {
                    sleep(3000);
                } else if (path.equals("/echo")) {
                    // A GET query is recorded raw, still URL-encoded, and a POST body is recorded
                    // as sent, so the posted form gives "POST q=posted".
                    received = ex.getRequestMethod() + " " + (ex.getRequestMethod().equals("GET")
                        ? ex.getRequestURI().getRawQuery() : new String(ex.getRequestBody().readAllBytes()));
                }
                // /echo and /slow also fall through to this default page, so after a submission
                // the page is titled echo, and /other gives a page titled and reading other.
                String title = path.substring(1);
                body = PAGES.getOrDefault(path, "<html><head><title>" + title + "</title></head><body>"
                    + title + "</body></html>").getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        pages.start();
        base = "http://127.0.0.1:" + pages.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        pages.stop(0);
    }

    @BeforeEach
    void mainMenu() throws Exception {
        // Every test begins from a fresh start on the main menu.
        Device.start();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the canvas has laid out the page with this title. */
    static BrowserCanvas loaded(String title) {
        // A page counts as loaded only when its title matches and the private statusText field
        // holds the MSG_DONE object itself, compared with == and not equals; reflection is needed
        // because the field is private.
        return Device.waitFor("page " + title, () -> {
            if (Device.current() instanceof BrowserCanvas canvas && title.equals(canvas.title)) {
                try {
                    Field status = BrowserCanvas.class.getDeclaredField("statusText");
                    status.setAccessible(true);
                    return status.get(canvas) == BrowserCanvas.MSG_DONE ? canvas : null;
                } catch (ReflectiveOperationException e) {
                    // Rethrown unchecked so that the lambda can throw it.
                    throw new IllegalStateException(e);
                }
            }
            return null;
        });
    }

    /** Opens About from the main menu, then the given page in the same browser. */
    static BrowserCanvas open(String path) {
        Device.select("About");
        // About's title is fixed; navigate is called straight on the canvas, and every page here
        // is titled with its path minus the slash.
        loaded("About EmailViewer").navigate(base + path);
        return loaded(path.substring(1));
    }

    /** FIRE on the current field, then types into the TextBox it opens. */
    static void type(String text) {
        // FIRE on a text field opens a TextBox; OK returns to the canvas, and the helper waits for
        // that before the next key.
        Device.key(Canvas.FIRE);
        TextBox box = (TextBox) Device.waitFor("a text box", () -> Device.current() instanceof TextBox t ? t : null);
        box.setString(text);
        Device.press("OK");
        Device.waitFor("the page", () -> Device.current() instanceof BrowserCanvas);
    }

    /** FIRE on the current select, then picks these options in the List it opens. */
    static void choose(int... indexes) {
        // Each index is added to the selection, so in a multiple list choose(0, 2) picks the first
        // and third options.
        Device.key(Canvas.FIRE);
        List list = (List) Device.waitFor("a list", () -> Device.current() instanceof List l ? l : null);
        for (int i : indexes) {
            list.setSelectedIndex(i, true);
        }
        Device.press("OK");
        Device.waitFor("the page", () -> Device.current() instanceof BrowserCanvas);
    }

    @Test
    void aboutLinkToGuideAndBack() {
        Device.select("About");
        BrowserCanvas canvas = loaded("About EmailViewer");
        assertEquals("http://www.samplesoft.example/ev/", canvas.getBaseUrl());
        // FIRE follows About's first link, to the guide, and the base URL changes with the page.
        Device.key(Canvas.FIRE);
        loaded("EmailViewer User's Guide");
        assertEquals("http://www.samplesoft.example/ev/guide/", canvas.getBaseUrl());
        // Back goes to the previous page; from About a second Back leaves the browser for the main
        // menu.
        Device.press("Back");
        loaded("About EmailViewer");
        Device.press("Back");
        Device.waitFor("the main menu", () -> Device.current() == Device.mainMenu);
    }

    @Test
    void formFieldsAreSubmittedByGetAndPost() {
        // Focus starts on t, and each DOWN moves to the next field in document order: t, p, ta,
        // the checkbox (FIRE ticks it), radio 1, radio 2 (FIRE selects it), select s, select m,
        // then the submit, so the hidden field gets no focus.
        open("/form");
        type("hi there");
        Device.key(Canvas.DOWN);
        type("pw");
        Device.key(Canvas.DOWN);
        type("area");
        Device.key(Canvas.DOWN);
        Device.key(Canvas.FIRE);
        Device.key(Canvas.DOWN);
        Device.key(Canvas.DOWN);
        Device.key(Canvas.FIRE);
        Device.key(Canvas.DOWN);
        choose(1);
        Device.key(Canvas.DOWN);
        choose(0, 2);
        Device.key(Canvas.DOWN);
        Device.key(Canvas.FIRE);
        BrowserCanvas canvas = loaded("echo");
        // Spaces become +; s sends 2 because its second option has value 2; m has no values, so
        // the option texts A and C are sent; the hidden field is sent as it is, and the named
        // submit adds go=Go.
        assertEquals("GET t=hi+there&p=pw&ta=area&c=yes&r=2&s=2&m=A&m=C&h=hv&go=Go", received);
        // The GET result stays in history: other, Back to echo, Back to form.
        canvas.navigate(base + "/other");
        loaded("other");
        Device.press("Back");
        loaded("echo");
        Device.press("Back");
        loaded("form");
        // Nine DOWNs pass the nine focusable items of the first form (t, p, ta, c, two radios, s,
        // m and go) and reach q.
        for (int i = 0; i < 9; i++) {
            Device.key(Canvas.DOWN);
        }
        type("posted");
        Device.key(Canvas.DOWN);
        // DOWN, then FIRE on the unnamed submit, which adds nothing to the body.
        Device.key(Canvas.FIRE);
        loaded("echo");
        // The relative action echo resolves against /form's URL to /echo, and method post puts q
        // in the body.
        assertEquals("POST q=posted", received);
        assertEquals(base + "/echo", canvas.getBaseUrl());
        canvas.navigate(base + "/other");
        loaded("other");
        // received is cleared before Back, so the next assertion shows that going back sent the
        // POST again.
        received = null;
        Device.press("Back");
        loaded("echo");
        assertEquals("POST q=posted", received);
    }

    @Test
    void imagesFollowTheImagesSetting() throws Exception {
        // Images are keyed by their source plus #width,height from the img tag, here pic.png#10,8;
        // with Images off, resources stays null.
        assertNotNull(open("/img").resources.get("pic.png#10,8"));
        // Restored in finally so that later tests run with images on.
        setImages(false);
        try {
            assertNull(open("/img").resources);
        } finally {
            setImages(true);
        }
    }

    static void setImages(boolean on) throws Exception {
        // Starts over so that Settings is reached from the main menu, whatever screen the test was
        // on.
        Device.start();
        Device.select("Settings");
        Device.screen("Settings");
        Device.select("Images");
        List images = (List) Device.screen("Images");
        images.setSelectedIndex(0, on);
        Device.press("OK");
        Device.screen("Settings");
        Device.press("Back");
        Device.waitFor("the main menu", () -> Device.current() == Device.mainMenu);
    }

    @Test
    void stopLeavesASlowPageUnloadedAndAnUnreachablePageShowsTheError() {
        Device.select("About");
        BrowserCanvas canvas = loaded("About EmailViewer");
        // Stop is pressed before /slow answers; four seconds later the reply has come and gone,
        // yet the title is null and the browser is still current.
        canvas.navigate(base + "/slow");
        Device.press("Stop");
        sleep(4000);
        assertNull(canvas.title);
        assertTrue(Device.current() instanceof BrowserCanvas);

        // Nothing normally listens on port 1, so the load fails and an Alert titled Error appears.
        canvas.navigate("http://127.0.0.1:1/");
        Alert alert = (Alert) Device.waitFor("the error", () -> Device.current() instanceof Alert a ? a : null);
        assertEquals("Error", alert.getTitle());
    }

    @Test
    void imageMapAreasPointerPressesAndAnchors() {
        open("/map");
        // Focus starts on the first map area, the rectangle, so FIRE follows /left.
        Device.key(Canvas.FIRE);
        loaded("left");
        Device.press("Back");
        loaded("map");
        // The point (16, 11) lies outside the rectangle, which spans x 0 to 9, and about 1.4 from
        // the circle's centre (15, 10), within its radius of 4, so the press follows /right.
        Device.access().pointerPressed(16, 11);
        loaded("right");
        Device.press("Back");
        BrowserCanvas canvas = loaded("map");
        // Two DOWNs pass the circle area and reach the #end link; FIRE stays on the page, and the
        // base URL gains the fragment.
        Device.key(Canvas.DOWN);
        Device.key(Canvas.DOWN);
        Device.key(Canvas.FIRE);
        Device.waitFor("the anchor", () -> canvas.getBaseUrl().endsWith("/map#end"));
    }

    /** A stray end tag, an unnamed radio button, an image input's alt text and an unclosed textarea. */
    @Test
    void oddFormMarkupStillLaysOutAndSubmits() throws Exception {
        BrowserCanvas canvas = open("/odd");
        // lines is private, so reflection reads the laid-out items, and the TextItems are kept in
        // layout order.
        Field lines = BrowserCanvas.class.getDeclaredField("lines");
        lines.setAccessible(true);
        java.util.List<TextItem> texts = new java.util.ArrayList<>();
        for (Object item : (java.util.Vector<?>) lines.get(canvas)) {
            if (item instanceof TextItem text) {
                texts.add(text);
            }
        }
        // x of the second item = x of the first + its width + 1, so both items share a line with
        // one pixel between them.
        assertEquals(texts.get(0).x + texts.get(0).getWidth() + 1, texts.get(1).x); // "after" follows "Go"
        // Focus order is the unnamed radio, the named radio b, the image input and the textarea:
        // FIRE, DOWN, FIRE selects b, two DOWNs reach the textarea, and UP then FIRE submits
        // through the image input.
        Device.key(Canvas.FIRE);
        Device.key(Canvas.DOWN);
        Device.key(Canvas.FIRE);
        Device.key(Canvas.DOWN);
        Device.key(Canvas.DOWN);
        type("text");
        Device.key(Canvas.UP);
        Device.key(Canvas.FIRE);
        loaded("echo");
        // The unnamed radio sends nothing, the image input sends go.x and go.y as 0, and the
        // unclosed textarea still sends its text; the order follows the document.
        assertEquals("GET r=b&go.x=0&go.y=0&ta=text", received);
    }
}
