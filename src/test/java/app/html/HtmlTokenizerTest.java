/*
 * Feeds one page through HtmlTokenizer and checks each token in turn, covering markup that yields
 * no token, attribute quoting and case, whitespace collapsing and character references.
 */
package app.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class HtmlTokenizerTest {
    @Test
    void tokensAttributesTextAndReferences() throws Exception {
        // The doctype, processing instruction and comment, including the tags inside the comment,
        // yield no token, so the first token read is the A tag.
        String page = "<!DOCTYPE html><?xml x?><!-- <b>gone</b> -->"
            + "<A HREF=\"a.html\" Title='it&apos;s' size=3 checked>Fish\n\t &amp; &lt;chips&gt; a < b</a>"
            + "<br/>&nbsp;&#65;&#x42;&bogus; &copy</P >";
        HtmlTokenizer t = new HtmlTokenizer(new StringReader(page));

        assertEquals(2, t.nextToken());
        assertEquals("a", t.tagName());
        assertEquals("a.html", t.attribute("href"));
        assertEquals("it's", t.attribute("TITLE"));
        assertEquals("3", t.attribute("size"));
        assertEquals("", t.attribute("checked"));
        assertNull(t.attribute("name"));

        assertEquals(4, t.nextToken());
        // The line break, tab and space after Fish collapse to one space, and a lone < followed by
        // a space stays as text.
        assertEquals("Fish & <chips> a < b", t.text());
        assertEquals(3, t.nextToken());
        assertEquals("a", t.tagName());

        // <br/> gives two tokens that carry the same name.
        assertEquals(2, t.nextToken());
        assertEquals("br", t.tagName());
        assertEquals(3, t.nextToken());
        assertEquals("br", t.tagName());

        assertEquals(4, t.nextToken());
        // &bogus; and &copy without a semicolon stay as written.
        assertEquals("\u00A0AB&bogus; &copy", t.text());
        assertEquals(3, t.nextToken());
        assertEquals("p", t.tagName());
        assertEquals(page.length(), t.position());
        assertEquals(1, t.nextToken());
    }
}
