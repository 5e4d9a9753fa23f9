/*
 * For shop (0), system (3), ruins (5) and report (4) in turn, opens the entry and backs out with
 * right soft. It then waits for menu state 0 with no wipe running, and checks that a right press
 * keeps the village at state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackOutTest extends GameTest {

    @Test
    public void rightSoftBacksOutOfShopSystemRuinsAndReport() throws Exception {
        newGameToVillage();
        for (int entry : new int[] {0, 3, 5, 4}) {
            village(entry);
            press(RIGHT_SOFT);
            waitFor("the menu", () -> GameCanvas.villageState == 0 && !GameCanvas.flags[26]);
            press(RIGHT);
            assertEquals(0, GameCanvas.villageState);
        }
    }
}
