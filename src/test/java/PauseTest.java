/*
 * Checks the pause menu (state 17, menu 5) over a running level: each of its rows, and the pause
 * that comes when the game loses the display. pauseAndChoose opens the menu only from play, so it
 * can also be called while the menu is already up after options, help or a declined confirmation.
 * Each test starts from the level that Phone.playLevel loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The pause menu over a level.
 */
public class PauseTest {
    @BeforeClass
    public static void start() {
        Phone.startToMenu();
    }

    static void pauseAndChoose(int row) {
        Phone.settle();
        if (Phone.num("screenState") == 16) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        assertEquals(17, Phone.num("screenState"));
        assertEquals(5, Phone.num("menuId"));
        Phone.settle();
        // Moves down until the wanted row is current, giving up after 12 presses.
        Phone.pressUntil(Phone.DOWN, () -> Phone.num("cursorRow") == row);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHelpRestartsAndLeaves() {
        Phone.playLevel(1);
        // The stop never holds, so the player walks right to x 100, away from the start at 40 that
        // the restart check expects.
        Phone.walkTo(100, () -> false);

        pauseAndChoose(1);
        Phone.waitFor("resume", 2000, () -> Phone.num("screenState") == 16);

        pauseAndChoose(2);
        assertEquals("options", 3, Phone.num("menuId"));
        Phone.press(Phone.SOFT_LEFT);
        pauseAndChoose(3);
        assertEquals("help", 9, Phone.num("screenState"));
        Phone.press(Phone.SOFT_LEFT);

        // Restart asks first, and the left soft key cancels that. Then one select asks again and
        // the second confirms.
        pauseAndChoose(4);
        assertTrue("restart asks first", Phone.flag("confirmPending"));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.flag("confirmPending"));
        Phone.press(Phone.SELECT, 2);
        Phone.waitFor("the restart", 3000, () -> Phone.num("screenState") == 16);
        assertEquals("back at the start", 40, Phone.px());

        // Exit asks first with the cursor on no, so select returns to the pause menu. Row 5 plus a
        // confirming select then leaves for the main menu.
        pauseAndChoose(6);
        assertEquals("exit asks first", 6, Phone.num("menuId"));
        Phone.press(Phone.SELECT);
        pauseAndChoose(5);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", 3000, Phone::atMainMenu);
    }

    @Test
    public void losingTheScreenDuringPlayPauses() throws Exception {
        Phone.playLevel(3);
        MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
        // Making a plain form current takes the display from the canvas, and the game is expected
        // to drop into the pause menu.
        access.getDisplayAccess().setCurrent(new Form("Call"));
        Phone.waitFor("the pause menu", 3000, () -> Phone.num("screenState") == 17);
        // A pause and restart of the MIDlet follow. The test waits until no repaint is pending
        // before it chooses resume.
        access.pauseApp();
        access.startApp();
        Phone.waitFor("the canvas", 3000, () -> !Phone.flag("repaintPending"));
        pauseAndChoose(1);
        Phone.waitFor("resume", 2000, () -> Phone.num("screenState") == 16);
    }
}
