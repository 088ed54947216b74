/*
 * Turns hints off through the options menu and writes progress fields directly. It then exits
 * through the menu so the game saves, starts a new MIDlet on the file store and checks that each
 * value came back. The emulator's home folder is deleted first, so nothing saved by an earlier run
 * can satisfy the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exiting saves; a new start of the MIDlet loads settings, unlocks, best scores and bonus bits
 * from the file record store.
 */
public class SaveTest {
    /**
     * Children are removed first because File.delete does not remove a non-empty directory.
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    @Test
    public void exitConfirmsSavesAndARestartLoadsEverything() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.startToMenu("file");

        Phone.openMainEntry(2);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.SELECT);
        assertFalse(Phone.flag("showHints"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.set("unlockedLevels", 4);
        Phone.set("selectedLevel", 3);
        ((int[]) Phone.get("bestScores"))[2] = 1234;
        Phone.set("Task.doneMask", 7);
        Phone.set("bonusesGiven", 6);

        Object first = Phone.midlet;
        Phone.openMainEntry(6);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        // Waits for the emulator's current MIDlet to change, so the exit has finished before a new
        // MIDlet starts on the same store.
        Phone.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != first);

        Phone.start("file");
        assertNotSame(first, Phone.midlet);
        assertEquals("sound off is the prompt's choice", 2, Phone.num("cursorRow"));
        assertFalse(Phone.flag("showHints"));
        assertEquals(4, Phone.num("unlockedLevels"));
        assertEquals(3, Phone.num("selectedLevel"));
        assertEquals(1234, ((int[]) Phone.get("bestScores"))[2]);
        assertEquals(7, Phone.num("Task.doneMask"));
        assertEquals(6, Phone.num("bonusesGiven"));
    }
}
