/*
 * Covers reading, the story menu, options and help by driving the MIDlet through Phone and reading
 * GameCanvas statics. Most tests open The Salt Road, id 101, through openSaltRoad, and its text
 * arrives in requests for pages given by a start and a length. Every check of a menu or of screen
 * text comes after waitState, because the MIDlet builds its screens on its own thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.BACK;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.UP;
import static unnamed.Phone.ZERO;
import static unnamed.Phone.choose;
import static unnamed.Phone.menu;
import static unnamed.Phone.press;
import static unnamed.Phone.waitState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 5, 6, 7 and 8: reading, the story menu, options and help. */
public class ReadingJobsTest {
    /**
     * Request prefix for story 101's text; tests append the start, then &l= and the length.
     */
    static final String SALT_ROAD = "/api/text?id=101&s=";

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    static void openSaltRoad() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Library");
        choose("The Salt Road");
        waitState(10);
    }

    /**
     * Phone.text joins screen lines with spaces, so collapsing whitespace lets text on screen be
     * compared with the source text.
     */
    static String words(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    @Test
    public void readerShowsServerOrBundledPagesTurnsScrollsAndRotates() throws Exception {
        openSaltRoad();
        StoryText story = GameCanvas.selectedStory;
        assertTrue(Phone.text().startsWith("Nobody living had seen the sea at Karas."));
        // The first page is requested from 0 with length 5000.
        assertTrue(Phone.requested(SALT_ROAD + "0&l=5000"));
        // targetOffset is where the next page starts: DOWN moves the cursor there, and UP goes
        // back to 0.
        int pageEnd = GameCanvas.targetOffset;
        press(DOWN);
        waitState(10);
        assertEquals(pageEnd, story.cursor);
        assertFalse(Phone.text().startsWith("Nobody"));
        press(UP);
        waitState(10);
        assertEquals(0, story.cursor);

        // While auto-scroll is on, DOWN and UP change its speed from 1 to 2 and back instead of
        // turning pages.
        press(SELECT);
        assertTrue(GameCanvas.autoScrolling);
        press(DOWN);
        assertEquals(2, GameCanvas.scrollSpeed);
        press(UP);
        assertEquals(1, GameCanvas.scrollSpeed);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Wattpad.instance);
        // Pausing stops auto-scroll, and on resume the splash shows before the canvas, so the test
        // waits for both.
        host.pauseApp();
        assertFalse(GameCanvas.autoScrolling);
        host.startApp();
        Phone.waitFor(() -> Phone.display().getCurrent() instanceof SabinSplash);
        Phone.waitFor(() -> Phone.display().getCurrent() == Wattpad.gameCanvas);
        press(SELECT);
        assertTrue(GameCanvas.autoScrolling);
        press(SELECT);
        assertFalse(GameCanvas.autoScrolling);

        press(ZERO);
        waitState(10);
        assertTrue(GameCanvas.rotated);
        // Rotated, the page width comes from the screen height minus two margins, two spacings and
        // the scrollbar.
        assertEquals(GameCanvas.screenHeight - 2 * GameCanvas.margin - 2 * GameCanvas.spacing - GameCanvas.scrollbarWidth, GameCanvas.pageWidth);
        press(ZERO);
        waitState(10);
        assertFalse(GameCanvas.rotated);

        press(BACK);
        choose("Go to");
        choose("Percent");
        Phone.type("30");
        waitState(10);
        // By now the page starting at 5000 has been requested: 30% of 10170 is about 3051, past
        // half of the first page.
        assertTrue(Phone.requested(SALT_ROAD + "5000&l=5000"));

        press(BACK);
        choose("Close");
        choose("The Keeper of Gull Point");
        waitState(10);
        assertTrue(Phone.text().startsWith("The clock in the lighthouse at Gull Point had stopped"));
        // The Keeper of Gull Point shows its text without any request naming id=7.
        assertFalse(Phone.requests().stream().anyMatch(r -> r.contains("id=7")));
    }

    @Test
    public void storyMenuGoesToSendsVotesHelpsRelatesAndRemoves() throws Exception {
        openSaltRoad();
        press(BACK);
        waitState(11);
        // BACK from the reader opens the story menu (state 11), whose text is the percentage read,
        // 0.0% at the start.
        assertEquals("0.0% read", Phone.text());
        assertEquals(Arrays.asList("Continue", "Go to", "Send to a friend", "Vote", "Options", "Help", "Related stories", "Web site",
                "Remove", "Close"), menu());
        choose("Continue");
        waitState(10);
        press(BACK);
        choose("Go to");
        waitState(12);
        assertEquals(Arrays.asList("Start", "End", "Percent"), menu());
        choose("End");
        waitState(10);
        // End puts the cursor 200 characters before the length, 10170 - 200 = 9970.
        assertEquals(10170 - 200, GameCanvas.selectedStory.cursor);
        assertTrue(words(Phone.text()).endsWith("following the sound."));
        press(BACK);
        choose("Go to");
        choose("Percent");
        Phone.type("48");
        waitState(10);
        String source = Files.readString(Path.of("stubs/server/texts/101"));
        // 48% of 10170 is 4881.6, and the cursor lands on 4881.
        assertEquals(4881, GameCanvas.selectedStory.cursor);
        assertTrue(words(Phone.text()).startsWith(words(source.substring(4881, 5200))));

        press(BACK);
        choose("Send to a friend");
        Phone.type("5551234");
        waitState(20);
        // Sending shows a confirmation naming the title and the number typed.
        assertEquals("\"The Salt Road\" was sent to 5551234.", Phone.text());
        press(SELECT);
        choose("Vote");
        waitState(20);
        assertEquals(Strings.voteDoneText, Phone.text());
        assertTrue(Phone.requested("/api/vote?id=101"));
        press(SELECT);
        waitState(11);
        // After voting, Vote is no longer in the story menu.
        assertFalse(menu().contains("Vote"));
        choose("Help");
        waitState(20);
        assertTrue(Phone.text().startsWith("Reading: 8 or down turns the page"));
        press(SELECT);
        choose("Related stories");
        waitState(6);
        assertEquals(Arrays.asList("El faro del norte", "The Boatbuilder's Daughter", "Over the Glass Mountains", "Storm Harbour"),
                Arrays.asList(GameCanvas.listTitles));
        press(BACK);
        choose("Options");
        waitState(17);
        press(BACK);
        choose("Remove");
        waitState(14);
        choose("Yes");
        waitState(2);
        // Removing 101 leaves the library's last three items without The Salt Road.
        assertEquals(Arrays.asList(Strings.part1, "The Keeper of Gull Point", "The Quiet Library"), menu().subList(menu().size() - 3, menu().size()));
    }

    @Test
    public void optionsChangeColoursSizeSignalRotationDebugAndClearTheLibrary() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Options");
        waitState(16);
        // The Signal and Turn pages labels show their current values and change when chosen.
        assertEquals(Arrays.asList("Page colour", "Text colour", "Letter size", "Signal: Device lights", "Turn pages: Off", "Clear library"), menu());
        choose("Page colour");
        assertEquals(0x666666, GameCanvas.colorBackground);
        choose("Text colour");
        assertEquals(0xC7B299, GameCanvas.colorForeground);
        choose("Letter size");
        // Letter size makes the large font size 16.
        assertEquals(16, GameCanvas.fontLarge.getSize());
        choose("Signal");
        assertEquals(0, GameCanvas.lightMode);
        assertTrue(menu().contains("Signal: Backlight flash"));
        choose("Turn pages");
        // Turn pages sets rotated at once, and its label changes to On.
        assertTrue(GameCanvas.rotated);
        assertTrue(menu().contains("Turn pages: On"));
        // ZERO on the options menu turns debug on.
        press(ZERO);
        assertTrue(GameCanvas.debugEnabled);
        choose("Clear library");
        waitState(18);
        choose("Yes");
        waitState(20);
        // Clearing empties storyList and shows the cleared text; SELECT then returns to options
        // (state 16).
        assertEquals(Strings.clearedText, Phone.text());
        assertEquals(0, GameCanvas.storyList.length);
        press(SELECT);
        waitState(16);
        press(BACK);
        waitState(1);
    }

    @Test
    public void helpShowsHelpLibraryHelpInfoAndAboutWithDeviceLinesInDebug() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Help");
        waitState(19);
        // Outside single-story mode, Help lists four items, including Library help.
        assertEquals(Arrays.asList("Help", "Library help", "Info", "About"), menu());
        choose("Library help");
        waitState(20);
        assertTrue(Phone.text().startsWith("The library lists your stories."));
        press(SELECT);
        choose("Info");
        waitState(20);
        assertTrue(Phone.text().startsWith("Stories are loaded from the server"));
        press(SELECT);
        choose("About");
        waitState(20);
        assertTrue(Phone.text().contains("Version 1.1.0"));
        // With debug off, About shows the version but no Memory line.
        assertFalse(Phone.text().contains("Memory"));
        press(SELECT);
        press(BACK);
        choose("Options");
        // ZERO in Options turns debug on, and About then adds the device info line, which starts
        // with "Memory: ".
        press(ZERO);
        press(BACK);
        choose("Help");
        choose("About");
        waitState(20);
        assertTrue(Phone.text().contains(Wattpad.deviceInfo));
        assertTrue(Wattpad.deviceInfo.startsWith("Memory: "));
    }
}
