/*
 * Calls ContentLoader, StoryText and ResponseDecoder directly on one running MIDlet, so fonts,
 * HTTP and the local server are in place. Several tests set shared statics such as ContentLoader's
 * textBytes and offset or the app version flags by hand before calling. The pages tests build
 * StoryText objects and fill them with restorePage, reading the result back through
 * StoryText.getPages.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on in ContentLoader, StoryText and ResponseDecoder, on a running phone. */
public class LoaderRulesTest {
    /**
     * One phone serves every test in the class, so statics set by one test can still be seen by
     * the next.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.mainMenu(Phone.JAD);
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void wrapLinesBreaksAfterWordsAndCutsAWordWiderThanTheLine() {
        Font font = GameCanvas.fontLarge;
        // The width is exactly that of "short words", so those two fit and "here" wraps onto a
        // line of its own.
        int width = font.stringWidth("short words");
        String[] lines = ContentLoader.wrapLines(new String[] {"short words here", "", "abcdefghijklmnopqrstuvwxyz"}, width, font, "", " .,-!?:;", " ");
        assertEquals("short words", lines[0]);
        assertEquals("here", lines[1]);
        assertEquals("", lines[2]);
        StringBuffer word = new StringBuffer();
        // The 26-letter word is wider than the line, so it is cut into pieces that each fit and
        // that join back into the word.
        for (int i = 3; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
            word.append(lines[i]);
        }
        // Three lines come before the cut word, so more than four lines means it was split into at
        // least two pieces.
        assertTrue(lines.length > 4);
        assertEquals("abcdefghijklmnopqrstuvwxyz", word.toString());
    }

    @Test
    public void splitAtKeepsEmptyPartsAndUrlEncodeEscapesAllButLettersAndDigits() {
        // Empty parts are kept, so "a,,b," gives four parts.
        assertArrayEquals(new String[] {"a", "", "b", ""}, ContentLoader.splitAt("a,,b,", ","));
        assertArrayEquals(new String[] {"abc"}, ContentLoader.splitAt("abc", ","));
        assertArrayEquals(new String[] {"a", "b"}, ContentLoader.splitAt("a||b", "||"));
        // Letters and digits pass through, and every other character becomes %xx of its UTF-8
        // bytes in lower-case hex, for example space as %20 and é as %c3%a9.
        assertEquals("Ab9%20%2f%c3%a9%d0%96%0a", ContentLoader.urlEncode("Ab9 /\u00e9\u0416\n"));
        assertNull(ContentLoader.urlEncode(null));
    }

    @Test
    public void readLineSplitsAtCrLfAndReturnsTheLastLineWithoutOne() {
        // readLine reads from the shared textBytes at offset, so the test sets both; each CRLF
        // ends a line, and the bytes decode as UTF-8.
        ContentLoader.textBytes = "one\r\n\r\nd\u00e9j\u00e0\r\nlast".getBytes(StandardCharsets.UTF_8);
        ContentLoader.offset = 0;
        assertEquals("one", ContentLoader.readLine());
        assertEquals("", ContentLoader.readLine());
        assertEquals("d\u00e9j\u00e0", ContentLoader.readLine());
        // The last line has no CRLF but is still returned.
        assertEquals("last", ContentLoader.readLine());
        ContentLoader.clearSource();
        // After clearSource there is nothing to read, so readLine gives null.
        assertNull(ContentLoader.readLine());
    }

    @Test
    public void checkServerErrorMapsCodes105And110Only() throws Exception {
        assertThrows(Error110Exception.class, () -> ContentLoader.checkServerError("ERROR:110 nothing"));
        assertThrows(Error105Exception.class, () -> ContentLoader.checkServerError("ERROR:105"));
        // ERROR:10 matches neither code, so the check compares the whole number and not a prefix.
        ContentLoader.checkServerError("ERROR:10");
        ContentLoader.checkServerError("ERROR:999 other");
        ContentLoader.checkServerError("The Salt Road\n10170");
    }

    @Test
    public void fetchCachedKeepsTheLastThreeAnswers() throws Exception {
        String[] urls = {"http://catalog.example101", "http://catalog.example102", "http://catalog.example103", "http://catalog.example104"};
        // Fetch order 0,1,2,0,3,0: the second 0 is a hit, and then 3 evicts url 0, the oldest
        // entry even though it was just used; the last 0 misses and evicts url 1. That gives two
        // requests for url 0, one for url 1, and keys {2,3,0}.
        for (int i : new int[] {0, 1, 2, 0, 3, 0}) {
            ContentLoader.fetchCached(urls[i]);
        }
        // The server's log can lag behind its answer, so the count is awaited.
        Phone.waitFor(() -> Collections.frequency(Phone.requests(), urls[0]) == 2);
        assertEquals(1, Collections.frequency(Phone.requests(), urls[1]));
        assertEquals(new HashSet<>(Arrays.asList(urls[3], urls[0], urls[2])), new HashSet<>(Arrays.asList(ContentLoader.cacheKeys)));
    }

    @Test
    public void theVersionCheckFlagsOnlyANewerServerVersionOncePerSession() throws Exception {
        // Versions below 1.2.3 are flagged and versions from 1.2.3 up are not; each case sets
        // versionCheckPending again, and fetchBytes clears it, so it checks once.
        String[][] cases = {{"0.9.9", "true"}, {"1.1.9", "true"}, {"1.2.2", "true"}, {"1.2.3", "false"}, {"1.3.0", "false"}, {"2.0.0", "false"}};
        for (String[] check : cases) {
            Wattpad.appVersion = check[0];
            Wattpad.versionCheckPending = true;
            Wattpad.newVersionAvailable = false;
            ContentLoader.fetchBytes("http://catalog.example");
            assertEquals(check[0], Boolean.parseBoolean(check[1]), Wattpad.newVersionAvailable);
            assertFalse(Wattpad.versionCheckPending);
        }
        // Puts the version back to 1.1.0 for the tests that follow.
        Wattpad.appVersion = "1.1.0";
    }

    @Test
    public void getTextJoinsTwoCachedPagesAndStopsAtTheEnd() throws Exception {
        StoryText story = new StoryText("x");
        // Pages are keyed by start offset: page 0 and page 5000, which ends at the length 7000.
        story.length = 7000;
        story.restorePage(0, "a".repeat(4990) + "0123456789");
        story.restorePage(5000, "ABCDEFGHIJ" + "b".repeat(1990));
        // Reading 20 from 4990 takes the last 10 characters of page 0 and the first 10 of page
        // 5000.
        assertEquals("0123456789ABCDEFGHIJ", story.getText(4990, 20));
        // From 6998 only 2 characters remain before 7000, and a read that starts at 7000 is empty.
        assertEquals("bb", story.getText(6998, 50));
        assertEquals("", story.getText(7000, 10));
    }

    @Test
    public void getTextPastHalfAPageFetchesAndDecodesTheNextPageInTheBackground() throws Exception {
        String source = Files.readString(Path.of("stubs/server/texts/101"));
        StoryText story = new StoryText("101");
        story.length = source.length();
        story.restorePage(0, source.substring(0, 5000));
        // Offset 3000 is past half of the 5000-character first page, so this read starts a
        // background fetch of the page at 5000.
        assertEquals(source.substring(3000, 3100), story.getText(3000, 100));
        Phone.waitFor(() -> StoryText.getPages(story).containsKey(5000));
        // The fetched page is stored decoded and matches the source text from 5000 to 10000.
        assertEquals(source.substring(5000, 10000), StoryText.getPages(story).get(5000));
    }

    @Test
    public void trimPagesKeepsTheCursorsPageAndTheNextOne() {
        StoryText story = new StoryText("x");
        for (int start = 0; start <= 15000; start += 5000) {
            story.restorePage(start, "page" + start);
        }
        // Pages start at 0, 5000, 10000 and 15000; cursor 5200 lies in page 5000.
        story.cursor = 5200;
        story.trimPages(2);
        assertEquals(new HashSet<>(Arrays.asList(5000, 10000)), StoryText.getPages(story).keySet());
        // With a limit of 1, only the cursor's own page remains.
        story.trimPages(1);
        assertEquals(new HashSet<>(Arrays.asList(5000)), StoryText.getPages(story).keySet());
    }

    @Test
    public void decodeRefusesDataThatIsNotGzip() {
        // Plain text has no gzip header, so decode throws IOException instead of returning the
        // bytes.
        assertThrows(java.io.IOException.class, () -> ResponseDecoder.decode("ERROR:105 plain".getBytes()));
    }
}
