/*
 * Lowers stat 3 to 5 and stat 2 to 1, rests, and expects them back at heroStats[4] and
 * heroStats[12].
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestTest extends GameTest {

    @Test
    public void restRefillsHpAndMp() throws Exception {
        newGameToVillage();
        GameCanvas.heroStats[3] = 5;
        GameCanvas.heroStats[2] = 1;
        village(1);
        waitFor("the rest", () -> GameCanvas.villageState == 0);
        assertEquals(GameCanvas.heroStats[4], GameCanvas.heroStats[3]);
        assertEquals(GameCanvas.heroStats[12], GameCanvas.heroStats[2]);
    }
}
