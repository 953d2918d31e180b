/*
 * Runs a full-screen reader interface as a single frame loop: run() ticks about every 66 ms, calls
 * updateState to act on the key for that frame, then repaints so paint can draw the same screen.
 * The integer state picks a pair of handlers per screen, such as stateLibrary with paintLibrary,
 * and setState clears the shared menu, text and frame counter so that each handler builds its
 * screen on frame 1. Network and storage work runs on short-lived threads. Each one first calls
 * showState to show the loading screen (state 21), and either clears busy so processLoading moves
 * on to stateParam, or calls showMessage, which returns to a given state.
 */
package unnamed;

import Mamun7.FullScreenCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nearly all data lives in static fields shared by the frame loop, paint and worker threads, with
 * no locking. Order is kept instead: workers write their results before clearing busy, and
 * processLoading only reads them after that.
 */
public final class GameCanvas extends FullScreenCanvas implements Runnable {

    /**
     * Real screen size, set in run(). paintReading swaps these two values while drawing the
     * rotated page and swaps them back afterwards.
     */
    public static int screenWidth;

    public static int screenHeight;

    public static int centerX;

    /**
     * Start time of the previous frame, used by run() to space frames 66 ms apart.
     */
    public static long lastFrameTime;

    public static int colorBackground;

    public static int colorFill;

    /**
     * Inset of the framed content box from the screen edges; loadTheme reads it from the theme
     * resource as a hex number.
     */
    public static int margin;

    public static int colorText;

    public static Font fontSmall;

    /**
     * Gap around the soft-key labels. With fontSmall's height it gives bottomBarHeight, the height
     * of the bar they sit in.
     */
    public static int padding;

    public static Font fontLarge;

    public static int colorForeground;

    /**
     * Gap between text lines and the left inset of text inside the content box.
     */
    public static int spacing;

    public static int colorItem;

    public static int colorDim;

    public static int colorSelected;

    public static int colorAccent;

    public static int colorCursor;

    /**
     * Used as menuPad inside menu rows and as the gap below headers.
     */
    public static int fontInset;

    /**
     * Width of the reading-view scroll bar; openStory subtracts it from pageWidth.
     */
    public static int scrollbarWidth;

    public static int lineHeightLarge;

    public static int lineHeightSmall;

    /**
     * Height of the soft-key bar at the bottom: one small-font line plus padding above and below.
     */
    public static int bottomBarHeight;

    /**
     * Content box size, derived in loadTheme. For example, on a 176x208 screen with margin 4 and a
     * 16 px bar: width 176-8 = 168 and height (208-8)-16 = 184.
     */
    public static int contentWidth;

    public static int contentHeight;

    /**
     * Action for the current frame, set by keyPressed: 1 up, 2 down, 3 left, 4 right, 5 select or
     * right soft key, 6 left soft key, 7 the 0 key, 0 none. It is cleared after each updateState,
     * so each press acts in one frame only.
     */
    public static int keyAction;

    /**
     * The frame loop in run() ends once this is false; state 999 clears it.
     */
    public static boolean running;

    /**
     * Screen number that updateState and paint dispatch on. For example, 10 is the reading view,
     * 20 the message box, 21 the loading screen and 999 exit.
     */
    public static int state;

    /**
     * Set to 0 by setState and raised before each state handler runs, so the value 1 marks a
     * screen's first frame. It also drives the slide-in animations and the loading dots.
     */
    public static int frameCounter;

    /**
     * paint draws most screens only once this is true. Each handler sets it after building its
     * menu or text on frame 1, so nothing is drawn from half-built data.
     */
    public static boolean dirty;

    /**
     * Target state shared by the loading screen and the message box: processLoading and
     * stateMessage switch to it when they finish.
     */
    public static int stateParam;

    /**
     * Index into Strings.lightModeNames, cycled from the options menu.
     */
    public static int lightMode;

    public static boolean debugEnabled;

    /**
     * Turns on the slide-in of logo, header and menu rows, and the distinct colour for the row
     * drawn as selected in the previous frame.
     */
    public static boolean useScroll;

    public static int selectedIndex;

    public static String[] menuItems;

    public static int menuWidth;

    /**
     * Pixel width of each menu label in menuFont, cached by setMenu; drawMenuRange compares it
     * with the row width to decide whether the selected label must scroll.
     */
    public static int[] itemWidths;

    public static Font menuFont;

    public static int menuFontHeight;

    public static int menuPad;

    /**
     * Selection that drawMenuRange last saw; when selectedIndex differs from it, the label
     * scrolling restarts from the left edge.
     */
    public int lastSelected;

    /**
     * Horizontal scroll of an over-long label in pixels. drawScrollingText and drawMenuRange share
     * it with scrollDirection (+1 or -1) and scrollDelay, a count of frames to wait at each end.
     */
    public int scrollOffset;

    public int scrollDirection;

    public int scrollDelay;

    /**
     * Wrapped lines made by setText; drawText shows them starting at textTop, and scrollText moves
     * textTop one page at a time.
     */
    public static String[] textLines;

    public static int textTop;

    /**
     * Rows per page. drawText sets it for message paging and openStory sets it for the reading
     * view, so the two screens overwrite each other's value.
     */
    public static int linesPerPage;

    /**
     * Pixel width available to one reading-view line, passed to findLineEnd.
     */
    public static int pageWidth;

    public static int sizeOptions[];

    /**
     * Cycles stepped by the options menu for text colour (colorOptions) and background colour
     * (colorOptionsAlt).
     */
    public static int colorOptions[];

    public static int colorOptionsAlt[];

    public static Image logoImage;

    public static Image tileImage;

    public static Image cornerImage;

    public static Image cornerImageTopRight;

    public static Image cornerImageBottomLeft;

    public static Image cornerImageBottomRight;

    /**
     * The library. stateStoryDetail adds new stories at index 0, and removeStoryById removes one
     * by id.
     */
    public static StoryText[] storyList;

    /**
     * Selection as of the last drawMenuRange call; itemColor gives that row colorSelected while
     * slide-in is on.
     */
    public static int lastIndex;

    /**
     * True while a worker thread is busy behind the loading screen. The worker clears it on
     * success, and processLoading then moves to stateParam; drawLoading draws nothing while it is
     * false.
     */
    public static boolean busy;

    /**
     * State that was showing when showState started loading; the left soft key on the loading
     * screen returns to it.
     */
    public static int savedState;

    /**
     * Number of fixed entries placed before the stories in the library menu: 1 (browse) or 2
     * (browse and the profile link). A story's index is selectedIndex minus this value.
     */
    public static int menuMode;

    /**
     * Last search text, offered again as the default in the next search prompt.
     */
    public static String searchText;

    /**
     * Filter tags, fetched once from the network; null until that first fetch succeeds.
     */
    public String[] tagList;

    /**
     * Chosen filter tag; the empty string stands for no filter.
     */
    public String filterTag;

    public static int languageCode;

    /**
     * List being shown: 1 and 2 are the two fixed lists, 99 the related list, and any other value
     * search results, as stateStoryList maps them.
     */
    public static int categoryId;

    public static String categoryName;

    /**
     * Parallel arrays for the current list page, one entry per four-line record from fetchPage or
     * fetchRelatedList.
     */
    public static String[] listIds;

    public static String[] listTitles;

    public static String[] listSummaries;

    public static int listLengths[];

    public static String searchTerm;

    /**
     * Page of the current list, starting at 0; the "more" entry fetches pageNumber + 1.
     */
    public static int pageNumber;

    /**
     * Story being previewed in states 7 and 8 before it is added to the library.
     */
    public StoryText currentStory;

    /**
     * Story being read or acted on in the reading view and the story, go-to and remove menus.
     */
    public static StoryText selectedStory;

    /**
     * Laid-out text of the reading page: linesPerPage + 2 lines, so the last ones can slide in
     * while auto-scrolling.
     */
    public static String summaryLines[];

    /**
     * Character offset where each laid-out line starts. It holds one more entry than summaryLines,
     * so entry i+1 is where line i ends.
     */
    public static int summaryOffsets[];

    /**
     * Cursor value that the current page was laid out for. When the cursor differs, stateReading
     * reloads the page; -1 forces a reload.
     */
    public static int summaryStart;

    /**
     * Cursor before the last page-down, so page-up can return to exactly that spot; -1 when not
     * known.
     */
    public static int prevOffset;

    /**
     * Offset that the next page-down jumps to: the start of the last line that is fully on screen.
     */
    public static int targetOffset;

    /**
     * Start of the page's second line. Auto-scroll moves the cursor there once one line height has
     * scrolled past.
     */
    public static int anchorOffset;

    public static boolean rotated;

    /**
     * Off-screen buffer used for rotated drawing; it is also allocated once by the options menu to
     * test that rotation is possible.
     */
    public static Image offscreenImage;

    public static Graphics savedGraphics;

    public static boolean autoScrolling;

    /**
     * Pixel offset of the reading text within its first line while auto-scrolling; scrollSpeed is
     * pixels per frame, and 0 means one pixel every third frame.
     */
    public static int scrollY;

    public static int scrollSpeed;

    public static boolean canScrollUp;

    public static boolean canScrollDown;

    /**
     * Last number typed for sending a story, offered again next time.
     */
    public static String inputText;

    public Image adImage;

    public static String messageTitle;

    public static String messageBody;

    static {
        Static.regClass(8);
        // Sets the working default values of the static fields, such as the start state -1 and
        // scroll speed 1.
        cinitclone();
    }

    /**
     * The label scroll starts forward with no pause, and filterTag starts as the empty string,
     * meaning no filter.
     */
    public GameCanvas() {
        lastSelected = -1;
        scrollOffset = 0;
        scrollDirection = 1;
        scrollDelay = 0;
        tagList = null;
        filterTag = "";
    }

    public final void showNotify() {
    }

