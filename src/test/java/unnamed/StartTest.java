/*
 * Tests the start-up of the MIDlet in the headless emulator and the restart hook that clears and
 * re-runs the static setup of registered classes. Each test drives the app through the Phone
 * helper and reads its static fields directly. The @After method calls Phone.stop after every
 * test, because both tests launch the app.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Headless;

/** Job 1: the start, and job 13: the packager's restart hook. */
public class StartTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void splashThenWelcomeThenMainMenuWithLibraryFromCodes() throws Exception {
        Phone.startServer();
        long started = System.currentTimeMillis();
        // Launches the MIDlet class in the headless emulator with the test JAD's properties, using
        // the system class loader so the test sees the same static fields.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", Phone.JAD, "unnamed.Wattpad"});
        Phone.waitFor(() -> Phone.display().getCurrent() instanceof SabinSplash);
        // While the splash is on screen, no game canvas exists yet.
        assertNull(Wattpad.gameCanvas);
        Phone.waitFor(() -> GameCanvas.state == 20 && GameCanvas.dirty);
        // Welcome (state 20) must come no sooner than 2000 ms after launch, so the splash stays up
        // for at least two seconds.
        assertTrue(System.currentTimeMillis() - started >= 2000);
        assertTrue(Phone.text().startsWith(Strings.part1 + ". This short guide"));

        Phone.press(Phone.SELECT);
        Phone.waitState(1);
        assertEquals(Arrays.asList("Library", "Options", "Help", "Exit"), Phone.menu());
        // The library has four stories: the built-in guide with id "0", then three others, the
        // last with length 0.
        assertEquals(4, GameCanvas.storyList.length);
        assertEquals("0", GameCanvas.storyList[0].storyId);
        assertEquals(Strings.part1, GameCanvas.storyList[0].title);
        assertEquals("The Keeper of Gull Point", GameCanvas.storyList[1].title);
        assertEquals(6990, GameCanvas.storyList[1].length);
        assertEquals("The Salt Road", GameCanvas.storyList[2].title);
        assertEquals("The Quiet Library", GameCanvas.storyList[3].title);
        assertEquals(0, GameCanvas.storyList[3].length);
    }

    @Test
    public void theRestartHookResetsAndReinitialisesEachRegisteredClass() throws Exception {
        Phone.mainMenu(Phone.JAD);
        Static hook = new Static();
        // clears(11) nulls Wattpad's statics, and cinitclones(11) runs their setup again; 7, 9 and
        // 8 do the same for the other classes.
        hook.clears(11);
        assertNull(Wattpad.recordName);
        assertNull(Wattpad.deviceInfo);
        hook.cinitclones(11);
        assertEquals("mtb", Wattpad.recordName);
        assertTrue(Wattpad.deviceInfo.startsWith("Memory: "));
        hook.clears(7);
        assertNull(Strings.part1);
        assertNull(Strings.languageCodes);
        hook.clears(9);
        assertNull(ContentLoader.cacheKeys);
        hook.clears(8);
        assertNull(GameCanvas.storyList);
        hook.cinitclones(8);
        // After the rerun, GameCanvas is back to its start values: one story, state -1 and
        // running, not the library that mainMenu loaded.
        assertEquals(1, GameCanvas.storyList.length);
        assertEquals(-1, GameCanvas.state);
        assertTrue(GameCanvas.running);
    }
}
