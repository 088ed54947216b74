/*
 * Drives levels of the running game with key presses, then reads its fields to check what play
 * did. Each test loads a level with playLevel and moves the player with runTo, walkTo, hold, press
 * or placePlayer. runTo and walkTo can stop early on a given condition. The tests then wait on
 * polled state such as screenState and levelState. Every test shares the one game instance started
 * before the class, so a test that changes a setting puts it back. find and jumpTop read the
 * sprite list and the player's feet while the game keeps running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a level: walking, the guard fight, the pit, checkpoints, hints and the exit.
 */
public class PlayTest {
    /**
     * Runs once for the whole class, so each test relies on playLevel to load a fresh level rather
     * than on a fresh game.
     */
    @BeforeClass
    public static void start() {
        Phone.startToMenu();
    }

    static int mode() {
        return Phone.of(Phone.player(), "mode");
    }

    static int health() {
        return Phone.of(Phone.player(), "health");
    }

    /**
     * The level object of a kind in the sprite list, or null.
     */
    static Object find(int kind, int tag) {
        // Only the first spriteCount entries are scanned, so slots past it never match. The first
        // object with both the kind and the tag wins, and null means no live object matches, which
        // the tests read as taken or used.
        Object[] list = (Object[]) Phone.get("spriteList");
        for (int i = 0; i < Phone.num("spriteCount"); i++) {
            if (Phone.of(list[i], "kind") == kind && Phone.of(list[i], "tag") == tag) {
                return list[i];
            }
        }
        return null;
    }

    @Test
    public void levelOnePlaysThroughToItsExit() {
        Phone.playLevel(0);

        // Stops as soon as mode reaches 27, the state the assertion below names as the guard
        // engaging.
        Phone.runTo(400, () -> mode() == 27);
        assertEquals("the guard engages", 27, mode());
        Phone.fightGuard();
        assertEquals(4, Phone.num("hitCount"));
        // A condition that is never true makes the walk go the full distance.
        Phone.walkTo(350, () -> false);
        Phone.press(Phone.UP);
        Phone.hold(Phone.RIGHT, 14);
        // Runs until screenState leaves 16; the wait then gives the level up to 3000 ms to reach
        // state 18.
        Phone.runTo(480, () -> Phone.num("screenState") != 16);
        Phone.waitFor("the level to end", 3000, () -> Phone.num("screenState") == 18);
        assertEquals(0, Phone.num("waypointCount"));
    }

    @Test
    public void spikesKillAndRetryRestartsAtTheCheckpoint() {
        Phone.playLevel(6);
        Phone.runTo(200, () -> false);
        assertEquals("the trigger opened the exit", 0, Phone.of(find(15, 100), "mode"));
        Phone.runTo(400, () -> mode() == 27);
        Phone.fightGuard();
        Phone.walkTo(400, () -> mode() == 9);
        Phone.waitFor("the retry prompt", 5000, () -> Phone.num("levelState") == 1);
        // respawnX keeps 8 fraction bits, so the shift gives whole pixels: 86016 >> 8 is 336,
        // inside the accepted range of 320 to 351.
        int checkpoint = Phone.num("respawnX") >> 8;
        assertTrue(checkpoint >= 320 && checkpoint < 352);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the retry", 3000, () -> Phone.num("levelState") == 0);
        // After the retry the player stands on the checkpoint with full health and mode 1. The
        // checks below show the guard, pickup, trigger and exit keep the state they had before the
        // death.
        assertEquals(checkpoint, Phone.px());
        assertEquals(100, health());
        assertEquals(1, mode());
        assertEquals(1, Phone.num("failCount"));
        assertEquals("the guard stays beaten", 1, Phone.num("taskCountB"));
        assertNull("the pickup stays taken", find(6, 0));
        assertNull("the trigger stays used", find(0x80012, 0));
        assertEquals("the exit stays open", 0, Phone.of(find(15, 100), "mode"));
    }

