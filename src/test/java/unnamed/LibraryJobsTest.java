/*
 * Drives the reader MIDlet through Phone's key presses against the local server, and checks the
 * library, browse lists, story card and single-story mode by their menu items, screen text and
 * GameCanvas statics. Each test starts its own phone, through mainMenu or through start with an
 * edited descriptor, and the @After method ends it. Every step waits on a GameCanvas.state number
 * before reading menu() or text(), because the MIDlet builds its screens on its own thread and a
 * check made without waiting would race it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.BACK;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.ZERO;
import static unnamed.Phone.choose;
import static unnamed.Phone.menu;
import static unnamed.Phone.press;
import static unnamed.Phone.waitState;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 2, 3, 4 and 11: the library, browsing the server's lists, the story card, and single-story mode. */
public class LibraryJobsTest {
    /**
     * Runs after every test, even a failed one, so the MIDlet loop ends and the registered statics
     * are reset before the next start.
     */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void libraryLoadsUnknownTitlesOpensRemovesAndShowsThePartnerLink() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Library");
        waitState(2);
        // Browse comes first, then the saved stories; the partner link is not listed yet and only
        // appears after a story has been opened and closed below.
        assertEquals(Arrays.asList("Browse", Strings.part1, "The Keeper of Gull Point", "The Salt Road", "The Quiet Library"), menu());

        choose("The Quiet Library");
        waitState(10);
        // Opening this story makes an info request for id 102.
        assertTrue(Phone.requested("/api/info?id=102"));
        assertTrue(Phone.text().startsWith("The library on Fenwick Street had not opened its doors"));
        // BACK from the reader leads to the story menu (state 11), whose Close returns to the
        // library list.
        press(BACK);
        waitState(11);
        choose("Close");
        waitState(2);
        assertEquals("Reading Club (web)", menu().get(1));

