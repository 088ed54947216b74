/*
 * Plays levels to their finish in the emulator and checks each screen that follows. Both tests
 * share one MIDlet, started once for the class and returned to the main menu before each test, so
 * any field a test sets carries over. The first test takes level 0 through its waypoint and
 * finish, then the story pages, the score screen, the bonus cutscene and the loading of level 1.
 * The second test takes the last level through its ending cutscene, story and score to the win and
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Finishing levels: story pages, the score screen, the bonus cutscene, the next level and the
 * win after the last.
 */
public class FinishTest {
    @BeforeClass
    public static void start() {
        Phone.startToMenu();
    }

    @Before
    public void toMainMenu() {
        Phone.backToMainMenu();
    }

    /**
     * Settling first makes the press land after the input delay that each new page sets on entry
     * has run out.
     */
    static void nextPage() {
        Phone.settle();
        Phone.press(Phone.SELECT);
    }

    @Test
    public void firstLevelShowsStoryScoreAndBonusThenLoadsTheNext() {
        Phone.set("unlockedLevels", 1);
        Phone.playLevel(0);
        // The test waits for the waypoint at x 410 to be taken (count 0) before it moves the
        // player on to 470, where it expects the story screen (state 18).
        Phone.placePlayer(410, 144);
        Phone.waitFor("the waypoint", 2000, () -> Phone.num("waypointCount") == 0);
        Phone.placePlayer(470, 144);
        Phone.waitFor("the story", 3000, () -> Phone.num("screenState") == 18);
        assertEquals(0, Phone.num("storyIndex"));
        nextPage();
        assertEquals(1, Phone.num("storyPage"));
        nextPage();
        Phone.waitFor("the score screen", 2000, () -> Phone.num("screenState") == 19);
        // Two frames let the score screen fill its fields before they are read.
        Phone.pause(2);

        int score = Phone.num("scoreTotal");
        assertTrue(score > 0);
        assertTrue(Phone.flag("newBest"));
        assertEquals(score, ((int[]) Phone.get("bestScores"))[0]);
        assertEquals(2, Phone.num("unlockedLevels"));
        // Masking with 2 checks only bit 1 of the mask and ignores the other bits.
        assertEquals(2, Phone.num("Task.doneMask") & 2);
        assertEquals(8, Phone.num("bonusTarget"));

        nextPage();
        Phone.waitFor("the bonus cutscene", 10000, () -> Phone.num("screenState") == 8);
        // A start equal to the end means a viewer with one section, here 8; backToMainMenu also
        // leaves such a viewer with the right soft key.
        assertEquals(8, Phone.num("rangeStart"));
        assertEquals(8, Phone.num("rangeEnd"));
        Phone.settle();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the next level", 10000, () -> Phone.num("screenState") == 15);
        assertEquals(1, Phone.num("selectedLevel"));
    }

    @Test
    public void lastLevelEndsWithTheWinAndTheMainMenu() {
        // With 8 levels unlocked, index 7 is the last level.
        Phone.set("unlockedLevels", 8);
        Phone.playLevel(7);
        Phone.placePlayer(470, 144);
        Phone.waitFor("the ending", 3000, () -> Phone.flag("scriptRunning"));
        Phone.skipCutscene();
        Phone.waitFor("the story", 3000, () -> Phone.num("screenState") == 18);
        assertEquals(4, Phone.num("storyIndex"));
        // Story 4 runs three pages here, where story 0 needed two.
        for (int i = 0; i < 3; i++) {
            nextPage();
        }
        Phone.waitFor("the score screen", 2000, () -> Phone.num("screenState") == 19);
        assertEquals("no bonus after the last level", 0, Phone.num("bonusFlag"));
        nextPage();
        Phone.waitFor("the win", 2000, () -> Phone.num("screenState") == 21);
        // Only the first 13 characters are compared, so more text may follow the win line.
        assertEquals("You have won!", Phone.text(1, 38).substring(0, 13));
        nextPage();
        Phone.waitFor("the main menu", 3000, Phone::atMainMenu);
        assertEquals(0, Phone.num("selectedLevel"));
    }
}
