/*
 * Checks exit, what survives a restart, and the error paths, by driving the MIDlet through Phone.
 * Restarts go through Phone.restart, which keeps the record stores, so a fresh MIDlet start reads
 * back what the previous one saved. The error test redirects HTTP to a closed port, so the @After
 * step points it back at the server before stopping.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.BACK;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.choose;
import static unnamed.Phone.menu;
import static unnamed.Phone.press;
import static unnamed.Phone.text;
import static unnamed.Phone.waitState;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 9, 10 and 12: exit, what survives a restart, and the error paths. */
public class LifecycleJobsTest {
    @After
    public void stop() throws Exception {
        // Phone.startServer returns early once a server is running, so the proxy port it set would
        // not come back on the next start without this line.
        Phone.proxy(Phone.port);
        Phone.stop();
    }

    @Test
    public void exitSavesShowsTheNewVersionNoticeAndThePromoThenEnds() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Library");
        choose("Browse");
        choose("Featured");
        waitState(6);
        // Three BACKs climb from the Featured list through browse and the library to the main
        // menu.
        press(BACK);
        press(BACK);
        press(BACK);
        choose("Exit");
        // Exit shows the new-version notice (state 20) first, then the promo (state 22) with Yes
        // and No.
        waitState(20);
        assertEquals(Strings.exitNoticeTitle, GameCanvas.messageTitle);
        press(SELECT);
        waitState(22);
        assertTrue(text().startsWith(Strings.exitPromoText));
        assertEquals(Arrays.asList("Yes", "No"), menu());
        choose("No");
        // The MIDlet has ended once the emulator holds no context for it.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Wattpad.instance) == null);
        // Exit has saved three record stores; sorting makes the check independent of listing
        // order.
        assertEquals(Arrays.asList("mtb", "mtb2", "mtb3"), Arrays.asList(Phone.stores().listRecordStores()).stream().sorted().toList());
    }

    @Test
    public void libraryOptionsPositionsPagesAndPartnerLinkSurviveARestart() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Options");
        choose("Signal");
        press(BACK);
        // The light mode chosen here still reads 0 after a restart that never went through Exit.
        waitState(1);
        Phone.restart(Phone.JAD);
        assertEquals(1, GameCanvas.state);
        assertEquals(0, GameCanvas.lightMode);
        choose("Library");
        choose("Browse");
        choose("Open by number");
        Phone.type("113");
        choose("Add to library");
        waitState(3);
        press(BACK);
        choose("The Salt Road");
        waitState(10);
        // DOWN turns a page, so the cursor saved for story 101 is one that a restart has to keep.
        press(DOWN);
        waitState(10);
        int cursor = GameCanvas.selectedStory.cursor;
        press(BACK);
        choose("Close");
        press(BACK);
        choose("Options");
        choose("Page colour");
        press(BACK);
        waitState(1);
        // Exit saves, and the request count taken now lets later checks look only at requests made
        // after the restart.
        Phone.exit();
        int requests = Phone.requests().size();

        Phone.restart(Phone.JAD);
        assertEquals(1, GameCanvas.state);
        // 0x666666 is the value Page colour sets in the options test, so the colour survived.
        assertEquals(0x666666, GameCanvas.colorBackground);
        assertEquals("113", GameCanvas.storyList[0].storyId);
        assertEquals("The Quiet Library", Phone.story("102").title);
        assertEquals(cursor, Phone.story("101").cursor);
        choose("Library");
        waitState(2);
        assertEquals("Reading Club (web)", menu().get(1));
        choose("The Salt Road");
        waitState(10);
        // Reopening 101 made no request naming id=101, so its text came without asking the server.
        assertTrue(Phone.requests().subList(requests, Phone.requests().size()).stream().noneMatch(r -> r.contains("id=101")));
        press(BACK);
        choose("Close");
        choose("Small Moons");
        waitState(10);
        assertTrue(text().startsWith("When Tamsin was six"));
        press(BACK);
        choose("Close");
        choose(Strings.part1);
        waitState(10);
        assertTrue(text().startsWith(Strings.part1));
    }

    @Test
    public void errorsOfferRemovalReportNothingFoundAndNetworkFailuresAndIgnoreBadInput() throws Exception {
        // Each story is four values for savedLibrary, namely id, title, length and cursor; with
        // flags true the record also holds the three booleans and three ints. Gone Story, id 999,
        // is answered with error 105.
        Phone.start(Phone.JAD, Phone.savedLibrary("1.1.0", true, "999", "Gone Story", 100, 0, "101", "The Salt Road", 10170, 0, "7", "The Keeper of Gull Point", 6990, 0));
        choose("Library");
        choose("Gone Story");
        waitState(20);
        assertEquals(Strings.error105Message, text());
        press(SELECT);
        // Dismissing the 105 message offers removal (state 15).
        waitState(15);
        assertEquals(Strings.removeConfirmText, text());
        choose("Yes");
        waitState(2);
        assertEquals(Arrays.asList("Browse", "The Salt Road", "The Keeper of Gull Point"), menu());

        choose("Browse");
        choose("Search");
        Phone.type("zzzz");
        // A search that finds nothing shows the 110 message.
        waitState(20);
        assertEquals(Strings.error110Message, text());
        press(SELECT);
        int requests = Phone.requests().size();
        choose("Search");
        Phone.type("");
        Thread.sleep(300);
        assertEquals(3, GameCanvas.state);
        // An empty query sends nothing: the request count is unchanged and the screen stays on
        // browse (state 3).
        assertEquals(requests, Phone.requests().size());
        choose("Open by number");
        Phone.type("999");
        waitState(20);
        assertEquals(Strings.error105Message, text());
        press(SELECT);
        // The socket frees its port when closed, so the proxy then points at a port nothing
        // listens on and the next request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            Phone.proxy(closed.getLocalPort());
        }
        choose("Open by number");
        Phone.type("105");
        waitState(20);
        // The network error text ends with the story label and the id.
        assertEquals(Strings.networkError + Strings.storyLabel + "105", text());
        press(SELECT);

        press(BACK);
        choose("The Keeper of Gull Point");
        waitState(10);
        press(BACK);
        choose("Go to");
        choose("Percent");
        Phone.type("101");
        Thread.sleep(300);
        // A percent above 100 is ignored: the screen stays on Go to (state 12) and the cursor
        // stays 0.
        assertEquals(12, GameCanvas.state);
        assertEquals(0, GameCanvas.selectedStory.cursor);
    }
}
