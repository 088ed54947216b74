import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheSoundPromptThenTitleAndMenu() {
        Phone.start("memory");
        assertEquals(7, Phone.num("stageId"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the title", 5000, () -> Phone.num("screenState") == 5);
        assertTrue(Phone.flag("soundEnabled"));
        Phone.settle();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", 5000, () -> Phone.num("screenState") == 6 && Phone.num("stageId") == 1);
        System.out.println("track " + Phone.num("currentTrack"));
    }
}
