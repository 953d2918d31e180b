/*
 * Runs the MIDlet: startApp shows a splash screen whose thread later calls startMe, and the first
 * startMe builds the session and the GameCanvas and runs the canvas on its own thread. Settings
 * with the story list, cached pages, and the profile each live in their own record store as a
 * single record. Every save deletes its store and adds a fresh record, and every load reads record
 * 1 back in the writer's field order. pauseApp is the settings writer, reached from static code
 * through saveState and the instance field. cinitclone sets the static defaults at class load, and
 * clears wipes them.
 */
package unnamed;

import Mamun7.ListItem;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/** This is the class that starts the midlet. It specifies which operations to do first and how to save them. */
public class Wattpad extends ListItem implements SabinUI {
    /**
     * Replaced with a new splash on every startApp.
     */
    public static SabinSplash splash;
	public static Wattpad instance;
    public static GameCanvas gameCanvas;

    /**
     * Each of these three stores holds one record, which the matching load method reads as record
     * 1.
     */
    public static String recordName;
    public static String pagesRecordName;
    public static String profileRecordName;
    public static String baseUrl;
    public static String appVersion;
    public static String codes; // id list separated by commas
    /**
     * Set by initSession, then overwritten by the stored value when loadState reads a saved
     * record.
     */
    public static int sessionSeed;

    public static boolean versionCheckPending;
    public static boolean newVersionAvailable;
    public static boolean singleStoryMode;

    /**
     * Defaults to 5 from cinitclone until loadProfile reads a stored value.
     */
    public static int profileCounter;
    public static String profileName;
    public static String profileUrl;
    public static String deviceInfo;

    static {
        // Number 11 is the one Static maps back to this class's cinitclone and clears; the
        // defaults are then set at once, at class load.
        Static.regClass(11);
        Wattpad.cinitclone();
    }

    /** After the static variable is initialized, it gives the address of this class to the instance. */
    public Wattpad() {
        // Static code reaches the live MIDlet through this field; while it is null, saveState
        // writes nothing.
        instance = this;
    }

    /** Reads the 'MIDlet-Version' and 'Codes' properties, then creates and shows the main canvas. */
    public void startMe() {
        // gameCanvas doubles as the first-run flag, so properties are read and the canvas thread
        // is started only once; later calls never start a second thread.
        if (gameCanvas == null) {

            // initialize static fields
            appVersion = this.getAppProperty("MIDlet-Version");
            codes = this.getAppProperty("Codes");
            // Must follow reading appVersion, because initSession calls replace on it and needs it
            // non-null.
            initSession();

            gameCanvas = new GameCanvas();
            // Needs gameCanvas already built, hence it comes after the constructor call.
            enterFullScreen();
            Display.getDisplay(this).setCurrent(gameCanvas);
            // The canvas is its own Runnable; startMe returns as soon as the thread starts.
            Thread mainThread = new Thread(gameCanvas);
            mainThread.start();
        } else {
            // After a resume the splash is current; the canvas takes the screen back.
            Display.getDisplay(this).setCurrent(gameCanvas);
        }
    }

