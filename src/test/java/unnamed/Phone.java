package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the MIDlet in MicroEmulator's headless device against the server stand-in, and presses its keys. */
final class Phone {
    static final String JAD = "src/main/jad/reader.jad";
    /**
     * These are the ASCII codes of the keypad keys '2', '8', '4', '6', '5', '*' and '0'.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, BACK = 42, ZERO = 48;
    static final List<String> requests = new ArrayList<>();
    static int port;
    private static Process server;

    /** Starts the server stand-in once a JVM, and points the emulator's HTTP at it as a proxy. */
    static void startServer() throws Exception {
        if (server != null) return;
        // Borrow a free port by binding port 0 and closing the socket.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/StoryServer.java", "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // This blocks until the server prints its first line, so the server is up before any
        // request. That line is not logged as a request.
        out.readLine();
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    // Locked because tests copy the list from other threads.
                    synchronized (requests) {
                        requests.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread, so it never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The server process ends with the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        proxy(port);
    }

    static void proxy(int proxyPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxyPort);
    }

    static List<String> requests() {
        synchronized (requests) {
            // Return a copy so callers can iterate while the reader thread appends.
            return new ArrayList<>(requests);
        }
    }

    /** Whether the server has been asked for a URL that ends with this part (its log may lag a little behind its answer). */
    static boolean requested(String end) throws Exception {
        // Waits at most 100 × 20 ms = 2 s.
        for (int wait = 0; wait < 100 && requests().stream().noneMatch(r -> r.endsWith(end)); wait++) {
            Thread.sleep(20);
        }
        return requests().stream().anyMatch(r -> r.endsWith(end));
    }

    /** Starts the MIDlet with this descriptor and waits for its first screen after the splash. */
    static void start(String jad) throws Exception {
        start(jad, null);
    }

    /** The same, on a phone whose record stores are these (a restart keeps them). */
    static void start(String jad, RecordStoreManager stores) throws Exception {
        startServer();
        // With the system class loader, the MIDlet's classes are the same ones whose statics the
        // tests read.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "unnamed.Wattpad"});
        if (stores != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        }
        // The first screen is either the main menu (1) or the welcome text (20), once it is built.
        waitFor(() -> (GameCanvas.state == 1 || GameCanvas.state == 20) && GameCanvas.dirty);
    }

    /** Starts and closes the welcome text, if shown, to reach the main menu. */
    static void mainMenu(String jad) throws Exception {
        start(jad);
        if (GameCanvas.state == 20) {
            press(SELECT);
        }
        waitState(1);
    }

    /** Record stores holding a library saved in pauseApp's layout, the two flags only when asked for. */
    static RecordStoreManager savedLibrary(String version, boolean flags, Object... stories) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(version);
        // Seven ints in pauseApp's order. The flags block follows only when asked for.
        for (int value : new int[] {16, 0, 0x336699, 3, 2, 0, 7}) {
            out.writeInt(value);
        }
        if (flags) {
            out.writeBoolean(true);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
        }
        // Four varargs per story: id, title and two ints. A boolean true is written after each.
        // Twelve varargs make three stories.
        out.writeInt(stories.length / 4);
        for (int i = 0; i < stories.length; i += 4) {
            out.writeUTF((String) stories[i]);
            out.writeUTF((String) stories[i + 1]);
            out.writeInt((Integer) stories[i + 2]);
            out.writeInt((Integer) stories[i + 3]);
            out.writeBoolean(true);
        }
        RecordStoreManager stores = new MemoryRecordStoreManager();
        // The whole library is one record in the store named mtb.
        RecordStore store = stores.openRecordStore("mtb", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        return stores;
    }

    static StoryText story(String id) {
        for (StoryText story : GameCanvas.storyList) {
            if (story.storyId.equals(id)) return story;
        }
        return null;
    }

    static RecordStoreManager stores() {
        return MIDletBridge.getRecordStoreManager();
    }

