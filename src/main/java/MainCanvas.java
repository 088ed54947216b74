/*
 * Runs a MIDP game on a GameCanvas: the constructor starts a worker thread that loads packed
 * resources, shows splash screens, then loops at a pace set by speedSetting and calls repaint and
 * serviceRepaints, so that each frame's logic and drawing run inside paint through a switch on
 * screenState. Menus, level select, the cutscene viewer, gameplay, pause, story and score screens
 * are handlers that share static fields, and a small stack saves and restores screen state, menu
 * layout, cursor and sub-state. Gameplay keeps Task objects in lists chosen by their group field,
 * bakes the tile map into 10x10 images, and scrolls them through a ring-buffered back buffer. It
 * also steps a byte-coded cutscene script, keeps checkpoint snapshots, and stores settings and
 * best scores in a record store. Key events set bit masks that paint turns into held and newly
 * pressed keys once per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static and shared by the handlers. The instance only supplies the canvas, the
 * key callbacks and the thread entry point.
 */
final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Set by keyPressed even while inputDelay is blocking keys, and cleared by resetInput.
     * updateLevelLoading accepts it as the start signal, so a press during the post-load delay
     * still counts.
     */
    static boolean anyKeyPressed = false;
    /**
     * Counted down toward zero once per gameplay frame by updateGameplay.
     */
    public static int pauseTimer = 0;

    //*************************************
    // Random number generator
    //*************************************
    static Random random = new Random();

    //*************************************
    // Application version key
    //*************************************
    public static String versionKey = "MIDlet-Version";
    /**
     * Record store name used by syncSettings. openRecordStore creates the store if it is absent.
     */
    private static String recordStoreName = "POPE";

    /**
     * Page 0 or 1 of the two-page screens (best scores, level select, paged menus). Paging toggles
     * it, and popScreen restores it from savedMenuPage.
     */
    static int menuPage = 0;
    /**
     * 1 selects the paged menu mode, which shows three rows per page, with menuPage choosing rows
     * 1..3 or 4..6 of the layout. It is saved and restored with the screen stack.
     */
    static int subState = 0;
    static Image splashImage = null;

    /**
     * Selects paint's handler. 0 ends the run loop, and the negative values are the startup splash
     * screens.
     */
    static int screenState;
    /**
     * State that showMessage's screens go back to when they finish.
     */
    static int returnScreen;
    /**
     * Frames spent in the current screen. Most handlers rebuild the back buffer only when it
     * equals 1, so setting it to 0 forces a redraw on the next frame. Setting it to -1 makes the
     * handler's own increment give 0 on its first frame.
     */
    static int screenTicks = 0;

    /**
     * While set, paint returns at once and run skips repainting. refresh clears it and makes this
     * canvas current again.
     */
    static boolean repaintPending = false;
    /**
     * Guards paint against re-entry.
     */
    static boolean painting = false;

    //*************************************
    // Sprite sheet layers
    //*************************************
    static SpriteSheet titleLayer;
    /**
     * Sheet used by paint case 2 for its picture above text 98.
     */
    static SpriteSheet dialogLayer;
    /**
     * Font sheet used for every text draw. Palettes 0 and 2 are built at load, and handlers switch
     * currentPalette before drawing.
     */
    static SpriteSheet fontLayer;
    /**
     * Slot 0 is the logo, slot 1 the HUD frame, slot 2 bars and highlights. Slot 3 is loaded only
     * while updateStoryPages draws a picture and is then dropped.
     */
    static SpriteSheet[] menuLayers;
    /**
     * The two tile layers of the current level. They are only needed while buildTileImages and
     * buildColorTable run, and are cleared afterwards.
     */
    static SpriteSheet[] tileLayers;
    /**
     * Fifteen sheets from /s2. Index 6 supplies HUD icons and counter arrows, and index 12 the
     * animated icon.
     */
    static SpriteSheet[] stageLayers;

    /**
     * Camera position held as negated world coordinates in fixed point (value << 8). updateView
     * keeps it between minX/minY and 0.
     */
    static Task camera;
    /**
     * Player Task created once in loadMenuResources. Each type-0 object record registers it again.
     */
    static Task player;

    /**
     * 0 while playing. 1 once the player ends in mode 9, which shows the retry or quit prompt in
     * updateGameplay.
     */
    static int levelState = 0;
    /**
     * Frame period factor: run waits speedSetting * 1000 / 9 ms per frame, 111 ms at 1. resetFlags
     * sets it back to 1.
     */
    static int speedSetting = 1;
    /**
     * When non-null, updateCamera follows this Task instead of the player.
     */
    static Task focusSprite = null;
    /**
     * Persisted toggle. When off, resuming from pause clears the hint banner.
     */
    static boolean showHints = true;
    /**
     * Redraw requests whose bits each screen reads in its own way. Bits 1 and 2 usually mean the
     * top and bottom parts, and -1 asks for everything.
     */
    static int redrawFlags = -1;

    // Menu layouts: title entry, selectable entries, then the two soft key labels
    static int[][] menuLayouts = {{36, 36, 34}, {36, 1, 2, 3, 4, 5, 6, 36, 30}, {1, 8, 7, 29, 30},
            {2, 9, 11, 13, 29, 30}, {4, 15, 16, 17, 29, 30}, {36, 19, 2, 17, 20, 21, 6, 29, 30},
            {23, 24, 25, 29, 30}, {26, 27, 28, 36, 30}};

    //*************************************
    // Bitmaps and resources
    //*************************************
    static byte[][] packedBlocks;
    /**
     * One stream per MIDI track, wrapping /d1 blocks 4..6. The stream is rewound before each play.
     */
    static ByteArrayInputStream[] midiStreams;

    //*************************************
    // Music and sound variables
    //*************************************
    static Player[] players = new Player[3];
    /**
     * Index of the only open Player, or -1 when none is open.
     */
    static int currentTrack = -1;
    /**
     * Time of the last vibration, so vibrations come at most once per 500 ms.
     */
    static long lastVibrateTime = 0L;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = true;

    //*************************************
    // Common variables
    //*************************************
    static int tickCounter;
    /**
     * Start of the current frame, set by run, and also the base for waitUntil during loading.
     */
    static long startTime;

    /**
     * Cleared each frame by run.
     */
    static boolean bufferDirty;
    /**
     * The Graphics passed to paint. It is nulled when paint ends, so every handler that draws to
     * it must run from inside paint.
     */
    static Graphics screenGraphics;

    /**
     * Count of loading steps done, or -1 when no progress bar is active. drawProgressBar scales it
     * against 34 steps.
     */
    static int progress = -1;
    /**
     * Number of progress cells already lit, so each frame draws only the new ones.
     */
    static int progressShown = 0;

    // Screen stack used by menus
    static int[] stackScreen = new int[8];
    /**
     * Menu layout, cursor row and sub-state of each pushed level. The stack has eight levels, and
     * stackTop is -1 when it is empty.
     */
    static int[] stackMenu = new int[8];
    static int[] stackCursor = new int[8];
    static int stackTop = -1;
    static int[] stackSub = new int[8];
    /**
     * A single saved page rather than a stack: popScreen at any depth restores the page from the
     * latest pushScreen.
     */
    static int savedMenuPage = 0;

    /**
     * Index into menuLayouts of the current layout. updateScoreScreen pops until this is 1, the
     * main menu.
     */
    static int menuId;
    /**
     * 1-based index into menuEntries. Row 0 is the title, so it is never a cursor position.
     */
    static int cursorRow;
    static int[] menuEntries;
    /**
     * Entries without the hidden bit, which sets the menu block's height. usableCount also leaves
     * out disabled entries.
     */
    static int shownCount;
    static int usableCount;

    /**
     * Inclusive page range and current page of the help, about and cutscene viewer screens.
     */
    static int rangeStart = 0;
    static int rangeEnd = 1;
    static int rangeIndex;

    /**
     * Episode and section kept for state 22 while it shows its loading text.
     */
    static int pendingEpisode;
    static int pendingSection;
    static boolean loadingTextPending;
    /**
     * Cleared by the cutscene viewer when a section's doneMask bit is not set. The viewer then
     * shows text 73 and does not draw the actors.
     */
    private static boolean sectionUnlocked;

    /**
     * Count of playable levels, kept between 1 and 8. Levels 0 to unlockedLevels - 1 can be
     * chosen.
     */
    static int unlockedLevels = 1;
    /**
     * Level being played, 0..7. It also indexes bestScores and the rank limits.
     */
    static int selectedLevel = 0;
    /**
     * Gameplay frames while levelState is 0. Each 10 frames cost one point.
     */
    static int elapsedTicks;
    /**
     * Score counters: perfectCount adds 50 per count, hitCount adds 100, and failCount costs 500.
     */
    static int perfectCount;
    static int hitCount;
    static int failCount;
    static int scoreTotal;
    /**
     * One best score per level. These are persisted as eight 4-byte values.
     */
    static int[] bestScores = new int[8];
    /**
     * Rank limits per level: scores below the low limit get text 75, below the high limit text 76,
     * otherwise text 77. Only indices 0..7 are read.
     */
    static short[] scoreLimitLow = {110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
    static short[] scoreLimitHigh = {610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
    /**
     * Set by prepareLevel(4) so that the first gameplay frame blacks out the whole screen and
     * forces a full HUD redraw.
     */
    static boolean clearPending = false;
    /**
     * Confirmation prompt state for menu entries 20 and 21. It is shared by handleMenuInput and
     * updatePauseMenu.
     */
    static boolean confirmPending = false;
    /**
     * Set while the pause menu redraws the world beneath it. drawHud then skips banner text, and
     * drawLetterbox skips its soft key label.
     */
    static boolean forceDraw = false;
    static int storyImage = 0;
    /**
     * Index into storyTextBase and storyTextCount, plus the page shown. storyImage is the group
     * drawn from menuLayers[3], or -1 when the level has no story.
     */
    static int storyIndex = 0;
    static int storyPage = 0;
    /**
     * First slot-1 text of each story. For example, storyIndex 3 starts at text 17 and
     * storyTextCount gives it 4 pages, texts 17..20.
     */
    static final int[] storyTextBase = {10, 12, 15, 17, 21};
    static final int[] storyTextCount = {2, 3, 2, 4, 3};
    static boolean newBest;
    /**
     * Set after the last level's score screen, so that the end text screen is followed by the text
     * 39 message.
     */
    static boolean gameWon = false;
    /**
     * doneMask bit offered as a bonus after a level, or 0, and the viewer section it opens.
     */
    static int bonusFlag = 0;
    static int bonusTarget = 0;
    /**
     * Text, duration and start time for states 20 and 21. A start of -1 marks the first frame.
     */
    private static String messageText;
    private static long messageDuration;
    private static long messageStart;

    //*************************************
    // HUD state
    //*************************************
    static int dirtyBits = -1;
    /**
     * Icon last drawn in each of the three HUD slots. -1 forces a redraw.
     */
    static int[] iconsShown = {0, 0, 0};
    /**
     * Persisted doneMask-style bits of bonuses already offered.
     */
    static int bonusesGiven = 0;
    /**
     * Text shown for 30 frames after triggerHit. lastHintId and hintTimer track its change and
     * expiry.
     */
    static int hintId = -1;
    static int lastHintId = -1;
    static int hintTimer = 0;
    /**
     * Length in pixels of the last health bar drawn, or -1 before the first draw, so no flash
     * happens then.
     */
    static int lastHealth = -1;
    /**
     * Flash countdown: drawHud decrements it before drawing, and odd values overlay the bar in
     * white from healthAnimFrom to healthAnimTo.
     */
    static int healthAnim = 0;
    static int healthAnimFrom;
    static int healthAnimTo;
    /**
     * Same scheme as the health fields, for the energy bar read from player.stats[5].
     */
    static int lastEnergy = -1;
    static int energyAnim = 0;
    static int energyAnimFrom;
    static int energyAnimTo;
    /**
     * Last Task.stateY seen. A change sets dirty bit 0x80000.
     */
    static boolean lastFlags = false;
    /**
     * Banner animation: bannerState 1 grows bannerPos toward 4, 2 holds, 3 shrinks to 0, and 0 is
     * idle.
     */
    static int bannerPos = 0;
    static int bannerState = 0;
    /**
     * Slot-3 text shown in the bottom banner, or -1. While it is set, world drawing stops at 150 -
     * bannerHeight.
     */
    static int messageId = -1;
    /**
     * Bottom banner height: 57 px for text with more than one line, otherwise 40.
     */
    static int bannerHeight = 40;

    //*************************************
    // Object lists
    //*************************************
    static Task[] taskSlotsA;
    /**
     * List A holds group -1 objects (48 slots), B holds group 0 (48), C holds group 3 (128). Every
     * other group goes to spriteList.
     */
    static int taskCountA;
    static Task[] taskSlotsB;
    static int taskCountB;
    static Task[] spriteList;
    static int spriteCount;
    static Task[] taskSlotsC;
    static int taskCountC;
    /**
     * Objects of kind 0x70002 in spriteList, kept apart for the script and tick code.
     */
    static Task[] guardList;
    static int guardCount;
    /**
     * Count of kind 0x3000D objects currently registered.
     */
    static int waypointCount;
    /**
     * Objects of kind 10. saveLevelState leaves them out like guards.
     */
    static Task[] hintZoneList;
    static int hintZoneCount;

    //*************************************
    // Map data
    //*************************************
    static byte[] tileCollision = null;
    /**
     * Map size in tiles of 10 screen pixels, and the product of the two as mapCells.
     */
    static int mapWidth = 0;
    static int mapHeight = 0;
    static int mapCells = 0;
    /**
     * Tables that map each map byte to a tile index of layer 0 (A) or layer 1 (B). They are freed
     * after buildTileImages.
     */
    static short[] tileSetA = null;
    static byte[] mapA = null;
    static short[] tileSetB = null;
    static byte[] mapB = null;
    /**
     * Per map cell, the index into tileImages, or -1.
     */
    static short[] cellImage = null;
    /**
     * Per image, the tileCollision byte of its A tile, read by getTileAt.
     */
    static byte[] imageCollision = null;
    static int imageCount;
    /**
     * Packed (A, B) pairs used while building images, then freed.
     */
    static int[] imageKeys;
    static Image[] tileImages;
    /**
     * Level currently loaded, or -1. Level 8 is the map used behind the cutscene viewer.
     */
    static int levelIndex = -1;
    /**
     * Level number to block index. Each level's blocks sit at this id plus multiples of 9 in /l.
     */
    static byte[] levelIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    //*************************************
    // Checkpoint state
    //*************************************
    static int[][] savedSprites;
    /**
     * Snapshot rows in savedSprites.
     */
    static int savedCount;
    /**
     * Level that owns the snapshot. restoreLevelState ignores it for any other level, and level
     * select sets -1 before starting.
     */
    static int checkpointLevel = -1;
    static int savedTick;
    /**
     * Respawn position in fixed point, or -1 when no checkpoint or start point is known yet.
     */
    static int respawnX = -1;
    static int respawnY = -1;
    static boolean respawnFacingLeft = false;
    /**
     * Command replayed with value 1 after objects are reloaded, or 0 for none.
     */
    static int respawnCommand = 0;
    /**
     * While set, registerObject gives out sequential uids. Because records are read in the same
     * order each time, an object gets the same uid on every reload.
     */
    static boolean loadingObjects;
    /**
     * Next uid to give out during loading.
     */
    static int nextUid;
    /**
     * Uids of objects removed since loading, up to 128. The *Saved copies are the values taken at
     * the last checkpoint.
     */
    static int removedCount;
    static int[] removedIds = new int[128];
    static int removedSavedCount;
    static int[] removedIdsSaved = new int[128];
    /**
     * Set to 1 once a type-0 record has placed the player.
     */
    static int spawnFlag = 0;
    /**
     * Object records of the loaded level.
     */
    static byte[] levelScript = null;
    /**
     * Cutscene sections of the loaded level.
     */
    static byte[] levelScriptData;

    //*************************************
    // Cutscene script state
    //*************************************
    static boolean scriptRunning = false;
    /**
     * Letterbox animation step. startScript sets 14 and drawLetterbox lowers it by 2 per frame.
     * runLevelScript does nothing while it is 8 or more, and the narrow world view applies only at
     * 0.
     */
    static int fadePhase;
    /**
     * Current section, start offset, exclusive end offset and program counter in levelScriptData.
     */
    static int scriptSection;
    static int scriptPos;
    static int scriptEnd;
    static int scriptPc;
    /**
     * Commands executed. 41 takes back its count while it waits.
     */
    static int scriptSteps;
    /**
     * Frames left before the next command runs.
     */
    static int scriptWait;
    /**
     * Camera position used while a script runs, in the same negated fixed point as camera.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Pan goal (negated, fixed point), and the frames left to reach it.
     */
    static int panDeltaX;
    static int panDeltaY;
    static int panFrames;
    /**
     * The script's 16 actor slots. Slot 0 is the actor the player takes over when the script ends.
     */
    static Task[] activeTasks;
    /**
     * Script variables set by opcode 46 and added to animation ids by opcode 27.
     */
    static int[] taskVariables;
    /**
     * X position for the caret drawn above hint text. A negative value hides the caret.
     */
    static int hintX;
    /**
     * Frames until the script hint clears. The countdown runs only while fadePhase is 0.
     */
    static int hintDelay;
    /**
     * Slot-3 text shown in the lower letterbox bar, or -1.
     */
    static int hintTarget;
    /**
     * While set, updateCamera moves toward -biasX/-biasY in steps of 1024 instead of following a
     * Task.
     */
    static boolean cutsceneMode = false;
    static int biasX;
    static int biasY;

    //*************************************
    // Camera and scrolling
    //*************************************
    static int holdLeft = 0;
    /**
     * Frames each direction key has been held, which drives the look-ahead in updateCamera.
     */
    static int holdRight = 0;
    static int holdUp = 0;
    static int holdDown = 0;
    /**
     * Camera goal computed by updateCamera. updateView eases camera toward it.
     */
    static int cameraX;
    static int cameraY;
    /**
     * World pixel position last given to followCamera. drawWrappedBackground uses it for the
     * sub-tile scroll.
     */
    static int lookX = 0;
    static int lookY = 0;
    /**
     * Map tile at the top-left of the ring buffer, and where that tile sits inside the ring.
     */
    static int tileCol = 0;
    static int tileRow = 0;
    static int tileColOffset = 0;
    static int tileRowOffset = 0;
    /**
     * Forces followCamera to redraw the whole ring.
     */
    static boolean rebuildTiles = false;
    /**
     * 140x150 px holds 14 by 15 tiles of 10 px for the ring buffer. Menus also use it as a plain
     * off-screen image.
     */
    static Image backBuffer = Image.createImage(140, 150);
    static Graphics backBufferGraphics = backBuffer.getGraphics();
    /**
     * Blended colours indexed [layer-1 index][layer-0 index]. It is built only on the first level
     * load.
     */
    static int[][] colorTable;
    /**
     * Scratch buffers for one 10x10 tile.
     */
    static byte[] cellBytes = new byte[100];
    static int[] cellPixels = new int[100];
    /**
     * Frames of vertical shake left.
     */
    static int shakeTicks = 0;
    /**
     * Last camera position in whole units. A change sets cameraMoved, which lets the static lists
     * scroll.
     */
    static int lastCameraX = -1;
    static int lastCameraY = -1;
    static boolean cameraMoved = true;

    //*************************************
    // Input
    //*************************************
    static int keysHeld = 0;
    /**
     * Keys that went down this frame, derived in paint from keysState and keysHeld.
     */
    static int keysPressed = 0;
    /**
     * Mapped bits from the latest key event. keyPressed replaces it rather than adding to it.
     */
    static int keysState = 0;
    /**
     * Keys released before any paint saw them held.
     */
    static int keysReleased = 0;
    /**
     * Frames in which keyPressed and keyRepeated ignore keys.
     */
    static int inputDelay = 0;
    /**
     * Double-press state: 1/2 for up, 3/4 for left, 5/6 for right. The second press must come
     * within 500 ms of the first.
     */
    static int lastKeyState = 0;
    static long lastKeyTime = 0L;

    //*************************************
    // Resource storage
    //*************************************
    static byte[][] resourceBlocks = new byte[5][];
    /**
     * For each text slot, the offset just after each entry's zero terminator.
     */
    static short[][] resourceIndexes = new short[5][];

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed and the related callbacks. The
     * thread started here runs run, which does all loading and the frame loop.
     */
    MainCanvas() {
        super(false);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * When the display was marked stale, this makes the canvas current again before asking for a
     * repaint.
     */
    public final void refresh() {
        if (repaintPending) {
            repaintPending = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }

        repaint();
    }

    /**
     * Makes paint and run skip frames until refresh is called.
     */
    public static void markDisplayStale() {
        repaintPending = true;
    }

    public static void hideDisplay() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * When gameplay loses the screen, this opens the pause menu the same way the pause key in
     * updateGameplay does. It marks all HUD and screen parts for redraw.
     */
    protected final void hideNotify() {
        redrawFlags = -1;
        dirtyBits = -1;

        switch (screenState) {
            case 16:
                resetInput(0);
                pushScreen();
                screenState = 17;
                loadMenu(5, 1);
                break;
            default:
                break;
        }
    }

    protected final void showNotify() {
    }

    // Packed file: 16-bit block count, 32-bit offsets, then the block data
    private static boolean loadPackedResource(String name) {
        // Drops the previous pack first, so only one packed file's blocks are held at a time.
        releaseResources();

        try {
            System.gc();
            InputStream stream = "a".getClass().getResourceAsStream(name);
            System.gc();

            // Little-endian 16-bit block count, followed by one little-endian 32-bit offset per
            // block.
            int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
            int[] offsets = new int[count];

            for (int i = 0; i < count; i++) {
                offsets[i] = stream.read() & 0xff;
                offsets[i] += (stream.read() & 0xff) << 8;
                offsets[i] += (stream.read() & 0xff) << 16;
                offsets[i] += (stream.read() & 0xff) << 24;
            }

            packedBlocks = new byte[count][];

            // The last offset only marks the end, so count - 1 blocks are read in order. A
            // zero-size block stays null; for example, offsets 0, 10, 10, 25 give 10 bytes, null,
            // then 15 bytes.
            for (int i = 0; i < count - 1; i++) {
                int size;
                if ((size = offsets[i + 1] - offsets[i]) > 0) {
                    packedBlocks[i] = new byte[size];
                    // Blocks are read one after another, so they must follow the offset table in
                    // offset order.
                    new DataInputStream(stream).readFully(packedBlocks[i]);
                }
            }

            stream.close();
        } catch (Exception ioe) {
            // Any error returns false. Blocks read so far stay in packedBlocks.
            return false;
        }

        System.gc();
        return true;
    }

    /**
     * Drops the pack's table of blocks. Arrays still referenced elsewhere, such as charMap or text
     * slots, stay alive.
     */
    private static void releaseResources() {
        packedBlocks = null;
        System.gc();
    }

    private static void releaseBlock(int index) {
        packedBlocks[index] = null;
    }

    private static byte[] getBlock(int index) {
        return packedBlocks[index];
    }

    /**
     * Blocks 4..6 of /d1 become the three track streams. A failure on one leaves only that stream
     * null.
     */
    private static void openSoundStreams() {
        midiStreams = new ByteArrayInputStream[3];
        for (int i = 0; i < 3; i++) {
            try {
                byte[] data = getBlock(4 + i);
                midiStreams[i] = new ByteArrayInputStream(data);
            } catch (Exception ex) {
            }
        }
    }

    // -1 vibrates, values >= 0 start a MIDI track
    static void playTrack(int track) {
        // Values below -1 match neither branch and play nothing. Menus use -2 this way.
        if (track == -1) {
            if (vibrationEnabled && System.currentTimeMillis() - lastVibrateTime > 500L) {
                Display.getDisplay(cMIDlet.instance).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }

        if (soundEnabled && track >= 0) {
            try {
                // Only one player exists at a time. reset rewinds the stream so the track starts
                // from the beginning. A player that fails to start stays current, so the next
                // stopTrack closes it.
                stopTrack();
                // Rewinds the shared stream so the new Player reads the track from its first byte.
                midiStreams[track].reset();
                players[track] = Manager.createPlayer(midiStreams[track], "audio/midi");
                currentTrack = track;
                players[track].realize();
                players[track].prefetch();
                players[track].start();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Closes the current Player and clears currentTrack. Errors from close are ignored, and the
     * index is reset anyway.
     */
    private static void stopTrack() {
        if (currentTrack < 0) {
            return;
        }
        try {
            if (players[currentTrack] != null) {
                players[currentTrack].close();
                players[currentTrack] = null;
            }
        } catch (Exception ex) {
        }

        currentTrack = -1;
    }

    /**
     * Loads /d1: block 0 is the char map, 1..3 are sheets, 4..6 MIDI, 7/8 and 9/10 text slots 0
     * and 1 with their indexes, 11 tile collision, and 12 the angle table.
     */
    private static void loadCoreResources() {
        try {
            SpriteSheet.pixelBuffer[0] = 0;
            System.gc();
            loadPackedResource("/d1");
            SpriteSheet.charMap = getBlock(0);

            titleLayer = new SpriteSheet();
            titleLayer.load(getBlock(1));

            dialogLayer = new SpriteSheet();
            dialogLayer.load(getBlock(2));

            fontLayer = new SpriteSheet();
            fontLayer.load(getBlock(3));
            fontLayer.setLineSpacing(1);
            // Builds palettes 2 and 0 of the font. Text screens switch between these through
            // currentPalette.
            fontLayer.buildImages(2, 0, -1, -1);
            fontLayer.buildImages(0, 0, -1, -1);

            openSoundStreams();

            // Text slot 0 gets an index read from block 8. releaseBlock then removes only the
            // pack's reference.
            storeResource(0, getBlock(7), getBlock(8));
            releaseBlock(7);
            releaseBlock(8);

            storeResource(1, getBlock(9), getBlock(10));
            releaseBlock(9);
            releaseBlock(10);

            // Kept as its own reference, so releaseResources does not drop it.
            tileCollision = getBlock(11);

            Task.angleTable = new short[181];
            byte[] angles = getBlock(12);

            // 181 little-endian 16-bit values, one for each of 0..180.
            for (int i = 0; i <= 180; i++) {
                Task.angleTable[i] = (short) (((angles[i * 2 + 1] & 0xff) << 8) | (angles[i * 2] & 0xff));
            }

            // The MIDI streams keep blocks 4..6 alive after the pack is released.
            releaseResources();
        } catch (Exception ex) {
        }
    }

    /**
     * Startup order: core resources, two 3-second splashes, a 3-second title, the progress-bar
     * load of menus and sprites, then the sound choice menu.
     */
    private void runStartup() {
        loadCoreResources();
        splashImage = null;

        long t = System.currentTimeMillis();
        // Each splash is painted once. The wait yields the thread rather than sleeping.
        screenState = -100;
        repaintNow();
        while (System.currentTimeMillis() - t < 3000L) {
            Thread.yield();
        }
        // Clearing splashImage makes paint load the next splash image.
        splashImage = null;
        // The second splash loads a different image in paint case -101.
        t = System.currentTimeMillis();
        screenState = -101;
        repaintNow();
        while (System.currentTimeMillis() - t < 3000L) {
            Thread.yield();
        }

        t = System.currentTimeMillis();
        screenState = 1;
        repaintNow();
        while (System.currentTimeMillis() - t < 3000L) {
            Thread.yield();
        }

        // State 4 makes paint draw the progress bar while loadMenuResources advances it.
        screenState = 4;
        loadMenuResources();

        // Runs only while tickCounter is positive, repainting every 50 ms.
        while (tickCounter > 0) {
            long tick = System.currentTimeMillis();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - tick < 50L);

            repaintNow();
            tickCounter++;
        }

        System.gc();
        // Layout 7's entries 27 and 28 turn sound on or off. The cursor starts on row 1 when sound
        // was on and row 2 when it was off, and sound stays muted until the player chooses.
        screenState = 6;
        subState = 7;

        int sound = soundEnabled ? 1 : 2;
        soundEnabled = false;

        loadMenu(7, sound);
        // Ignores keys for 10 frames so a key held through loading does not pick an entry.
        resetInput(10);
    }

    /**
     * There are 35 advanceProgress calls here (3, 1, 15, 1, 14, 1), so progress ends at 35 and
     * drawProgressBar clamps 17 * 35 / 34 to 17 cells.
     */
    private void loadMenuResources() {
        // Loads saved settings first, so sound, hints and unlocks are known before any menu is
        // shown.
        syncSettings(false);
        System.gc();
        progress = 0;
        SpriteSheet pal;

        try {
            loadPackedResource("/s0");
            // Four slots are made, but slot 3 stays empty until a story picture is needed.
            menuLayers = new SpriteSheet[4];
            menuLayers[0] = new SpriteSheet();
            menuLayers[0].load(getBlock(0));
            releaseBlock(0);
            redrawFlags = -1;

            advanceProgress();

            menuLayers[2] = new SpriteSheet();
            menuLayers[2].load(getBlock(2));
            menuLayers[2].buildImages(0, 0, -1, -1);
            releaseBlock(2);
            redrawFlags = -1;

            advanceProgress();

            menuLayers[1] = new SpriteSheet();
            menuLayers[1].load(getBlock(1));
            releaseBlock(1);

            advanceProgress();
            releaseResources();
        } catch (Exception ex) {
        }

        advanceProgress();
        // Builds the HUD frame images after the pack has been released.
        menuLayers[1].buildImages(0, 0, -1, -1);

        try {
            loadPackedResource("/s2");
            // Blocks 0..14 of /s2 are sprite sheets, and blocks 15..18 are data for palettes 1..4
            // of sheet 0.
            stageLayers = new SpriteSheet[15];

            for (int i = 0; i < 15; i++) {
                stageLayers[i] = new SpriteSheet();
                stageLayers[i].load(getBlock(i));
                releaseBlock(i);
                advanceProgress();
            }

            byte[][] frames = new byte[4][];
            for (int i = 0; i < 4; i++) {
                frames[i] = getBlock(15 + i);
            }

            releaseResources();

            pal = stageLayers[0];
            // Sheet 0 gets five palettes. Palette 0 is built fully; palettes 1..4 are built with a
            // last argument of 0 and then given their block through copyImageRefs.
            pal.paletteCount = 5;
            pal.buildImages(0, 0, -1, -1);

            for (int i = 0; i < 4; i++) {
                pal.buildImages(i + 1, 0, -1, 0);
                pal.copyImageRefs(i + 1, 0, frames[i]);
            }

            // Source pixels and palettes are dropped once the images exist, to save memory.
            pal.pixels = null;
            pal.pixelOffsets = null;
            pal.palettes = null;
            System.gc();

            advanceProgress();

            for (int i = 1; i < 15; i++) {
                stageLayers[i].buildImages(0, 0, -1, -1);
                stageLayers[i].pixels = null;
                stageLayers[i].pixelOffsets = null;
                stageLayers[i].palettes = null;
                System.gc();
                advanceProgress();
            }
        } catch (Exception ex) {
        }

        // The lists must exist before resetGame, because clearSpriteLists walks their lengths.
        taskSlotsA = new Task[48];
        taskSlotsB = new Task[48];
        spriteList = new Task[128];
        taskSlotsC = new Task[128];
        guardList = new Task[128];
        hintZoneList = new Task[128];

        camera = new Task();
        Task.cameraRef = camera;
        // The player is kind 0x40001, the kind that saveLevelState leaves out.
        player = new Task(0x40001, 0, 0, 0, null);
        // Task code reaches the camera and the player through these static references.
        Task.playerRef = player;

        // Clears map, text slot 3, checkpoint data and object lists before the first level.
        resetGame();
        advanceProgress();

        progress = -1;
        startTime = System.currentTimeMillis();
        System.gc();
        // Holds the progress screen for 400 ms, counted from startTime set just above.
        waitUntil(400L);
    }

    /**
     * Busy-waits with yields until the given number of ms has passed since startTime.
     */
    private static void waitUntil(long until) {
        while (System.currentTimeMillis() - startTime < until) {
            Thread.yield();
        }
    }

    /**
     * Frame loop: each pass repaints synchronously, then pads the frame to speedSetting * 1000 / 9
     * ms. For example, at speed 1 a 40 ms paint is followed by about 71 ms of yielding.
     */
    public final void run() {
        Thread.yield();
        runStartup();
        tickCounter = 0;

        // Runs until action 0x18 sets screenState to 0.
        while (screenState != 0) {
            Thread.yield();

            // Counts the input lock-out down once per frame.
            if (inputDelay > 0) {
                inputDelay--;
            }

            long now = System.currentTimeMillis();

            if (bufferDirty) {
                bufferDirty = false;
            }

            startTime = now;

            // No repaint is asked for while the display is marked stale, so paint never runs on a
            // display that has not been made current again.
            if (!repaintPending) {
                repaintNow();
            }

            while (System.currentTimeMillis() - now < speedSetting * 1000 / 9) {
                Thread.yield();
            }

            tickCounter++;
        }

        // Settings are saved once more before the MIDlet is destroyed.
        syncSettings(true);
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until paint finishes, so a frame's logic completes before the loop's
     * timing continues.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Runs the current screen's logic and drawing each frame, because all updates are driven from
     * paint.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }

        painting = true;
        // Newly pressed keys are the bits now in keysState that were not held last frame. For
        // example, held 0 and state 0x20 give pressed 0x20; on the next frame held is 0x20, so
        // pressed is 0.
        keysPressed = ~keysHeld & keysState;
        keysHeld = keysState;

        // keysHeld has already taken the new state, so a key first seen while the display is stale
        // never shows up in keysPressed.
        if (repaintPending) {
            painting = false;
            return;
        }

        screenGraphics = g;
        // The handlers draw for a 128x150 area.
        setClipRect(0, 0, 128, 150);

        switch (screenState) {
            case -101:
                try {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 150);

                    // The image is drawn only on the paint after splashImage was cleared; any
                    // later paint in this state leaves the screen black.
                    if (splashImage == null) {
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.fillRect(0, 0, 128, 150);
                        splashImage = Image.createImage("/bbox.png");
                        screenGraphics.drawImage(splashImage, 64, 75, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } catch (Exception ex) {
                    System.out.println("bbox.png error!");
                }
                break;

            case -100:
                try {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 150);

                    if (splashImage == null) {
                        screenGraphics.setColor(0xffffff);
                        screenGraphics.fillRect(0, 0, 128, 150);
                        splashImage = Image.createImage("/net.png");
                        screenGraphics.drawImage(splashImage, 64, 75, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } catch (Exception ex) {
                    System.out.println("net.png error!");
                }
                break;

            case 1:
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 150);
                if (titleLayer != null) {
                    titleLayer.drawGroup(screenGraphics, 0, 64, 75, 0, 0, 0);
                }
                break;

            // Draws text 95 + rangeIndex at a position chosen per index. Index 3 adds the dialog
            // picture and uses a text box instead of markup.
            case 2: {
                screenGraphics.setColor(0xff000000);
                screenGraphics.fillRect(0, 0, 128, 150);
                fontLayer.currentPalette = 2;
                int x = 0;
                int y = 0;

                switch (rangeIndex) {
                    case 0:
                        x = 64;
                        y = 57;
                        break;
                    case 1:
                        x = 64;
                        y = 5;
                        break;
                    case 2:
                        x = 64;
                        y = 28;
                        break;
                    case 3:
                        x = 64;
                        y = 107;
                        dialogLayer.drawGroup(screenGraphics, 0, 64, 95, 0, 0, 0);
                        break;
                    default:
                        break;
                }

                if (rangeIndex == 3) {
                    fontLayer.drawTextBox(screenGraphics, getResourceString(1, 95 + rangeIndex), x, y, 17);
                    break;
                }

                fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 95 + rangeIndex), 0, x, y, 3);
                break;
            }

            case 4:
                drawProgressBar();
                break;

            // Title screen: the background is drawn only when redrawFlags is set. Text 93 then
            // blinks by switching between palettes 4 and 5 every 5 frames, and any held key opens
            // main menu layout 1.
            case 5:
                if (redrawFlags != 0) {
                    redrawFlags = 0;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 150);
                    menuLayers[0].drawGroup(screenGraphics, 0, 64, 55, 0, 0, 0);
                    menuLayers[2].drawGroup(screenGraphics, 0, 64, 3, 0, 0, 0);
                    menuLayers[2].drawGroup(screenGraphics, 1, 64, 148, 0, 0, 0);
                    menuLayers[2].drawGroup(screenGraphics, 2, 64, 20, 0, 0, 0);
                }

                fontLayer.currentPalette = tickCounter / 5 % 2 == 0 ? 4 : 5;
                fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 93), 0, 64, 118, 33);

                if (keysHeld != 0) {
                    screenState = 6;
                    subState = 1;
                    loadMenu(1, 1);
                    screenTicks = 0;
                    redrawFlags = -1;
                    resetInput(10);
                }
                break;

            case 6:
                updateMenu();
                break;

            case 7:
                updateBestScores();
                break;

            case 8:
                updateCutsceneViewer();
                break;

            case 9:
                updateHelp();
                break;

            case 10:
                updateAboutScreen();
                break;

            case 12:
                updateLevelSelect();
                break;

            case 15:
                updateLevelLoading();
                break;

            case 16:
                updateGameplay();
                break;

            case 17:
                updatePauseMenu();
                break;

            case 18:
                updateStoryPages();
                break;

            case 19:
                updateScoreScreen();
                break;

            case 20:
                updateMessageScreen();
                break;

            case 21:
                updateTextScreen();
                break;

            case 22:
                // The first frame only draws text 37. The blocking load runs on the next frame, so
                // the text is on screen while it runs.
                if (loadingTextPending) {
                    loadingTextPending = false;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 150);
                    fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 37), 0, 123, 132, 40);
                    break;
                }

                resetGame();
                loadLevel(8);
                enterLevel(pendingEpisode, pendingSection);
                break;

            default:
                break;
        }

        // A key released before paint saw it held still counts as pressed this frame. It is then
        // cleared here, so a short tap gives exactly one press.
        if (keysReleased != 0) {
            keysState = 0;
        }

        keysReleased = 0;
        screenGraphics = null;
        painting = false;
    }

    /**
     * Repaints synchronously so the bar moves while loading runs on the frame thread.
     */
    private void advanceProgress() {
        if (progress >= 0) {
            progress++;
            repaintNow();
        }
    }

    /**
     * Draws up to 17 cells. For example, progress 10 gives 17 * 10 / 34 = 5 lit cells, and values
     * outside 0..17 are clamped.
     */
    private static void drawProgressBar() {
        int current;
        current = 17 * progress / 34;

        if (current < 0) {
            current = 0;
        }
        if (current > 17) {
            current = 17;
        }
        if (progressShown != current) {
            redrawFlags |= 2;
        }

        // Bit 1 redraws the background and all 17 cells dark; cell i is at x = 22 + i * 5, so cell
        // 16 ends at x 105, inside the frame at 20..107.
        if ((redrawFlags & 1) != 0) {
            setClipRect(0, 0, 128, 150);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 150);

            if (menuLayers != null) {
                if (menuLayers[0] != null) {
                    menuLayers[0].drawGroup(screenGraphics, 0, 64, 55, 0, 0, 0);
                }

                if (menuLayers[2] != null) {
                    menuLayers[2].drawGroup(screenGraphics, 0, 64, 3, 0, 0, 0);
                    menuLayers[2].drawGroup(screenGraphics, 1, 64, 148, 0, 0, 0);
                }
            }

            screenGraphics.setColor(0x770000);
            screenGraphics.drawRect(20, 109, 87, 7);
            screenGraphics.setColor(0x330000);
            for (int i = 0; i < 17; i++) {
                screenGraphics.fillRect(22 + i * 5, 111, 4, 4);
            }
            progressShown = 0;
        }

        // Bit 2 reveals the logo's top 20 * progress / 34 px, for example 10 px at progress 17,
        // and lights cells from progressShown to current.
        if ((redrawFlags & 2) != 0) {
            if (menuLayers != null && menuLayers[0] != null) {
                setClipRect(0, 55, 128, 20 * progress / 34);
                menuLayers[0].drawGroup(screenGraphics, 0, 64, 55, 0, 0, 0);
                setClipRect(0, 0, 128, 150);
            }

            screenGraphics.setColor(0xCC0000);
            for (int i = progressShown; i < current; i++) {
                screenGraphics.fillRect(22 + i * 5, 111, 4, 4);
            }
            progressShown = current;
        }

        redrawFlags = 0;
    }

    // Soft key labels; 36 means no label, a negative right label is drawn at the top
    private static void drawSoftKeyLabels(Graphics g, int left, int right) {
        // The variable named width holds the label's y: 132 normally, or 1 when the right id is
        // negative, so -33 draws text 33 at the top.
        int width = 0;
        if (left != 36) {
            fontLayer.currentPalette = 0;
            fontLayer.drawMarkupText(g, getResourceBytes(0, left), 0, 2, 132, 36);
        }
        if (right != 36) {
            fontLayer.currentPalette = 0;
            if (right < 0) {
                width = 1;
                right = 0 - right;
            } else {
                width = 132;
            }

            fontLayer.drawMarkupText(g, getResourceBytes(0, right), 0, 126, width, 40);
        }
    }

    /**
     * Pushes the screen state, menu, cursor and sub-state, then resets cursor, ticks and sub-state
     * for the new screen.
     */
    private static void pushScreen() {
        stackTop++;
        stackScreen[stackTop] = screenState;
        stackMenu[stackTop] = menuId;
        stackCursor[stackTop] = cursorRow;
        stackSub[stackTop] = subState;
        savedMenuPage = menuPage;
        cursorRow = 1;
        screenTicks = 0;
        subState = 0;
    }

    /**
     * loadMenu recounts the restored layout and moves the restored cursor past entries that have
     * since become hidden or disabled.
     */
    private static void popScreen() {
        subState = stackSub[stackTop];
        menuPage = savedMenuPage;
        screenState = stackScreen[stackTop];
        loadMenu(stackMenu[stackTop], stackCursor[stackTop]);
        stackTop--;
        screenTicks = 0;
    }

    /**
     * Pushes the current screen and opens the given layout on row 1.
     */
    private static void pushScreenTo(int layoutIndex) {
        pushScreen();
        loadMenu(layoutIndex, 1);
    }

    /**
     * Layout arrays hold [0] the title entry, [1..length-3] the entries, then the left and right
     * label entries; 36 means empty. 0x20000 hides an entry and 0x10000 shows it disabled.
     * usableCount counts entries that are neither. The cursor then moves forward past unusable
     * entries, wrapping to 1, but only when at least one usable entry exists. Example: layout 2
     * with entry 8 disabled starts on row 2.
     */
    private static void loadMenu(int layoutIndex, int cursor) {
        // Layouts are shared arrays, so flag changes made through menuLayouts show up here.
        menuId = layoutIndex;
        cursorRow = cursor;
        menuEntries = menuLayouts[layoutIndex];
        shownCount = 0;
        usableCount = 0;

        // For example, layout 1 {36, 1, 2, 3, 4, 5, 6, 36, 30} scans rows 1..6, giving shownCount
        // 6 and usableCount 6 when no flags are set.
        for (int i = 1; i <= menuEntries.length - 3; i++) {
            if ((menuEntries[i] & 0x20000) == 0) {
                shownCount++;
                if ((menuEntries[i] & 0x10000) == 0) {
                    usableCount++;
                }
            }
        }
        if (usableCount > 0) {
            // The guard above matters: with no usable entry this loop would never stop.
            while ((menuEntries[cursorRow] & 0x30000) != 0) {
                cursorRow++;
                if (cursorRow > menuEntries.length - 3) {
                    cursorRow = 1;
                }
            }
        }
    }

    // Toggle entries show the next text entry when switched off
    private static byte[] getMenuText(int idx) {
        // Toggle texts: with sound off, entry 9 shows text 10. Entries 11 and 13 switch to 12 and
        // 14 the same way.
        if (idx == 9) {
            return getResourceBytes(0, soundEnabled ? idx : idx + 1);
        }
        if (idx == 11) {
            return getResourceBytes(0, vibrationEnabled ? idx : idx + 1);
        }
        if (idx == 13) {
            return getResourceBytes(0, showHints ? idx : idx + 1);
        }
        return getResourceBytes(0, idx);
    }

    /**
     * Row y = centerY - groupHeight / 2 (+10 with a title) - 13 + slot * 16. Layout 1 at centerY
     * 88 has height 96, so rows fall at 27 + 16 = 43, 59, ..., 123.
     */
    private static void drawMenuEntries(Graphics g, int centerY) {
        int groupHeight;

        setGraphicsClip(g, 0, 0, 128, 150);

        // The paged mode always reserves three rows (48 px) and shows the page counter.
        if (subState == 1) {
            groupHeight = 48;
            drawPageCounter(menuPage + 1, 2);
        } else {
            groupHeight = shownCount * 16;
        }

        int height = centerY - groupHeight / 2;
        if ((menuEntries[0] & 0xFFFF) != 36) {
            height += 10;
            fontLayer.currentPalette = 0;
            // The title text goes to g, but its separator always goes to the back buffer.
            fontLayer.drawMarkupText(g, getMenuText(menuEntries[0] & 0xFFFF), 0, 64, height - 20, 17);
            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, height - 4, 0, 0, 0);
        }

        height -= 13;
        fontLayer.currentPalette = 0;
        int slot = 1;

        for (int i = 1; i <= menuEntries.length - 3; i++) {
            int value;

            // In the paged mode only rows 1..3 are drawn, taken from menuEntries[i + menuPage *
            // 3].
            if (subState == 1) {
                if (i > 3) {
                    return;
                }
                value = menuEntries[i + menuPage * 3];
            } else {
                value = menuEntries[i];
            }

            if ((value & 0x20000) == 0) {
                // Disabled entries show slot-1 text 9 in place of their own, except entry 8, which
                // keeps its text.
                if ((value & 0x10000) != 0 && (value & 0xFFFF) != 8) {
                    fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 9), 0, 64, height + slot * 16, 17);
                } else {
                    fontLayer.drawMarkupText(backBufferGraphics, getMenuText(value & 0xFFFF), 0, 64, height + slot * 16, 17);
                }
                slot++;
            }
        }
    }

    /**
     * Draws the highlight for the current entry. It has the same geometry as drawMenuEntries (16 px
     * rows, +10 with a title, -13 base), so both must change together. Hidden entries before the
     * cursor do not take a row.
     */
    private static void drawMenuCursor(Graphics g, int centerY) {
        // Draws nothing when no row can be selected.
        if (usableCount <= 0) {
            return;
        }

        int optionHeight = 0, height = 0, slot = 0, i = 0;

        if (subState == 1) {
            optionHeight = 48;
        } else {
            optionHeight = shownCount * 16;
        }

        height = centerY - optionHeight / 2 - 13;

        if ((menuEntries[0] & 0xFFFF) != 36) {
            height += 10;
        }

        // Each hidden entry before the cursor takes one row off. For example, cursor 3 with row 2
        // hidden is drawn in slot 2.
        for (i = 1, slot = cursorRow; i < cursorRow; i++) {
            if ((menuEntries[i] & 0x20000) != 0) {
                slot--;
            }
        }

        fontLayer.currentPalette = 0;
        // Two highlight bars 2 px apart, just under the entry's text row. The entry is then drawn
        // again over the screen in front of the back buffer.
        menuLayers[2].drawGroup(screenGraphics, 2, 64, height + slot * 16 + 8, 0, 0, 0);
        menuLayers[2].drawGroup(screenGraphics, 2, 64, height + slot * 16 + 10, 0, 0, 0);

        if (subState == 1) {
            fontLayer.drawMarkupText(g, getMenuText(menuEntries[cursorRow + menuPage * 3] & 0xFFFF), 0, 64, height + slot * 16, 17);
        } else {
            fontLayer.drawMarkupText(g, getMenuText(menuEntries[cursorRow] & 0xFFFF), 0, 64, height + slot * 16, 17);
        }

        setGraphicsClip(g, 0, 0, 128, 150);
    }

    /**
     * Up is 0x400 (code -1) or 0x4 (digit 2), and down is 0x800 (code -6) or 0x100 (digit 8). The
     * do-while loops skip hidden and disabled rows and are only entered when usableCount is
     * positive.
     */
    private static void handleMenuInput() {
        if (usableCount > 0) {
            if ((keysPressed & (0x400 | 0x4)) != 0) {
                playTrack(-2);
                do {
                    cursorRow--;

                    // In the paged mode, moving past the top switches pages and lands on row 3.
                    // Otherwise it wraps to the last entry.
                    if (cursorRow <= 0) {
                        if (subState == 1) {
                            cursorRow = 3;
                            menuPage = menuPage > 0 ? 0 : 1;
                            screenTicks = 0;
                        } else {
                            cursorRow = menuEntries.length - 3;
                        }
                    }
                } while ((menuEntries[cursorRow] & 0x30000) != 0);
            } else if ((keysPressed & (0x800 | 0x100)) != 0) {
                playTrack(-2);

                do {
                    cursorRow++;

                    if (subState == 1) {
                        if (cursorRow > 3) {
                            cursorRow = 1;
                            menuPage = menuPage > 0 ? 0 : 1;
                            screenTicks = 0;
                        }
                    } else if (cursorRow > menuEntries.length - 3) {
                        cursorRow = 1;
                    }
                } while ((menuEntries[cursorRow] & 0x30000) != 0);
            }
        }

        // Bit 0x8000 (code -21) runs the layout's left-label action. While the prompt is showing,
        // it only cancels the prompt.
        if ((keysPressed & 0x8000) != 0) {
            if (confirmPending) {
                confirmPending = false;
                redrawFlags = 1;
                return;
            }

            resetInput(0);
            playTrack(-2);
            applyMenuAction(menuEntries[menuEntries.length - 2]);
            return;
        }

        // Selection is 0x10000 (code -22), 0x4000 (code -20) or 0x20 (digit 5).
        if ((keysPressed & (0x10000 | 0x4000 | 0x20)) != 0 && usableCount > 0) {
            // Entries 20 and 21 ask for confirmation first
            if (menuEntries[cursorRow] == 20 || menuEntries[cursorRow] == 21) {
                // The first press shows the prompt and the second goes through.
                if (!confirmPending) {
                    confirmPending = true;
                    redrawFlags = 1;
                    return;
                }

                // The second press clears the prompt and then falls through to run the action.
                confirmPending = false;
            }

            playTrack(-2);

            // In the paged mode, the row is offset by three entries per page.
            if (subState == 1) {
                applyMenuAction(menuEntries[cursorRow + menuPage * 3]);
                return;
            }

            applyMenuAction(menuEntries[cursorRow]);
        }
    }

    // Entries with bit 0x10000 set are disabled
    private static void applyMenuAction(int action) {
        // Disabled entries do nothing. The low 16 bits are both the text id and the action.
        if ((action & 0x10000) != 0) {
            return;
        }

        int key = action & 0xFFFF;
        switch (key) {
            case 0x00:
            // Actions 0x00 and 0x22 open main menu layout 1.
            case 0x22:
                pushScreenTo(1);
                return;

            case 0x01:
                // Layout 2's first entry, action 8, which starts selectedLevel directly, stays
                // disabled until more than one level is unlocked.
                if (unlockedLevels <= 1) {
                    menuLayouts[2][1] |= 0x10000;
                } else {
                    menuLayouts[2][1] &= ~0x10000;
                }

                pushScreenTo(2);
                return;

            case 0x02:
                pushScreenTo(3);
                return;

            case 0x03:
                // Action 3 opens the best score pages, starting on page 0.
                pushScreen();
                menuPage = 0;
                screenState = 7;
                return;

            case 0x04:
                pushScreenTo(4);
                return;

            case 0x05:
                // About screen: pages 0..14, moving forward only.
                pushScreen();
                screenState = 10;
                rangeStart = 0;
                rangeEnd = 14;
                rangeIndex = 0;
                return;

            case 0x06:
                // Layout 6 opens with the cursor on row 2, entry 24, the exit action 0x18.
                pushScreenTo(6);
                cursorRow = 2;
                subState = 0;
                return;

            case 0x07:
                pushScreen();
                // Action 7 opens level select, and action 8 loads selectedLevel at once.
                screenState = 12;
                return;

            case 0x08:
                pushScreen();
                screenState = 15;
                return;

            case 0x09:
                // Toggles are saved at once. screenTicks = 0 makes updateMenu rebuild the back
                // buffer, so the on/off text changes.
                soundEnabled = !soundEnabled;

                if (soundEnabled) {
                    playTrack(-2);
                } else {
                    stopTrack();
                }

                syncSettings(true);
                screenTicks = 0;
                return;

            case 0x0B:
                vibrationEnabled = !vibrationEnabled;

                if (vibrationEnabled) {
                    playTrack(-1);
                }

                syncSettings(true);
                screenTicks = 0;
                return;

            case 0x0D:
                showHints = !showHints;
                syncSettings(true);
                screenTicks = 0;
                return;

            case 0x0F:
                // Cutscene viewer, episode 0 or 1, over its whole section range (-1).
                pushScreen();
                queueScreen(0, -1);
                return;

            case 0x10:
                pushScreen();
                queueScreen(1, -1);
                return;

            case 0x11:
                // Help screen: pages 0..6.
                pushScreen();
                screenState = 9;
                rangeStart = 0;
                rangeEnd = 6;
                rangeIndex = 0;
                return;

            case 0x13:
                // Resume from pause: pops back to gameplay, forces a full redraw, and clears the
                // banner when hints were turned off.
                resetInput(10);
                dirtyBits = -1;
                popScreen();
                redrawFlags |= 1;
                redrawFlags |= 2;

                if (!showHints && screenState == 16) {
                    clearHintText();
                    return;
                }
                break;

            case 0x14:
                // Restarts the level from its start point: flags 255 include bit 1, which wipes
                // the checkpoint before objects reload.
                resetInput(10);
                popScreen();
                prepareLevel(255);
                return;

            case 0x15:
                // Quit to the main menu. stackTop = 0 makes popScreen return to the bottom entry
                // of the stack. The message has duration 0, so it goes away after its first frame.
                menuLayouts[2][1] &= ~0x10000;
                resetInput(10);
                resetGame();
                stackTop = 0;
                popScreen();
                showMessage(getResourceString(1, 39), 0L, screenState);
                return;

            case 0x18:
                // Stops the frame loop, which then saves settings and destroys the MIDlet.
                screenState = 0;
                return;

            case 0x19:
            // Back actions 0x19 and 0x1D: pop, then force redraw of both redraw parts.
            case 0x1D:
                redrawFlags |= 1;
                redrawFlags |= 2;
                popScreen();

                if (!showHints && screenState == 16) {
                    clearHintText();
                    return;
                }
                break;

            case 0x1B:
                // Startup sound choice: the track plays only on the yes path, and both paths go to
                // the title screen with tickCounter 1.
                soundEnabled = true;
                playTrack(0);
                syncSettings(true);
                screenState = 5;
                redrawFlags = -1;
                tickCounter = 1;
                return;

            case 0x1C:
                soundEnabled = false;
                syncSettings(true);
                screenState = 5;
                redrawFlags = -1;
                tickCounter = 1;
                subState = 0;
                break;

            case 0x1E:
                // The right-label action 0x1E runs the entry under the cursor.
                if (usableCount > 0) {
                    applyMenuAction(menuEntries[cursorRow]);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The back buffer is rebuilt only on the first frame after a change. Each frame then copies it
     * to the screen, draws the cursor over it and reads input.
     */
    private static void updateMenu() {
        screenTicks++;

        if (screenTicks == 1) {
            System.gc();
            setOffscreenClip(0, 0, 128, 150);
            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 0, 128, 150);

            if (menuLayers[0] != null) {
                menuLayers[0].drawGroup(backBufferGraphics, 0, 64, 4, 0, 0, 0);
            }
            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 33, 0, 0, 0);

            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, 43, 0, 0, 0);

            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 139, 0, 0, 0);
            drawMenuEntries(backBufferGraphics, 88);
            setOffscreenClip(0, 0, 128, 150);
            drawSoftKeyLabels(backBufferGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
        }

        if (screenTicks >= 1) {
            setClipRect(0, 0, 128, 150);
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawMenuCursor(screenGraphics, 88);
            handleMenuInput();
        }
    }

    /**
     * Shows four levels per page. Index 5 is drawn as "1.6": (5 / 8 + 1) "." (5 % 8 + 1). Each row
     * also gets its rank text.
     */
    private static void updateBestScores() {
        screenTicks++;

        // Up or down both just flip the page and rebuild the back buffer.
        if ((keysPressed & 0x8000) != 0) {
            playTrack(-2);
            popScreen();
            redrawFlags = -1;
            return;
        }
        if ((keysPressed & (0x400 | 0x4)) != 0 || (keysPressed & (0x800 | 0x100)) != 0) {
            playTrack(-2);
            menuPage = menuPage > 0 ? 0 : 1;
            screenTicks = 1;
        }

        if (screenTicks == 1) {
            setOffscreenClip(0, 0, 128, 150);

            backBufferGraphics.setColor(0xff000000);
            backBufferGraphics.fillRect(0, 0, 128, 150);

            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 1, 0, 0, 0);
            menuLayers[2].drawGroup(backBufferGraphics, 1, 64, 150, 0, 0, 0);
            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, 26, 0, 0, 0);

            fontLayer.currentPalette = 1;
            fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(0, 3), 0, 64, 10, 17);
            fontLayer.currentPalette = 0;

            for (int i = 0; i < 4; i++) {
                int col;

                fontLayer.drawTextAt(backBufferGraphics, "" + ((i + menuPage * 4) / 8 + 1), 0, 8, 37 + i * 16, 17);
                fontLayer.drawTextAt(backBufferGraphics, ".", 0, 16, 37 + i * 16, 17);
                fontLayer.drawTextAt(backBufferGraphics, "" + ((i + menuPage * 4) % 8 + 1), 0, 22, 37 + i * 16, 17);
                fontLayer.drawTextAt(backBufferGraphics, "" + bestScores[i + menuPage * 4], 0, 65, 37 + i * 16, 0x18);

                if (bestScores[i + menuPage * 4] < scoreLimitLow[i + menuPage * 4]) {
                    col = 75;
                } else if (bestScores[i + menuPage * 4] < scoreLimitHigh[i + menuPage * 4]) {
                    col = 76;
                } else {
                    col = 77;
                }
                fontLayer.drawTextAt(backBufferGraphics, getResourceString(1, col), 0, 100, 37
                        + i * 16, 17);
            }

            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, 132, 0, 0, 0);

            drawPageCounter(menuPage + 1, 2);
            drawSoftKeyLabels(backBufferGraphics, 29, 36);
        }
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Level 8 is already loaded; otherwise show the loading message first
    private static void queueScreen(int episode, int level) {
        // Level 8's map is the viewer background, so it is loaded through state 22 unless it is
        // already current.
        if (levelIndex == 8) {
            enterLevel(episode, level);
            return;
        }

        screenState = 22;
        pendingEpisode = episode;
        pendingSection = level;
        loadingTextPending = true;
    }

    /**
     * Episode 0 covers sections 0..6 and episode 1 sections 7..12. A given level narrows the range
     * to that single section, and the viewer then works as the bonus scene that leads to the next
     * level.
     */
    private static void enterLevel(int episode, int level) {
        cameraX = 0;
        // The camera starts at y -4096 for the viewer's scripts.
        cameraY = -4096;
        camera.x = cameraX;
        camera.y = cameraY;

        if (episode == 0) {
            rangeStart = 0;
            rangeEnd = 6;
        } else {
            rangeStart = 7;
            rangeEnd = 12;
        }
        if (level != -1) {
            rangeStart = level;
            rangeEnd = level;
            playTrack(-2);
        }
        rangeIndex = rangeStart;
        screenState = 8;
        screenTicks = 0;
        startScript(rangeIndex);
    }

    /**
     * Restarts the section's script when it has ended, so each section loops while shown.
     */
    private static void updateCutsceneViewer() {
        screenTicks++;

        if (!scriptRunning) {
            startScript(rangeIndex);
        }

        // In bonus mode, 0x10000 ends the scene and loads the next level through state 15.
        if (rangeStart == rangeEnd) {
            if ((keysPressed & 0x10000) != 0) {
                playTrack(-2);
                endLevelScript();
                selectedLevel++;
                screenState = 15;
                screenTicks = 0;
                return;
            }
        } else {
            if ((keysPressed & 0x8000) != 0) {
                playTrack(-2);
                endLevelScript();
                popScreen();
                return;
            }
            // Left is 0x1000 (code -2) or 0x10 (digit 4), and right is 0x2000 (code -5) or 0x40
            // (digit 6). Paging wraps inside the range.
            if ((keysPressed & (0x1000 | 0x10)) != 0) {
                playTrack(-2);
                endLevelScript();
                rangeIndex--;

                if (rangeIndex < rangeStart) {
                    rangeIndex = rangeEnd;
                }

                startScript(rangeIndex);
                screenTicks = 1;
            } else if ((keysPressed & (0x2000 | 0x40)) != 0) {
                playTrack(-2);
                endLevelScript();
                rangeIndex++;

                if (rangeIndex > rangeEnd) {
                    rangeIndex = rangeStart;
                }

                startScript(rangeIndex);
                screenTicks = 1;
            }
        }

        if (scriptRunning) {
            // Setting fadePhase to 0 makes the script run at once, without the letterbox
            // animation.
            fadePhase = 0;
            runLevelScript();
        }

        if (screenTicks == 1) {
            sectionUnlocked = true;

            backBufferGraphics.setClip(0, 0, 128, 150);
            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 0, 128, 150);
            if (levelIndex == 8) {
                // Draws the level-8 map from tile row 1, shifted up one row so it starts at y 0.
                for (int i = 1; i < mapHeight; i++) {
                    int cell = i * mapWidth;
                    int y = i * 10;

                    for (int j = 0; j < mapWidth; j++) {
                        drawTileImage(backBufferGraphics, cell, j * 10, y - 10);
                        cell++;
                    }
                }
            }

            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 0, 0, 0, 0);
            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, 12, 0, 0, 0);

            // Sections 0..6 always show their title, text 48 + index.
            if (rangeIndex >= 0 && rangeIndex < 7) {
                fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 48 + rangeIndex), 0, 64, 15, 3);
            } else if (rangeIndex >= 7 && rangeIndex <= 12) {
                // Sections 7..12 stay hidden until their Task.doneMask bit is set; completeLevel
                // sets these bits for levels 0..4.
                int mask = 0;

                // The title of section 7..12 is text 64 + index - 7. Only sections 7, 8 and 10 add
                // icons from stage sheet 6.
                switch (rangeIndex) {
                    case 7:
                        mask = 1;
                        break;

                    case 8:
                        mask = 2;
                        break;

                    case 9:
                        mask = 4;
                        break;

                    case 10:
                        mask = 8;
                        break;

                    case 11:
                        mask = 16;
                        break;

                    case 12:
                        mask = 64;
                        break;

                    default:
                        break;
                }

                if ((Task.doneMask & mask) == 0) {
                    sectionUnlocked = false;
                } else {
                    fontLayer.currentPalette = 0;
                    fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 64 + rangeIndex - 7), 0, 64, 15, 3);

                    switch (rangeIndex) {
                        case 7:
                            stageLayers[6].drawGroup(backBufferGraphics, 0, 59, 38, 0, 0, 0);
                            break;

                        case 8:
                            stageLayers[6].drawGroup(backBufferGraphics, 6, 59, 38, 0, 0, 0);
                            break;

                        case 10:
                            stageLayers[6].drawGroup(backBufferGraphics, 0, 54, 38, 0, 0, 0);
                            stageLayers[6].drawGroup(backBufferGraphics, 0, 74, 38, 0, 0, 0);
                            break;

                        default:
                            break;
                    }
                }
            }

            if (!sectionUnlocked) {
                fontLayer.currentPalette = 0;
                fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 73), 0, 64, 50, 3);
            }

            if (rangeStart == rangeEnd) {
                fontLayer.currentPalette = 0;
                drawSoftKeyLabels(backBufferGraphics, 36, 32);
            } else {
                drawRangeCounter();
            }
        }

        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Actors are only drawn below y 48, under the title area.
        setClipRect(0, 48, 128, 150 - 48);

        if (scriptRunning && sectionUnlocked) {
            drawScriptTasks();
            setClipRect(0, 0, 128, 150);
        }
    }

    /**
     * Help pages wrap in both directions and show text 41 + rangeIndex.
     */
    private static void updateHelp() {
        screenTicks++;

        if ((keysPressed & 0x8000) != 0) {
            playTrack(-2);
            popScreen();
            redrawFlags = -1;
            return;
        }

        if ((keysPressed & (0x1000 | 0x10)) != 0) {
            playTrack(-2);
            rangeIndex--;

            if (rangeIndex < rangeStart) {
                rangeIndex = rangeEnd;
            }

            screenTicks = 1;
        } else if ((keysPressed & (0x2000 | 0x40)) != 0) {
            playTrack(-2);
            rangeIndex++;

            if (rangeIndex > rangeEnd) {
                rangeIndex = rangeStart;
            }

            screenTicks = 1;
        }

        if (screenTicks == 1) {
            setOffscreenClip(0, 0, 128, 150);

            backBufferGraphics.setColor(0xff000000);
            backBufferGraphics.fillRect(0, 0, 128, 150);

            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 0, 0, 0, 0);
            fontLayer.drawTextAt(backBufferGraphics, getResourceString(1, 41 + rangeIndex), 0, 64, 8, 3);
            drawRangeCounter();
        }

        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Page counter between two arrows. For example, rangeIndex 9 in 7..12 shows "3 / 6".
     */
    private static void drawRangeCounter() {
        stageLayers[6].drawGroup(backBufferGraphics, 4, 44, 144, 0, 0, 0);
        stageLayers[6].drawGroup(backBufferGraphics, 0, 84, 144, 0, 0, 0);
        fontLayer.currentPalette = 0;

        fontLayer.drawText(backBufferGraphics, "" + (rangeIndex - rangeStart + 1) + " / " + (rangeEnd - rangeStart + 1), 64, 148, 33);
        drawSoftKeyLabels(backBufferGraphics, 29, 36);
    }

    /**
     * The same arrows and "current / total" text, 19 px higher than drawRangeCounter.
     */
    private static void drawPageCounter(int current, int total) {
        stageLayers[6].drawGroup(backBufferGraphics, 2, 44, 125, 0, 0, 0);
        stageLayers[6].drawGroup(backBufferGraphics, 6, 84, 125, 0, 0, 0);
        fontLayer.currentPalette = 0;
        fontLayer.drawText(backBufferGraphics, "" + current + " / " + total, 64, 130, 33);
    }

    /**
     * Moves forward only: the right key stops at rangeEnd, and the label disappears there.
     */
    private static void updateAboutScreen() {
        screenTicks++;

        if ((keysPressed & 0x8000) != 0) {
            resetInput(0);
            playTrack(-2);
            popScreen();
            redrawFlags = -1;
            return;
        }
        if ((keysPressed & 0x10000) != 0) {
            resetInput(0);
            playTrack(-2);

            if (rangeIndex >= rangeEnd) {
                return;
            }

            rangeIndex++;
            screenTicks = 1;
        }

        if (screenTicks == 1) {
            setOffscreenClip(0, 0, 128, 150);
            backBufferGraphics.setColor(0xff000000);
            backBufferGraphics.fillRect(0, 0, 128, 150);
            fontLayer.currentPalette = 0;
            fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 78 + rangeIndex), 0, 64, 15, 17);

            if (rangeIndex == 0) {
                String ver = "v ";
                String property = cMIDlet.instance.getAppProperty(versionKey);
                int dots = 0;

                // Keep only the major and minor version parts
                for (int i = 0; i < property.length(); i++) {
                    // The dot count rises before the check, so "1.2.3" stops at the second dot and
                    // gives "v 1.2".
                    if (property.charAt(i) == '.') {
                        dots++;
                    }
                    if (dots < 2) {
                        ver += property.charAt(i);
                    } else {
                        break;
                    }
                }
                fontLayer.drawText(backBufferGraphics, ver, 64, 50, 17);
            }
            drawSoftKeyLabels(backBufferGraphics, 6, rangeIndex < rangeEnd ? 32 : 36);
        }
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * maxIndex is the highest level that can be chosen, capped at 8. For example, with
     * unlockedLevels 3, rows 0..2 of page 0 can be chosen and all of page 1 shows text 9.
     */
    private static void updateLevelSelect() {
        int maxIndex = 8;

        if (maxIndex > unlockedLevels - 1) {
            maxIndex = unlockedLevels - 1;
        }

        // On entry, a row outside 0..3 (such as a saved selectedLevel of 5) falls back to row 0.
        if (screenTicks == 0) {
            if (selectedLevel < 0) {
                selectedLevel = 0;
            }

            if (selectedLevel > 3) {
                selectedLevel = 0;
            }
        }

        if ((keysPressed & (0x10000 | 0x4000 | 0x20)) != 0) {
            playTrack(-2);

            // Locked rows only play the click.
            if (selectedLevel + menuPage * 4 > maxIndex) {
                return;
            }

            pushScreen();
            checkpointLevel = -1;
            // selectedLevel turns from a row into an absolute level number before loading starts.
            selectedLevel += menuPage * 4;
            screenState = 15;
            return;
        }

        if ((keysPressed & 0x8000) != 0) {
            playTrack(-2);
            popScreen();
            return;
        }
        if ((keysPressed & (0x400 | 0x4)) != 0) {
            playTrack(-2);
            selectedLevel--;

            if (selectedLevel < 0) {
                selectedLevel = 3;
                menuPage = menuPage > 0 ? 0 : 1;
                screenTicks = 0;
            }
        }
        if ((keysPressed & (0x800 | 0x100)) != 0) {
            playTrack(-2);
            selectedLevel++;

            if (selectedLevel > 3) {
                selectedLevel = 0;
                menuPage = menuPage > 0 ? 0 : 1;
                screenTicks = 0;
            }
        }

        screenTicks++;

        if (screenTicks == 1) {
            setOffscreenClip(0, 0, 128, 150);
            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 0, 128, 150);
            fontLayer.currentPalette = 0;
            fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 0), 0, 64, 9, 17);
            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, 28, 0, 0, 0);
            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 36, 0, 0, 0);

            for (int i = 0; i < 4; i++) {
                fontLayer.currentPalette = 0;

                if (i + menuPage * 4 > maxIndex) {
                    fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 9), 0, 64, 45 + 17 * i, 17);
                } else {
                    fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 1 + (i + menuPage * 4)), 0, 64, 45 + 17 * i, 17);
                }
            }
        }

        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        menuLayers[2].drawGroup(screenGraphics, 2, 64, 45 + 17 * selectedLevel + 8, 0, 0, 0);
        menuLayers[2].drawGroup(screenGraphics, 2, 64, 45 + 17 * selectedLevel + 10, 0, 0, 0);

        if (selectedLevel + menuPage * 4 > maxIndex) {
            fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 9), 0, 64, 45 + 17 * selectedLevel, 17);
        } else {
            fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 1 + (selectedLevel + menuPage * 4)),
                    0, 64, 45 + 17 * selectedLevel, 17);
        }

        drawPageCounter(menuPage + 1, 2);
        drawSoftKeyLabels(screenGraphics, 29, 30);
    }

    /**
     * Frame 1 resets and draws the level name, frame 2 loads and spawns (blocking), and later
     * frames blink a prompt until a key starts play.
     */
    private static void updateLevelLoading() {
        screenTicks++;

        if (screenTicks == 1) {
            resetGame();
            System.gc();
        }

        if (screenTicks == 1 || redrawFlags != 0) {
            setClipRect(0, 0, 128, 150);

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 150);

            fontLayer.currentPalette = 0;
            fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 37), 0, 123, 132, 40);
            fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 1 + selectedLevel), 0, 64, 65, 3);
        }

        if (screenTicks == 2) {
            startTime = System.currentTimeMillis();

            loadLevel(selectedLevel);
            // Flag 2 spawns objects and zeroes the score counters. Play itself starts later with
            // flag 4.
            prepareLevel(2);

            syncSettings(true);

            resetInput(10);
        }

        if (screenTicks > 2) {
            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 125, 128, 25);

            // screenTicks % 4 > 2 shows the prompt on one frame out of four.
            if (screenTicks % 4 > 2) {
                fontLayer.currentPalette = 0;
                fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 93), 0, 64, 132, 33);
            }

            if (keysHeld == 0 && !anyKeyPressed) {
                return;
            }

            prepareLevel(4);
        }
    }

    // 1: clear level objects, 2: spawn level objects, 4: start playing
    private static void prepareLevel(int flags) {
        // 1 wipes checkpoint data and object lists, 2 spawns objects and zeroes counters, 4 starts
        // play. 255 includes all three.
        if ((flags & 1) != 0) {
            clearLevelData();
            clearSpriteLists();
        }
        if ((flags & 2) != 0) {
            loadLevelObjects();
            failCount = 0;
            perfectCount = 0;
            hitCount = 0;
            elapsedTicks = 0;
        }
        if ((flags & 4) != 0) {
            resetInput(10);
            rebuildTiles = true;
            clearPending = true;

            // Levels 0 and 1 use track 1, and the others use track 2.
            if (selectedLevel != 0 && selectedLevel != 1) {
                playTrack(2);
            } else {
                playTrack(1);
            }

            screenState = 16;
        }
    }

    /**
     * Order per frame: pause key, object ticks or script, camera goal, world drawing, HUD or
     * letterbox, object updates, then the retry prompt.
     */
    private static void updateGameplay() {
        if (pauseTimer > 0) {
            pauseTimer--;
        }

        // Pausing is only allowed while playing with no script running.
        if (!scriptRunning && levelState == 0 && (keysPressed & 0x10000) != 0) {
            resetInput(0);
            playTrack(-2);
            pushScreen();
            screenState = 17;
            loadMenu(5, 1);
            redrawFlags = -1;
            dirtyBits = -1;
            return;
        }

        tickTasks();

        // A tick can leave gameplay, for example through runCommand reaching completeLevel, so the
        // rest of the frame is skipped.
        if (screenState != 16) {
            return;
        }

        updateCamera();
        updateView();

        if (scriptRunning) {
            drawLetterbox();
        } else {
            drawHud();
            if (levelState == 0) {
                elapsedTicks++;
            }
        }

        updateSprites();

        if (clearPending) {
            clearPending = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 150);
            dirtyBits = -1;
        }

        // Once the player Task is in mode 9 and isDone, the retry prompt replaces play.
        if (levelState == 0 && player.mode == 9 && player.isDone()) {
            levelState = 1;
            playTrack(-2);
        }

        if (levelState == 1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 92, 128, 150 - 92);

            screenGraphics.setColor(0x777777);
            screenGraphics.drawLine(0, 91, 128, 91);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(0, 90, 128, 90);

            fontLayer.currentPalette = 0;
            fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, 40), 0, 64, 96, 3);
            drawSoftKeyLabels(screenGraphics, 21, 35);

            // Left quits to the main menu, with the same steps as action 0x15.
            if ((keysPressed & 0x8000) != 0) {
                playTrack(-2);
                resetInput(10);
                menuLayouts[2][1] &= ~0x10000;
                resetGame();
                stackTop = 0;
                popScreen();
                showMessage(getResourceString(1, 39), 0L, screenState);
                return;
            }
            if ((keysPressed & 0x10000) != 0) {
                // Retry costs 500 points. Checkpoint data is kept, so loadLevelObjects puts back
                // the checkpoint's objects and position.
                failCount++;
                clearSpriteLists();
                loadLevelObjects();
                prepareLevel(4);

                // On level 7, the second retry also runs script section 1.
                if (selectedLevel == 7 && failCount == 2) {
                    startScript(1);
                }
            }
        }
    }

    /**
     * List order matters: B, then spriteList, then C. Flag 0x40000000 updates a sprite even when
     * isActive(1) is false.
     */
    private static void updateSprites() {
        for (int i = 0; i < taskCountB; i++) {
            if (taskSlotsB[i].isActive(1)) {
                taskSlotsB[i].update();
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if ((spriteList[i].flags & 0x40000000) != 0 || spriteList[i].isActive(1)) {
                spriteList[i].update();
            }
        }
        for (int i = 0; i < taskCountC; i++) {
            if (taskSlotsC[i].isActive(1)) {
                taskSlotsC[i].update();
            }
        }
    }

    /**
     * Pause menu drawn over gameplay. On entry and on each redraw request, the world is drawn once
     * with forceDraw set, then the menu is drawn into the back buffer. Here confirmPending is the
     * confirmation prompt for entries 20 and 21, and it is cleared on entry.
     */
    private static void updatePauseMenu() {
        // Clearing the prompt on the first frame means that reopening the pause menu never shows a
        // leftover prompt.
        screenTicks++;

        if (screenTicks == 1) {
            confirmPending = false;
        }
        if (screenTicks == 1 || redrawFlags != 0) {
            System.gc();

            if (redrawFlags != 0) {
                redrawFlags = 0;
                // The world and HUD are drawn straight to the screen. The menu is then drawn into
                // the back buffer and copied on top, since the back buffer's content is rebuilt
                // here.
                updateView();
                redrawFlags |= 1;
                redrawFlags |= 2;
                forceDraw = true;

                if (scriptRunning) {
                    drawLetterbox();
                } else {
                    drawHud();
                }

                forceDraw = false;
                redrawFlags = 0;
            }

            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 0, 128, 150);

            if (confirmPending) {
                fontLayer.currentPalette = 0;
                fontLayer.drawMarkupText(backBufferGraphics, getMenuText(22), 0, 64, 72, 17);
                drawSoftKeyLabels(backBufferGraphics, 28, 27);
            } else {
                drawMenuEntries(backBufferGraphics, 70);
                drawSoftKeyLabels(backBufferGraphics, menuEntries[menuEntries.length - 2], menuEntries[menuEntries.length - 1]);
            }

            // The pause menu drew over the back buffer, so the ring buffer and HUD must be rebuilt
            // when play resumes.
            rebuildTiles = true;
            dirtyBits = -1;
        }

        setClipRect(0, 0, 128, 150);
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (!confirmPending) {
            drawMenuCursor(screenGraphics, 70);
        }

        handleMenuInput();
    }

    /**
     * Marks the level done. Bits 2, 4, 8, 16 and 64 for levels 0..4 unlock viewer sections 8..12;
     * section 7 needs bit 1, which is not set here.
     */
    private static void completeLevel() {
        if (scriptRunning) {
            endLevelScript();
        }

        int mask = 0;

        switch (selectedLevel) {
            case 0:
                mask = 2;
                break;

            case 1:
                mask = 4;
                break;

            case 2:
                mask = 8;
                break;

            case 3:
                mask = 16;
                break;

            case 4:
                mask = 64;
                break;

            default:
                break;
        }

        Task.doneMask |= mask;
        syncSettings(true);
        screenState = 18;
        // -1 makes updateStoryPages see 0 on its first frame.
        screenTicks = -1;
    }

    /**
     * Only levels 0, 2, 3, 6 and 7 have a story. For example, level 3 uses picture 1 and
     * storyIndex 2, texts 15 and 16.
     */
    private static void updateStoryPages() {
        screenTicks++;

        if (screenTicks == 0) {
            playTrack(0);
            storyPage = 0;
            storyIndex = 0;
            storyImage = -1;

            switch (selectedLevel) {
                case 0:
                    storyImage = 0;
                    storyIndex = 0;
                    break;

                case 2:
                    storyImage = 0;
                    storyIndex = 1;
                    break;

                case 3:
                    storyImage = 1;
                    storyIndex = 2;
                    break;

                case 6:
                    storyImage = 1;
                    storyIndex = 3;
                    break;

                case 7:
                    storyImage = 0;
                    storyIndex = 4;
                    break;

                default:
                    break;
            }

            if (storyImage < 0) {
                screenState = 19;
                resetInput(0);
                screenTicks = -1;
                return;
            }

            setOffscreenClip(0, 0, 128, 150);

            backBufferGraphics.setColor(0xff000000);
            backBufferGraphics.fillRect(0, 0, 128, 150);
            // Level data is freed before the picture sheet is loaded, to make room for it.
            resetGame();
            loadPackedResource("/s0");

            menuLayers[3] = new SpriteSheet();
            menuLayers[3].load(getBlock(3));
            releaseResources();

            menuLayers[3].drawGroup(backBufferGraphics, storyImage, 64, 47, 0, 0, 0);
            // The picture sheet is dropped once drawn, and the back buffer keeps the image.
            menuLayers[3] = null;
            System.gc();
            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 0, 0, 0, 0);
            menuLayers[2].drawGroup(backBufferGraphics, 1, 64, 150, 0, 0, 0);
        }

        // Any key turns the page, and the last page goes to the score screen.
        if (keysPressed != 0) {
            storyPage++;

            if (storyPage >= storyTextCount[storyIndex]) {
                resetInput(0);
                screenState = 19;
                screenTicks = -1;
                return;
            }
            screenTicks = 1;
        }

        if (screenTicks == 1 || redrawFlags != 0) {
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            fontLayer.currentPalette = 0;
            fontLayer.drawMarkupText(screenGraphics, getResourceBytes(1, storyTextBase[storyIndex] + storyPage), 0, 64, 81, 33);
            drawSoftKeyLabels(screenGraphics, 36, 32);
        }
    }

    private static void drawScoreLine(Graphics g, int y, String label, int value) {
        fontLayer.drawTextAt(g, label, 0, 2, y, 20);
        fontLayer.drawTextAt(g, "" + value, 0, 126, y, 0x18);
    }

    /**
     * Score = 1000 * (level + 1) + 50 * perfect + 100 * hits - ticks / 10 - 500 * fails, floored
     * at 0. For example, level 2, 3, 2, 900, 1 gives 3000 + 150 + 200 - 90 - 500 = 2760.
     */
    private static void updateScoreScreen() {
        screenTicks++;

        if (screenTicks == 0) {
            bonusFlag = 0;
            bonusTarget = 0;

            scoreTotal = 1000 * (1 + selectedLevel) + 50 * perfectCount + 100 * hitCount - elapsedTicks / 10 - 500 * failCount;

            if (scoreTotal < 0) {
                scoreTotal = 0;
            }

            newBest = false;
            if (scoreTotal > bestScores[selectedLevel]) {
                bestScores[selectedLevel] = scoreTotal;
                newBest = true;
                syncSettings(true);
            }
            // Finishing level n unlocks level n + 1, up to the cap of 8.
            if (unlockedLevels <= selectedLevel + 1) {
                unlockedLevels = selectedLevel + 2;
            }
            if (unlockedLevels > 8) {
                unlockedLevels = 8;
            }

            setOffscreenClip(0, 0, 128, 150);

            backBufferGraphics.setColor(0);
            backBufferGraphics.fillRect(0, 0, 128, 150);
            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, 0, 0, 0, 0);
            menuLayers[2].drawGroup(backBufferGraphics, 1, 64, 150, 0, 0, 0);
            fontLayer.currentPalette = 12;
            fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 26), 0, 64, 1, 17);
            fontLayer.currentPalette = 0;

            drawScoreLine(backBufferGraphics, 19, getResourceString(1, 27), 1000 * (1 + selectedLevel));
            drawScoreLine(backBufferGraphics, 35, getResourceString(1, 28) + perfectCount, 50 * perfectCount);
            drawScoreLine(backBufferGraphics, 51, getResourceString(1, 29) + hitCount, 100 * hitCount);

            int timePart = elapsedTicks / 10;
            drawScoreLine(backBufferGraphics, 67, getResourceString(1, 30) + timePart + getResourceString(1, 31), -timePart);
            drawScoreLine(backBufferGraphics, 83, getResourceString(1, 32) + failCount, -500 * failCount);

            menuLayers[2].drawGroup(backBufferGraphics, 2, 64, 130, 0, 0, 0);

            drawScoreLine(backBufferGraphics, 99, getResourceString(1, 33), scoreTotal);
            if (newBest) {
                fontLayer.currentPalette = 12;
                fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, 34), 0, 2, 115, 20);
            }

            int rank;
            if (scoreTotal < scoreLimitLow[selectedLevel]) {
                rank = 75;
            } else if (scoreTotal < scoreLimitHigh[selectedLevel]) {
                rank = 76;
            } else {
                rank = 77;
            }

            fontLayer.drawMarkupText(backBufferGraphics, getResourceBytes(1, rank), 0, 126, 115, 24);
            drawSoftKeyLabels(backBufferGraphics, 36, 32);
            redrawFlags = -1;

            // Bonus bits match completeLevel's doneMask bits, and each target is the viewer
            // section that bit unlocks.
            switch (selectedLevel) {
                case 0:
                    bonusFlag = 2;
                    bonusTarget = 8;
                    break;

                case 1:
                    bonusFlag = 4;
                    bonusTarget = 9;
                    break;

                case 2:
                    bonusFlag = 8;
                    bonusTarget = 10;
                    break;

                case 3:
                    bonusFlag = 16;
                    bonusTarget = 11;
                    break;

                case 4:
                    bonusFlag = 64;
                    bonusTarget = 12;
                    break;

                default:
                    break;
            }

            // bonusesGiven remembers bonuses already given, so each is offered only once.
            if ((bonusesGiven & bonusFlag) != 0) {
                bonusFlag = 0;
            }

            // Marked as given right away, so leaving this screen any way still counts the bonus as
            // offered.
            bonusesGiven |= bonusFlag;

            // Saved with the next level selected so that continuing resumes there
            if (selectedLevel == 7) {
                selectedLevel = 0;
                syncSettings(true);
                selectedLevel = 7;
            } else {
                // Saved with the next level selected, then restored for the rest of this screen.
                selectedLevel++;
                syncSettings(true);
                selectedLevel--;
            }
        }

        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // 0x14020 is the three select keys. A pending bonus opens its scene first, and that scene
        // then moves on to the next level.
        if ((keysPressed & 0x14020) != 0) {
            if (bonusFlag != 0) {
                queueScreen(1, bonusTarget);
                return;
            }
            if (selectedLevel == 7) {
                selectedLevel = 0;
                // After the last level, this pops back to the main menu and shows the end text,
                // which waits for a key.
                while (menuId != 1) {
                    popScreen();
                }
                screenTicks = -1;
                gameWon = true;
                showMessage(getResourceString(1, 38), -1L, 6);
                return;
            }

            selectedLevel++;
            screenState = 15;
            screenTicks = 0;
        }
    }

    // A negative duration shows a full text screen that waits for a key
    private static void showMessage(String text, long duration, int returnTo) {
        // messageStart -1 makes the first frame record the start time.
        messageText = text;
        messageDuration = duration;
        messageStart = -1L;
        returnScreen = returnTo;

        if (duration < 0L) {
            screenState = 21;
            redrawFlags = -1;
            return;
        }

        screenState = 20;
        redrawFlags = 1;
    }

    /**
     * A red band with black edge lines across the full width.
     */
    private static void drawBand(int top, int bottom) {
        screenGraphics.setColor(0xFFFF1111);
        screenGraphics.fillRect(0, top, 128, bottom - top);
        screenGraphics.setColor(0xFF000000);
        screenGraphics.drawLine(0, top, 128, top);
        screenGraphics.drawLine(0, bottom, 128, bottom);
    }

    /**
     * The screen ends when a key is pressed at least 1 s after the start, or when messageDuration
     * has passed. With duration 0 that happens on the first frame.
     */
    private static void updateMessageScreen() {
        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 150);
        }

        if (messageStart < 0L) {
            screenGraphics.setColor(0xAA3333);
            for (int i = 0; i < 150; i += 2) {
                for (int j = 0; j < 128; j += 2) {
                    screenGraphics.drawLine(j, i, j + 1, i + 1);
                }
            }
        }

        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            setOffscreenClip(0, 0, 128, 150);

            screenGraphics.setColor(0xff000000);
            screenGraphics.fillRect(0, 0, 128, 150);
            fontLayer.layoutText(screenGraphics, messageText, 0, 0, true);
            // The band is centred on y 75 and reaches 20 px beyond half of SpriteSheet.textHeight
            // on each side.
            drawBand(75 - SpriteSheet.textHeight / 2 - 20, 75 + SpriteSheet.textHeight / 2 + 20);

            fontLayer.currentPalette = 0;
            fontLayer.drawTextAt(screenGraphics, messageText, 0, 64, 60, 3);
        }

        long now = System.currentTimeMillis();

        if (messageStart < 0L) {
            messageStart = now;
        }

        if ((keysPressed != 0 && now - messageStart >= 1000L) || now - messageStart >= messageDuration) {
            screenState = returnScreen;
            redrawFlags = -1;
        }
    }

    /**
     * Text page with the right label. Select keys return to returnScreen, and after the game is
     * won they add the text 39 message.
     */
    private static void updateTextScreen() {
        if (redrawFlags != 0) {
            setOffscreenClip(0, 0, 128, 150);

            backBufferGraphics.setColor(0xff000000);
            backBufferGraphics.fillRect(0, 0, 128, 150);

            menuLayers[2].drawGroup(backBufferGraphics, 0, 64, 0, 0, 0, 0);

            menuLayers[2].drawGroup(backBufferGraphics, 1, 64, 150, 0, 0, 0);
            fontLayer.currentPalette = 12;
            fontLayer.drawTextAt(backBufferGraphics, messageText, 0, 64, 20, 3);
            drawSoftKeyLabels(backBufferGraphics, 36, 32);
        }

        if (redrawFlags != 0) {
            redrawFlags = 0;
            screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if ((keysPressed & 0x14020) != 0) {
            playTrack(-2);
            screenState = returnScreen;
            redrawFlags = -1;

            if (gameWon) {
                gameWon = false;
                showMessage(getResourceString(1, 39), 1000L, screenState);
            }
        }
    }

    /**
     * Each hit scores 100 points and shows text messageId in the HUD for 30 frames.
     */
    static void triggerHit(int messageId) {
        hitCount++;
        playTrack(-2);
        hintId = messageId;
        hintTimer = 30;
    }

    /**
     * Setting the upper dirty bits includes 0x10000, which makes drawHud redraw the banner.
     */
    static void showHintText(int spriteIndex) {
        messageId = spriteIndex;
        dirtyBits |= 0xffff0000;
    }

    static void clearHintText() {
        messageId = -1;
        dirtyBits |= 0xffff0000;
    }

    /**
     * Redraws only the parts whose dirty bits are set, then clears dirtyBits. Health and energy
     * scale to 92 px, so health 50 gives 46 px.
     */
    private static void drawHud() {
        int bandTop, bandBottom;
        int healthEndX = 0;

        if (hintTimer > 0) {
            hintTimer--;
        } else {
            hintId = -1;
        }
        if (lastHintId != hintId) {
            dirtyBits |= 0x3;
        }

        int healthPx = player.health * 92 / 100;
        if (healthPx < 0) {
            healthPx = 0;
        }
        if (healthPx > 92) {
            healthPx = 92;
        }
        if (lastHealth != healthPx) {
            dirtyBits |= 0x20000;

            // The first draw does not flash. A later change restarts the countdown at 5 or 6, the
            // opposite of the old value's parity, and odd values draw the flash.
            if (lastHealth >= 0) {
                if ((healthAnim & 0x1) != 0) {
                    healthAnim = 5;
                } else {
                    healthAnim = 6;
                }

                healthAnimFrom = 0;
                healthAnimTo = healthPx;
            }
        }

        if (healthAnim > 0) {
            healthAnim--;
            dirtyBits |= 0x20000;
        }

        int energyPx = player.stats[5] * 92 / 100;
        if (energyPx < 0) {
            energyPx = 0;
        }
        if (energyPx > 92) {
            energyPx = 92;
        }
        if (lastEnergy != energyPx) {
            dirtyBits |= 0x40000;
            // Energy flashes only when the change is more than 4 px.
            if (lastEnergy >= 0 && Math.abs(lastEnergy - energyPx) > 4) {
                if ((energyAnim & 0x1) != 0) {
                    energyAnim = 5;
                } else {
                    energyAnim = 6;
                }

                energyAnimFrom = 0;
                energyAnimTo = energyPx;
            }
        }

        if (energyAnim > 0) {
            energyAnim--;
            dirtyBits |= 0x40000;
        }

        if (lastFlags != Task.stateY) {
            dirtyBits |= 0x80000;
        }

        setClipRect(0, 0, 128, 150);

        // The banner grows or shrinks 6 px per step. Black strips cover the top edge (from y 10)
        // and the bottom, and closing fully forces the banner area to redraw.
        if (bannerState != 0) {
            if (bannerState == 1) {
                bannerPos++;

                if (bannerPos >= 4) {
                    bannerState = 2;
                }
            }

            if (bannerState == 3) {
                bannerPos--;

                if (bannerPos <= 0) {
                    bannerState = 0;
                    dirtyBits |= 0xffff0000;
                }
            }

            if (bannerPos > 0) {
                int h = bannerPos * 6;
                int y0 = 150 - 10 - h;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 10, 128, h);
                if (messageId >= 0) {
                    h = 150 - bannerHeight - y0;
                }
                if (h > 0) {
                    screenGraphics.fillRect(0, y0, 128, h);
                }
            }
        }

        SpriteSheet lay = menuLayers[1];

        if ((dirtyBits & 0x1) != 0) {
            lay.drawGroup(screenGraphics, 1, 64, 0, 0, 0, 0);
        }

        for (int i = 0; i < 3; i++) {
            int icon = 0;

            // Each slot shows Task.slotValues[i] when Task.slotCount allows it, and 0 otherwise.
            if (Task.slotCount >= i) {
                icon = Task.slotValues[i];
            }
            if ((dirtyBits & 0x1) != 0) {
                iconsShown[i] = -1;
            }

            // iconsShown caches the last icon drawn in each slot; -1 forces a redraw.
            if (icon != iconsShown[i]) {
                lay.drawFrame(screenGraphics, 1, 3 + i * 11, 0, 0);

                SpriteSheet small = stageLayers[6];
                switch (icon) {
                    case 1: {
                        // Animated icon: forces a redraw every frame
                        icon = -1;
                        // Frames run 0, 1, 2, 1, so the icon swings back and forth.
                        int frame = tickCounter % 4;

                        if (frame > 2) {
                            frame = 4 - frame;
                        }
                        stageLayers[12].drawGroup(screenGraphics, frame, 9 + i * 11, 5, 0, 0, 0);
                        break;
                    }

                    case 2:
                        small.drawGroup(screenGraphics, 2, 9 + i * 11, 5, 0, 0, 0);
                        break;

                    case 4:
                        small.drawGroup(screenGraphics, 4, 9 + i * 11, 5, 0, 0, 0);
                        break;

                    case 5:
                        small.drawGroup(screenGraphics, 8, 9 + i * 11, 5, 0, 0, 0);
                        break;

                    case 6:
                        small.drawGroup(screenGraphics, 0, 9 + i * 11, 5, 0, 0, 0);
                        break;

                    case 8:
                        small.drawGroup(screenGraphics, 6, 9 + i * 11, 5, 0, 0, 0);
                        break;

                    case 9:
                        small.drawGroup(screenGraphics, 3, 9 + i * 11, 5, 0, 0, 0);
                        break;

                    case 10:
                        small.drawGroup(screenGraphics, 1, 9 + i * 11, 5, 0, 0, 0);
                        break;

                    default:
                        break;
                }

                iconsShown[i] = icon;
            }
        }
        if ((dirtyBits & 0x2) != 0) {
            if ((dirtyBits & 0x1) == 0) {
                screenGraphics.setColor(0x2B210F);
                screenGraphics.fillRect(79, 0, 40, 11);
            }

            if (hintId >= 0) {
                fontLayer.currentPalette = 13;
            }

            lastHintId = hintId;
        }

        menuLayers[1].drawGroup(screenGraphics, 0, 64, 0, 0, 0, 0);

        if (messageId >= 0) {
            if ((dirtyBits & 0x10000) != 0) {
                // The banner height follows the text's line count, and drawClipped and updateView
                // use it to cut the world short.
                if (SpriteSheet.countLines(getResourceString(3, messageId)) > 1) {
                    bannerHeight = 57;
                } else {
                    bannerHeight = 40;
                }

                bandTop = 150 - bannerHeight;
                bandBottom = bandTop + 2;

                screenGraphics.setColor(0x2B210F);
                screenGraphics.fillRect(0, bandTop, 128, bannerHeight);

                screenGraphics.setColor(0x5D461C);
                screenGraphics.drawLine(0, bandTop + 1, 128, bandTop + 1);

                screenGraphics.setColor(0x0);
                screenGraphics.drawLine(0, bandTop, 128, bandTop);

                if (!forceDraw) {
                    fontLayer.currentPalette = 0;
                    fontLayer.drawTextAt(screenGraphics, getResourceString(3, messageId), 0, 64, bandBottom, 3);
                }
            }
        } else {
            if ((dirtyBits & 0x10000) != 0) {
                menuLayers[1].drawGroup(screenGraphics, 3, 64, 150, 0, 0, 0);
            }

            // The bar goes from x 26 to 118: bright up to healthEndX, dark after it, and a white
            // overlay on flash frames.
            if ((dirtyBits & 0x20000) != 0) {
                healthEndX = 26 + healthPx;

                if (healthPx > 0) {
                    screenGraphics.setColor(0xBB0000);
                    screenGraphics.drawLine(26, 142, healthEndX, 142);
                    screenGraphics.setColor(0xF50000);
                    screenGraphics.drawLine(26, 143, healthEndX, 143);
                }

                screenGraphics.setColor(0x4F0000);
                screenGraphics.drawLine(healthEndX, 142, 118, 142);
                screenGraphics.setColor(0x860000);
                screenGraphics.drawLine(healthEndX, 143, 118, 143);

                if (healthAnim % 2 == 1) {
                    screenGraphics.setColor(0xcccccc);
                    screenGraphics.drawLine(26 + healthAnimFrom, 142, 26 + healthAnimTo, 142);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(26 + healthAnimFrom, 143, 26 + healthAnimTo, 143);
                }

                lastHealth = healthPx;
            }

            if ((dirtyBits & 0x40000) != 0) {
                int endX = 26 + energyPx;

                if (energyPx > 0) {
                    screenGraphics.setColor(0xB7F5);
                    screenGraphics.drawLine(26, 145, endX, 145);

                    screenGraphics.setColor(0x8CBB);
                    screenGraphics.drawLine(26, 146, endX, 146);
                }

                screenGraphics.setColor(0x4986);
                screenGraphics.drawLine(endX, 145, 118, 145);

                screenGraphics.setColor(0x2b4f);
                screenGraphics.drawLine(endX, 146, 118, 146);

                if (energyAnim % 2 == 1) {
                    screenGraphics.setColor(0xcccccc);
                    screenGraphics.drawLine(26 + energyAnimFrom, 145, 26 + energyAnimTo, 145);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawLine(26 + energyAnimFrom, 146, 26 + energyAnimTo, 146);
                }

                lastEnergy = energyPx;
            }

            menuLayers[1].drawGroup(screenGraphics, 2, 64, 150, 0, 0, 0);
        }

        // Every part is now up to date, and the next frame sets dirty bits again only for what
        // changed.
        dirtyBits = 0;
    }

    /**
     * Little-endian writers that return the next write position.
     */
    private static int writeShort(byte[] out, int i, short v) {
        out[i++] = (byte) (v & 0xFF);
        out[i++] = (byte) ((v >>> 8) & 0xFF);
        return i;
    }

    private static int writeInt(byte[] out, int i, int v) {
        out[i++] = (byte) (v & 0xFF);
        out[i++] = (byte) ((v >>> 8) & 0xFF);
        out[i++] = (byte) ((v >>> 16) & 0xFF);
        out[i++] = (byte) ((v >>> 24) & 0xFF);
        return i;
    }

    /**
     * Little-endian reader. The result is a signed short, so values above 0x7FFF read back
     * negative.
     */
    private static short readShort(byte[] in, int i) {
        return (short) ((in[i++] & 0xFF) | ((in[i] & 0xFF) << 8));
    }

    private static int readInt(byte[] in, int i) {
        return (in[i++] & 0xFF) | ((in[i++] & 0xFF) << 8) | ((in[i++] & 0xFF) << 16) | ((in[i] & 0xFF) << 24);
    }

    // Saves (true) or loads (false) settings, unlocks and best scores
    private static void syncSettings(boolean save) {
        // All errors are ignored. The unlockedLevels clamp to 1..8 runs on every path, including
        // an empty store.
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
            RecordEnumeration e = store.enumerateRecords(null, null, false);

            // Record layout, little-endian: bytes 0..2 hold the sound, hints and vibration flags;
            // 3..4 doneMask; 5..6 bonusesGiven; 7 unlockedLevels; 8 selectedLevel; 9..40 eight
            // 4-byte best scores. The other 16 bytes of the 57 stay 0. Only the first record in
            // the store is written or read.
            if (save) {
                byte[] data = new byte[57];
                int i = 0;

                data[i++] = soundEnabled ? (byte) 1 : (byte) 0;
                data[i++] = showHints ? (byte) 1 : (byte) 0;
                data[i++] = vibrationEnabled ? (byte) 1 : (byte) 0;

                i = writeShort(data, i, (short) Task.doneMask);
                i = writeShort(data, i, (short) bonusesGiven);

                data[i++] = (byte) unlockedLevels;
                data[i++] = (byte) selectedLevel;

                for (int j = 0; j < 8; j++) {
                    i = writeInt(data, i, bestScores[j]);
                }

                if (e.hasNextElement()) {
                    store.setRecord(e.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (e.hasNextElement()) {
                byte[] data = store.getRecord(e.nextRecordId());
                int i = 0;

                soundEnabled = data[i++] != 0;
                showHints = data[i++] != 0;
                vibrationEnabled = data[i++] != 0;

                Task.doneMask = readShort(data, i);
                i += 2;
                bonusesGiven = readShort(data, i);
                i += 2;
                unlockedLevels = data[i++] & 0xFF;
                selectedLevel = data[i++] & 0xFF;

                for (int j = 0; j < 8; j++) {
                    bestScores[j] = readInt(data, i);
                    i += 4;
                }
            }

            e.destroy();
        } catch (Exception ex) {
        }

        if (unlockedLevels < 1) {
            unlockedLevels = 1;
        }

        if (unlockedLevels > 8) {
            unlockedLevels = 8;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * While loading, the uid is checked against the checkpoint's removed list, so an object
     * removed before the checkpoint is not registered again. A full list drops the object.
     */
    static void registerObject(Task task) {
        boolean skip = false;

        if (loadingObjects) {
            task.uid = nextUid++;
            boolean found = false;
            for (int i = 0; i < removedSavedCount; i++) {
                if (task.uid == removedIdsSaved[i]) {
                    found = true;
                    break;
                }
            }
            if (found) {
                // Objects made outside loading get uid -1, so they are never recorded as removed
                // and never matched to a snapshot.
                skip = true; // object was removed before the checkpoint
            }
        } else {
            task.uid = -1;
        }
        if (!skip) {
            if (task.group == -1) {
                if (taskCountA < taskSlotsA.length) {
                    taskSlotsA[taskCountA++] = task;
                }
            } else if (task.group == 0) {
                if (taskCountB < taskSlotsB.length) {
                    taskSlotsB[taskCountB++] = task;
                }
            } else if (task.group == 3) {
                if (taskCountC < taskSlotsC.length) {
                    taskSlotsC[taskCountC++] = task;
                }
            } else if (spriteCount < spriteList.length) {
                spriteList[spriteCount++] = task;

                if (task.kind == 0x70002) {
                    guardList[guardCount++] = task;
                }

                if (task.kind == 0x3000D) {
                    waypointCount++;
                }

                if (task.kind == 10) {
                    hintZoneList[hintZoneCount++] = task;
                }
            }
        }
    }

    /**
     * Records the uid for checkpoints, then removes the object from its list. Guard and hint lists
     * use swap-removal, which changes their order; the main lists shift, which keeps draw order.
     */
    static void unregisterObject(Task task) {
        if (task == null) {
            return;
        }

        if (task.uid != -1 && removedCount < removedIds.length) {
            removedIds[removedCount++] = task.uid;
        }

        if (task.group == -1) {
            taskCountA = removeFromArray(task, taskSlotsA, taskCountA);
            return;
        }

        if (task.group == 0) {
            taskCountB = removeFromArray(task, taskSlotsB, taskCountB);
            return;
        }

        if (task.group == 3) {
            taskCountC = removeFromArray(task, taskSlotsC, taskCountC);
            return;
        }

        if (task.kind == 0x70002) {
            for (int i = 0; i < guardCount; i++) {
                if (guardList[i] == task) {
                    guardList[i] = guardList[guardCount - 1];
                    guardList[guardCount - 1] = null;
                    guardCount--;
                    break;
                }
            }
        }

        if (task.kind == 0x3000D) {
            waypointCount--;
        }

        if (task.kind == 10) {
            for (int i = 0; i < hintZoneCount; i++) {
                if (hintZoneList[i] == task) {
                    hintZoneList[i] = hintZoneList[hintZoneCount - 1];
                    hintZoneList[hintZoneCount - 1] = null;
                    hintZoneCount--;
                    break;
                }
            }
        }

        spriteCount = removeFromArray(task, spriteList, spriteCount);
    }

    /**
     * Removes every occurrence by shifting later slots down. i-- rechecks the slot that just
     * received the next element. For example, [a, t, t, b] with t gives [a, b] and count 2.
     */
    private static int removeFromArray(Task task, Task[] array, int count) {
        for (int i = 0; i < count; i++) {
            if (array[i] == task) {
                array[i] = null;

                for (int j = i + 1; j < count; j++) {
                    array[j - 1] = array[j];
                }

                count--;
                array[count] = null;
                i--;
            }
        }

        return count;
    }

    /**
     * Frees the map, level scripts and text slot 3, wipes the checkpoint, then clears the object
     * lists. The camera goes back to 0, 0.
     */
    private static void resetGame() {
        camera.x = 0;
        camera.y = 0;

        cameraX = 0;
        cameraY = 0;
        tileSetA = null;
        mapA = null;
        tileSetB = null;
        mapB = null;
        cellImage = null;
        imageCollision = null;
        imageKeys = null;
        tileImages = null;
        levelScriptData = null;
        levelScript = null;

        freeResource(3);
        levelIndex = -1;
        clearLevelData();

        System.gc();
        clearSpriteLists();
    }

    /**
     * Nulls every slot, not only the counted ones, then resets the per-level flags.
     */
    private static void clearSpriteLists() {
        for (int i = 0; i < taskSlotsA.length; i++) {
            taskSlotsA[i] = null;
        }

        taskCountA = 0;

        for (int i = 0; i < taskSlotsB.length; i++) {
            taskSlotsB[i] = null;
        }

        taskCountB = 0;

        for (int i = 0; i < spriteList.length; i++) {
            spriteList[i] = null;
        }

        spriteCount = 0;

        for (int i = 0; i < taskSlotsC.length; i++) {
            taskSlotsC[i] = null;
        }

        taskCountC = 0;

        for (int i = 0; i < guardList.length; i++) {
            guardList[i] = null;
        }

        guardCount = 0;
        waypointCount = 0;

        for (int i = 0; i < hintZoneList.length; i++) {
            hintZoneList[i] = null;
        }

        hintZoneCount = 0;
        resetFlags();
    }

    /**
     * levelState, scripts, banners and hints go back to their idle values, and every HUD part is
     * marked for redraw.
     */
    private static void resetFlags() {
        levelState = 0;
        speedSetting = 1;
        focusSprite = null;
        bannerPos = 0;
        bannerState = 0;
        dirtyBits = -1;
        rebuildTiles = true;
        bufferDirty = false;
        scriptRunning = false;
        hintTimer = 0;
        hintId = -1;
        hintTarget = -1;
        messageId = -1;
        cutsceneMode = false;

        System.gc();
    }

    /**
     * Reads the level's map bytes from /m and /lm. From /l it reads the layouts (id, id + 9), the
     * script sections (id + 18), the object records (id + 27) and text slot 3 (id + 36).
     */
    private static void loadLevel(int index) {
        levelIndex = index;
        System.gc();
        loadPackedResource("/m");
        mapA = getBlock(levelIds[index]);
        releaseResources();
        loadPackedResource("/lm");
        mapB = getBlock(levelIds[index]);
        releaseResources();
        loadPackedResource("/l");

        byte[] layoutA = getBlock(levelIds[index]);
        byte[] layoutB = getBlock(levelIds[index] + 9);

        levelScriptData = getBlock(levelIds[index] + 18);
        levelScript = getBlock(levelIds[index] + 27);

        storeResource(3, getBlock(levelIds[index] + 36), null);

        releaseResources();

        try {
            // Layout format: width, height, tile count, then the tile count of little-endian
            // 16-bit tile numbers.
            mapWidth = layoutA[0] & 255;
            mapHeight = layoutA[1] & 255;
            mapCells = mapWidth * mapHeight;

            int count;
            tileSetA = new short[count = layoutA[2] & 255];
            int p = 3;
            for (int i = 0; i < count; i++) {
                tileSetA[i] = (short) ((layoutA[p++] & 255) + ((layoutA[p++] & 255) << 8));
            }

            System.gc();
            tileSetB = new short[count = layoutB[2] & 255];
            p = 3;
            for (int i = 0; i < count; i++) {
                tileSetB[i] = (short) ((layoutB[p++] & 255) + ((layoutB[p++] & 255) << 8));
            }

            System.gc();
        } catch (Exception e) {
        }

        camera.x = 0;
        camera.y = 0;
        // The colour table is built only on the first load. Tile images are rebuilt for every
        // level.
        tileLayers = new SpriteSheet[2];
        loadLayer(0);
        loadLayer(1);
        buildColorTable();
        buildTileImages();
    }

    private static void loadLayer(int layerIndex) {
        try {
            loadPackedResource("/" + layerIndex);
            tileLayers[layerIndex] = new SpriteSheet();
            tileLayers[layerIndex].load(getBlock(0));
            releaseResources();
        } catch (Exception ex) {
        }
    }

    // Builds one image per distinct (tile, shade) pair used by the map
    private static void buildTileImages() {
        // Counts each distinct (A, B) tile pair and sorts them by use, most used first. Images are
        // built only for the first 256; cells using later pairs keep their index but draw nothing,
        // because their image stays null.
        int distinct;
        short[] keysA = new short[mapCells];
        short[] keysB = new short[mapCells];
        short[] counts = new short[mapCells];
        distinct = 0;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int cell = x + y * mapWidth;
                short a = tileSetA[mapA[cell] & 0xFF];
                short b = tileSetB[mapB[cell] & 0xFF];
                int found = -1;

                for (int i = 0; i < distinct; i++) {
                    if (keysA[i] == a && keysB[i] == b) {
                        found = i;
                        break;
                    }
                }

                if (found < 0) {
                    found = distinct;
                    distinct++;
                    keysA[found] = a;
                    keysB[found] = b;
                }

                counts[found]++;
            }
        }

        // Selection sort on the counts, with the key arrays swapped alongside.
        for (int i = 0; i < distinct; i++) {
            int best = i;

            for (int j = i; j < distinct; j++) {
                if (counts[j] > counts[best]) {
                    best = j;
                }
            }

            if (best != i) {
                short t = counts[i];
                counts[i] = counts[best];
                counts[best] = t;
                t = keysA[i];
                keysA[i] = keysA[best];
                keysA[best] = t;
                t = keysB[i];
                keysB[i] = keysB[best];
                keysB[best] = t;
            }
        }

        imageCount = distinct;

        for (int i = 0; i < distinct; i++) {
            if (i >= 256) {
                imageCount = i;
                break;
            }
        }

        try {
            System.gc();
            imageKeys = new int[distinct];
            for (int i = 0; i < distinct; i++) {
                // Key with the A tile in the low 16 bits and the B tile in the high bits.
                imageKeys[i] = keysA[i] | (keysB[i] << 16);
            }
            System.gc();

            // Sorts the first imageCount keys in ascending order. The lookup below is a linear
            // search, so it does not depend on this order.
            for (int i = 0; i < imageCount; i++) {
                int best = i;

                for (int j = i; j < imageCount; j++) {
                    if (imageKeys[j] < imageKeys[best]) {
                        best = j;
                    }
                }

                if (best != i) {
                    int t = imageKeys[i];
                    imageKeys[i] = imageKeys[best];
                    imageKeys[best] = t;
                }
            }

            tileImages = new Image[distinct];
        } catch (Exception e) {
        }

        try {
            cellImage = new short[mapCells];
            imageCollision = new byte[distinct];

            // Maps every cell to its image index, then frees the source maps and tables.
            for (int i = 0; i < mapCells; i++) {
                short a = tileSetA[mapA[i] & 0xFF];
                int key = a | (tileSetB[mapB[i] & 0xFF] << 16);
                int found = -1;

                for (int j = 0; j < distinct; j++) {
                    if (imageKeys[j] == key) {
                        found = j;

                        // imageCollision holds tile A's tileCollision byte, which getTileAt reads
                        // back. A negative A leaves it at 0.
                        if (a >= 0) {
                            imageCollision[j] = tileCollision[a];
                        }

                        break;
                    }
                }

                cellImage[i] = (short) found;
            }

            mapA = null;
            mapB = null;
            tileSetA = null;
            tileSetB = null;
            System.gc();
        } catch (Exception e) {
        }

        try {
            for (int i = 0; i < imageCount; i++) {
                short a = (short) (imageKeys[i] & 0xffff);
                short b = (short) (imageKeys[i] >> 16);

                // An A tile below 0 gives no image, and a negative B tile is treated as shade 0.
                if (a < 0) {
                    tileImages[i] = null;
                } else {
                    if (b < 0) {
                        b = 0;
                    }

                    tileImages[i] = createTileImage(a, b);
                }
            }

            imageKeys = null;
        } catch (Exception e) {
        }

        tileLayers[0] = null;
        tileLayers[1] = null;
        System.gc();
    }

    /**
     * Returns the cell's tileCollision byte, 0 for an empty cell and -1 outside the map.
     */
    static int getTileAt(int x, int y) {
        // A cell whose index is -1 counts as 0, while coordinates outside the map give -1.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            short cell;
            if ((cell = cellImage[x + y * mapWidth]) < 0) {
                return 0;
            }

            return imageCollision[cell];
        }

        return -1;
    }

    /**
     * Forgets respawn, snapshot and removed-object data. The next load then starts from the
     * level's start record.
     */
    private static void clearLevelData() {
        respawnX = -1;
        respawnY = -1;
        respawnFacingLeft = false;
        respawnCommand = 0;
        savedSprites = null;
        removedCount = 0;
        savedCount = 0;
        removedSavedCount = 0;
    }

    /**
     * Snapshots every sprite except guards, hint zones and the player kind, because those are
     * rebuilt by the reload. It also copies the removed uids and the frame counter.
     */
    private static void saveLevelState() {
        checkpointLevel = selectedLevel;
        savedCount = 0;
        savedSprites = new int[128][];
        System.gc();

        for (int j = 0; j < spriteCount; j++) {
            if (spriteList[j].kind != 0x70002 && spriteList[j].kind != 10 && spriteList[j].kind != 0x40001) {
                savedSprites[savedCount] = spriteList[j].saveState();
                savedCount++;
            }
        }

        for (int j = 0; j < removedCount; j++) {
            removedIdsSaved[j] = removedIds[j];
        }

        removedSavedCount = removedCount;
        savedTick = tickCounter;
    }

    /**
     * Applies each snapshot row to the sprite with the same uid (row element 0). Only sprites from
     * this level's reload can match, since uids restart at 0.
     */
    private static void restoreLevelState() {
        if (checkpointLevel != selectedLevel) {
            return;
        }

        for (int j = 0; j < removedSavedCount; j++) {
            removedIds[j] = removedIdsSaved[j];
        }

        removedCount = removedSavedCount;

        for (int j = 0; j < spriteCount; j++) {
            for (int k = 0; k < savedCount; k++) {
                if (savedSprites[k][0] == spriteList[j].uid) {
                    spriteList[j].restoreState(savedSprites[k]);
                }
            }
        }

        tickCounter = savedTick;
    }

    /**
     * Sets a checkpoint: the respawn position in fixed point (x << 8), its facing, and a
     * command type that is replayed on reload.
     */
    static void setCheckpoint(int x, int y, boolean faceLeft, int command) {
        // Coordinates become fixed point here, in the same form as the type-0 start record.
        respawnX = x << 8;
        respawnY = y << 8;
        respawnFacingLeft = faceLeft;
        respawnCommand = command;
        saveLevelState();
    }

    /**
     * Record format: a count byte, then that many signed little-endian 16-bit values. Type is
     * value 0, position values 1..2 are scaled by 8/5 (100 becomes 160), and values 3..16 are
     * parameters.
     */
    private static void loadLevelObjects() {
        nextUid = 0;
        removedCount = 0;
        loadingObjects = true;
        int p = 0;

        int[] record = new int[17];
        int[] objectParams = new int[14];
        byte[] script = levelScript;
        // Every record is cleared first, so unused parameter fields are 0.
        spawnFlag = 0;

        while (p < script.length) {
            for (int j = 0; j < 17; j++) {
                record[j] = 0;
            }

            int count = script[p++] & 255;

            for (int j = 0; j < count; j++) {
                record[j] = (short) ((script[p++] & 255) + ((script[p++] & 255) << 8));
            }

            int type = record[0];
            int x = record[1] * 8 / 5;
            int y = record[2] * 8 / 5;

            for (int j = 0; j < 14; j++) {
                objectParams[j] = record[j + 3];
            }

            int kind = -1;
            int group = -1;

            switch (type) {
                case 0:
                    spawnFlag = 1;
                    // The start record sets the respawn point only when no checkpoint has set one.
                    if (respawnX == -1 && respawnY == -1) {
                        respawnX = x << 8;
                        respawnY = y << 8;
                        respawnFacingLeft = objectParams[0] != 0;
                    }
                    // The existing player is registered and moved, not created again. The camera
                    // then snaps to it so the first frame needs no easing.
                    registerObject(player);
                    player.moveTo(respawnX, respawnY, respawnFacingLeft);
                    updateCamera();
                    camera.x = cameraX;
                    camera.y = cameraY;
                    rebuildTiles = true;
                    break;

                case 1:
                    kind = 0x70002;
                    group = 0;
                    break;

                case 4:
                    kind = 5;
                    group = -1;
                    break;

                case 6:
                    kind = 6;
                    group = 2;
                    break;

                case 7:
                    kind = 0x20008;
                    group = 3;
                    break;

                case 8:
                    kind = 9;
                    group = 8;
                    break;

                case 9:
                    kind = 10;
                    group = 7;
                    break;

                case 10:
                    kind = 11;
                    group = -1;
                    break;

                case 11:
                    kind = 0x80010;
                    group = -1;
                    break;

                case 12:
                    kind = 0x80011;
                    group = -1;
                    break;

                case 13:
                    kind = 0x80012;
                    group = 6;
                    break;

                case 14:
                    kind = 19;
                    group = 6;
                    break;

                case 15:
                    kind = 0x3000D;
                    group = 14;
                    break;

                case 16:
                    kind = 15;
                    group = 13;
                    break;

                default:
                    break;
            }

            // The Task constructor registers the new object itself
            if (kind >= 0) {
                // Types without a case, and type 0, create no new object.
                new Task(kind, group, x, y, objectParams);
            }
        }

        loadingObjects = false;
        // The checkpoint is restored after every object exists and has its uid.
        restoreLevelState();
        // A checkpoint's command is run again, with value 1.
        if (respawnCommand != 0) {
            runCommand(respawnCommand, 1);
        }

        System.gc();
    }

    // Starts the given section of the level's cutscene script
    static void startScript(int section) {
        // Byte 0 is skipped. Each section is a 2-byte length followed by that many bytes. For
        // example, lengths 5 and 8 put section 1's commands at 10..17.
        scriptRunning = true;
        fadePhase = 14;
        scriptSection = 0;
        scriptPos = 1;
        scriptEnd = (levelScriptData[scriptPos] & 255) + ((levelScriptData[scriptPos + 1] & 255) << 8);

        while (scriptSection < section) {
            scriptSection++;
            scriptPos += 2 + scriptEnd;
            scriptEnd = (levelScriptData[scriptPos] & 255) + ((levelScriptData[scriptPos + 1] & 255) << 8);
        }

        scriptPos += 2;
        scriptEnd += scriptPos;
        scriptPc = scriptPos;
        scriptSteps = 0;
        scriptWait = 0;
        // Flag 0x20000000 on the player keeps the script's actor loop from updating it until
        // endLevelScript clears the flag.
        player.flags |= 0x20000000;
        // Targets start at the camera position with the low 8 bits cleared.
        cameraTargetX = camera.x & ~0xff;
        cameraTargetY = camera.y & ~0xff;
        panDeltaX = 0;
        panDeltaY = 0;
        panFrames = 0;
        activeTasks = new Task[16];
        taskVariables = new int[32];
        dirtyBits = -1;

        // Section 0 of levels 0, 2 and 5 skips the letterbox: phase 8 flags the actors, then phase
        // 7 runs the first commands in the same frame.
        if (section == 0 && (levelIndex == 0 || levelIndex == 2 || levelIndex == 5)) {
            fadePhase = 8;
            runLevelScript();
            fadePhase = 7;
            runLevelScript();
        }
    }

    private static void endLevelScript() {
        // The player leaves script control, and all three HUD icon slots show as empty.
        if (!scriptRunning) {
            return;
        }

        scriptRunning = false;
        hintTarget = -1;
        // slotCount -1 makes drawHud leave all three HUD icons blank.
        Task.slotCount = -1;
        player.flags |= 0x80000000;
        player.flags &= ~0x20000000;
        player.flags &= ~0x800000;
        player.flags &= ~0x80000;
        player.mode = 1;

        if ((player.flags & 0x40000) != 0) {
            player.setAnim(32);
        } else {
            player.setAnim(0);
        }

        for (int i = 0; i < guardCount; i++) {
            guardList[i].flags &= ~0x800000;
        }

        // The player takes over the position of the script's first actor
        if (activeTasks != null && activeTasks[0] != null) {
            if ((activeTasks[0].flags & 1) != 0) {
                player.flags |= 1;
            } else {
                player.flags &= ~1;
            }

            player.x = activeTasks[0].x;
            // The player is placed 2048 units (8 in whole units) above the actor.
            player.y = activeTasks[0].y - 2048;
            int frame;

            // Actor frames 48..50 put the player straight into mode 27 with action 48 and stats 6,
            // 7, 11 and 12 set to -1.
            if ((frame = activeTasks[0].frameA) == 48 || frame == 49 || frame == 50) {
                player.flags |= 0x80000;
                player.mode = 27;
                player.action = 48;
                player.stats[7] = -1;
                player.stats[6] = -1;
                player.stats[11] = -1;
                player.stats[12] = -1;
                player.setAnim(player.action);
            }
        }

        activeTasks = null;
        taskVariables = null;
    }

    /**
     * Does nothing while fadePhase is 8 or more. Otherwise it counts down the hint, handles
     * skipping, steps the pan and the actors, and then runs commands until a wait or a blocking
     * opcode.
     */
    private static void runLevelScript() {
        Task task;

        // Phase 8 hands the player and the guards to the script through their flags. It happens
        // once per script start.
        if (fadePhase == 8) {
            player.flags &= ~0x80000000;
            player.flags |= 0x800000;

            for (int i = 0; i < guardCount; i++) {
                guardList[i].flags |= 0x800000;
            }
        }
        if (fadePhase >= 8) {
            return;
        }

        if (fadePhase == 0 && hintDelay > 0) {
            hintDelay--;

            if (hintDelay == 0) {
                hintTarget = -1;
                redrawFlags |= 2;
            }
        }

        // The script ends only when every command has run and no wait is left.
        if (scriptPc == scriptEnd && scriptWait == 0) {
            endLevelScript();
            return;
        }

        // Skipping the cutscene
        if ((keysHeld & (0x10000 | 0x20)) != 0 && activeTasks[0] != null) {
            // A skip counts only once actor slot 0 exists, meaning the script has created its
            // actor.
            endLevelScript();
            // For these level and section pairs, a skip also runs command 255, which completes the
            // level through completeLevel.
            if (selectedLevel == 1 && scriptSection == 0 || selectedLevel == 3 && scriptSection == 0 || selectedLevel == 4 && scriptSection == 2 || selectedLevel == 7 && scriptSection == 0) {
                runCommand(255, 0);
            }
            return;
        }

        if (panFrames > 0) {
            // Each frame moves the target 1/panFrames of the remaining way. For example, from 0
            // toward -1000 over 4 frames it goes -250, -500, -750, -1000.
            cameraTargetX = ((panFrames - 1) * cameraTargetX + panDeltaX) / panFrames;
            cameraTargetY = ((panFrames - 1) * cameraTargetY + panDeltaY) / panFrames;
            panFrames--;
        }

        for (int i = 0; i < 16; i++) {
            if ((task = activeTasks[i]) != null && (task.flags & 0x20000000) == 0) {
                // Actors with flag 0x8000000 restart when done, which makes their animation loop.
                if ((task.flags & 0x8000000) != 0 && task.isDone()) {
                    task.reset();
                    task.cooldown = 0;
                    task.timer = 0;
                }

                task.update();
            }
        }

        // A command may spend the whole frame, such as a wait or an unfinished 41. Otherwise
        // commands run in a row until the section end.
        do {
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }

            if (scriptPc >= scriptEnd) {
                return;
            }

            int start = scriptPc;
            byte command = levelScriptData[scriptPc++];
            scriptSteps++;

            switch (command) {
                case 11: {
                    // Camera pan to a point over a number of frames
                    int rawX = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8);
                    // Script coordinates use the same 8/5 scale as object records. The goal is
                    // negated because camera values are negated positions.
                    int rawY = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8);
                    int x = rawX * 8 / 5;
                    int y = rawY * 8 / 5;
                    int frames = levelScriptData[scriptPc++] & 0xff;
                    panDeltaX = -(x << 8);
                    panDeltaY = -(y << 8);

                    // A pan of 0 frames moves the camera target at once.
                    if (frames == 0) {
                        cameraTargetX = panDeltaX;
                        cameraTargetY = panDeltaY;
                    }

                    panFrames = frames;
                    break;
                }

                case 21: {
                    // Layout: slot, one ignored byte, kind, x and y as 16-bit values, then one
                    // parameter byte. Kind 0 actors get flag 0x4000000.
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    scriptPc++;
                    int kind = levelScriptData[scriptPc++] & 0xff;
                    int rawX = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8);
                    int rawY = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8);
                    int x = rawX * 8 / 5;
                    int y = rawY * 8 / 5;
                    int param = levelScriptData[scriptPc++] & 0xff;
                    activeTasks[slot] = new Task(kind, x, y, param);

                    if (kind == 0) {
                        activeTasks[slot].flags |= 0x4000000;
                    }
                    break;
                }

                case 22: {
                    System.out.println("task delete used");
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    activeTasks[slot] = null;
                    break;
                }

                case 23: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    // A 32-bit little-endian mask that opcode 23 ORs into the actor's flags and
                    // opcode 24 clears.
                    int mask = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8)
                            + ((levelScriptData[scriptPc++] & 0xff) << 16) + ((levelScriptData[scriptPc++] & 0xff) << 24);
                    activeTasks[slot].flags |= mask;
                    break;
                }

                case 24: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    int mask = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8)
                            + ((levelScriptData[scriptPc++] & 0xff) << 16) + ((levelScriptData[scriptPc++] & 0xff) << 24);
                    activeTasks[slot].flags &= ~mask;
                    break;
                }

                case 25: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    int frameA = levelScriptData[scriptPc++] & 0xff;

                    // 0xff means -1 for either frame. Both -1 switch the actor back to frameMode
                    // 0.
                    if (frameA == 0xff) {
                        frameA = -1;
                    }

                    int frameB = levelScriptData[scriptPc++] & 0xff;

                    if (frameB == 0xff) {
                        frameB = -1;
                    }

                    if (frameA < 0 && frameB < 0) {
                        activeTasks[slot].frameMode = 0;
                        break;
                    }

                    activeTasks[slot].frameA = frameA;
                    activeTasks[slot].frameB = frameB;
                    activeTasks[slot].frameMode = -1;
                    break;
                }

                case 26: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    int animId = levelScriptData[scriptPc++] & 0xff;
                    activeTasks[slot].setAnim(animId);
                    break;
                }

                case 27: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    int baseAnim = levelScriptData[scriptPc++] & 0xff;
                    int varIndex = levelScriptData[scriptPc++] & 0xff;
                    activeTasks[slot].setAnim(baseAnim + taskVariables[varIndex]);
                    break;
                }

                case 29: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    activeTasks[slot].reset();
                    break;
                }

                case 30: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    int rawX = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8);
                    int rawY = (levelScriptData[scriptPc++] & 0xff) + ((levelScriptData[scriptPc++] & 0xff) << 8);
                    int x = rawX * 8 / 5;
                    int y = rawY * 8 / 5;
                    activeTasks[slot].x = x << 8;
                    activeTasks[slot].y = y << 8;
                    break;
                }

                case 33: {
                    int slot = levelScriptData[scriptPc++] & 0xff;
                    int value = levelScriptData[scriptPc++] & 0xff;
                    activeTasks[slot].action = value;
                    break;
                }

                case 41: {
                    // Wait until the actor has finished its animation
                    int slot = levelScriptData[scriptPc++] & 0xff;

                    // The program counter and step count are rewound, so the same command is
                    // checked again next frame.
                    if (!activeTasks[slot].isDone()) {
                        scriptPc = start;
                        scriptSteps--;
                        return;
                    }
                    break;
                }

                case 42:
                    scriptWait = levelScriptData[scriptPc++] & 0xff;
                    break;

                case 43:
                    // Java evaluates arguments left to right, so the first byte is the type and
                    // the second is the value.
                    runCommand(levelScriptData[scriptPc++] & 0xff, levelScriptData[scriptPc++] & 0xff);
                    break;

                case 46: {
                    int varNum = levelScriptData[scriptPc++] & 0xff;
                    int newVal = levelScriptData[scriptPc++] & 0xff;
                    taskVariables[varNum] = newVal;
                    break;
                }

                default:
                    break;
            }
        } while (scriptPc != scriptEnd);
    }

    /**
     * Drawn from slot 15 down to slot 0, so slot 0 ends up on top.
     */
    private static void drawScriptTasks() {
        if (fadePhase >= 8) {
            return;
        }

        try {
            for (int i = 15; i >= 0; i--) {
                if (activeTasks[i] != null) {
                    activeTasks[i].draw(screenGraphics);
                }
            }
        } catch (Exception ex) {
        }
    }

    // Letterbox bars shown during cutscenes
    private static void drawLetterbox() {
        // From 14, fadePhase gives offsets 18, 36, 54 with both bars equal, then 54, 36, 18 for
        // the top bar while the bottom stays at least 47. The end result leaves the world visible
        // at y 25..93.
        int bandTop, bandBottom;

        setClipRect(0, 0, 128, 150);
        bandTop = 15;
        bandBottom = 47;

        if (fadePhase > 0) {
            fadePhase -= 2;

            if (fadePhase < 0) {
                fadePhase = 0;
            }

            int offset = fadePhase >= 8 ? 14 - fadePhase : fadePhase;
            offset *= 9;

            if (fadePhase >= 8) {
                bandTop = offset;
                bandBottom = offset;
            } else {
                if (offset > 15) {
                    bandTop = offset;
                }

                if (offset > 47) {
                    bandBottom = offset;
                }
            }

            // Both bars are redrawn on every frame of the animation.
            redrawFlags |= 1;
            redrawFlags |= 2;
        }

        if ((redrawFlags & 1) != 0) {
            redrawFlags &= ~1;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 10 + bandTop);
            screenGraphics.setColor(0xcc0000);
            screenGraphics.drawLine(0, 9 + bandTop, 128, 9 + bandTop);
            screenGraphics.setColor(0x770000);
            screenGraphics.fillRect(0, 7 + bandTop, 128, 2);
        }

        if ((redrawFlags & 2) != 0) {
            redrawFlags &= ~2;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 140 - bandBottom, 128, bandBottom + 10);

            screenGraphics.setColor(0xcc0000);
            screenGraphics.drawLine(0, 140 - bandBottom, 128, 140 - bandBottom);

            screenGraphics.setColor(0x770000);
            screenGraphics.fillRect(0, 141 - bandBottom, 128, 1);

            if (hintTarget != -1) {
                fontLayer.currentPalette = 0;

                if (hintX >= 0) {
                    fontLayer.drawTextAt(screenGraphics, "^", 0, hintX, 96, 17);
                }

                fontLayer.currentPalette = 2;
                int y;

                // Hint text moves up as it gets more lines: y 111 for none, 102 for one, 95 for
                // more.
                switch (SpriteSheet.countLines(getResourceString(3, hintTarget))) {
                    case 0:
                        y = 111;
                        break;

                    case 1:
                        y = 102;
                        break;

                    default:
                        y = 95;
                        break;
                }

                fontLayer.drawMarkupText(screenGraphics, getResourceBytes(3, hintTarget), 0, 64, y + 2, 3);
            }
        }

        // The skip label appears once actor slot 0 exists, which matches the skip check in
        // runLevelScript.
        if (activeTasks != null && activeTasks[0] != null && !forceDraw) {
            drawSoftKeyLabels(screenGraphics, 36, -33);
        }
    }

    // Executes a script or trigger command
    static void runCommand(int type, int value) {
        // 1..3 set the hint caret, delay and text. 100..199 pass a value to every sprite or C-list
        // object with that tag. 241 lowers player health, floored at 0. 251 and 400..450 start
        // sections. 255 and 500 complete the level. 254 sets cutsceneMode.
        if (type == 1) {
            hintX = value;
            redrawFlags |= 2;
        } else if (type == 2) {
            hintDelay = value;
        } else if (type == 3) {
            hintTarget = value;
            redrawFlags |= 2;
        } else if (type >= 100 && type <= 199) {
            int i;

            for (i = 0; i < spriteCount; i++) {
                if (spriteList[i].tag == type) {
                    spriteList[i].setParam(value);
                }
            }

            for (i = 0; i < taskCountC; i++) {
                if (taskSlotsC[i].tag == type) {
                    taskSlotsC[i].setParam(value);
                }
            }
        } else if (type == 241) {
            player.health -= value;
            if (player.health < 0) {
                player.health = 0;
            }
        } else if (type == 251) {
            startScript(value);
        } else if (type == 255) {
            completeLevel();
        } else if (type == 254) {
            cutsceneMode = value == 1;
        }

        if (type >= 400 && type <= 450) {
            startScript(type - 400);
        }

        if (type == 500) {
            completeLevel();
        }
    }

    /**
     * While a script runs, only the script is stepped. Otherwise per-frame player and guard fields
     * are reset before every sprite ticks.
     */
    private static void tickTasks() {
        int i;

        try {
            if (scriptRunning) {
                runLevelScript();
                return;
            }

            player.flags &= ~0x100000;
            player.stats[0] = 0;

            for (i = 0; i < guardCount; i++) {
                guardList[i].stats[0] = 0;
            }

            for (i = 0; i < spriteCount; i++) {
                if ((spriteList[i].flags & 0x40000000) != 0 || spriteList[i].isActive(1)) {
                    spriteList[i].tick();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The horizontal offset depends on bit 1 of the target's flags (17408 or 34816). It becomes
     * 26112 while focusing on a sprite, while engaged, or when the player has no health. The
     * vertical offset is 35328, lowered 8192 by flag 0x20000.
     */
    private static void updateCamera() {
        int x;
        int y;
        Task target;

        if (cutsceneMode) {
            x = -biasX;
            y = -biasY;

            // In cutscene mode the camera moves at most 1024 per frame on each axis and snaps once
            // it is closer than that.
            if (Math.abs(cameraX - x) > 1024) {
                if (cameraX < x) {
                    cameraX += 1024;
                } else {
                    cameraX -= 1024;
                }
            } else {
                cameraX = x;
            }

            if (Math.abs(cameraY - y) > 1024) {
                if (cameraY < y) {
                    cameraY += 1024;
                } else {
                    cameraY -= 1024;
                }
            } else {
                cameraY = y;
            }

            return;
        }
        target = player;

        if (focusSprite != null) {
            target = focusSprite;
        }

        if (focusSprite == null && ((target.flags & 0x80000) == 0 || Task.engagedPlayer == null || Task.engagedGuard == null)) {
            cameraX = -target.x + (((target.flags & 1) == 0) ? 17408 : 34816);
        } else {
            cameraX = -target.x + 26112;
        }

        cameraY = -target.y + 35328;

        if (focusSprite == null && (target.flags & 0x20000) != 0) {
            cameraY -= 8192;
        }

        if (!cutsceneMode && player.health <= 0) {
            cameraX = -target.x + 26112;
            cameraY -= 12288;
        }

        // Holding a direction key shifts the view gradually
        if ((keysHeld & (0x1000 | 0x10)) != 0) {
            holdLeft++;
        } else {
            holdLeft = 0;
        }

        if ((keysHeld & (0x2000 | 0x40)) != 0) {
            holdRight++;
        } else {
            holdRight = 0;
        }

        if ((keysHeld & (0x400 | 0x4)) != 0) {
            holdUp++;
        } else {
            holdUp = 0;
        }

        if ((keysHeld & (0x800 | 0x100)) != 0) {
            holdDown++;
        } else {
            holdDown = 0;
        }
        // The look-ahead ramps over 6 frames of holding a key. After 3 frames it is 12288 * 3 / 6
        // = 6144; from frame 6 on it is the full 12288 (4096 for holdUp).
        cameraX += holdLeft < 6 ? 12288 * holdLeft / 6 : 12288;
        // Looking down uses the full 12288, but looking up only 4096.
        cameraX -= holdRight < 6 ? 12288 * holdRight / 6 : 12288;
        cameraY += holdUp < 6 ? 4096 * holdUp / 6 : 4096;
        cameraY -= holdDown < 6 ? 12288 * holdDown / 6 : 12288;
    }

    // Keeps the 14x15 tile ring buffer in the back buffer in step with the view
    private static void followCamera(int x, int y) {
        // x and y are in world units, 16 per tile. The ring moves left as soon as x is left of the
        // ring's origin, and right only after more than 20 units past it. A shift of a whole ring
        // or more rebuilds the ring.
        int tileX, tileY;

        boolean done = rebuildTiles;

        if (!done) {
            if ((tileX = x - tileCol * 16) < 0) {
                if ((tileX = (-tileX + 15) / 16) >= 14) {
                    done = true;
                } else {
                    // For example, tileCol 10 (160) and x 150 give a shift of 1: column 9 is drawn
                    // into the ring slot to the left.
                    tileCol -= tileX;
                    tileColOffset -= tileX;

                    if (tileColOffset < 0) {
                        tileColOffset += 14;
                    }

                    drawTileRegion(tileCol, tileRow, tileX, 15);
                }
            } else if (tileX > 20) {
                if ((tileX = (tileX - 1) / 16) >= 14) {
                    done = true;
                } else {
                    tileCol += tileX;
                    tileColOffset += tileX;

                    if (tileColOffset >= 14) {
                        tileColOffset -= 14;
                    }

                    drawTileRegion(tileCol + 14 - tileX, tileRow, tileX, 15);
                }
            }
        }

        if (!done) {
            if ((tileY = y - tileRow * 16) < 0) {
                if ((tileY = (-tileY + 15) / 16) >= 15) {
                    done = true;
                } else {
                    tileRow -= tileY;
                    tileRowOffset -= tileY;

                    if (tileRowOffset < 0) {
                        tileRowOffset += 15;
                    }

                    drawTileRegion(tileCol, tileRow, 14, tileY);
                }
            } else if (tileY > 32) {
                if ((tileY = (tileY - 17) / 16) >= 15) {
                    done = true;
                } else {
                    tileRow += tileY;
                    tileRowOffset += tileY;

                    if (tileRowOffset >= 15) {
                        tileRowOffset -= 15;
                    }

                    drawTileRegion(tileCol, tileRow + 15 - tileY, 14, tileY);
                }
            }
        }

        // A full rebuild puts the ring at the view, clamped to the map's right and bottom edges.
        // The clamped amount goes into the ring offset so drawing still lines up.
        if (done) {
            tileCol = x / 16;
            tileRow = y / 16;
            tileColOffset = 0;
            tileRowOffset = 0;

            if (tileCol > mapWidth - 14) {
                tileColOffset = tileCol - (mapWidth - 14);
                tileCol = mapWidth - 14;
            }

            if (tileRow > mapHeight - 15) {
                tileRowOffset = tileRow - (mapHeight - 15);
                tileRow = mapHeight - 15;
            }

            drawTileRegion(tileCol, tileRow, 14, 15);
        }

        rebuildTiles = false;
        lookX = x;
        lookY = y;
    }

    /**
     * Clamps the request to the ring window, then places each tile at ((index - origin + offset)
     * mod size) * 10 in the back buffer, wrapping at 140 and 150.
     */
    private static void drawTileRegion(int col, int row, int width, int height) {
        int col2 = col + width;
        int row2 = row + height;

        if (col < tileCol) {
            col = tileCol;
        }
        if (col2 > tileCol + 14) {
            col2 = tileCol + 14;
        }
        if (row < tileRow) {
            row = tileRow;
        }
        if (row2 > tileRow + 15) {
            row2 = tileRow + 15;
        }

        if (col >= col2 || row >= row2) {
            return;
        }

        setOffscreenClip(0, 0, 128 + 12, 150);
        int cell = row * mapWidth;
        int x = (col + (tileColOffset - tileCol)) % 14 * 10;
        int y = (row + (tileRowOffset - tileRow)) % 15 * 10;

        int py, px;

        // Single-column and single-row requests take shorter loops.
        if (width == 1) {
            py = y;

            for (int i = row; i < row2; i++) {
                if (py >= 150) {
                    py -= 150;
                }

                drawTileImage(backBufferGraphics, col + cell, x, py);
                cell += mapWidth;
                py += 10;
            }

            return;
        }

        if (height == 1) {
            px = x;

            for (int i = col; i < col2; i++) {
                if (px >= 128 + 12) {
                    px -= 128 + 12;
                }

                drawTileImage(backBufferGraphics, i + cell, px, y);
                px += 10;
            }

            return;
        }

        px = x;

        for (int i = col; i < col2; i++) {
            if (px >= 128 + 12) {
                px -= 128 + 12;
            }

            int cc = cell;
            py = y;

            for (int j = row; j < row2; j++) {
                if (py >= 150) {
                    py -= 150;
                }

                drawTileImage(backBufferGraphics, i + cc, px, py);
                cc += mapWidth;
                py += 10;
            }

            px += 10;
        }
    }

    // Copies the wrapped back buffer to the screen in up to four pieces
    private static void drawWrappedBackground() {
        // wrapX is where the screen's left edge falls in the back buffer: the ring offset plus the
        // sub-tile scroll, with 16 world units becoming 10 px (5/8).
        int offsetX = tileColOffset * 10;
        int offsetY = tileRowOffset * 10;
        int wrapX = tileColOffset * 10 + (lookX - tileCol * 16) * 5 / 8;
        int wrapY = tileRowOffset * 10 + (lookY - tileRow * 16) * 5 / 8;

        if (wrapX > 128 + 12) {
            wrapX -= 128 + 12;
        }
        if (wrapY > 150) {
            wrapY -= 150;
        }

        // The copy is split into two or four blits, covering the cases where the screen's area
        // crosses the buffer's wrap line.
        boolean singleX = !(wrapX >= offsetX && wrapX > 12);
        boolean singleY = !(wrapY >= offsetY && wrapY > 20);

        if (singleX) {
            if (singleY) {
                drawClipped(0, 10, 128, 130, 0 - wrapX, 10 - wrapY);
                return;
            }

            int p = 150 - wrapY;
            drawClipped(0, 10, 128, p, 0 - wrapX, 10 - wrapY);
            drawClipped(0, 10 + p, 128, 130 - p, 0 - wrapX, 10 + p);
            return;
        }

        if (singleY) {
            int p = 128 + 12 - wrapX;
            drawClipped(0, 10, p, 130, 0 - wrapX, 10 - wrapY);
            drawClipped(0 + p, 10, 128 - p, 130, 0 + p, 10 - wrapY);
            return;
        }

        int p = 128 + 12 - wrapX;
        int q = 150 - wrapY;
        drawClipped(0, 10, p, q, 0 - wrapX, 10 - wrapY);
        drawClipped(0 + p, 10, 128 - p, q, 0 + p, 10 - wrapY);
        drawClipped(0, 10 + q, p, 130 - q, 0 - wrapX, 10 + q);
        drawClipped(0 + p, 10 + q, 128 - p, 130 - q, 0 + p, 10 + q);
    }

    /**
     * While a script runs and the letterbox has finished opening, the world is limited to y
     * 25..93, the gap between drawLetterbox's bars. While a message banner is up, nothing is
     * drawn below 150 - bannerHeight. updateView applies the same limits to objects.
     */
    private static void drawClipped(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY) {
        // Limits apply before the blit, so both the world strip and the banner cut-off are
        // respected.
        if (scriptRunning && fadePhase == 0) {
            if (clipY + clipH < 25) {
                return;
            }

            if (clipY < 25) {
                clipH -= 25 - clipY;
                clipY = 25;
            }

            if (clipY > 93) {
                return;
            }

            if (clipY + clipH > 93) {
                clipH = 93 - clipY;
            }
        }

        if (messageId >= 0) {
            if (clipY > 150 - bannerHeight) {
                return;
            }

            if (clipY + clipH > 150 - bannerHeight) {
                clipH = 150 - bannerHeight - clipY;
            }
        }

        setClipRect(clipX, clipY, clipW, clipH);
        screenGraphics.drawImage(backBuffer, drawX, drawY, 0);
    }

    /**
     * Returns a * 256 / (255 - b), capped at 255. For example, a 50 with b 55 gives 64, and a 100
     * with b 155 gives 255.
     */
    private static int computeBlend(int a, int b) {
        if (b == 255) {
            return 255;
        }

        int result;

        if ((result = (a << 8) / (255 - b)) > 255) {
            return 255;
        }

        return result;
    }

    /**
     * One row per layer-1 palette entry and one column per layer-0 entry. Each channel is blended
     * on its own, and alpha comes from layer 0.
     */
    private static void buildColorTable() {
        if (colorTable != null) {
            return;
        }

        int[] pal0 = tileLayers[0].palettes[0];
        int[] pal1 = tileLayers[1].palettes[0];
        int n0 = pal0.length;
        int n1 = pal1.length;
        colorTable = new int[n1][];

        for (int i = 0; i < n1; i++) {
            colorTable[i] = new int[n0];
        }
        for (int i = 0; i < n1; i++) {
            for (int j = 0; j < n0; j++) {
                int a = pal0[j] & 0xff000000;
                int r = computeBlend((pal0[j] & 0xff0000) >> 16, (pal1[i] & 0xff0000) >> 16) << 16;
                int g = computeBlend((pal0[j] & 0xff00) >> 8, (pal1[i] & 0xff00) >> 8) << 8;
                int b = computeBlend(pal0[j] & 0xff, pal1[i] & 0xff);
                colorTable[i][j] = a | r | g | b;
            }
        }
    }

    /**
     * Builds a 10x10 tile: the layer-0 pixel chooses the column and the low 4 bits of the layer-1
     * pixel choose the row. Level 8 turns each pixel into a red tone equal to the average channel
     * value plus 40, capped at 255.
     */
    private static Image createTileImage(int index0, int index1) {
        int off = tileLayers[0].pixelOffsets[index0] & 0xffff;
        System.arraycopy(tileLayers[0].pixels, off, cellBytes, 0, 100);

        byte[] pix1 = tileLayers[1].pixels;
        int p = tileLayers[1].pixelOffsets[index1] & 0xffff;

        for (int i = 0; i < 100; i++) {
            cellPixels[i] = colorTable[pix1[p] & 0xf][cellBytes[i] & 255];
            p++;
        }

        if (levelIndex == 8) {
            for (int i = 0; i < 100; i++) {
                int gray;
                if ((gray = (((cellPixels[i] & 0xff0000) >> 16) + ((cellPixels[i] & 0xff00) >> 8) + (cellPixels[i] & 0xff)) / 3 + 40) > 255) {
                    gray = 255;
                }
                cellPixels[i] = cellPixels[i] & 0xff000000 | gray << 16;
            }
        }

        // The image uses alpha only when some pixel is not fully opaque.
        boolean alpha = false;

        for (int i = 0; i < 100; i++) {
            if ((cellPixels[i] & 0xff000000) != 0xff000000) {
                alpha = true;
                break;
            }
        }

        return Image.createRGBImage(cellPixels, 10, 10, alpha);
    }

    /**
     * Errors are ignored, so a bad cell just draws nothing.
     */
    private static void drawTileImage(Graphics g, int cell, int x, int y) {
        short image;

        try {
            if (cell < 0 || cell > mapCells) {
                return;
            }
            if (cell > cellImage.length) {
                return;
            }

            if ((image = cellImage[cell]) >= 0 && tileImages[image] != null) {
                g.drawImage(tileImages[image], x, y, 0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The bounds keep the view on the map: for 40 tiles, (400 - 128) << 8 * 8 / 5 gives minX
     * -111411. The camera eases 1/4 of the way toward its goal each frame, and shakes by
     * ±shakeTicks * 128.
     */
    private static void updateView() {
        int minX, minY;

        minX = -(mapWidth * 10 - 128 << 8) * 8 / 5;
        minY = -(mapHeight * 10 - 130 << 8) * 8 / 5;

        // While a script runs, the camera follows the script's target directly, with no easing or
        // clamp of the goal.
        if (scriptRunning) {
            camera.x = cameraTargetX;
            camera.y = cameraTargetY;
        } else {
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < minX) {
                cameraX = minX;
            }
            if (cameraY > 0) {
                cameraY = 0;
            }
            if (cameraY < minY) {
                cameraY = minY;
            }

            camera.x = (camera.x * 3 + cameraX) >> 2;
            camera.y = (camera.y * 3 + cameraY) >> 2;

            if (shakeTicks > 0) {
                camera.y += shakeTicks % 2 == 0 ? shakeTicks << 7 : -(shakeTicks << 7);
                shakeTicks--;
            }
        }

        // Snap to whole screen pixels (world units are 8/5 of a pixel)
        camera.x = camera.x * 5 / 8;
        camera.x &= ~0xff;
        camera.x = camera.x * 8 / 5;

        // Clearing the low 8 bits after converting to pixels drops sub-pixel motion, so the view
        // moves in whole pixels.
        camera.y = camera.y * 5 / 8;
        camera.y &= ~0xff;
        camera.y = camera.y * 8 / 5;
        if (camera.x > 0) {
            camera.x = 0;
        }
        if (camera.x < minX) {
            camera.x = minX;
        }
        if (camera.y > 0) {
            camera.y = 0;
        }
        if (camera.y < minY) {
            camera.y = minY;
        }

        // Lists A, B and C scroll only when the camera moved. spriteList scrolls every frame.
        cameraMoved = camera.x >> 8 != lastCameraX || camera.y >> 8 != lastCameraY;

        if (cameraMoved) {
            lastCameraX = camera.x >> 8;
            lastCameraY = camera.y >> 8;
        }

        int i, j;

        try {
            if (cameraMoved) {
                for (i = 0; i < taskCountA; i++) {
                    taskSlotsA[i].scroll();
                }
            }

            if (cameraMoved) {
                for (i = 0; i < taskCountB; i++) {
                    taskSlotsB[i].scroll();
                }
            }

            for (i = 0; i < spriteCount; i++) {
                spriteList[i].scroll();
            }

            if (cameraMoved) {
                for (i = 0; i < taskCountC; i++) {
                    taskSlotsC[i].scroll();
                }
            }
        } catch (Exception ex) {
        }

        // followCamera takes the positive world position, so the negated camera is flipped back.
        followCamera(-(camera.x >> 8), -(camera.y >> 8));
        drawWrappedBackground();

        try {
            int viewY = 10;
            int viewH = 130;

            // The world is drawn in y 10..139, or in the 25..93 gap while the letterbox is fully
            // open, and stops above the banner.
            if (scriptRunning && fadePhase == 0) {
                viewY = 25;
                viewH = 68;
            }

            if (messageId >= 0 && viewY + viewH > 150 - bannerHeight) {
                viewH = 150 - bannerHeight - viewY;
            }

            setClipRect(0, viewY, 128, viewH);

            for (i = 0; i < taskCountA; i++) {
                if (taskSlotsA[i].isActive(4)) {
                    taskSlotsA[i].draw(screenGraphics);
                }
            }

            for (i = 0; i < taskCountB; i++) {
                if ((taskSlotsB[i].flags & 0x80000000) != 0 || taskSlotsB[i].isActive(4)) {
                    taskSlotsB[i].draw(screenGraphics);
                }
            }

            // spriteList is drawn in two passes, group 1 then group 2. Objects in other groups are
            // not drawn here.
            for (j = 1; j <= 2; j++) {
                for (i = 0; i < spriteCount; i++) {
                    if (spriteList[i].group == j && ((spriteList[i].flags & 0x80000000) != 0 || spriteList[i].isActive(4))) {
                        spriteList[i].draw(screenGraphics);
                    }
                }
            }

            // Script actors are drawn after the sprites and before list C.
            if (scriptRunning) {
                drawScriptTasks();
            }

            for (i = 0; i < taskCountC; i++) {
                if ((taskSlotsC[i].flags & 0x80000000) != 0 || taskSlotsC[i].isActive(4)) {
                    taskSlotsC[i].draw(screenGraphics);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears every key state and blocks new keys for the given number of frames.
     */
    static void resetInput(int delay) {
        inputDelay = delay;
        anyKeyPressed = false;
        keysHeld = 0;
        keysPressed = 0;
        keysState = 0;
    }

    /**
     * anyKeyPressed is set before the delay check, so a key pressed during the lock-out still
     * counts for "press any key".
     */
    protected final void keyPressed(int code) {
        anyKeyPressed = true;

        if (inputDelay > 0) {
            return;
        }

        keysState = mapKeyCode(code);

        long now;

        // Double-press detection within 500 ms
        if ((keysState & (0x400 | 0x4)) != 0) {
            // Double press: a second up within 500 ms moves lastKeyState from 1 to 2 and clears
            // the timer. Left (3/4) and right (5/6) work the same way.
            now = System.currentTimeMillis();
            if (lastKeyState == 1 && now - lastKeyTime < 500L) {
                lastKeyState = 2;
                lastKeyTime = 0;
            } else {
                lastKeyState = 1;
                lastKeyTime = now;
            }
        }

        if ((keysState & (0x1000 | 0x10)) != 0) {
            now = System.currentTimeMillis();
            if (lastKeyState == 3 && now - lastKeyTime < 500L) {
                lastKeyState = 4;
                lastKeyTime = 0;
            } else {
                lastKeyState = 3;
                lastKeyTime = now;
            }
        }

        if ((keysState & (0x2000 | 0x40)) != 0) {
            now = System.currentTimeMillis();
            if (lastKeyState == 5 && now - lastKeyTime < 500L) {
                lastKeyState = 6;
                lastKeyTime = 0;
            } else {
                lastKeyState = 5;
                lastKeyTime = now;
            }
        }
    }

    /**
     * Repeats restore the key's bit, for example after a short tap cleared keysState.
     */
    protected final void keyRepeated(int code) {
        if (inputDelay > 0) {
            return;
        }

        keysState = mapKeyCode(code);
    }

    /**
     * A key that paint has already seen as held is cleared at once. Otherwise it goes into
     * keysReleased, and paint clears it after letting it count once.
     */
    protected final void keyReleased(int code) {
        int mapped = mapKeyCode(code);

        if ((keysHeld & mapped) != 0) {
            keysState &= ~mapped;
        } else {
            keysReleased |= mapped;
        }
    }

    /**
     * Maps key codes to bits. Codes 35 and 23 both give 0x20000. Digits give 1 << digit, so '5'
     * (53) gives 0x20. Unknown codes give 0.
     */
    private static int mapKeyCode(int code) {
        if (code == 35) {
            return 0x20000;
        }

        if (code == -21) {
            return 0x8000;
        }

        if (code == -22) {
            return 0x10000;
        }

        if (code == 42) {
            return 0x40000;
        }

        if (code == -1) {
            return 0x400;
        }

        if (code == -2) {
            return 0x1000;
        }

        if (code == -5) {
            return 0x2000;
        }

        if (code == -6) {
            return 0x800;
        }

        if (code == 10) {
            return 0x100000;
        }

        if (code == 11) {
            return 0x200000;
        }

        if (code == -20) {
            return 0x4000;
        }

        if (code == 23) {
            return 0x20000;
        }

        if (code < '0' || code > '9') {
            return 0;
        }

        return 1 << (code - '0');
    }

    /**
     * Each slot is written once: an occupied slot returns false and keeps its data. The index is
     * either given (count, then 16-bit offsets) or built from zero terminators.
     */
    private static boolean storeResource(int slot, byte[] data, byte[] indexData) {
        if (slot < 0 || slot >= 5 || data == null) {
            throw new IllegalArgumentException();
        }

        if (resourceBlocks[slot] != null) {
            return false;
        }

        resourceBlocks[slot] = data;

        if (indexData != null) {
            int count = (indexData[0] & 0xff) | ((indexData[1] & 0xff) << 8);
            resourceIndexes[slot] = new short[count];

            for (int i = 0; i < count; i++) {
                resourceIndexes[slot][i] = (short) ((indexData[i * 2 + 2] & 0xff) + ((indexData[i * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildIndex(slot);
        }

        return true;
    }

    /**
     * Returns whether data was held. The index is dropped either way.
     */
    private static boolean freeResource(int slot) {
        if (slot < 0 || slot >= 5) {
            throw new IllegalArgumentException();
        }

        if (resourceIndexes[slot] != null) {
            resourceIndexes[slot] = null;
        }

        if (resourceBlocks[slot] == null) {
            return false;
        }

        resourceBlocks[slot] = null;
        return true;
    }

    // Entries are zero-terminated; the index stores the position after each terminator
    private static void buildIndex(int slot) {
        // For example, "ab\0c\0" gives the index [3, 5].
        int count = 0;

        for (int i = 0; i < resourceBlocks[slot].length; i++) {
            if (resourceBlocks[slot][i] == 0) {
                count++;
            }
        }

        resourceIndexes[slot] = new short[count];
        int n = 0;

        for (int i = 0; i < resourceBlocks[slot].length; i++) {
            if (resourceBlocks[slot][i] == 0) {
                resourceIndexes[slot][n++] = (short) (i + 1);
            }
        }
    }

    /**
     * Entry i spans from the previous index value (or 0) to its own value minus 1. With [3, 5],
     * entry 1 is the single byte at offset 3, and an empty entry gives null.
     */
    private static byte[] getResourceBytes(int slot, int index) {
        if (slot < 0 || slot >= 5 || resourceBlocks[slot] == null) {
            return null;
        }

        if (index < 0 || index >= resourceIndexes[slot].length) {
            return null;
        }

        int start = index == 0 ? 0 : resourceIndexes[slot][index - 1] & 0xffff;
        int size;

        if ((size = (resourceIndexes[slot][index] & 0xffff) - start - 1) == 0) {
            return null;
        }

        byte[] out = new byte[size];
        System.arraycopy(resourceBlocks[slot], start, out, 0, size);
        return out;
    }

    /**
     * Same lookup as getResourceBytes, turning each byte into the char with the same value. An
     * empty entry or a bad slot gives "".
     */
    private static String getResourceString(int slot, int index) {
        if (slot < 0 || slot >= 5 || resourceBlocks[slot] == null) {
            return "";
        }

        if (index < 0 || index >= resourceIndexes[slot].length) {
            return "";
        }

        int start = index == 0 ? 0 : resourceIndexes[slot][index - 1] & 0xffff;
        int size;

        if ((size = (resourceIndexes[slot][index] & 0xffff) - start - 1) == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer(size);
        int end = start + size;

        for (int i = start; i < end; i++) {
            sb.append((char) (resourceBlocks[slot][i] & 0xff));
        }

        return sb.toString();
    }

    /**
     * Clip helpers: one for any Graphics, one for the paint Graphics and one for the back buffer.
     */
    private static void setGraphicsClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void setClipRect(int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
    }

    private static void setOffscreenClip(int x, int y, int w, int h) {
        backBufferGraphics.setClip(x, y, w, h);
    }
}
