/*
 * Covers the main menu and each screen it opens, on one MIDlet started once for the class, with
 * the sound prompt answered no. Before each test the menu is back on row 1 of page 0. Tests read
 * and set the game's static fields through Phone to check cursor rows, pages, menu ids and screen
 * states after each key press. Because state is shared and test order isn't fixed, a test that
 * changes a field the others check puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu and the screens it opens.
 */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.startToMenu();
    }

    @Before
    public void toMainMenu() {
        Phone.backToMainMenu();
    }

    /**
     * Rows run 1 to 3 on each page, so openMainEntry finds an entry as row + 3 * page: entry 5 is
     * row 2 on page 1.
     */
    static int row() {
        return Phone.num("cursorRow");
    }

    /**
     * The menu text comes back as bytes and is decoded with the platform's default charset.
     */
    static String entryText(int entry) {
        return new String((byte[]) Phone.call("getMenuText", entry));
    }

    @Test
    public void answeringNoLeavesTheSoundOff() {
        assertFalse(Phone.flag("soundEnabled"));
        assertEquals(-1, Phone.num("currentTrack"));
    }

    /**
     * Up from entry 1 goes to entry 6 (row 3, page 1), and down from there wraps back to entry 1.
     * Three downs from entry 1 reach entry 4 (row 1, page 1), and up from there gives entry 3 (row
     * 3, page 0).
     */
    @Test
    public void mainMenuMovesOverTwoPagesWithWrap() {
        assertEquals(1, row());
        assertEquals(0, Phone.num("menuPage"));
        Phone.press(Phone.UP);
        assertEquals(3, row());
        assertEquals("up from the top wraps to the last page", 1, Phone.num("menuPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, row());
        assertEquals(0, Phone.num("menuPage"));
        Phone.press(Phone.DOWN, 3);
        assertEquals(1, row());
        assertEquals(1, Phone.num("menuPage"));
        Phone.press(Phone.UP);
        assertEquals(3, row());
        assertEquals(0, Phone.num("menuPage"));
    }

    /**
     * Down then the right soft key opens entry 2. Select on entry 1 opens play. Three downs then
     * the 5 key open entry 4.
     */
    @Test
    public void entriesOpenWithTheSoftKeySelectAndFive() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("options", 3, Phone.num("menuId"));
        Phone.backToMainMenu();
        Phone.press(Phone.SELECT);
        assertEquals("play", 2, Phone.num("menuId"));
        Phone.backToMainMenu();
        Phone.press(Phone.DOWN, 3);
        Phone.press('5');
        assertEquals("extras", 4, Phone.num("menuId"));
    }

    /**
     * Entry 2 holds the three toggles. Their texts are at menu text indices 9, 11 and 13.
     */
    @Test
    public void optionsToggleShowTheirNewTextAndAreSaved() {
        Phone.openMainEntry(2);
        assertEquals(3, Phone.num("menuId"));
        assertEquals("Sound: off", entryText(9));
        Phone.press(Phone.SELECT);
        assertTrue(Phone.flag("soundEnabled"));
        assertEquals("Sound: on", entryText(9));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertFalse(Phone.flag("vibrationEnabled"));
        assertEquals("Vibration: off", entryText(11));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertFalse(Phone.flag("showHints"));
        assertEquals("Hints: off", entryText(13));

        // The fields are set against what the toggles stored. The asserts then show
        // syncSettings(false) putting the stored values back: sound on, vibration and hints off.
        Phone.set("soundEnabled", false);
        Phone.set("vibrationEnabled", true);
        Phone.set("showHints", true);
        Phone.call("syncSettings", false);
        assertTrue("sound was saved on", Phone.flag("soundEnabled"));
        assertFalse(Phone.flag("vibrationEnabled"));
        assertFalse(Phone.flag("showHints"));
        // The cursor is still on the hints row, so select turns hints back on.
        Phone.press(Phone.SELECT);
        assertTrue(Phone.flag("showHints"));
        // Sound goes back off because answeringNoLeavesTheSoundOff expects it off, whichever test
        // runs next.
        Phone.set("soundEnabled", false);
    }

    @Test
    public void bestScoresShowTwoPagesWithRanks() {
        Phone.openMainEntry(3);
        assertEquals(7, Phone.num("screenState"));
        assertEquals(0, Phone.num("menuPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("menuPage"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("menuPage"));
        assertEquals("Novice", Phone.text(1, 75));
        assertEquals("Master", Phone.text(1, 77));
    }

    /**
     * The first extras item opens the viewer over sections 0 to 6. Left from 0 wraps to 6, and two
     * rights from 6 give 0, then 1.
     */
    @Test
    public void storyViewerCyclesSectionsZeroToSix() {
        Phone.openMainEntry(4);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the viewer", 10000, () -> Phone.num("screenState") == 8);
        Phone.settle();
        assertEquals(0, Phone.num("rangeIndex"));
        assertEquals(6, Phone.num("rangeEnd"));
        assertTrue(Phone.flag("scriptRunning"));
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.num("rangeIndex"));
        Phone.press(Phone.RIGHT, 2);
        assertEquals(1, Phone.num("rangeIndex"));
        // The test waits for the first actor, so it leaves while a cutscene is playing.
        Phone.waitFor("the actors to play", 3000, () -> ((Object[]) Phone.get("activeTasks"))[0] != null);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("back in extras", 4, Phone.num("menuId"));
    }

    /**
     * The second extras item opens the viewer at section 7.
     */
    @Test
    public void bonusViewerShowsLockedSectionsAsLocked() {
        Phone.openMainEntry(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the viewer", 10000, () -> Phone.num("screenState") == 8);
        Phone.settle();
        assertEquals(7, Phone.num("rangeIndex"));
        assertTrue("section 7 is open from the start", Phone.flag("sectionUnlocked"));
        Phone.press(Phone.RIGHT);
        assertEquals(8, Phone.num("rangeIndex"));
        assertFalse("section 8 needs level 1", Phone.flag("sectionUnlocked"));
        // Mask 3 sets bits 0 and 1. The unlock is read again only on a move, so left and right
        // re-enter section 8.
        Phone.set("Task.doneMask", 3);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.flag("sectionUnlocked"));
    }

    /**
     * The third extras item opens help (state 9) with pages 0 to 6 that wrap both ways.
     */
    @Test
    public void helpPagesCycle() {
        Phone.openMainEntry(4);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        assertEquals(9, Phone.num("screenState"));
        assertEquals(0, Phone.num("rangeIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.num("rangeIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num("rangeIndex"));
        for (int i = 41; i <= 47; i++) {
            assertFalse(Phone.text(1, i).isEmpty());
        }
    }

    /**
     * Fifteen presses from page 0 would pass page 14 if the viewer wrapped.
     */
    @Test
    public void aboutStepsForwardToItsLastPageAndShowsTheVersion() {
        Phone.openMainEntry(5);
        assertEquals(10, Phone.num("screenState"));
        // The version is read from the MIDlet's application property.
        assertEquals("1.0.0", Phone.midlet.getAppProperty("MIDlet-Version"));
        for (int i = 1; i <= 15; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals("stops at the last page", 14, Phone.num("rangeIndex"));
    }

    /**
     * Entry 6 asks for confirmation with the cursor on no (row 2), so select at once goes back to
     * the main menu.
     */
    @Test
    public void exitAsksFirstAndNoReturns() {
        Phone.openMainEntry(6);
        assertEquals(6, Phone.num("menuId"));
        assertEquals("the cursor starts on no", 2, row());
        Phone.press(Phone.SELECT);
        assertTrue(Phone.atMainMenu());
    }

    /**
     * With one level unlocked, continue (row 1) can't be reached, so up stays on row 2. Level
     * select shows four levels per page, which is why one down plus three more reach page 1.
     */
    @Test
    public void levelSelectSkipsLockedLevelsAndContinueWaitsForAnUnlock() {
        Phone.openMainEntry(1);
        assertEquals(2, Phone.num("menuId"));
        assertEquals("continue is disabled and skipped", 2, row());
        Phone.press(Phone.UP);
        assertEquals(2, row());
        Phone.press(Phone.SELECT);
        assertEquals(12, Phone.num("screenState"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals("a locked level does nothing", 12, Phone.num("screenState"));
        Phone.press(Phone.DOWN, 3);
        assertEquals("the second page", 1, Phone.num("menuPage"));

        Phone.backToMainMenu();
        // Three unlocked levels with level 2 selected enable continue, and it loads level 2
        // straight away.
        Phone.set("unlockedLevels", 3);
        Phone.set("selectedLevel", 2);
        Phone.openMainEntry(1);
        assertEquals("continue is enabled", 1, row());
        Phone.press(Phone.SELECT);
        Phone.waitFor("loading", 10000, () -> Phone.num("screenState") == 15 && Phone.num("screenTicks") > 3);
        assertEquals(2, Phone.num("selectedLevel"));
        // At the loading screen, a select once it has settled starts play (state 16).
        Phone.settle();
        Phone.press(Phone.SELECT);
        Phone.waitFor("play", 3000, () -> Phone.num("screenState") == 16);
    }
}
