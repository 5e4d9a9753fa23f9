/*
 * Saves through village option 3, changes gold, loads, and checks that gold is back at the saved
 * 777 with the game in the village at screen state 6. Saving sets hasSave to 256 and raises a
 * banner in flags[35], which must clear before the next key takes effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemTest extends GameTest {

    @Test
    public void saveLoadAndBackToTheTitle() throws Exception {
        newGameToVillage();
        GameCanvas.gold = 777;
        village(3);
        assertEquals(4, GameCanvas.villageState);
        press(LEFT_SOFT);
        assertTrue("the banner", GameCanvas.flags[35]);
        assertEquals(256, GameCanvas.hasSave);
        waitFor("the banner to go", () -> !GameCanvas.flags[35]);

        // Gold is set to 1 so that a value of 777 can only come from the load.
        GameCanvas.gold = 1;
        press(DOWN);
        press(LEFT_SOFT);
        waitFor("the load", () -> !GameCanvas.flags[26]);
        assertEquals(777, GameCanvas.gold);
        assertEquals(6, GameCanvas.screenState);
        assertEquals(0, GameCanvas.villageState);

        village(3);
        systemToTitle();
    }
}
