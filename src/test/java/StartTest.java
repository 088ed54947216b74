/*
 * Starts the game on an in-memory store and follows it from the splash screens through the sound
 * prompt and title to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesLoadingAndSoundPromptLeadToTitleAndMenu() {
        Phone.start("memory");
        // indexOf takes the first -100, so only the states recorded from there on must match, in
        // order.
        assertEquals(Arrays.asList(-100, -101, 1, 4, 6), Phone.seen.subList(Phone.seen.indexOf(-100), Phone.seen.size()));
        assertEquals(7, Phone.num("menuId"));
        assertEquals("the cursor is on yes", 1, Phone.num("cursorRow"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the title", 5000, () -> Phone.num("screenState") == 5);
        assertTrue(Phone.flag("soundEnabled"));
        assertEquals("yes plays track 0", 0, Phone.num("currentTrack"));

        Phone.pause(3);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", 5000, Phone::atMainMenu);
    }
}