    /** The application has been exited but not closed. This method keeps the changed variables by saving them. */
    public void pauseApp() {
        // Deleting first leaves the reopened store empty, so addRecord below creates record 1, the
        // id loadState reads. When no store exists yet, as on a first run, the failed delete is
        // only printed.
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecordStore f = null;
        try {
            f = RecordStore.openRecordStore(recordName, true);
            ByteArrayOutputStream bas1 = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bas1);

            // This order is the format loadState reads: version, six setting ints, the seed, two
            // flags, then one boolean and three ints that loadState discards, then the story count
            // and five fields per story.
            ds.writeUTF(appVersion);
            // Only the size of fontLarge is kept; loadState rebuilds the font from the current
            // face and style plus this size.
            ds.writeInt(gameCanvas.fontLarge.getSize()); //fontsize
            ds.writeInt(gameCanvas.colorForeground); //text color
            ds.writeInt(gameCanvas.colorBackground); //background color
            ds.writeInt(gameCanvas.scrollSpeed); //scroll delay
            ds.writeInt(gameCanvas.languageCode);
            ds.writeInt(gameCanvas.lightMode);
            ds.writeInt(sessionSeed);

            ds.writeBoolean(gameCanvas.rotated);
            ds.writeBoolean(gameCanvas.debugEnabled);

            ds.writeBoolean(false);

            ds.writeInt(0);
            ds.writeInt(0);
            ds.writeInt(0);

            // Each story is written as id, title, length, cursor and needsVote. Any exception is
            // printed and no record is added, so the store stays empty until the next save.
            ds.writeInt(gameCanvas.storyList.length);
            for (int i = 0; i < gameCanvas.storyList.length; i++) {
                ds.writeUTF(gameCanvas.storyList[i].storyId);
                ds.writeUTF(gameCanvas.storyList[i].title);
                ds.writeInt(gameCanvas.storyList[i].length);
                ds.writeInt(gameCanvas.storyList[i].cursor);
                ds.writeBoolean(gameCanvas.storyList[i].needsVote);
            }

            byte[] buf = bas1.toByteArray();
            f.addRecord(buf, 0, buf.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (f != null) {
                    f.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not the save succeeded.
        if (gameCanvas != null) {
            gameCanvas.autoScrolling = false;
            gameCanvas.resetKey();
        }
    }

    /** Application has exited */
    public void destroyApp(boolean unconditional) {
    }

    public final void exitApp() {
        // destroyApp is empty, so exiting saves nothing and only signals the platform through
        // notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();
    }

    /** Reads the contents of ‘record’ and writes it to the settings */
    public static void loadState() {
        DataInputStream ds;
        String id, title;
        int length, cursor;
        boolean needsVote;

        RecordStore f = null;
        try {
            // Opening with create set to false throws when no store exists, which sends control to
            // the rebuild in the catch below. A missing record 1 or a record cut short does the
            // same.
            f = RecordStore.openRecordStore(recordName, false);
            byte[] buf = f.getRecord(1);
            ds = new DataInputStream(new ByteArrayInputStream(buf));

            String savedVersion = ds.readUTF();
            // Relies on gameCanvas already existing; lineHeightLarge is refreshed so it matches
            // the rebuilt font.
            gameCanvas.fontLarge = Font.getFont(gameCanvas.fontLarge.getFace(), gameCanvas.fontLarge.getStyle(), ds.readInt());
            gameCanvas.lineHeightLarge = gameCanvas.fontLarge.getHeight();
            gameCanvas.colorForeground = ds.readInt(); //text color
            gameCanvas.colorBackground = ds.readInt(); //background color
            gameCanvas.scrollSpeed = ds.readInt(); //scroll delay
            gameCanvas.languageCode = ds.readInt();
            gameCanvas.lightMode = ds.readInt();
            sessionSeed = ds.readInt();

            // Records saved by a version starting with 1.0 lack the two flags and the four
            // discarded fields, so only other versions read them. For example, 1.0.3 goes straight
            // to the story count while 1.1.0 reads them. A version shorter than three characters
            // throws here and falls into the rebuild.
            if (!"1.0".equals(savedVersion.substring(0, 3))) {
                gameCanvas.rotated = ds.readBoolean();
                gameCanvas.debugEnabled = ds.readBoolean();
                ds.readBoolean();
                ds.readInt();
                ds.readInt();
                ds.readInt();
            }

            // The stored count sizes a new array, replacing the whole list.
            gameCanvas.storyList = new StoryText[ds.readInt()];
            for (int i = 0; i < gameCanvas.storyList.length; i++) {
                id = ds.readUTF();
                title = ds.readUTF();
                length = ds.readInt();
                cursor = ds.readInt();
                needsVote = ds.readBoolean();
                gameCanvas.storyList[i] = new StoryText(id);
                gameCanvas.storyList[i].title = title;
                gameCanvas.storyList[i].length = length;
                gameCanvas.storyList[i].cursor = cursor;
                gameCanvas.storyList[i].needsVote = needsVote;
                // A story bundled as a resource named after its id is marked not removable.
                if (ContentLoader.resourceExists("/" + id)) {
                    gameCanvas.storyList[i].removable = false;
                }
                // Story id 0 gets page 0 rebuilt from the three built-in Strings parts on every
                // load.
                if (id.equals("0")) {
                    gameCanvas.storyList[i].restorePage(0, Strings.part1 + Strings.part2 + Strings.part3);
                }
                // debugEnabled also turns on a console dump of each loaded story.
                if (gameCanvas.debugEnabled) {
                    System.out.println(id + "," + title + "," + length + "," + cursor);
                }
            }

            try {
                if (f != null) {
                    f.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // After any failure above, the store is closed and the list is rebuilt from scratch,
            // discarding any stories already read.
            try {
                if (f != null) {
                    f.closeRecordStore();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            // no saved state: build the story list from the 'Codes' property and bundled resources
            String[] codeList = ContentLoader.splitAt(codes, ",");
            // Each element of codeList becomes one story, in order, with its id as given.
            gameCanvas.storyList = new StoryText[codeList.length];
            for (int i = 0; i < codeList.length; i++) {
                gameCanvas.storyList[i] = new StoryText(codeList[i]);

                // The .l length and the bare-id check are consulted only when the .t title
                // resource exists. The .l text goes through Integer.parseInt, so it must hold a
                // decimal integer, and a NumberFormatException here is outside any catch.
                if (ContentLoader.resourceExists("/" + codeList[i] + ".t")) {
                    gameCanvas.storyList[i].title = ContentLoader.readTextChunk("/" + codeList[i]
                            + ".t", 0, 100);
                    if (ContentLoader.resourceExists("/" + codeList[i] + ".l")) {
                        gameCanvas.storyList[i].length = Integer.parseInt(ContentLoader.readTextChunk("/" + codeList[i] + ".l", 0, 100));
                    }
                    if (ContentLoader.resourceExists("/" + codeList[i])) {
                        gameCanvas.storyList[i].removable = false;
                    }
                }
                // For story 0 the title is part1, the length covers all three parts joined, and a
                // message built from part1 and part2 is shown.
                if (codeList[i].equals("0")) {
                    gameCanvas.storyList[i].title = Strings.part1;
                    gameCanvas.storyList[i].length = (Strings.part1 + Strings.part2 + Strings.part3).length();
                    gameCanvas.storyList[i].restorePage(0, Strings.part1 + Strings.part2 + Strings.part3);
                    gameCanvas.storyList[i].needsVote = false;
                    gameCanvas.showMessage("", Strings.part1 + Strings.part2, 1);
                }
            }
            // Writes the fresh list at once through pauseApp, so the next start finds a record.
            saveState();
        }
    }

    /** Saves the settings in the ‘record’ by calling pauseApp.
     */
    public static void saveState() {
        // instance is set by the constructor and nulled by clears; outside that span the save is
        // skipped without notice.
        if (instance != null) {
            instance.pauseApp();
        }
    }

    /*
    |*****************************************
    |
    |					Save/Load
    |
    |********************************************
    */

public static void loadPageCache() {
        // Each entry is an id, an int page number and a text, and the entry is restored into every
        // story whose id matches; entries for unknown ids are dropped.
        RecordStore f = null;
        try {
            f = RecordStore.openRecordStore(pagesRecordName, false);
            byte[] buf = f.getRecord(1);
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(buf));
            String id, text;
            int pageNumber;
            // The loop ends only when a read runs past the end of the buffer, so the catch always
            // runs and prints a stack trace even after a full read.
            while (true) {
                id = ds.readUTF();
                pageNumber = ds.readInt();
                text = ds.readUTF();
                for (int i = 0; i < gameCanvas.storyList.length; i++) {
                    if (id.equals(gameCanvas.storyList[i].storyId)) {
                        gameCanvas.storyList[i].restorePage(pageNumber, text);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (f != null) {
                    f.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the same delete-then-add pattern as pauseApp, so the single record is record 1.
     * loadPageCache expects the stream to be a run of id, page number and text entries.
     */
    public static void savePageCache() {
        try {
            RecordStore.deleteRecordStore(pagesRecordName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecordStore f = null;
        try {
            f = RecordStore.openRecordStore(pagesRecordName, true);
            ByteArrayOutputStream bas1 = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bas1);

            if (gameCanvas.selectedStory != null) {
                gameCanvas.selectedStory.savePages(ds);
            }
            for (int i = 0; i < gameCanvas.storyList.length; i++) {
                // The identity check skips selectedStory, which was already written first, so each
                // story is written once.
                if (gameCanvas.storyList[i] != gameCanvas.selectedStory) {
                    gameCanvas.storyList[i].savePages(ds);
                }
            }

            byte[] buf = bas1.toByteArray();
            f.addRecord(buf, 0, buf.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (f != null) {
                    f.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields are assigned in order: counter, name, url. If the store is missing or the record is
     * short, the values already held stay, which from cinitclone are 5 and two empty strings.
     */
    public static void loadProfile() {
        RecordStore f = null;
        DataInputStream ds;

        try {
            f = RecordStore.openRecordStore(profileRecordName, false);
            byte[] buf = f.getRecord(1);
            ds = new DataInputStream(new ByteArrayInputStream(buf));

            profileCounter = ds.readInt();
            profileName = ds.readUTF();
            profileUrl = ds.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (f != null) {
                    f.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveProfile() {
        try {
            RecordStore.deleteRecordStore(profileRecordName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecordStore f = null;
        try {
            // Deleting first makes this record 1, the one loadProfile reads.
            f = RecordStore.openRecordStore(profileRecordName, true);

            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(baos2);

            ds.writeInt(profileCounter);
            // writeUTF throws on null, so profileName and profileUrl must be non-null at save
            // time.
            ds.writeUTF(profileName);
            ds.writeUTF(profileUrl);

            byte[] buf = baos2.toByteArray();
            f.addRecord(buf, 0, buf.length);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (f != null) {
                    f.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void initSession() {
        // Appends rather than assigns, so each call adds another suffix; startMe calls it only on
        // the first run.
        baseUrl += "?M2";
        // For appVersion 1.2.3, replace gives 1x2x3, so v1x2x3s is appended.
        baseUrl += "v" + appVersion.replace('.', 'x') + "s";
        sessionSeed = Math.abs((new Random(System.currentTimeMillis())).nextInt());
    }

    public static void enterFullScreen() {
        gameCanvas.setFullScreenMode(true);
    }

    /**
     * Light mode 0 flashes the backlight for 256 ms, but only when the FunLight class is absent.
     * Light mode 1 uses the Nokia lights API when it is present, and any error is ignored.
     */
    public static void flashLights() {
        // A lightMode other than 0 or 1 does nothing.
        if (gameCanvas.lightMode == 0) {
            try {
                // Class.forName serves only as a presence test; the flash runs from the catch,
                // when the class is absent.
                Class.forName("com.motorola.funlight.FunLight");
            } catch (Exception e) {
                Display.getDisplay(instance).flashBacklight(256);
            }
        } else if (gameCanvas.lightMode == 1) {
            try {
                // Checking the class first turns a missing API into a caught exception before
                // DeviceControl is touched; setLights(0, 100) sets light 0 to level 100.
                Class.forName("com.nokia.mid.ui.DeviceControl");
                DeviceControl.setLights(0, 100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs from the static initializer and from Static.cinitclones for number 11. Calling it again
     * resets every field it sets, including baseUrl, which drops the suffix initSession added.
     * deviceInfo records total memory at the time of the call.
     */
    public static void cinitclone() {
        Wattpad.recordName = "mtb";
        Wattpad.pagesRecordName = "mtb2";
        Wattpad.profileRecordName = "mtb3";
        Wattpad.baseUrl = "http://mobile.example";
        Wattpad.versionCheckPending = true;
        Wattpad.newVersionAvailable = false;
        Wattpad.singleStoryMode = false;
        Wattpad.profileCounter = 5;
        Wattpad.profileName = "";
        Wattpad.profileUrl = "";
        Wattpad.deviceInfo = "Memory: " + Runtime.getRuntime().totalMemory();
    }

    public void startApp() {
        // The canvas is built later, when the splash thread calls startMe; after a pause a new
        // splash leads startMe into its else branch.
        splash = new SabinSplash(this);
    }

    public static void clears() {
        // Afterwards gameCanvas is null, so a startMe would rebuild the canvas. cinitclone must
        // run again before the record names or baseUrl can be used.
        Wattpad.splash = null;
        Wattpad.instance = null;
        Wattpad.gameCanvas = null;

        Wattpad.recordName = null;
        Wattpad.pagesRecordName = null;
        Wattpad.profileRecordName = null;
        Wattpad.baseUrl = null;
        Wattpad.appVersion = null;
        Wattpad.codes = null;
        Wattpad.sessionSeed = 0;
        Wattpad.versionCheckPending = false;
        Wattpad.newVersionAvailable = false;
        Wattpad.singleStoryMode = false;
        Wattpad.profileCounter = 0;
        Wattpad.profileName = null;
        Wattpad.profileUrl = null;
        Wattpad.deviceInfo = null;
    }

}