    /** Ends the MIDlet's loop, then resets every registered class's statics as the packager's hook does. */
    static void stop() throws Exception {
        // Ending the loop and waiting 400 ms lets the MIDlet's thread stop before its statics are
        // reset.
        GameCanvas.running = false;
        Thread.sleep(400);
        Static hook = new Static();
        // The hooks are run for class numbers 0 to 11.
        for (int n = 0; n < 12; n++) {
            // Clear first, then rerun the static setup, so the next start sees fresh values.
            hook.clears(n);
            hook.cinitclones(n);
        }
    }

    /** Exits from the main menu as a user does: past the new-version notice, saying no to the promo. */
    static void exit() throws Exception {
        choose("Exit");
        // State 20, the new-version notice, comes only when a newer version is known.
        waitFor(() -> GameCanvas.state == 22 || GameCanvas.state == 20);
        if (GameCanvas.state == 20) {
            press(SELECT);
        }
        choose("No");
        // The MIDlet has ended once its context is gone.
        waitFor(() -> MIDletBridge.getMIDletContext(Wattpad.instance) == null);
    }

    /** Starts again on the same phone: the record stores stay. */
    static void restart(String jad) throws Exception {
        // Taken before stop so that the same stores go to the next start.
        RecordStoreManager stores = stores();
        stop();
        start(jad, stores);
    }

    /** A descriptor like the suite's, with other Codes (and optionally another version). */
    static String jad(String codes, String version) throws Exception {
        // ".*" stops at the line end, so only the value on that line is replaced.
        String text = Files.readString(Path.of(JAD)).replaceAll("Codes: .*", "Codes: " + codes)
                .replaceAll("MIDlet-Version: .*", "MIDlet-Version: " + version);
        Path file = Files.createTempFile("suite", ".jad");
        Files.writeString(file, text);
        return file.toString();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Wattpad.instance).getDisplayAccess();
    }

    /** Presses a key through the host's display and waits until a frame has taken it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            // keyAction returns to 0 once a frame has taken the key. The extra 100 ms lets the
            // screen follow.
            waitFor(() -> GameCanvas.keyAction == 0);
            Thread.sleep(100);
        }
    }

    /** Waits until the screen of this state is built. */
    static void waitState(int state) throws Exception {
        // The reader (state 10) counts as built when summaryStart has reached the cursor, even if
        // dirty is not set.
        waitFor(() -> GameCanvas.state == state && (GameCanvas.dirty || state == 10 && GameCanvas.summaryStart == GameCanvas.selectedStory.cursor));
    }

    static List<String> menu() {
        String[] items = GameCanvas.menuItems;
        return items == null ? new ArrayList<>() : Arrays.asList(items);
    }

    /** Moves to the menu item that starts with this text and selects it. */
    static void choose(String item) throws Exception {
        moveTo(item);
        press(SELECT);
    }

    static void moveTo(String item) throws Exception {
        waitFor(() -> GameCanvas.dirty && menu().stream().anyMatch(i -> i.startsWith(item)));
        // At most one press per item, so an item that is missing cannot loop forever.
        for (int n = 0; n < menu().size() && !GameCanvas.menuItems[GameCanvas.selectedIndex].startsWith(item); n++) {
            press(DOWN);
        }
    }

    /** The lines of text on screen: a message, a story card, or the reader's page. */
    static String text() {
        // The reader's lines are in summaryLines. Every other screen uses textLines.
        String[] lines = GameCanvas.state == 10 ? GameCanvas.summaryLines : GameCanvas.textLines;
        return lines == null ? "" : String.join(" ", lines);
    }

    /** Types into the text box the program shows and presses its OK command. */
    static void type(String input) throws Exception {
        waitFor(() -> display().getCurrent() instanceof TextBox);
        TextBox box = (TextBox) display().getCurrent();
        box.setString(input);
        // getCommands is not public, so it is reached by reflection to find the OK command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(box)) {
            if (((Command) command).getLabel().equals(Strings.ok)) {
                display().commandAction((Command) command, box);
            }
        }
        // Wait until the canvas is back, meaning the program took the input.
        waitFor(() -> display().getCurrent() == Wattpad.gameCanvas);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Times out after 20 s, reporting the state, menu and text.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + GameCanvas.state + ", menu " + menu() + ", text " + text());
            }
            Thread.sleep(20);
        }
    }
}