    /**
     * Runs when the canvas is hidden. It calls saveState, stops auto-scroll and drops any pending
     * key so that it does not fire on return.
     */
    public final void hideNotify() {
        Wattpad.saveState();
        autoScrolling = false;
        resetKey();
    }

    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // On platforms matched by isNokia that report width 176, the height is set to 208 whatever
        // getHeight returned.
        if (isNokia() && screenWidth == 176) {
            screenHeight = 208;
        }
        centerX = screenWidth / 2;
        // The theme must load after the screen size is known, because it derives the content box
        // from that size.
        loadTheme();
        Strings.load();
        Wattpad.profileName = Strings.profileName;
        Wattpad.profileUrl = Strings.profileUrl;
        loadImages();
        // Starts at the main menu before saved data is loaded. Because the new state is not 2,
        // setState skips its single-story check, which reads storyList[0].
        setState(1);
        Wattpad.loadState();
        Wattpad.loadPageCache();
        Wattpad.loadProfile();
        // Single-story mode is on when the library holds exactly one story whose id also exists as
        // a bundled resource named "/" plus the id.
        if (storyList.length == 1 && ContentLoader.resourceExists(new StringBuffer().append("/").append(storyList[0].storyId).toString())) {
            Wattpad.singleStoryMode = true;
        }
        do {
            if (!running)
                break;
            try {
                long elapsed;
                // Paces frames 66 ms apart: if the last frame began 40 ms ago it sleeps 26 ms.
                // When a frame ran long it still sleeps 10 ms, so worker threads get time.
                if ((elapsed = System.currentTimeMillis() - lastFrameTime) < 66L)
                    Thread.sleep(66L - elapsed);
                else
                    Thread.sleep(10L);
                lastFrameTime = System.currentTimeMillis();
                // repaint followed by serviceRepaints makes paint finish before the next tick, so
                // paint always sees the state this update left.
                updateState();
                repaint();
                serviceRepaints();
                // frameCounter restarts at each state change, so this collects every 20 frames
                // counted from entering the current screen.
                if (frameCounter % 20 == 0)
                    System.gc();
                Wattpad.flashLights();
            }
            catch (Exception e) {
                // An exception ends only the current frame; the loop keeps running.
                e.printStackTrace();
            }
        } while (true);
        // Reached only after state 999 clears running.
        Wattpad.instance.exitApp();
    }

    private static boolean isNokia() {
        if (System.getProperty("microedition.platform") != null && System.getProperty("microedition.platform").startsWith("Nokia"))
            return true;
        return false;
    }

    /**
     * True only when isNokia holds and the platform reports CLDC-1.0 together with MIDP-2.0.
     * Rotation is then hidden and key 0 is ignored in the reading view.
     */
    private boolean isCldcMidp() {
        if (isNokia() && System.getProperty("microedition.configuration").equals("CLDC-1.0") && System.getProperty("microedition.profiles").equals("MIDP-2.0"))
            return true;
        return false;
    }

    /**
     * Reads the "/scn" resource one line at a time; the first six characters of each line are
     * parsed as hex, so a line starting "00000A" gives 10. Each readLine takes the next line, so
     * the order of these assignments is the file format. Two of the lines are Font size constants,
     * not pixel values.
     */
    private static void loadTheme() {
        ContentLoader.loadResource("/scn");
        colorBackground = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        colorFill = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        margin = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        colorText = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue());
        padding = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue());
        colorForeground = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        spacing = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        colorItem = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        colorDim = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        colorSelected = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        colorAccent = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        colorCursor = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        fontInset = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        scrollbarWidth = Integer.valueOf(ContentLoader.readLine().substring(0, 6), 16).intValue();
        // Derived sizes depend on the fonts and padding read above, so they must follow them.
        lineHeightLarge = fontLarge.getHeight();
        lineHeightSmall = fontSmall.getHeight();
        bottomBarHeight = lineHeightSmall + padding * 2;
        contentWidth = screenWidth - 2 * margin;
        contentHeight = (screenHeight - 2 * margin) - bottomBarHeight;
        ContentLoader.clearSource();
    }

    /**
     * The wider logo is used when the screen is wider than 128 px. The first missing image skips
     * every later load and leaves those images null, and paint draws nothing until logoImage is
     * set.
     */
    private static void loadImages() {
        try {
            if (screenWidth > 128)
                logoImage = Image.createImage("/lm");
            else
                logoImage = Image.createImage("/ls");
            tileImage = Image.createImage("/f");
            cornerImage = Image.createImage("/00");
            cornerImageTopRight = Image.createImage("/01");
            cornerImageBottomLeft = Image.createImage("/10");
            cornerImageBottomRight = Image.createImage("/11");
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entering the library (2) in single-story mode opens the story directly when coming from the
     * main menu, and otherwise goes to the main menu instead.
     */
    private void setState(int newState) {
        if (newState == 2 && storyList.length == 1 && ContentLoader.resourceExists(new StringBuffer().append("/").append(storyList[0].storyId).toString())) {
            if (state == 1) {
                openStory(storyList[0]);
                return;
            }
            newState = 1;
        }
        // Collected before the switch, so that showState sets busy again right after it: a
        // collection in between let the loading state end before its worker had begun.
        System.gc();
        // Clears the key, menu and text so the new state builds its own on the first frame.
        // frameCounter 0 becomes 1 in the next updateState, and dirty false holds off paint until
        // then.
        resetKey();
        menuItems = null;
        textLines = null;
        frameCounter = 0;
        dirty = false;
        state = newState;
        busy = false;
    }

    /**
     * frameCounter is raised before the handler runs, so a handler sees 1 on its first frame after
     * setState.
     */
    private void updateState() {
        try {
            frameCounter++;
            switch (state) {
                case 1:
                    stateMainMenu();
                    break;

                case 2:
                    stateLibrary();
                    break;

                case 3:
                    stateBrowse();
                    break;

                case 4:
                    stateFilter();
                    break;

                case 5:
                    stateLanguage();
                    break;

                case 6:
                    stateStoryList();
                    break;

                case 7:
                case 8:
                    stateStoryDetail();
                    break;

                // Returns before resetKey because stateReading clears the key itself.
                case 10:
                    stateReading();
                    return;

                case 11:
                    stateStoryMenu();
                    break;

                case 12:
                    stateGoTo();
                    break;

                case 14:
                case 15:
                    stateRemoveConfirm();
                    break;

                case 16:
                case 17:
                    stateOptions();
                    break;

                case 18:
                    stateClearConfirm();
                    break;

                case 19:
                    stateHelp();
                    break;

                case 20:
                    stateMessage();
                    break;

                case 21:
                    processLoading();
                    break;

                case 22:
                    stateExitPromo();
                    break;

                // Exit: calls saveProfile and switches to -1, which no handler matches, then stops
                // the loop in run().
                case 999:
                    Wattpad.saveProfile();
                    setState(-1);
                    running = false;
                    break;
            }
            // Each key press is consumed by one frame only.
            resetKey();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Draws only once the logo has loaded and the canvas is shown. Most screens also need
            // dirty; loading, exit and reading draw without it because they have no menu built on
            // frame 1.
            if (logoImage != null && isShown() && (dirty || state == 21 || state == 999 || state == 10)) {
                switch (state) {
                    case 1:
                        paintMainMenu(g);
                        break;

                    case 2:
                        paintLibrary(g);
                        break;

                    case 3:
                        paintBrowse(g);
                        break;

                    case 4:
                        paintFilter(g);
                        break;

                    case 5:
                        paintLanguage(g);
                        break;

                    case 6:
                        paintStoryList(g);
                        break;

                    case 7:
                    case 8:
                        paintStoryDetail(g);
                        break;

                    case 10:
                        paintReading(g);
                        return;

                    case 11:
                        paintStoryMenu(g);
                        break;

                    case 12:
                        paintGoTo(g);
                        break;

                    case 14:
                    case 15:
                        paintRemoveConfirm(g);
                        break;

                    case 16:
                    case 17:
                        paintOptions(g);
                        break;

                    case 18:
                        paintClearConfirm(g);
                        break;

                    case 19:
                        paintHelp(g);
                        break;

                    case 20:
                        paintMessage(g);
                        break;

                    case 21:
                    case 999:
                        drawLoading(g);
                        break;

                    case 22:
                        paintExitPromo(g);
                        break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            default:
                break;

            // Device-specific soft-key codes, plus '#', map to 5 (the right soft key) and '*'
            // codes to 6 (the left soft key). This matches drawSoftKeys, which prefixes the right
            // label with "#" and the left with "*".
            case -57346:
            case -22:
            case -20:
            case -10:
            case -7:
            case -5:
            case 20:
            case 22:
            case KEY_POUND:
            case 57346:
                keyAction = 5;
                break;

            case -57345:
            case -21:
            case -6:
            case 21:
            case KEY_STAR:
            case 57345:
                keyAction = 6;
                break;
        }
        // On platforms matched by isNokia, a recognised soft key stops here so the game-action
        // mapping below cannot replace it.
        if (isNokia() && keyAction != 0)
            return;
        // keyAction is not cleared on entry, so a key matching none of these cases leaves the
        // value it already had until resetKey.
        switch (getGameAction(keyCode)) {
            case UP:
                keyAction = 1;
                break;

            case DOWN:
                keyAction = 2;
                break;

            case LEFT:
                keyAction = 3;
                break;

            case RIGHT:
                keyAction = 4;
                break;

            case FIRE:
                keyAction = 5;
                break;
        }
        // Number keys 2, 8, 4, 6 and 5 act as the arrows and select, and override the game-action
        // result above; 0 gives action 7.
        switch (keyCode) {
            default:
                break;

            case KEY_NUM2:
                keyAction = 1;
                break;

            case KEY_NUM8:
                keyAction = 2;
                break;

            case KEY_NUM4:
                keyAction = 3;
                break;

            case KEY_NUM6:
                keyAction = 4;
                break;

            case KEY_NUM5:
                keyAction = 5;
                break;

            case KEY_NUM0:
                keyAction = 7;
                break;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Only up and down repeat while a key is held; other actions are dropped so that a held select
     * does not fire again.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
        if (keyAction != 1 && keyAction != 2)
            keyAction = 0;
    }

    public static void resetKey() {
        keyAction = 0;
    }

    /**
     * With drawBg it draws the framed content box with a tile strip along its bottom edge and the
     * corner images; without it, it fills the whole screen for the reading view. With drawLogo,
     * the logo slides down 3 px per frame: for a 40 px logo with margin 4, the offset is -40+4+30
     * = -6 at frame 10 and 0 from frame 12.
     */
    private static void drawBackground(Graphics g, boolean drawBg, boolean drawLogo) {
        if (drawBg) {
            g.setColor(colorFill);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(colorBackground);
            g.fillRect(margin, margin, contentWidth, contentHeight);
            g.setColor(colorAccent);
            g.drawRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1);
            // The message box (state 20) has no tile strip. Tiles are laid from the left margin at
            // tile-width steps, anchored to the bottom of the content box.
            if (state != 20 && tileImage != null) {
                g.setClip(margin, margin, contentWidth, contentHeight);
                for (int i = margin; i < screenWidth - 2 * margin; i += tileImage.getWidth())
                    g.drawImage(tileImage, i, (screenHeight - bottomBarHeight) - margin, Graphics.BOTTOM | Graphics.LEFT);

                g.setClip(0, 0, screenWidth, screenHeight);
            }
            if (cornerImage != null) {
                g.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(cornerImageTopRight, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(cornerImageBottomLeft, 0, screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(cornerImageBottomRight, screenWidth, screenHeight - bottomBarHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else {
            g.setColor(colorBackground);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (screenWidth > screenHeight)
                g.fillRect(screenHeight, 0, screenWidth - screenHeight, screenWidth);
        }
        if (drawLogo) {
            int scrollY = 0;
            if (useScroll) {
                scrollY = ((0 - logoImage.getHeight()) + (margin + frameCounter * 3));
                if (scrollY > 0)
                    scrollY = 0;
            }
            g.setClip(0, margin, screenWidth, screenHeight);
            g.drawImage(logoImage, screenWidth - margin, scrollY + margin, Graphics.TOP | Graphics.RIGHT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * While sliding in, the clip widens from the centre by 8 px per frame: with contentWidth 168,
     * at frame 5 the clip is 168-2*64 = 40 px wide. It uses menuFont, which is left from the last
     * setMenu, and returns the y just below the header.
     */
    private static int drawHeader(Graphics g, String title) {
        int scroll = 0;
        if (useScroll && frameCounter * 8 < contentWidth)
            scroll = (contentWidth - frameCounter * 8) / 2;
        g.setClip(margin + scroll, margin, contentWidth - scroll * 2, contentHeight);
        g.setColor(colorForeground);
        g.setFont(menuFont);
        g.drawString(title, centerX, margin + menuPad, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, screenWidth, screenHeight);
        return margin + menuFontHeight + fontInset;
    }

    private int drawHeaderLeft(Graphics g, String title) {
        return drawScrollingText(g, title, margin + menuPad);
    }

    /**
     * A title wider than the box minus padding scrolls 1 px per frame after a 15-frame pause, then
     * reverses at the far end and pauses again. For a 200 px title with 160 px of room, the offset
     * runs from 0 to about 41 and back. The return value ignores y and always gives the y below a
     * header-line title.
     */
    private int drawScrollingText(Graphics g, String title, int y) {
        g.setClip(margin, margin, contentWidth, contentHeight);
        g.setColor(colorForeground);
        g.setFont(menuFont);
        if (menuFont.stringWidth(title) > contentWidth - 2 * menuPad) {
            int x = margin + menuPad;
            if (scrollDelay < 0) {
                if (scrollOffset <= 0) {
                    scrollDirection = 1;
                    scrollDelay = 15;
                }
                if (scrollOffset > menuFont.stringWidth(title) - (contentWidth - 2 * menuPad)) {
                    scrollDirection = -1;
                    scrollDelay = 15;
                }
            }
            scrollDelay--;
            if (scrollDelay < 0)
                scrollOffset += scrollDirection;
            g.drawString(title, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(title, margin + menuPad, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        return margin + menuPad + menuFontHeight;
    }

    /**
     * An empty-string label draws nothing on that side; otherwise "*" or "#" marks the key that
     * triggers it.
     */
    private static void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(colorText);
        g.setFont(fontSmall);
        g.drawString(left != "" ? (new StringBuffer()).append("*").append(left).toString() : "", padding, screenHeight - padding, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right != "" ? (new StringBuffer()).append("#").append(right).toString() : "", screenWidth - padding, screenHeight - padding, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * A 7 px wide, 4-row triangle whose point is at the top row, at x+3.
     */
    private static void drawUpArrow(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.drawLine(x + 3, y, x + 3, y);
        g.drawLine(x + 2, y + 1, x + 4, y + 1);
        g.drawLine(x + 1, y + 2, x + 5, y + 2);
        g.drawLine(x, y + 3, x + 6, y + 3);
    }

    /**
     * The same 7x4 triangle with its point on the bottom row.
     */
    private static void drawDownArrow(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.drawLine(x + 3, y + 3, x + 3, y + 3);
        g.drawLine(x + 2, y + 2, x + 4, y + 2);
        g.drawLine(x + 1, y + 1, x + 5, y + 1);
        g.drawLine(x, y, x + 6, y);
    }

    /**
     * Row width is at least half the screen minus the margin, grows to the widest label plus
     * padding on both sides, and is capped so the 16 px rounded end still fits. For example, with
     * centerX 88 and margin 4 the minimum is 84; a 120 px label with pad 2 gives 124; the cap is
     * 168-16-2 = 150.
     */
    private void setMenu(String options[]) {
        menuFont = fontLarge;
        menuFontHeight = menuFont.getHeight();
        menuPad = fontInset;
        menuItems = options;
        menuWidth = centerX - margin;
        selectedIndex = 0;
        lastSelected = -1;
        scrollOffset = 0;
        scrollDirection = 1;
        scrollDelay = 15;
        itemWidths = new int[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            if (menuFont.stringWidth(menuItems[i]) > menuWidth)
                menuWidth = menuFont.stringWidth(menuItems[i]);
            itemWidths[i] = menuFont.stringWidth(menuItems[i]);
        }
        menuWidth += 2 * menuPad;
        if (menuWidth > (contentWidth - 16) - menuPad)
            menuWidth = (contentWidth - 16) - menuPad;
    }

    private void drawMenu(Graphics g, int top) {
        drawMenuRange(g, top, (screenHeight - bottomBarHeight) - margin);
    }

    /**
     * Rows that fit = height / (font height + 3 pad); for 150 px with a 16 px font and pad 2 that
     * is 150/22 = 6. A selection past the last visible row shifts the window so it sits on the
     * bottom row: selection 8 with 6 rows starts drawing at item 3, and the up arrow shows.
     */
    private void drawMenuRange(Graphics g, int top, int bottom) {
        if (menuItems == null || menuItems.length == 0)
            return;
        g.setFont(menuFont);
        int offset = 0;
        boolean drawUp = false;
        boolean drawDown = false;
        int visibleCount = (bottom - top) / (menuFontHeight + 3 * menuPad);
        if (selectedIndex >= visibleCount) {
            offset = (selectedIndex - visibleCount) + 1;
            drawUp = true;
        }
        g.setClip(margin, top, contentWidth, bottom - top);
        for (int i = offset; i < menuItems.length && top <= screenHeight && visibleCount != 0; i++) {
            int x = margin;
            // Slide-in: row i starts menuWidth + i*menuWidth/visibleCount pixels to the left and
            // moves 24 px per frame, so lower rows arrive later. With width 120 and 6 rows, row 2
            // starts 160 px out and is in place by frame 7.
            int scroll = frameCounter * 24;
            int sw = menuWidth + i * menuWidth / visibleCount;
            if (useScroll && scroll < sw)
                x -= sw - scroll;
            int w = 0;
            if (i == selectedIndex)
                w = 4;
            g.setColor(itemColor(i, selectedIndex));
            g.fillRect(x, top, menuWidth + w, menuFontHeight + 2 * menuPad);
            // A rounded rectangle over the row's right end gives the row a rounded tab; the
            // selected row sticks out 4 px further.
            g.fillRoundRect((x + menuWidth) - 8 + w, top, 16, menuFontHeight + 2 * menuPad, 8, 8);
            int scrollX = x + menuPad;
            int scrollY = top + menuPad;
            g.setColor(i != selectedIndex ? colorItem : colorCursor);
            // clipRect narrows the existing clip, so a label that scrolls cannot spill out of its
            // row or below the menu.
            g.clipRect(scrollX, scrollY, menuWidth + w, bottom - scrollY);
            // A change of selection restarts label scrolling from the left edge after the usual
            // pause.
            if (lastSelected != selectedIndex) {
                scrollOffset = 0;
                scrollDirection = 1;
                scrollDelay = 15;
                lastSelected = selectedIndex;
            }
            if (i == selectedIndex && itemWidths[i] > menuWidth - 2 * menuPad) {
                if (scrollDelay < 0 && i == selectedIndex) {
                    if (scrollOffset <= 0) {
                        scrollDirection = 1;
                        scrollDelay = 15;
                    }
                    if (scrollOffset > itemWidths[i] - (menuWidth - 2 * menuPad)) {
                        scrollDirection = -1;
                        scrollDelay = 15;
                    }
                }
                scrollDelay--;
                if (scrollDelay < 0)
                    scrollOffset += scrollDirection;
                g.drawString(menuItems[i], scrollX - scrollOffset, scrollY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(menuItems[i], scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(margin, scrollY, contentWidth, bottom - scrollY);
            // Stops once the next row would reach past the bottom and marks the down arrow.
            if (scrollY + menuFontHeight + 3 * menuPad > bottom - menuPad) {
                drawDown = true;
                break;
            }
            top = scrollY + (menuFontHeight + 2 * menuPad);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Saved for itemColor so that the next frame can tint this row.
        lastIndex = selectedIndex;
        // Arrows sit in the soft-key bar, the up arrow just left of centre and the down arrow at
        // centre.
        if (drawUp)
            drawUpArrow(g, colorText, centerX - 7, (screenHeight - bottomBarHeight) + 1);
        if (drawDown)
            drawDownArrow(g, colorText, centerX, (screenHeight - bottomBarHeight) + 1);
    }

    private static int itemColor(int index, int selectedIndex) {
        if (index == selectedIndex)
            return colorAccent;
        if (index == lastIndex && useScroll)
            return colorSelected;
        else
            return colorDim;
    }

    /**
     * Moves the selection with up and down and wraps at both ends.
     */
    private static void moveSelection() {
        switch (keyAction) {
            case 1:
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = menuItems.length - 1;
                break;

            case 2:
                selectedIndex++;
                if (selectedIndex >= menuItems.length)
                    selectedIndex = 0;
                break;
        }
    }

    /**
     * Each "|" starts a new paragraph. Lines are wrapped to the content width minus two text gaps
     * in the large font, and the view goes back to the first line.
     */
    private static void setText(String text) {
        textTop = 0;
        textLines = ContentLoader.wrapLines(ContentLoader.splitAt(text, "|"), contentWidth - 2 * spacing, fontLarge, "", " .,-!?:;", " ");
    }

    /**
     * Rows per page follow from the space left under top; for top 30 on a 208 px screen with bar
     * 16, margin 4, spacing 2 and 16 px lines: (208-30-16-4+2)/18 = 8. Lines that no longer fit
     * are not drawn but set canScrollDown. The y after the last drawn line is returned so a menu
     * can follow the text.
     */
    private int drawText(Graphics g, int top) {
        if (textLines == null)
            return top;
        g.setFont(fontLarge);
        g.setColor(colorForeground);
        linesPerPage = ((screenHeight - top) - bottomBarHeight - margin + spacing) / (lineHeightLarge + spacing);
        canScrollUp = false;
        canScrollDown = false;
        if (textTop != 0)
            canScrollUp = true;
        for (int i = textTop; i < textLines.length; i++)
            if (top + lineHeightLarge > (screenHeight - bottomBarHeight) - margin) {
                canScrollDown = true;
            } else {
                g.drawString(textLines[i], margin + spacing, top, Graphics.TOP | Graphics.LEFT);
                top += lineHeightLarge + spacing;
            }

        if (canScrollUp)
            drawUpArrow(g, colorText, centerX - 7, (screenHeight - bottomBarHeight) + 1);
        if (canScrollDown)
            drawDownArrow(g, colorText, centerX, (screenHeight - bottomBarHeight) + 1);
        return top;
    }

    /**
     * Moves a whole page. Paging down needs the new first line to exist, and paging up stops
     * rather than going below 0.
     */
    private static void scrollText() {
        switch (keyAction) {
            case 1:
                if (textTop - linesPerPage >= 0)
                    textTop -= linesPerPage;
                break;

            case 2:
                if (textTop + linesPerPage < textLines.length)
                    textTop += linesPerPage;
                break;
        }
    }

    /**
     * Called from worker threads. It keeps the current state for cancel, stores the target, then
     * sets busy only after setState has cleared it, so the loading screen waits for the worker.
     */
    public final void showState(int newState) {
        savedState = state;
        stateParam = newState;
        setState(21);
        busy = true;
    }

    /**
     * Moves on once the worker clears busy. A cancel leaves the worker running; workers check for
     * state 21 before reporting errors, and fetchPage before storing results, so a cancelled job
     * neither shows a message nor replaces the list.
     */
    private void processLoading() {
        if (!busy)
            setState(stateParam);
        switch (keyAction) {
            default:
                break;

            case 6:
                setState(savedState);
                busy = false;
                break;
        }
    }

    /**
     * Five 8 px squares at a 16 px pitch span 72 px centred under the logo. The first step/4 + 1
     * squares light up on a 20-frame cycle: at frame 13 the step is 13, so squares 0 to 3 are lit.
     */
    private void drawLoading(Graphics g) {
        if (!busy)
            return;
        drawBackground(g, true, false);
        int logoY = (screenHeight - bottomBarHeight) / 2;
        g.drawImage(logoImage, centerX, logoY, Graphics.VCENTER | Graphics.HCENTER);
        int step = frameCounter % 20;
        int dotX = centerX - 36;
        int dotY = logoY + (logoImage.getHeight() / 2 + 8);
        for (int i = 0; i < 5; i++) {
            g.setColor(step / 4 >= i ? colorAccent : colorDim);
            g.fillRect(dotX, dotY, 8, 8);
            dotX += 16;
        }

        drawSoftKeys(g, Strings.softCancel, "");
    }

    /**
     * Exit calls saveState and savePageCache; when a newer version is flagged, a notice comes
     * first and returns to the exit screen (22).
     */
    private void stateMainMenu() {
        if (frameCounter == 1) {
            setMenu(new String[] {
                Strings.menuLibrary, Strings.optionsTitle, Strings.helpTitle, Strings.exitItem
            });
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                break;

            case 4:
            case 5:
                if (selectedIndex == 0) {
                    setState(2);
                    return;
                }
                if (selectedIndex == 1) {
                    setState(16);
                    return;
                }
                if (selectedIndex == 2) {
                    setState(19);
                    return;
                }
                if (selectedIndex == 3) {
                    Wattpad.saveState();
                    Wattpad.savePageCache();
                    if (Wattpad.newVersionAvailable)
                        showMessage(Strings.exitNoticeTitle, Strings.exitNoticeText, 22);
                    else
                        setState(22);
                }
                break;
        }
    }

    private void paintMainMenu(Graphics g) {
        drawBackground(g, true, true);
        drawSoftKeys(g, "", Strings.softSelect);
        // The menu starts under the logo. In single-story mode a scrolling line with the story
        // title is placed between them.
        int top = logoImage.getHeight() + fontInset + margin;
        if (Wattpad.singleStoryMode) {
            drawScrollingText(g, storyList[0].title, top);
            top += menuFont.getHeight() + fontInset;
        }
        drawMenu(g, top);
    }

    /**
     * The menu has the fixed entries first, then one title per story. A story with no title yet
     * has its info loaded here, on the frame thread; a failure shows an error that returns to the
     * main menu.
     */
    private void stateLibrary() {
        if (frameCounter == 1) {
            menuMode = 1;
            // The profile link appears only when both name and URL are non-empty, and
            // profileCounter is raised each time the menu is built with it.
            if (Wattpad.profileName.length() != 0 && Wattpad.profileUrl.length() != 0)
                menuMode = 2;
            String options[] = new String[storyList.length + menuMode];
            if (menuMode > 0)
                options[0] = Strings.browseTitle;
            if (menuMode > 1) {
                options[1] = new StringBuffer().append(Wattpad.profileName).append(Strings.linkSuffix).toString();
                Wattpad.profileCounter++;
            }
            for (int i = menuMode; i < options.length; i++) {
                if (storyList[i - menuMode].title == null)
                    try {
                        storyList[i - menuMode].loadInfo();
                    }
                    catch (Exception e) {
                        showMessage(Strings.errorTitle, e.getMessage(), 1);
                        return;
                    }
                options[i] = storyList[i - menuMode].title;
            }

            setMenu(options);
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                break;

            case 6:
            case 3:
                setState(1);
                break;

            case 4:
            case 5:
            case 7:
                if (menuMode > 0 && selectedIndex == 0) {
                    setState(3);
                    return;
                }
                if (menuMode > 1 && selectedIndex == 1) {
                    openUrl(Wattpad.profileUrl, false);
                    return;
                }
                // Key 0 on a removable story asks to confirm removal in state 15, which returns to
                // the library.
                if (keyAction == 7) {
                    selectedStory = storyList[selectedIndex - menuMode];
                    if (selectedStory.removable) {
                        setState(15);
                        return;
                    }
                    break;
                }
                // A story of length 0 loads its info on a worker thread and opens it from there;
                // errors return to the library. With selectedIndex 3 and menuMode 2, for example,
                // the story is storyList[1].
                if (storyList[selectedIndex - menuMode].length == 0) {
                    (new Thread() {

                        public final void run() {
                            GameCanvas.this.showState(10);
                            try {
                                storyList[selectedIndex - menuMode].loadInfo();
                                GameCanvas.this.openStory(storyList[selectedIndex - menuMode]);
                            }
                            catch (Exception e) {
                                if (state == 21)
                                    GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 2);
                            }
                        }

                    }).start();
                    return;
                } else {
                    openStory(storyList[selectedIndex - menuMode]);
                    return;
                }
        }
    }

    private void paintLibrary(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softClose, Strings.softSelect);
        drawMenu(g, drawHeader(g, Strings.libraryTitle));
    }

    /**
     * The filter entry shows the current tag, or Strings.languageNames[0] when none is set; the
     * language entry shows the current language's name.
     */
    private void stateBrowse() {
        if (frameCounter == 1) {
            setMenu(new String[] {
                Strings.firstListTitle, Strings.secondListTitle, (new StringBuffer()).append(Strings.filterTitle).append(": ").append(filterTag != "" ? filterTag : Strings.languageNames[0]).toString(),
                (new StringBuffer()).append(Strings.languageTitle).append(": ").append(currentLanguageName()).toString(), Strings.searchTitle, Strings.openByIdItem
            });
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            case 3:
            case 6:
                setState(2);
                break;

            case 4:
            case 5:
                if (selectedIndex == 0) {
                    loadCategoryThread(1, filterTag);
                    return;
                }
                if (selectedIndex == 1) {
                    loadCategoryThread(2, filterTag);
                    return;
                }
                if (selectedIndex == 2) {
                    // The tag list is fetched only the first time. On success busy is cleared and
                    // the loading screen goes on to the filter menu (4).
                    if (tagList == null) {
                        (new Thread() {

                            public final void run() {
                                GameCanvas.this.showState(4);
                                try {
                                    byte data[] = ContentLoader.fetchCached("http://catalog.example");
                                    String str;
                                    try {
                                        str = new String(data, "UTF-8");
                                    }
                                    catch (Exception e) {
                                        str = new String(data);
                                    }
                                    tagList = ContentLoader.splitAt(str, "\n");
                                    busy = false;
                                }
                                catch (Exception e) {
                                    if (state == 21)
                                        GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 3);
                                }
                            }

                        }).start();
                        return;
                    }
                    setState(4);
                    return;
                }
                if (selectedIndex == 3) {
                    setState(5);
                    return;
                }
                if (selectedIndex == 4) {
                    // saveState is called before the text prompt; an empty answer cancels the
                    // search.
                    Wattpad.saveState();
                    String input;
                    if (! (input = ContentLoader.askText(Strings.searchTitle, searchText, 30, TextField.ANY)).equals("")) {
                        searchText = input;
                        loadCategoryThread(3, searchText);
                    }
                    return;
                }
                if (selectedIndex == 5) {
                    // Opens a story by a numeric id of up to 10 digits. An id already in the
                    // library only gives a notice. Otherwise a worker loads its info and leads to
                    // the preview state 7, whose back action returns to browse.
                    final String input = ContentLoader.askText(Strings.storyIdPrompt, "", 10, TextField.NUMERIC);
                    if (! input.equals("")) {
                        for (int i = 0; i < storyList.length; i++) {
                            if (storyList[i].storyId.equals(input)) {
                                showMessage("", (new StringBuffer()).append(Strings.alreadyAddedPrefix).append(storyList[i].title).toString(), 3);
                                return;
                            }
                        }
                        (new Thread() {

                            public final void run() {
                                GameCanvas.this.showState(7);
                                currentStory = new StoryText(input);
                                try {
                                    currentStory.loadInfo();
                                    busy = false;
                                }
                                catch (Exception e) {
                                    if (state == 21)
                                        GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 3);
                                }
                            }

                        }).start();
                    }
                    return;
                }
                break;
        }
    }

    private void paintBrowse(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawHeader(g, Strings.browseTitle));
    }

    /**
     * Category 1 and 2 load the fixed lists, and 3 a search for term, always from page 0.
     * Error110Exception messages show without the error title; every failure returns to browse.
     */
    private void loadCategoryThread(final int category, final String term) {
        (new Thread() {

            public final void run() {
                GameCanvas.this.showState(6);
                try {
                    GameCanvas.fetchPage(category, term, 0);
                    busy = false;
                }
                catch (Error110Exception e) {
                    if (state == 21)
                        GameCanvas.this.showMessage("", e.getMessage(), 3);
                }
                catch (Exception e) {
                    if (state == 21)
                        GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 3);
                }
            }

        }).start();
    }

    private void stateFilter() {
        if (frameCounter == 1) {
            // Index 0 is the "any" entry added ahead of the tags; the current tag, if listed, is
            // preselected.
            setMenu(ContentLoader.prependString(Strings.anyFilterItem, tagList));
            for (int i = 0; i < menuItems.length; i++)
                if (filterTag.equals(menuItems[i]))
                    selectedIndex = i;

            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                return;

            case 4:
            case 5:
                if (selectedIndex == 0)
                    filterTag = "";
                else
                    filterTag = menuItems[selectedIndex];
            // Falls through on purpose: a selection is stored and then the menu closes back to
            // browse, just like back.
            case 6:
            case 3:
                setState(3);
                break;
        }
    }

    private void paintFilter(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawHeader(g, Strings.filterTitle));
    }

    private void stateLanguage() {
        if (frameCounter == 1) {
            // Strings.languageNames and Strings.languageCodes are parallel arrays; the current
            // code's entry is preselected.
            setMenu(Strings.languageNames);
            for (int i = 0; i < menuItems.length; i++)
                if (languageCode == Strings.languageCodes[i])
                    selectedIndex = i;

            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                break;

            // Falls through to return to browse after storing the choice.
            case 4:
            case 5:
                languageCode = Strings.languageCodes[selectedIndex];

            case 6:
            case 3:
                setState(3);
                break;
        }
    }

    private void paintLanguage(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawHeader(g, Strings.languageTitle));
    }

    /**
     * Returns the empty string when the code is not listed.
     */
    private static String currentLanguageName() {
        for (int i = 0; i < Strings.languageNames.length; i++)
            if (languageCode == Strings.languageCodes[i])
                return Strings.languageNames[i];

        return "";
    }

    private void stateStoryList() {
        if (frameCounter == 1) {
            if (categoryId == 1)
                categoryName = Strings.firstListTitle;
            else
                if (categoryId == 2)
                    categoryName = Strings.secondListTitle;
                else
                    if (categoryId == 99)
                        categoryName = Strings.relatedItem;
                    else
                        categoryName = Strings.searchResultsTitle;
            // a full page gets an extra entry that loads the next page
            if (listTitles.length == 10) {
                // ContentLoader.appendString returns the array with one more entry; the empty id
                // added alongside keeps listIds in step with listTitles.
                listTitles = ContentLoader.appendString(listTitles, Strings.moreItem);
                listIds = ContentLoader.appendString(listIds, "");
            }
            // A profile link added at the top moves each list entry down one row.
            if (Wattpad.profileName.length() != 0 && Wattpad.profileUrl.length() != 0) {
                setMenu(ContentLoader.prependString((new StringBuffer()).append(Wattpad.profileName).append(Strings.linkSuffix).toString(), listTitles));
                Wattpad.profileCounter++;
            } else {
                setMenu(listTitles);
            }
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            case 6:
            case 3:
                // The related list (99) was opened from the story menu, so back goes there; other
                // lists go back to browse.
                if (categoryId == 99) {
                    setState(11);
                    return;
                } else {
                    setState(3);
                    break;
                }

            case 4:
            case 5:
                String requestedStoryId;
                if (Wattpad.profileName.length() != 0 && Wattpad.profileUrl.length() != 0) {
                    if (selectedIndex == 0) {
                        openUrl(Wattpad.profileUrl, false);
                        return;
                    }
                    // With the link present, list entry = selectedIndex - 1. Decrementing
                    // selectedIndex itself, rather than a copy, makes the title, summary and
                    // length reads below use that same entry.
                    if (listIds[selectedIndex - 1].equals(""))
                        requestedStoryId = "";
                    else
                        requestedStoryId = listIds[--selectedIndex];
                } else {
                    requestedStoryId = listIds[selectedIndex];
                }
                // An empty id marks the "more" entry and fetches the next page of the same list.
                // The list screen then rebuilds from the new arrays.
                if (requestedStoryId.equals("")) {
                    (new Thread() {

                        public final void run() {
                            GameCanvas.this.showState(6);
                            try {
                                GameCanvas.fetchPage(categoryId, searchTerm, pageNumber + 1);
                                busy = false;
                            }
                            catch (Error110Exception e) {
                                if (state == 21)
                                    GameCanvas.this.showMessage(categoryName, e.getMessage(), 6);
                            }
                            catch (Exception e) {
                                if (state == 21)
                                    GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 6);
                            }
                        }

                    }).start();
                    return;
                }
                for (int i = 0; i < storyList.length; i++) {
                    if (storyList[i].storyId.equals(requestedStoryId)) {
                        showMessage("", (new StringBuffer()).append(Strings.alreadyAddedPrefix).append(storyList[i].title).toString(), 6);
                        return;
                    }
                }

                // The preview (state 8) uses the list data already fetched, with no network call;
                // back from it returns to the list.
                currentStory = new StoryText(requestedStoryId);
                currentStory.title = listTitles[selectedIndex];
                currentStory.summary = listSummaries[selectedIndex];
                currentStory.length = listLengths[selectedIndex];
                setState(8);
                return;
        }
    }

    private void paintStoryList(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawHeader(g, categoryName));
    }

    /**
     * The response is four lines per story: id, title, summary and length, so 40 lines give 10
     * stories, a full page. A line count that is not a multiple of four is rejected. The list
     * fields are assigned only while loading is still shown, and category, term and page are set
     * inside the loop, so an empty page keeps the previous values.
     */
    public static void fetchPage(int categoryId, String searchTerm, int page) throws Exception {
        byte download[] = ContentLoader.fetchCached((new StringBuffer()).append("http://stories.example").append(categoryId).append("&page=").append(page).append("&language=").append(languageCode).append("&search=").append(ContentLoader.urlEncode(searchTerm)).toString());
        String str;
        try {
            str = new String(download, "UTF-8");
        }
        catch (Exception e) {
            str = new String(download);
        }
        ContentLoader.checkServerError(str);
        String lines[];
        if ( (lines = ContentLoader.splitAt(str, "\n")).length % 4 != 0)
            throw new Exception(Strings.badDataError);
        if (state != 21)
            return;
        listIds = new String[lines.length / 4];
        listTitles = new String[lines.length / 4];
        listSummaries = new String[lines.length / 4];
        listLengths = new int[lines.length / 4];
        for (int i = 0; i < lines.length / 4; i++) {
            GameCanvas.categoryId = categoryId;
            GameCanvas.searchTerm = searchTerm;
            GameCanvas.pageNumber = page;
            listIds[i] = lines[i * 4];
            listTitles[i] = lines[i * 4 + 1];
            listSummaries[i] = lines[i * 4 + 2];
            listLengths[i] = Integer.parseInt(lines[i * 4 + 3]);
        }

    }

    /**
     * The text is the summary plus a reading time. Read and Add both place the story at the front
     * of the library and call saveState; Read then opens it.
     */
    private void stateStoryDetail() {
        if (frameCounter == 1) {
            int minutes = readingMinutes(currentStory.length);
            setText((new StringBuffer()).append(currentStory.summary).append(", ").append(minutes).append(Strings.minutesSuffix).toString());
            String options[] = {
                Strings.readItem, Strings.addItem
            };
            setMenu(ContentLoader.appendString(options, Strings.websiteItem));
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                return;

            case 3:
            case 6:
                break;

            case 4:
            case 5:
                // The third entry opens the story's web page instead of adding the story.
                if (selectedIndex != 0 && selectedIndex != 1) {
                    openUrl((new StringBuffer()).append("http://stories.example").append(currentStory.storyId).toString(), false);
                    break;
                }
                StoryText newList[] = new StoryText[storyList.length + 1];
                System.arraycopy(storyList, 0, newList, 1, storyList.length);
                newList[0] = currentStory;
                storyList = newList;
                Wattpad.saveState();
                if (selectedIndex == 0) {
                    openStory(currentStory);
                    return;
                }
                break;
        }
        // Back leads to browse (from 7) or the list (from 8). This is checked against state so an
        // exit that openUrl already began is not replaced.
        if (state == 7)
            setState(3);
        else
            if (state == 8)
                setState(6);
    }

    private void paintStoryDetail(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawText(g, drawHeaderLeft(g, currentStory.title)));
    }

    /**
     * Integer division then +1, so the result is at least 1: 30000 gives 30000/6 = 5000, 5000/250
     * = 20, plus 1 = 21.
     */
    private static int readingMinutes(int textLength) {
        return textLength / 6 / 250 + 1;
    }

    /**
     * Clears the laid-out page so stateReading lays it out again at the story's cursor. Reading
     * uses the full screen without header or soft-key bar: at 208 px high, margin 4, spacing 2 and
     * 16 px lines, (208-8+2)/18 = 11 lines. When rotated, width and height swap roles.
     */
    public final void openStory(StoryText storyText) {
        selectedStory = storyText;
        summaryLines = null;
        summaryOffsets = null;
        summaryStart = -1;
        prevOffset = -1;
        targetOffset = selectedStory.cursor;
        anchorOffset = -1;
        autoScrolling = false;
        scrollY = 1;
        if (rotated) {
            linesPerPage = (((screenWidth - margin) - margin) + spacing) / (lineHeightLarge + spacing);
            pageWidth = screenHeight - 2 * margin - 2 * spacing - scrollbarWidth;
        } else {
            linesPerPage = (((screenHeight - margin) - margin) + spacing) / (lineHeightLarge + spacing);
            pageWidth = screenWidth - 2 * margin - 2 * spacing - scrollbarWidth;
        }
        setState(10);
    }

    private void stateReading() {
        switch (keyAction) {
            default:
                break;

            // Key 0 flips rotation and reopens the story so lines and width are measured again; it
            // is ignored when isCldcMidp holds.
            case 7:
                if (isCldcMidp())
                    break;
                rotated = !rotated;
                openStory(selectedStory);
                break;

            // Opens the story menu. summaryStart -1 forces a fresh layout when reading resumes.
            case 6:
                summaryStart = -1;
                Wattpad.saveState();
                setState(11);
                return;

            case 5:
                if (canScrollDown)
                    autoScrolling = !autoScrolling;
                break;

            case 2:
            case 3:
                // While auto-scrolling, down and left speed up by 1 px per frame until half a line
                // pitch, then jump to a full line per frame. Otherwise they page down: the cursor
                // goes to targetOffset and the old cursor is kept for paging back.
                if (autoScrolling) {
                    if (scrollSpeed < (lineHeightLarge + spacing) / 2)
                        scrollSpeed++;
                    else
                        scrollSpeed = lineHeightLarge + spacing;
                } else
                    if (canScrollDown) {
                        prevOffset = selectedStory.cursor;
                        selectedStory.cursor = targetOffset;
                        scrollY = 0;
                    }
                break;

            case 1:
            case 4:
                // While auto-scrolling, up and right slow down, from a full line straight to half.
                // Otherwise they page up: back to prevOffset if known, else back by the distance
                // of a page forward. For example, cursor 1000 with target 1400 goes to 600; at the
                // end, where target equals cursor, the step is 200.
                if (autoScrolling) {
                    if (scrollSpeed == lineHeightLarge + spacing)
                        scrollSpeed = (lineHeightLarge + spacing) / 2;
                    else
                        if (scrollSpeed > 0)
                            scrollSpeed--;
                } else
                    if (canScrollUp) {
                        if (prevOffset != -1) {
                            selectedStory.cursor = prevOffset;
                            prevOffset = -1;
                        } else {
                            if (targetOffset == selectedStory.cursor)
                                targetOffset = selectedStory.cursor + 200;
                            selectedStory.cursor -= targetOffset - selectedStory.cursor;
                            selectedStory.cursor = Math.max(0, selectedStory.cursor);
                        }
                        scrollY = 0;
                    }
                break;
        }
        // Cleared here because updateState returns before its own resetKey for this state.
        resetKey();
        // Each frame adds scrollSpeed pixels. Once a full line pitch has passed, the pixel offset
        // keeps the rest and the cursor moves to the second line's start: pitch 18, offset 17,
        // speed 3 gives 20, which becomes 2 with the page shifted one line.
        if (autoScrolling) {
            prevOffset = -1;
            if (scrollSpeed == 0 && frameCounter % 3 == 0)
                scrollY++;
            else
                scrollY += scrollSpeed;
            if (scrollY >= lineHeightLarge + spacing) {
                scrollY = scrollY - (lineHeightLarge + spacing);
                selectedStory.cursor = anchorOffset;
                loadSummary();
                return;
            }
        }
        // After a cursor move, the page is laid out again on a worker behind the loading screen,
        // while the frame thread waits 250 ms.
        if (summaryStart != selectedStory.cursor) {
            (new Thread() {

                public final void run() {
                    state = 2;
                    GameCanvas.this.showState(10);
                    GameCanvas.this.loadSummary();
                    busy = false;
                }

            }).start();
            try {
                Thread.sleep(250L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lays out the page from up to 1250 characters starting at the cursor. An empty result moves
     * the cursor back 200 characters, and the mismatch with summaryStart triggers a new layout on
     * the next frame. Error105Exception returns to state 15 and other failures to the story menu.
     */
    private void loadSummary() {
        summaryStart = selectedStory.cursor;
        String part;
        try {
            part = selectedStory.getText(summaryStart, 1250);
        }
        catch (Error105Exception e) {
            showMessage(Strings.errorTitle, e.getMessage(), 15);
            return;
        }
        catch (StringIndexOutOfBoundsException e) {
            part = "";
        }
        catch (Exception e) {
            showMessage(Strings.errorTitle, e.getMessage(), 11);
            return;
        }
        if (part.length() == 0) {
            selectedStory.cursor = summaryStart - 200;
            return;
        }
        int startIndex = 0;
        // A full layout is needed unless the new start equals the old second line, as it does
        // after one auto-scroll step. The offsets array is one longer than the lines array.
        if (summaryOffsets == null || summaryOffsets[1] != summaryStart) {
            summaryLines = new String[linesPerPage + 2];
            summaryOffsets = new int[linesPerPage + 2 + 1];
            summaryOffsets[0] = summaryStart;
        } else {
            // the page moved down by one line: shift and only lay out the last line
            for (int i = 0; i < summaryLines.length - 1; i++) {
                summaryLines[i] = summaryLines[i + 1];
                summaryOffsets[i] = summaryOffsets[i + 1];
            }

            // After the shift, the old end of the last line becomes the start of the new last
            // line; targetOffset and anchorOffset are taken from the shifted entries.
            summaryOffsets[summaryOffsets.length - 2] = summaryOffsets[summaryOffsets.length - 1];
            anchorOffset = summaryOffsets[1];
            targetOffset = summaryOffsets[summaryLines.length - 3];
            prevOffset = -1;
            startIndex = summaryLines.length - 1;
        }
        int lineEnd = 0;
        for (int i = startIndex; i < summaryLines.length; i++) {
            // Past the end of the text a line stays empty and its end repeats its start, so later
            // empty lines share the same offset.
            if ((lineEnd = findLineEnd(part, summaryOffsets[i] - summaryStart, pageWidth)) != -1) {
                summaryLines[i] = part.substring(summaryOffsets[i] - summaryStart, lineEnd).trim();
                if (i < summaryOffsets.length)
                    summaryOffsets[i + 1] = summaryStart + lineEnd;
            } else {
                summaryLines[i] = "";
                if (i < summaryOffsets.length - 1)
                    summaryOffsets[i + 1] = summaryOffsets[i];
            }
            if (i == 1)
                anchorOffset = summaryOffsets[i];
        }

        // Auto-scroll stops once the third-last line would be empty, meaning the text has run out.
        // prevOffset is set back by the same step so paging up still works.
        if (autoScrolling && summaryOffsets[summaryLines.length - 3] == summaryOffsets[summaryLines.length - 2]) {
            autoScrolling = false;
            prevOffset = Math.max(0, summaryStart - (targetOffset - summaryStart));
            anchorOffset = summaryStart;
            targetOffset = summaryStart;
        } else
            if (lineEnd != -1)
                targetOffset = summaryOffsets[summaryLines.length - 3];
        canScrollDown = false;
        canScrollUp = false;
        // Down is possible while the cursor has not reached targetOffset, and up whenever the
        // cursor is past 0.
        if (selectedStory.cursor != targetOffset)
            canScrollDown = true;
        if (selectedStory.cursor > 0)
            canScrollUp = true;
    }

    // Returns the offset just past the last whole word that fits into maxWidth, or -1 at the end of the text.
    private static int findLineEnd(String text, int lineStart, int maxWidth) {
        // Grows a word at a time, measuring the prefix from lineStart, until it overflows, the
        // text ends or a newline follows. A first word wider than the line is cut two characters
        // before the point where it overflowed. The +1 at the end takes in the separating
        // character.
        int textLength = text.length();
        int lineEnd = lineStart;
        if (lineStart >= textLength)
            return -1;
        int breakPos = lineStart;
        do {
            int pixWidth = fontLarge.stringWidth(text.substring(lineStart, lineEnd));
            while (pixWidth <= maxWidth && lineEnd < textLength && text.charAt(lineEnd) > ' ') {
                lineEnd++;
                pixWidth = fontLarge.stringWidth(text.substring(lineStart, lineEnd));
            }
            if (breakPos == lineStart && pixWidth > maxWidth) {
                breakPos = lineEnd - 2;
                break;
            }
            if (pixWidth <= maxWidth)
                breakPos = lineEnd;
            if (pixWidth > maxWidth || lineEnd >= textLength || text.charAt(lineEnd) == '\n')
                break;
            lineEnd++;
        } while (true);
        if (breakPos < textLength)
            breakPos++;
        return breakPos;
    }

    private void paintReading(Graphics g) {
        // rotated mode draws into an offscreen image that is blitted turned by 90 degrees
        if (rotated && summaryLines != null) {
            // A new buffer is made each frame, with the dimensions swapped. If it cannot be made,
            // the page is drawn unrotated.
            try {
                offscreenImage = null;
                offscreenImage = Image.createImage(screenHeight, screenWidth);
            }
            catch (Throwable t) {
            }
            if (offscreenImage != null) {
                savedGraphics = g;
                g = offscreenImage.getGraphics();
                // The screen size fields take the buffer's size, so all drawing below uses the
                // rotated geometry; they are restored before the buffer is blitted.
                screenWidth = offscreenImage.getWidth();
                screenHeight = offscreenImage.getHeight();
            }
        }
        if (summaryLines == null)
            return;
        drawBackground(g, false, false);
        g.setFont(fontLarge);
        g.setColor(colorForeground);
        // Lines are drawn scrollY pixels higher than their slots, so auto-scroll moves the text
        // smoothly between re-layouts.
        int y = spacing - scrollY;
        for (int i = 0; i < summaryLines.length; i++) {
            g.drawString(summaryLines[i], margin + spacing, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeightLarge + spacing;
        }

        if (canScrollUp || canScrollDown) {
            g.setColor(colorDim);
            g.fillRect(screenWidth - scrollbarWidth, 0, scrollbarWidth, screenHeight);
            int sbHeight = screenHeight - 10;
            // The thumb's position follows cursor/length and its height follows 200/length, with a
            // minimum of 8 px. For sbHeight 198, length 20000 and cursor 5000: y = 196*5000/20000
            // = 49, and height 196*200/20000 = 1, raised to 8. At the end, the thumb is pinned to
            // the bottom.
            int thumbY = ((sbHeight - 2) * selectedStory.cursor) / selectedStory.length;
            int barHeight;
            if ((barHeight = ((sbHeight - 2) * 200) / selectedStory.length) < 8)
                barHeight = 8;
            if (!canScrollDown || (6 + thumbY) + barHeight >= 5 + sbHeight)
                thumbY = (sbHeight - barHeight) - 2;
            g.setColor(colorItem);
            g.fillRect(screenWidth - scrollbarWidth, 5, scrollbarWidth, sbHeight);
            g.setColor(colorDim);
            g.fillRect((screenWidth - scrollbarWidth) + 1, 6 + thumbY, scrollbarWidth - 2, barHeight);
            if (canScrollUp)
                drawUpArrow(g, colorItem, screenWidth - 7, 0);
            if (canScrollDown)
                drawDownArrow(g, colorItem, screenWidth - 7, screenHeight - 4);
        }
        if (rotated && offscreenImage != null) {
            screenWidth = offscreenImage.getHeight();
            screenHeight = offscreenImage.getWidth();
            // The offscreen image is turned a quarter turn onto the real screen.
            savedGraphics.drawRegion(offscreenImage, 0, 0, offscreenImage.getWidth(), offscreenImage.getHeight(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void stateStoryMenu() {
        if (frameCounter == 1) {
            // Progress with one decimal: cursor 1234 of length 5000 gives 123400/5000 = 24 and
            // 12340/5000 % 10 = 2, shown as "24.2". When the cursor has reached targetOffset it
            // shows 100.
            if (targetOffset == selectedStory.cursor)
                setText((new StringBuffer()).append("100").append(Strings.percentSuffix).toString());
            else
                setText((new StringBuffer()).append(selectedStory.cursor * 100 / selectedStory.length).append(".").append(selectedStory.cursor * 1000 / selectedStory.length % 10).append(Strings.percentSuffix).toString());
            String options[] = {
                Strings.continueItem, Strings.goToItem
            };
            options = ContentLoader.appendString(options, Strings.sendItem);
            // The entries depend on the story, so the selection is dispatched by comparing labels
            // rather than positions.
            if (selectedStory.needsVote)
                options = ContentLoader.appendString(options, Strings.voteItem);
            options = ContentLoader.appendString(options, Strings.optionsTitle);
            options = ContentLoader.appendString(options, Strings.helpItem);
            if (!Wattpad.singleStoryMode && ! "0".equals(selectedStory.storyId))
                options = ContentLoader.appendString(options, Strings.relatedItem);
            if (!Wattpad.singleStoryMode && ! "0".equals(selectedStory.storyId))
                options = ContentLoader.appendString(options, Strings.websiteItem);
            if (selectedStory.removable)
                options = ContentLoader.appendString(options, Strings.removeItem);
            options = ContentLoader.appendString(options, Strings.closeItem);
            setMenu(options);
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                return;

            case 3:
            case 6:
                break;

            case 4:
            case 5:
                if (menuItems[selectedIndex].equals(Strings.continueItem)) {
                    openStory(selectedStory);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.sendItem)) {
                    // Asks for a number of up to 32 phone-number characters, keeping the last one
                    // as the default. An empty answer does nothing; otherwise a worker sends it
                    // and shows the server's reply.
                    inputText = ContentLoader.askText(Strings.sendPrompt, inputText, 32, TextField.PHONENUMBER);
                    if (! inputText.equals("")) {
                        (new Thread() {

                            public final void run() {
                                GameCanvas.this.showState(11);
                                try {
                                    String str = sendStory(selectedStory.storyId, inputText);
                                    GameCanvas.this.showMessage("", str, 11);
                                    busy = false;
                                }
                                catch (Exception e) {
                                    if (state == 21)
                                        GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 11);
                                }
                            }

                        }).start();
                        return;
                    }
                    return;
                }
                // Votes on a worker with the loading screen as its own target, so the result only
                // ever arrives through showMessage, which returns to the story menu.
                if (menuItems[selectedIndex].equals(Strings.voteItem)) {
                    (new Thread() {

                        public final void run() {
                            GameCanvas.this.showState(21);
                            try {
                                selectedStory.vote();
                                if (state == 21)
                                    GameCanvas.this.showMessage(Strings.voteItem, Strings.voteDoneText, 11);
                            }
                            catch (Exception e) {
                                if (state == 21)
                                    GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 11);
                            }
                        }

                    }).start();
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.goToItem)) {
                    setState(12);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.optionsTitle)) {
                    setState(17);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.websiteItem)) {
                    openUrl((new StringBuffer()).append("http://stories.example").append(selectedStory.storyId).toString(), false);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.removeItem)) {
                    setState(14);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.helpItem)) {
                    showMessage(Strings.helpItem, (new StringBuffer()).append(Strings.helpText).append(Strings.helpRotateText).append(Strings.helpTextEnd).toString(), 11);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.relatedItem)) {
                    fetchRelatedList();
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.closeItem))
                    break;
                return;
        }
        // Close and back call trimPages(2) on the story and return to the library.
        selectedStory.trimPages(2);
        setState(2);
    }

    private void paintStoryMenu(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softClose, Strings.softSelect);
        drawMenu(g, drawText(g, drawHeaderLeft(g, selectedStory.title)));
    }

    /**
     * Sends through fetchBytes rather than the cached fetch, and returns the reply decoded as
     * UTF-8, or in the default encoding if that fails.
     */
    public static String sendStory(String storyId, String phoneNumber) throws Exception {
        byte data[] = ContentLoader.fetchBytes((new StringBuffer()).append("http://stories.example").append(storyId).append("&num=").append(ContentLoader.urlEncode(phoneNumber)).toString());
        try {
            return new String(data, "UTF-8");
        }
        catch (Exception e) {
            return new String(data);
        }
    }

    /**
     * Start sets the cursor to 0, and End to 200 characters before the length. A percentage maps
     * linearly: length 20000 at 35 gives 7000. An empty answer or one outside 0 to 100 leaves the
     * menu open.
     */
    private void stateGoTo() {
        if (frameCounter == 1) {
            setMenu(new String[] {
                Strings.startItem, Strings.endItem, Strings.percentItem
            });
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            case 3:
            case 6:
                setState(11);
                break;

            case 4:
            case 5:
                if (selectedIndex == 0) {
                    selectedStory.cursor = 0;
                    openStory(selectedStory);
                    return;
                }
                if (selectedIndex == 1) {
                    selectedStory.cursor = selectedStory.length - 200;
                    openStory(selectedStory);
                    return;
                }
                if (selectedIndex == 2) {
                    String percent;
                    int p;
                    if (! (percent = ContentLoader.askText(Strings.percentItem, "", 3, TextField.NUMERIC)).equals("") && (p = Integer.parseInt(percent)) >= 0 && p <= 100) {
                        selectedStory.cursor = selectedStory.length * p / 100;
                        openStory(selectedStory);
                    }
                    return;
                }
                break;
        }
    }

    private void paintGoTo(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawHeader(g, Strings.goToItem));
    }

    /**
     * State 15 came from the library and 14 from the story menu. No and back return to where the
     * dialog came from, and Yes removes the story and goes to the library.
     */
    private void stateRemoveConfirm() {
        if (frameCounter == 1) {
            setText(Strings.removeConfirmText);
            setMenu(new String[] {
                Strings.noItem, Strings.yesItem
            });
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                break;

            case 3:
            case 6:
                if (state == 15)
                    setState(2);
                else
                    setState(11);
                break;

            case 4:
            case 5:
                if (selectedIndex == 0) {
                    if (state == 15)
                        setState(2);
                    else
                        setState(11);
                    return;
                }
                if (selectedIndex == 1) {
                    removeStoryById(selectedStory.storyId);
                    Wattpad.saveState();
                    setState(2);
                    return;
                }
                break;
        }
    }

    /**
     * Copies the list around the last entry whose id matches: ids a, b, c without b give a, c. If
     * no id matches, newIndex stays 0. The list must be non-empty, or the new array size is
     * negative.
     */
    private static void removeStoryById(String storyId) {
        StoryText newList[] = new StoryText[storyList.length - 1];
        int newIndex = 0;
        for (int i = 0; i < storyList.length; i++)
            if (storyList[i].storyId.equals(storyId))
                newIndex = i;

        System.arraycopy(storyList, 0, newList, 0, newIndex);
        System.arraycopy(storyList, newIndex + 1, newList, newIndex, storyList.length - newIndex - 1);
        storyList = newList;
    }

    private void paintRemoveConfirm(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawText(g, drawHeaderLeft(g, selectedStory.title)));
    }

    /**
     * Yes empties the library, calls saveState and shows a notice that returns to the options
     * menu; No and back go straight there.
     */
    private void stateClearConfirm() {
        if (frameCounter == 1) {
            setText(Strings.clearConfirmText);
            setMenu(new String[] {
                Strings.noItem, Strings.yesItem
            });
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            case 3:
            case 6:
                break;

            case 4:
            case 5:
                if (selectedIndex == 0)
                    break;
                if (selectedIndex == 1) {
                    storyList = new StoryText[0];
                    Wattpad.saveState();
                    showMessage("", Strings.clearedText, 16);
                }
                return;

            default:
                return;
        }
        setState(16);
    }

    private void paintClearConfirm(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawText(g, margin + spacing));
    }

    /**
     * Uses the same four-line format as fetchPage. categoryId 99 makes the list title and back
     * action refer to the story menu. Results are stored only while loading is still shown.
     */
    private void fetchRelatedList() {
        (new Thread() {

            public final void run() {
                GameCanvas.this.showState(6);
                GameCanvas.categoryId = 99;
                try {
                    byte data[] = ContentLoader.fetchCached((new StringBuffer()).append("http://catalog.example").append(selectedStory.storyId).toString());
                    String str;
                    try {
                        str = new String(data, "UTF-8");
                    }
                    catch (Exception e) {
                        str = new String(data);
                    }
                    ContentLoader.checkServerError(str);
                    String lines[];
                    if ((lines = ContentLoader.splitAt(str, "\n")).length % 4 != 0)
                        throw new Exception(Strings.badDataError);
                    if (state == 21) {
                        listIds = new String[lines.length / 4];
                        listTitles = new String[lines.length / 4];
                        listSummaries = new String[lines.length / 4];
                        listLengths = new int[lines.length / 4];
                        for (int i = 0; i < lines.length / 4; i++) {
                            listIds[i] = lines[i * 4];
                            listTitles[i] = lines[i * 4 + 1];
                            listSummaries[i] = lines[i * 4 + 2];
                            listLengths[i] = Integer.parseInt(lines[i * 4 + 3]);
                        }
                    }
                    busy = false;
                }
                catch (Error110Exception e) {
                    if (state == 21)
                        GameCanvas.this.showMessage("", e.getMessage(), 11);
                }
                catch (Exception e) {
                    if (state == 21)
                        GameCanvas.this.showMessage(Strings.errorTitle, e.getMessage(), 11);
                }
            }

        }).start();
    }

    private void stateOptions() {
        if (frameCounter == 1) {
            setText(Strings.optionsHelpText);
            rebuildOptions();
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                break;

            case 3:
            case 4:
            case 5:
                // Colours step backwards on left and forwards otherwise, and keep stepping while
                // text and background would match, so text stays readable.
                if (menuItems[selectedIndex].equals(Strings.backgroundColorItem)) {
                    do {
                        if (keyAction == 3)
                            colorBackground = prevInArray(colorBackground, colorOptionsAlt);
                        else
                            colorBackground = nextInArray(colorBackground, colorOptionsAlt);
                    } while (colorForeground == colorBackground);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.textColorItem)) {
                    do {
                        if (keyAction == 3)
                            colorForeground = prevInArray(colorForeground, colorOptions);
                        else
                            colorForeground = nextInArray(colorForeground, colorOptions);
                    } while (colorForeground == colorBackground);
                    return;
                }
                // Finds the current size in sizeOptions and steps it with wrap-around. It then
                // updates the line height, keeps auto-scroll speed at most one line pitch, and
                // re-wraps the help text for the new font.
                if (menuItems[selectedIndex].equals(Strings.fontSizeItem)) {
                    for (int i = 0; i < sizeOptions.length; i++)
                        if (fontLarge.getSize() != sizeOptions[i])
                            continue;
                        else {
                            if (keyAction == 3) {
                                if (i == 0)
                                    fontLarge = Font.getFont(fontLarge.getFace(), fontLarge.getStyle(), sizeOptions[sizeOptions.length - 1]);
                                else
                                    fontLarge = Font.getFont(fontLarge.getFace(), fontLarge.getStyle(), sizeOptions[i - 1]);
                            } else
                                if (i == sizeOptions.length - 1)
                                    fontLarge = Font.getFont(fontLarge.getFace(), fontLarge.getStyle(), sizeOptions[0]);
                                else
                                    fontLarge = Font.getFont(fontLarge.getFace(), fontLarge.getStyle(), sizeOptions[i + 1]);
                            lineHeightLarge = fontLarge.getHeight();
                            if (scrollSpeed > lineHeightLarge + spacing)
                                scrollSpeed = lineHeightLarge + spacing;
                            break;
                        }

                    setText(Strings.optionsHelpText);
                    return;
                }
                // Labels carry the current value after ": ", so these entries are matched by
                // indexOf. Rebuilding the menu keeps the cursor on the same row.
                if (menuItems[selectedIndex].indexOf(Strings.lightModeItem) != -1) {
                    if (++lightMode >= Strings.lightModeNames.length)
                        lightMode = 0;
                    int savedIndex = selectedIndex;
                    rebuildOptions();
                    selectedIndex = savedIndex;
                    return;
                }
                if (menuItems[selectedIndex].indexOf(Strings.rotateItem) != -1) {
                    // Rotation is offered only if a screen-sized buffer can be made; if not, an
                    // error returns to options and rotation is left off.
                    if (offscreenImage == null)
                        try {
                            offscreenImage = Image.createImage(screenHeight, screenWidth);
                        }
                        catch (Throwable t) {
                            showMessage(Strings.errorTitle, t.getMessage(), 16);
                        }
                    if (offscreenImage != null) {
                        rotated = !rotated;
                        int savedIndex = selectedIndex;
                        rebuildOptions();
                        selectedIndex = savedIndex;
                        return;
                    }
                    break;
                }
                // Clearing the library opens its confirmation only on right or select, not on
                // left.
                if ( (menuItems[selectedIndex].equals(Strings.clearLibraryItem) && keyAction != 3)) {
                    setState(18);
                    return;
                }
                break;

            // Calls saveState, then returns to the story menu when the options came from there
            // (17), else to the main menu.
            case 6:
                Wattpad.saveState();
                if (state == 17) {
                    setState(11);
                    return;
                } else {
                    setState(1);
                    return;
                }

            // Key 0 toggles debug mode, shown as "*" after the title and as extra device lines in
            // About.
            case 7:
                debugEnabled = !debugEnabled;
                break;
        }
    }

    /**
     * Options opened from the main menu (16) also offer clearing the library, except in
     * single-story mode.
     */
    private void rebuildOptions() {
        String options[] = {
            Strings.backgroundColorItem, Strings.textColorItem
        };
        // font size is offered only if the device has more than one real size
        for (int i = 0; i < sizeOptions.length; i++)
            if (Font.getFont(fontLarge.getFace(), fontLarge.getStyle(), sizeOptions[0]).getHeight() != Font.getFont(fontLarge.getFace(), fontLarge.getStyle(), sizeOptions[i]).getHeight()) {
                options = ContentLoader.appendString(options, Strings.fontSizeItem);
                break;
            }

        options = ContentLoader.appendString(options, (new StringBuffer()).append(Strings.lightModeItem).append(": ").append(Strings.lightModeNames[lightMode]).toString());
        if (!isCldcMidp())
            options = ContentLoader.appendString(options, (new StringBuffer()).append(Strings.rotateItem).append(": ").append(Strings.rotateValues[rotated ? 1 : 0]).toString());
        if (state == 16 && !Wattpad.singleStoryMode)
            options = ContentLoader.appendString(options, Strings.clearLibraryItem);
        setMenu(options);
    }

    /**
     * Gives the element after value in set, wrapping to the first; a value not found is returned
     * unchanged.
     */
    private static int nextInArray(int value, int set[]) {
        for (int i = 0; i < set.length; i++)
            if (value == set[i]) {
                if (i == set.length - 1)
                    value = set[0];
                else
                    value = set[i + 1];
                break;
            }

        return value;
    }

    /**
     * Gives the element before value in set, wrapping to the last; a value not found is returned
     * unchanged.
     */
    private static int prevInArray(int value, int set[]) {
        for (int i = 0; i < set.length; i++)
            if (value == set[i]) {
                if (i == 0)
                    value = set[set.length - 1];
                else
                    value = set[i - 1];
                break;
            }

        return value;
    }

    private void paintOptions(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softChange);
        drawMenu(g, drawText(g, drawHeader(g, (new StringBuffer()).append(Strings.optionsTitle).append(debugEnabled ? "*" : "").toString())));
    }

    private void stateHelp() {
        if (frameCounter == 1) {
            // Uses the same single-story test as setState; in that mode the library help entry is
            // left out.
            if (storyList.length == 1 && ContentLoader.resourceExists((new StringBuffer()).append("/").append(storyList[0].storyId).toString()))
                setMenu(new String[] {
                    Strings.helpItem, Strings.infoItem, Strings.aboutItem
                });
            else
                setMenu(new String[] {
                    Strings.helpItem, Strings.libraryHelpItem, Strings.infoItem, Strings.aboutItem
                });
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                break;

            case 6:
            case 3:
                setState(1);
                break;

            case 4:
            case 5:
                if (menuItems[selectedIndex].equals(Strings.helpItem)) {
                    showMessage(Strings.helpItem, (new StringBuffer()).append(Strings.helpText).append(isCldcMidp() ? "" : Strings.helpRotateText).append(Strings.helpTextEnd).toString(), 19);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.libraryHelpItem)) {
                    showMessage(Strings.libraryHelpItem, Strings.libraryHelpText, 19);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.infoItem)) {
                    showMessage(Strings.infoItem, Strings.infoText, 19);
                    return;
                }
                if (menuItems[selectedIndex].equals(Strings.aboutItem)) {
                    showMessage(Strings.aboutItem, (new StringBuffer()).append(Strings.aboutText).append("||").append(Strings.versionLabel).append(Wattpad.appVersion).append("|").append(Strings.aboutFooter).append(debugEnabled ? new StringBuffer().append("||").append(Wattpad.deviceInfo).append("|").append(System.getProperty("microedition.platform")).append("|").append(System.getProperty("microedition.configuration")).append("|").append(System.getProperty("microedition.profiles")).toString() : "").toString(), 19);
                    return;
                }
                break;
        }
    }

    private void paintHelp(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, Strings.softBack, Strings.softSelect);
        drawMenu(g, drawHeader(g, Strings.helpTitle));
    }

    private void stateExitPromo() {
        if (frameCounter == 1) {
            try {
                // The "/ad" image is used if present. Without it, a text naming the profile is
                // shown instead, and profileCounter is raised.
                adImage = Image.createImage("/ad");
            }
            catch (IOException e) {
                e.printStackTrace();
                setText((new StringBuffer()).append(Strings.exitPromoText).append("|").append(Wattpad.profileName).toString());
                Wattpad.profileCounter++;
            }
            setMenu(new String[] {
                Strings.yesItem, Strings.noItem
            });
            dirty = true;
        }
        moveSelection();
        switch (keyAction) {
            default:
                return;

            case 4:
            case 5:
                // Yes opens the profile URL with urgent set, so the app exits whatever the result.
                // No falls through to exit the same way as back.
                if (selectedIndex == 0) {
                    openUrl(Wattpad.profileUrl, true);
                    return;
                }

            case 6:
            case 3:
                setState(999);
                break;
        }
    }

    private void paintExitPromo(Graphics g) {
        drawBackground(g, true, false);
        if (adImage == null) {
            drawSoftKeys(g, "", Strings.softSelect);
            drawMenu(g, drawText(g, margin + fontInset));
        } else {
            g.drawImage(adImage, (contentWidth - adImage.getWidth()) / 2, (contentHeight - adImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            drawSoftKeys(g, Strings.exitItem, Strings.softOk);
        }
    }

    private void openUrl(String url, boolean urgent) {
        tryPlatformRequest(url, urgent);
    }

    /**
     * Per MIDP, platformRequest returning true means the suite has to exit for the request to be
     * served, so the app exits then, or whenever urgent is set. A failure shows an error that
     * returns to the current state.
     */
    private void tryPlatformRequest(String url, boolean urgent) {
        Wattpad.profileCounter = 5;
        boolean connected = false;
        try {
            try {
                connected = Wattpad.instance.platformRequest(url);
            }
            catch (Exception e) {
                showMessage(Strings.errorTitle, e.getMessage(), state);
            }
        }
        finally {
            if (connected || urgent)
                setState(999);
        }
    }

    /**
     * Shares stateParam with the loading screen, so a worker that calls this replaces the loading
     * target with retState.
     */
    public final void showMessage(String title, String body, int retState) {
        messageTitle = title;
        messageBody = body;
        stateParam = retState;
        setState(20);
    }

    private void stateMessage() {
        if (frameCounter == 1) {
            setText(messageBody);
            dirty = true;
        }
        // Up and down page the text; left, right, select and back return to the stored state.
        scrollText();
        switch (keyAction) {
            case 3:
            case 4:
            case 5:
            case 6:
                setState(stateParam);
                break;
        }
    }

    private void paintMessage(Graphics g) {
        drawBackground(g, true, false);
        drawSoftKeys(g, "", Strings.softOk);
        int top;
        // Without a title the text starts at the top of the box.
        if (messageTitle != null && !messageTitle.equals(""))
            top = drawHeader(g, messageTitle);
        else
            top = margin + spacing;
        drawText(g, top);
    }

    public static void cinitclone() {
        lastFrameTime = 0L;
        keyAction = 0;
        running = true;
        state = -1;
        frameCounter = 0;
        dirty = false;
        lightMode = 1;
        debugEnabled = false;
        useScroll = true;
        selectedIndex = 0;
        menuWidth = 0;
        textTop = 0;
        linesPerPage = 0;
        pageWidth = 0;
        sizeOptions = (new int[] {
            Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
        });
        colorOptions = (new int[] {
            0, 6710886, 13087385, 3368601, 10092441, 16777215
        });
        colorOptionsAlt = (new int[] {
            0, 6710886, 13087385, 3368601, 10092441, 16777215
        });
        // A single empty slot until saved data loads; run() reads storyList.length after
        // loadState.
        storyList = new StoryText[1];
        busy = false;
        menuMode = 1;
        searchText = "";
        languageCode = 0;
        searchTerm = "";
        pageNumber = 0;
        summaryStart = -1;
        prevOffset = -1;
        targetOffset = -1;
        anchorOffset = -1;
        rotated = false;
        offscreenImage = null;
        savedGraphics = null;
        autoScrolling = false;
        scrollY = 0;
        scrollSpeed = 1;
        canScrollUp = false;
        canScrollDown = false;
        inputText = "";
    }

    /**
     * Resets the static fields to zero, false or null, unlike cinitclone, which sets working
     * defaults.
     */
    public static void clears() {
        screenWidth = 0;
        screenHeight = 0;
        centerX = 0;
        lastFrameTime = 0L;
        colorBackground = 0;
        colorFill = 0;
        margin = 0;
        colorText = 0;
        fontSmall = null;
        padding = 0;
        fontLarge = null;
        colorForeground = 0;
        spacing = 0;
        colorItem = 0;
        colorDim = 0;
        colorSelected = 0;
        colorAccent = 0;
        colorCursor = 0;
        fontInset = 0;
        scrollbarWidth = 0;
        lineHeightLarge = 0;
        lineHeightSmall = 0;
        bottomBarHeight = 0;
        contentWidth = 0;
        contentHeight = 0;
        keyAction = 0;
        running = false;
        state = 0;
        frameCounter = 0;
        dirty = false;
        stateParam = 0;
        lightMode = 0;
        debugEnabled = false;
        useScroll = false;
        selectedIndex = 0;
        menuItems = null;
        menuWidth = 0;
        itemWidths = null;
        menuFont = null;
        menuFontHeight = 0;
        menuPad = 0;
        textLines = null;
        textTop = 0;
        linesPerPage = 0;
        pageWidth = 0;
        sizeOptions = null;
        colorOptions = null;
        colorOptionsAlt = null;
        logoImage = null;
        tileImage = null;
        cornerImage = null;
        cornerImageTopRight = null;
        cornerImageBottomLeft = null;
        cornerImageBottomRight = null;
        storyList = null;
        lastIndex = 0;
        busy = false;
        savedState = 0;
        menuMode = 0;
        searchText = null;
        languageCode = 0;
        categoryId = 0;
        categoryName = null;
        listIds = null;
        listTitles = null;
        listSummaries = null;
        listLengths = null;
        searchTerm = null;
        pageNumber = 0;
        selectedStory = null;
        summaryLines = null;
        summaryOffsets = null;
        summaryStart = 0;
        prevOffset = 0;
        targetOffset = 0;
        anchorOffset = 0;
        rotated = false;
        offscreenImage = null;
        savedGraphics = null;
        autoScrolling = false;
        scrollY = 0;
        scrollSpeed = 0;
        canScrollUp = false;
        canScrollDown = false;
        inputText = null;
        messageTitle = null;
        messageBody = null;
    }
}
