/*
 * In stage 5, turning LEFT and stepping up seven times reaches cell 7, which raises flags[16].
 * Confirming with the soft key returns to the village, where option 0 opens village state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WayBackTest extends GameTest {

    @Test
    public void aWayBackCellAsksThenReturnsToTheVillage() throws Exception {
        newGameToVillage();
        enterStage(5);
        press(LEFT);
        press(UP, 7);
        assertEquals(7, GameCanvas.playerCell);
        assertTrue("村庄 要回去吗？", GameCanvas.flags[16]);
        press(LEFT_SOFT);
        waitForVillage();
        village(0);
        assertEquals(1, GameCanvas.villageState);
    }
}
