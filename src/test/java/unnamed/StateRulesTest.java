/*
 * Tests the rules for saved state and options. Wattpad.saveState and loadState must carry the
 * options and the library through a round trip. A library saved by version 1.0.4 must still load,
 * with the options at their defaults. Page colour and letter size must cycle with LEFT and RIGHT
 * and wrap at the ends. Go to must accept both 0 and 100 percent. Most tests reach the main menu
 * through Phone.mainMenu and then set or read GameCanvas's static fields directly, and Phone.stop
 * after each test shuts the app down again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.BACK;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.choose;
import static unnamed.Phone.press;
import static unnamed.Phone.waitState;

import org.junit.After;
import org.junit.Test;

/** The rules of saved state, the option cycling and Go to's percent bounds. */
public class StateRulesTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void pauseAppWritesWhatLoadStateReadsBack() throws Exception {
        Phone.mainMenu(Phone.JAD);
        // Opens the Library (state 2) and returns to the main menu (state 1) before any fields are
        // changed.
        choose("Library");
        waitState(2);
        press(BACK);
        waitState(1);
        GameCanvas.colorBackground = 0x99FF99;
        GameCanvas.scrollSpeed = 4;
        GameCanvas.languageCode = 2;
        GameCanvas.lightMode = 0;
        GameCanvas.rotated = true;
        GameCanvas.storyList[2].cursor = 777;
        // Saves, then overwrites each field and empties the story list, so every value checked
        // below must come back from storage through loadState.
        Wattpad.saveState();
        GameCanvas.colorBackground = 0;
        GameCanvas.scrollSpeed = 1;
        GameCanvas.languageCode = 0;
        GameCanvas.rotated = false;
        GameCanvas.storyList = new StoryText[0];
        Wattpad.loadState();
        assertEquals(0x99FF99, GameCanvas.colorBackground);
        assertEquals(4, GameCanvas.scrollSpeed);
        assertEquals(2, GameCanvas.languageCode);
        assertEquals(0, GameCanvas.lightMode);
        assertTrue(GameCanvas.rotated);
        assertEquals(4, GameCanvas.storyList.length);
        assertEquals("The Salt Road", GameCanvas.storyList[2].title);
        assertEquals(777, GameCanvas.storyList[2].cursor);
        // After loading, the second story is not removable.
        assertFalse(GameCanvas.storyList[1].removable);
        assertEquals("The Quiet Library", GameCanvas.storyList[3].title);
        // After loading, the built-in first story still gives the guide text.
        assertEquals(Strings.part1, GameCanvas.storyList[0].getText(0, Strings.part1.length()));
    }

    @Test
    public void aLibrarySavedByVersionOneZeroIsReadWithoutTheTwoFlags() throws Exception {
        // Starts with a library saved by version 1.0.4, holding two stories; each has an id, a
        // title and two numbers, and the second number is read back as the cursor.
        Phone.start(Phone.JAD, Phone.savedLibrary("1.0.4", false, "101", "The Salt Road", 10170, 1234, "103", "Letters to the Ferry", 330, 5));
        waitState(1);
        // The options missing from the old record fall back to their defaults: colour 0x336699,
        // letter size 16 and not rotated.
        assertEquals(0x336699, GameCanvas.colorBackground);
        assertEquals(16, GameCanvas.fontLarge.getSize());
        assertFalse(GameCanvas.rotated);
        assertEquals(2, GameCanvas.storyList.length);
        assertEquals(1234, GameCanvas.storyList[0].cursor);
        assertEquals("Letters to the Ferry", GameCanvas.storyList[1].title);
    }

    @Test
    public void coloursCycleBothWaysSkippingTheOtherColourAndFontSizesWrap() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Options");
        Phone.moveTo("Page colour");
        // LEFT from the starting colour gives 0x99FF99, and two RIGHTs from there give 0x666666.
        press(LEFT);
        assertEquals(0x99FF99, GameCanvas.colorBackground);
        press(RIGHT);
        press(RIGHT);
        assertEquals(0x666666, GameCanvas.colorBackground);
        Phone.moveTo("Letter size");
        // Two RIGHTs end at size 8, and one LEFT goes back to 16, so the sizes wrap round.
        press(RIGHT);
        press(RIGHT);
        assertEquals(8, GameCanvas.fontLarge.getSize());
        press(LEFT);
        assertEquals(16, GameCanvas.fontLarge.getSize());
        press(BACK);
        waitState(1);
    }

    @Test
    public void goToAcceptsZeroAndOneHundredPercent() throws Exception {
        Phone.mainMenu(Phone.JAD);
        choose("Library");
        choose("The Keeper of Gull Point");
        waitState(10);
        press(BACK);
        choose("Go to");
        choose("Percent");
        Phone.type("100");
        // 100 percent of the 6990-character story puts the cursor at 6990 - 200 = 6790, not at the
        // end, so the last screen still shows the story's closing words.
        Phone.waitFor(() -> GameCanvas.state == 10 && GameCanvas.selectedStory.cursor == 6990 - 200);
        waitState(10);
        assertTrue(Phone.text().contains("watch the light go round."));
        press(BACK);
        choose("Go to");
        choose("Percent");
        Phone.type("0");
        waitState(10);
        // 0 percent puts the cursor back at the start of the story.
        assertEquals(0, GameCanvas.selectedStory.cursor);
    }
}
