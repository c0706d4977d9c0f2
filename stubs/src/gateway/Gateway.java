/*
 * Stand-in for EmailViewer's gateway server, which can't be had here. The MIDlet sends every page
 * and every mail command as one XML POST to this server (ServerRequest's server URL, "/Web"); it
 * fetches the web page, or talks to the POP3/IMAP/SMTP server with Jakarta Mail, and answers in
 * the form that PageLoader and MailClient read. stubs/site/HOST/ stands in for sites this machine
 * can't reach. Usage: Gateway PORT SITE_FOLDER; -Dgateway.smtp=HOST:PORT names the SMTP server.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Gateway {
    /** The content type that MailClient.loadStream takes mail answers in. */
    static final String MAIL_TYPE = "application/reqwireless-email";

    private static final Pattern IMAGE_TAG = Pattern.compile("<(?:img|input)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

    private final HttpServer server;
    private final File site;

    public Gateway(int port, File site) throws IOException {
        this.site = site;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Web", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Gateway gateway = new Gateway(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("gateway on http://127.0.0.1:" + gateway.port() + "/Web");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // raw line breaks in an attribute would be read as spaces: the values' own line breaks are kept as references
            byte[] body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
                .replace("\r", "&#13;").replace("\n", "&#10;").getBytes(StandardCharsets.ISO_8859_1);
            Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
            Element uriTag = (Element) req.getElementsByTagName("uri").item(0);
            String uri = uriTag.getTextContent().trim();
            String ref = uriTag.getAttribute("ref");
            if (!ref.isEmpty() && !uri.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
                uri = new URL(new URL(ref), uri).toString();
            }
            Element form = (Element) req.getElementsByTagName("f").item(0);
            Map<String, String> fields = new LinkedHashMap<>();
            StringBuilder query = new StringBuilder();
            NodeList nvs = req.getElementsByTagName("nv");
            for (int i = 0; i < nvs.getLength(); i++) {
                Element nv = (Element) nvs.item(i);
                fields.putIfAbsent(nv.getAttribute("n"), nv.getAttribute("v"));
                query.append(i > 0 ? "&" : "").append(URLEncoder.encode(nv.getAttribute("n"), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(nv.getAttribute("v"), StandardCharsets.UTF_8));
            }
            String scheme = uri.substring(0, Math.max(uri.indexOf(':'), 0)).toLowerCase();
            if (scheme.equals("pop") || scheme.equals("imap")) {
                mail(ex, uri, scheme, fields);
            } else if (scheme.equals("mailto")) {
                send(ex, fields);
            } else {
                boolean post = form != null && form.getAttribute("method").equalsIgnoreCase("POST");
                if (form != null && !post) {
                    uri += (uri.contains("?") ? "&" : "?") + query;
                }
                Element display = (Element) req.getElementsByTagName("display").item(0);
                web(ex, uri, post ? query.toString() : null, "true".equals(display.getAttribute("images")));
            }
        } catch (Exception e) {
            byte[] msg = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(502, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    // ---- web pages ----

    /** The bytes and final URL of a fetched resource, with its charset. */
    private record Fetched(byte[] body, String url, Charset charset) {
    }

    private Fetched fetch(String uri, String postBody) throws IOException {
        URL url = new URL(uri);
        File hostDir = new File(site, url.getHost());
        if (hostDir.isDirectory()) {
            File file = new File(hostDir, url.getPath().endsWith("/") ? url.getPath() + "index.html" : url.getPath());
            if (!file.isFile()) {
                throw new IOException("Not found: " + uri);
            }
            return new Fetched(Files.readAllBytes(file.toPath()), uri, StandardCharsets.UTF_8);
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(true);
        if (postBody != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() >= 400) {
            throw new IOException("HTTP " + c.getResponseCode() + " " + uri);
        }
        byte[] body = c.getInputStream().readAllBytes();
        Matcher cs = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(String.valueOf(c.getContentType()));
        return new Fetched(body, c.getURL().toString(), cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
    }

    private void web(HttpExchange ex, String uri, String postBody, boolean images) throws IOException {
        Fetched page = fetch(uri, postBody);
        byte[] html = ascii(new String(page.body(), page.charset()));
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher tag = IMAGE_TAG.matcher(new String(html, StandardCharsets.US_ASCII));
        while (images && tag.find()) {
            Map<String, String> attrs = new LinkedHashMap<>();
            Matcher a = ATTRIBUTE.matcher(tag.group());
            while (a.find()) {
                attrs.putIfAbsent(a.group(1).toLowerCase(), a.group(2).replaceAll("^[\"']|[\"']$", ""));
            }
            String key = attrs.get("src") + "#" + attrs.get("width") + "," + attrs.get("height");
            if (attrs.get("src") != null && !parts.containsKey(key)) {
                try {
                    int w = Integer.parseInt(attrs.get("width"));
                    int h = Integer.parseInt(attrs.get("height"));
                    String src = new URL(new URL(page.url()), attrs.get("src").replace("&amp;", "&")).toString();
                    BufferedImage source = ImageIO.read(new ByteArrayInputStream(fetch(src, null).body()));
                    BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    scaled.getGraphics().drawImage(source.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(scaled, "png", png);
                    parts.put(key, png.toByteArray());
                } catch (Exception e) {
                    // an image that can't be had is left out; the page shows its box empty
                }
            }
        }
        ex.getResponseHeaders().set("Content-Location", page.url());
        if (parts.isEmpty()) {
            answer(ex, "text/xml", html);
            return;
        }
        String boundary = "ev" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + "\nContent-Type: text/xml\nContent-Length: " + html.length
            + "\nX-Images: " + parts.size() + "\n\n").getBytes(StandardCharsets.US_ASCII));
        out.write(html);
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            out.write(("\n--" + boundary + "\nContent-Type: image/png\nContent-Location: " + part.getKey()
                + "\nContent-Length: " + part.getValue().length + "\n\n").getBytes(StandardCharsets.US_ASCII));
            out.write(part.getValue());
        }
        out.write('\n');
        answer(ex, "multipart/related; boundary=" + boundary, out.toByteArray());
    }

    // ---- mail ----

    private Session session(String protocol, String hostPort) {
        Properties props = new Properties();
        String[] hp = hostPort.split(":");
        props.put("mail." + protocol + ".host", hp[0]);
        props.put("mail." + protocol + ".port", hp.length > 1 ? hp[1] : "");
        props.put("mail." + protocol + ".connectiontimeout", "10000");
        props.put("mail." + protocol + ".timeout", "10000");
        return Session.getInstance(props);
    }

    private void mail(HttpExchange ex, String uri, String scheme, Map<String, String> f) throws IOException {
        String rest = uri.substring(scheme.length() + 3);
        int at = rest.lastIndexOf('@');
        String user = URLDecoder.decode(rest.substring(0, at), StandardCharsets.UTF_8);
        String protocol = scheme.equals("pop") ? "pop3" : "imap";
        String command = f.getOrDefault("COMMAND", "");
        String folderName = f.get("FOLDER");
        StringBuilder xml = new StringBuilder();
        Store store = null;
        try {
            store = session(protocol, rest.substring(at + 1)).getStore(protocol);
            store.connect(user, f.getOrDefault("PASSWORD", ""));
            if (command.equals("SUMMARY") && folderName == null && protocol.equals("imap")) {
                Folder[] all = store.getDefaultFolder().list("*");
                xml.append("<reply num=\"").append(all.length).append("\" type=\"folders\">");
                for (Folder folder : all) {
                    xml.append("<entry><x-reqwireless-email-folder>").append(escape(folder.getFullName()))
                        .append("</x-reqwireless-email-folder></entry>");
                }
                answer(ex, MAIL_TYPE, ascii(xml.append("</reply>").toString()));
                return;
            }
            Folder folder = store.getFolder(folderName == null ? "INBOX" : folderName);
            folder.open(command.equals("DELETE") ? Folder.READ_WRITE : Folder.READ_ONLY);
            int n = folder.getMessageCount();
            if (command.equals("SUMMARY")) {
                String[] range = f.get("NUM").split("/");
                int from = Integer.parseInt(range[0]);
                int to = Integer.parseInt(range[1]);
                from = Math.min(from < 0 ? n + 1 + from : from, n);
                to = Math.max(to < 0 ? n + 1 + to : to, 1);
                xml.append("<reply num=\"").append(Math.max(from - to + 1, 0)).append("\" type=\"messages\" folder=\"")
                    .append(escape(folder.getFullName())).append("\">");
                for (int k = from; k >= to; k--) {
                    Message m = folder.getMessage(k);
                    xml.append("<entry num=\"").append(k).append('"')
                        .append(m.isSet(Flags.Flag.SEEN) ? "" : " new=\"1\"").append('>');
                    for (String name : f.getOrDefault("FILTER", "").split(":")) {
                        if (!name.isEmpty()) {
                            for (String value : headerValues(m, name)) {
                                xml.append('<').append(name).append('>').append(escape(value))
                                    .append("</").append(name).append('>');
                            }
                        }
                    }
                    xml.append("</entry>");
                }
                answer(ex, MAIL_TYPE, ascii(xml.append("</reply>").toString()));
            } else if (command.equals("DISPLAY")) {
                Message m = folder.getMessage(Integer.parseInt(f.get("NUM")));
                xml.append("<html><head><title>").append(escape(String.valueOf(m.getSubject())))
                    .append("</title></head><body>");
                String[] date = m.getHeader("Date");
                String[] lines = {InternetAddress.toUnicodeString(m.getFrom()),
                    InternetAddress.toUnicodeString(m.getRecipients(Message.RecipientType.TO)),
                    InternetAddress.toUnicodeString(m.getRecipients(Message.RecipientType.CC)),
                    date == null ? null : date[0], m.getSubject()};
                String[] names = {"From", "To", "Cc", "Date", "Subject"};
                for (int i = 0; i < names.length; i++) {
                    if (lines[i] != null) {
                        xml.append(names[i]).append(": ").append(escape(lines[i])).append("<br>");
                    }
                }
                xml.append("<br>");
                for (String line : text(m).split("\r?\n")) {
                    xml.append(escape(line)).append("<br>");
                }
                ex.getResponseHeaders().set("Content-Location", uri);
                answer(ex, "text/xml", ascii(xml.append("</body></html>").toString()));
            } else if (command.equals("DELETE")) {
                boolean all = true;
                for (String num : f.get("NUM").split(",")) {
                    int k = Integer.parseInt(num.trim());
                    if (k >= 1 && k <= n) {
                        folder.getMessage(k).setFlag(Flags.Flag.DELETED, true);
                    } else {
                        all = false;
                    }
                }
                folder.close(true);
                answer(ex, MAIL_TYPE, ascii(all ? "<reply status=\"deleted\"/>" : "<reply/>"));
            } else {
                throw new IOException("Unknown command " + command);
            }
        } catch (Exception e) {
            mailError(ex, e);
        } finally {
            try {
                if (store != null) {
                    store.close();
                }
            } catch (Exception e) {
                // closing a failed connection
            }
        }
    }

    /** A header's values as the MIDlet reads them: addresses as "e-mail,Display Name". */
    private static String[] headerValues(Message m, String name) throws Exception {
        if (name.equalsIgnoreCase("From") || name.equalsIgnoreCase("To") || name.equalsIgnoreCase("Cc")) {
            Address[] addresses = name.equalsIgnoreCase("From") ? m.getFrom()
                : m.getRecipients(name.equalsIgnoreCase("To") ? Message.RecipientType.TO : Message.RecipientType.CC);
            String[] values = new String[addresses == null ? 0 : addresses.length];
            for (int i = 0; i < values.length; i++) {
                InternetAddress a = (InternetAddress) addresses[i];
                values[i] = a.getAddress() + "," + (a.getPersonal() != null ? a.getPersonal() : a.getAddress());
            }
            return values;
        }
        if (name.equalsIgnoreCase("Subject")) {
            return m.getSubject() == null ? new String[0] : new String[] {m.getSubject()};
        }
        String[] values = m.getHeader(name);
        return values == null ? new String[0] : values;
    }

    /** The message's text: the body, or its first text part. */
    private static String text(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart multipart) {
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = text(multipart.getBodyPart(i));
                if (!text.isEmpty()) {
                    return text;
                }
            }
            return "";
        }
        return content instanceof String s && part.isMimeType("text/*") ? s : "";
    }

    private void send(HttpExchange ex, Map<String, String> f) throws IOException {
        try {
            MimeMessage msg = new MimeMessage(session("smtp", System.getProperty("gateway.smtp", "127.0.0.1:3025")));
            msg.setFrom(InternetAddress.parse(f.get("From"), false)[0]);
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(f.get("To"), false));
            if (f.get("Cc") != null) {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(f.get("Cc"), false));
            }
            if (f.get("Bcc") != null) {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(f.get("Bcc"), false));
            }
            msg.setSubject(f.getOrDefault("Subject", ""), "UTF-8");
            msg.setText(f.getOrDefault("Body", ""), "UTF-8");
            Transport.send(msg);
            answer(ex, MAIL_TYPE, ascii("<reply status=\"sent\"/>"));
        } catch (Exception e) {
            mailError(ex, e);
        }
    }

    // ---- helpers ----

    /** The error tag that MailClient.loadStream reads, holding the mail server's own message. */
    private static void mailError(HttpExchange ex, Exception e) throws IOException {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        answer(ex, MAIL_TYPE, ascii("<x-reqwireless-email-error>" + escape(message) + "</x-reqwireless-email-error>"));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** ASCII bytes, each character over 0x7F written as a numeric character reference. */
    private static byte[] ascii(String s) {
        StringBuilder out = new StringBuilder(s.length());
        s.codePoints().forEach(c -> {
            if (c > 0x7F) {
                out.append("&#").append(c).append(';');
            } else {
                out.append((char) c);
            }
        });
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void answer(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