    @Test
    public void whatAFailBeforeAnyCheckpointTookComesBackForGood() {
        Phone.playLevel(1);
        // The pickup here is taken before any checkpoint has been reached.
        Phone.walkTo(170, () -> false);
        assertNull("the pickup is taken", find(6, 0));
        fallIntoThePit();

        // Placing the player at 336 sets the checkpoint there without retaking the pickup. The
        // second retry therefore respawns at 336 and still finds the pickup that the first retry
        // brought back.
        Phone.placePlayer(336, 144);
        Phone.waitFor("the checkpoint", 3000, () -> Phone.num("respawnX") >> 8 == 336);
        fallIntoThePit();
        assertEquals(336, Phone.px());
        assertNotNull("the pickup the retry left alone is there", find(6, 0));
    }

    /**
     * Drops the player into the spikes past the checkpoint, waits for the prompt and retries.
     */
    static void fallIntoThePit() {
        Phone.placePlayer(360, 144);
        Phone.waitFor("the retry prompt", 5000, () -> Phone.num("levelState") == 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the retry", 3000, () -> Phone.num("levelState") == 0);
    }

    @Test
    public void guardFightCountsBlocksAndHits() {
        Phone.playLevel(3);
        Phone.runTo(400, () -> mode() == 27);
        assertEquals(27, mode());
        // The guard is read before the fight, so its health can still be checked afterwards
        // through this reference.
        Object guard = Phone.get("Task.engagedGuard");
        // Holding DOWN blocks. Releasing it lets the next attack land, which costs 10 of the 100
        // health.
        Phone.down(Phone.DOWN);
        Phone.waitFor("a blocked attack", 6000, () -> Phone.num("perfectCount") == 1);
        Phone.up(Phone.DOWN);
        assertEquals(100, health());
        Phone.waitFor("an attack that lands", 6000, () -> health() == 90);
        Phone.fightGuard();
        assertEquals(4, Phone.num("hitCount"));
        assertTrue(Phone.of(guard, "health") <= 0);
        // Gives the game time to leave the fight before mode is checked.
        Phone.pause(2);
        assertEquals("free again", 1, mode());
    }

    @Test
    public void hintZoneShowsItsTextOnlyWhileHintsAreOn() {
        Phone.playLevel(1);
        Phone.walkTo(80, () -> false);
        Phone.pause(2);
        // At x 80 the hint zone sets messageId 0; by x 140 the player has left it and messageId is
        // back to -1.
        assertEquals(0, Phone.num("messageId"));
        assertTrue(Phone.text(3, 0).startsWith("Walk"));
        Phone.walkTo(140, () -> false);
        Phone.pause(2);
        assertEquals(-1, Phone.num("messageId"));

        // With hints off the same zone shows nothing. The setting is restored at the end because
        // later tests share this game instance.
        Phone.set("showHints", false);
        Phone.walkTo(80, () -> false);
        Phone.pause(2);
        assertEquals(-1, Phone.num("messageId"));
        Phone.set("showHints", true);
    }

    @Test
    public void wallsStopWalkingAndJumpsFollowTheArc() {
        Phone.playLevel(4);
        Phone.hold(Phone.LEFT, 15);
        // Fifteen steps left are enough to reach the wall, where the body stops at x 22.
        assertEquals("the left wall stops the body", 22, Phone.px());

        Phone.placePlayer(100, 144);
        int top = jumpTop(false);
        // Feet start at y 144 and screen y grows downward, so a top of 104 is a 40-pixel rise and
        // the high jump's 80 is a 64-pixel rise.
        assertEquals(104, top);
        assertEquals("lands back on the floor", 144, Phone.py());
        assertEquals(80, jumpTop(true));

        Phone.placePlayer(220, 144);
        // Under the platform the rise is stopped at once, so the feet never go above 144.
        assertEquals("the platform stops the rise", 144, jumpTop(false));
    }

    /**
     * Jumps (twice pressed for a high jump) and returns the highest point of the feet.
     */
    static int jumpTop(boolean high) {
        Phone.press(Phone.UP);
        if (high) {
            Phone.press(Phone.UP);
        }
        // Samples the feet every 10 ms for 4000 ms and keeps the smallest y, which is the highest
        // point because y grows downward. The window also covers the landing, so the caller can
        // check py afterwards.
        int top = Phone.py();
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            top = Math.min(top, Phone.py());
            Phone.sleep(10);
        }
        return top;
    }
}