        Phone.moveTo("The Keeper of Gull Point");
        // ZERO on this story leaves the screen on the library after a pause, while on The Quiet
        // Library the same key opens the removal confirmation (state 15).
        press(ZERO);
        Thread.sleep(300);
        assertEquals(2, GameCanvas.state);
        Phone.moveTo("The Quiet Library");
        press(ZERO);
        waitState(15);
        assertEquals(Strings.removeConfirmText, Phone.text());
        choose("Yes");
        waitState(2);
        // After removal the partner link is still second, and only the removed title is gone.
        assertEquals(Arrays.asList("Browse", "Reading Club (web)", Strings.part1, "The Keeper of Gull Point", "The Salt Road"), menu());
    }

    @Test
    public void browseListsPagesFiltersByTagAndLanguageSearchesAndOpensById() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Library");
        choose("Browse");
        choose("Featured");
        waitState(6);
        // Only the tail is compared: Featured's first page ends with ten titles and More...
        assertEquals(Arrays.asList("The Salt Road", "The Quiet Library", "Letters to the Ferry", "El faro del norte", "The Last Signal",
                "Seeds for Mars", "Der leise Zug", "The Boatbuilder's Daughter", "Cartas de verano", "Over the Glass Mountains", "More..."),
                menu().subList(menu().size() - 11, menu().size()));
        choose("More...");
        // The first page's menu is still on screen in state 6, so the wait also needs pageNumber 1
        // and a fresh frame.
        Phone.waitFor(() -> GameCanvas.pageNumber == 1 && GameCanvas.state == 6 && GameCanvas.dirty);
        assertEquals(Arrays.asList("The Clockmaker's Apprentice", "Storm Harbour", "Small Moons"), menu().subList(menu().size() - 3, menu().size()));
        press(BACK);
        choose("Newest");
        waitState(6);
        assertEquals("Small Moons", GameCanvas.listTitles[0]);
        press(BACK);

        choose("Tag: All");
        waitState(4);
        assertEquals(Arrays.asList("Any tag", "adventure", "mystery", "romance", "science", "sea"), menu());
        choose("sea");
        // Choosing a tag returns to the browse screen (state 3), where the tag now narrows
        // Featured to three titles.
        waitState(3);
        choose("Featured");
        waitState(6);
        assertEquals(Arrays.asList("The Salt Road", "The Boatbuilder's Daughter", "Storm Harbour"), Arrays.asList(GameCanvas.listTitles));
        press(BACK);
        choose("Tag: sea");
        choose("Any tag");
        choose("Language: All");
        waitState(5);
        choose("Spanish");
        waitState(3);
        assertTrue(menu().contains("Language: Spanish"));
        choose("Newest");
        waitState(6);
        assertEquals(Arrays.asList("Cartas de verano", "El faro del norte"), Arrays.asList(GameCanvas.listTitles));
        press(BACK);
        // The language goes back to All, so the searches below are not limited to Spanish.
        choose("Language: Spanish");
        choose("All");

        choose("Search");
        Phone.type("moons");
        waitState(6);
        assertEquals("Search results", GameCanvas.categoryName);
        assertEquals(Arrays.asList("Small Moons"), Arrays.asList(GameCanvas.listTitles));
        press(BACK);
        choose("Search");
        // A query with a non-ASCII letter still matches the German title.
        Phone.type("h\u00e4lt");
        waitState(6);
        assertEquals(Arrays.asList("Der leise Zug"), Arrays.asList(GameCanvas.listTitles));
        press(BACK);
        choose("Open by number");
        Phone.type("105");
        // Open by number skips the lists and goes to state 7 with id 105 as the current story.
        waitState(7);
        assertEquals("The Last Signal", Wattpad.gameCanvas.currentStory.title);
    }

    @Test
    public void storyCardShowsSummaryAndMinutesThenAddsOrReads() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Library");
        choose("Browse");
        choose("Featured");
        choose("Letters to the Ferry");
        waitState(8);
        // The card joins the summary and the minutes of reading into one line.
        assertEquals("Two strangers leave notes for each other on the morning ferry., 1 min. of reading", Phone.text());
        assertEquals(Arrays.asList("Read", "Add to library", "Web site"), menu());
        // Web site goes back to the list here, so the story has to be chosen again.
        choose("Web site");
        waitState(6);
        choose("Letters to the Ferry");
        choose("Add to library");
        waitState(6);
        // Adding puts the story at the head of storyList and leaves the list screen showing.
        assertEquals("103", GameCanvas.storyList[0].storyId);
        assertEquals("Letters to the Ferry", GameCanvas.storyList[0].title);

        choose("Letters to the Ferry");
        // A story that is already saved shows a message (state 20) instead of its card.
        waitState(20);
        assertEquals("Already in your library: Letters to the Ferry", Phone.text());
        // SELECT dismisses the message back to the list.
        press(SELECT);
        choose("The Salt Road");
        waitState(20);
        press(SELECT);
        choose("Seeds for Mars");
        waitState(8);
        choose("Read");
        waitState(10);
        assertEquals("106", GameCanvas.storyList[0].storyId);
        // Read also adds the story: the library's four stories, plus 103 and then 106, make 6,
        // with 106 at the head.
        assertEquals(6, GameCanvas.storyList.length);
        assertTrue(Phone.text().startsWith("The letter came on a Tuesday"));
    }

    @Test
    public void aLibraryOfOneBundledStoryOpensItFromTheMainMenu() throws Exception {
        // A descriptor whose Codes is 7 gives a one-story library, which sets single-story mode.
        Phone.start(Phone.jad("7", "1.1.0"));
        waitState(1);
        assertTrue(Wattpad.singleStoryMode);
        choose("Library");
        // Library here opens that story's reader directly instead of listing it.
        waitState(10);
        assertTrue(Phone.text().startsWith("The clock in the lighthouse at Gull Point"));
        press(BACK);
        waitState(11);
        // In this mode the story menu leaves out Related stories.
        assertFalse(menu().contains("Related stories"));
        choose("Close");
        waitState(1);
        choose("Help");
        waitState(19);
        // In this mode Help drops Library help, which the full library shows as a fourth item.
        assertEquals(Arrays.asList("Help", "Info", "About"), menu());
    }
}
