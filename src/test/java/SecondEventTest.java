/*
 * Walks the stage 20 route to cell 68, where dialog 5 opens, and pages through it until flags[34]
 * is set. It then follows the fade into screen state 7 and on to the village. Cell 68 ends up with
 * bit 0x20 set, which marks the event as done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecondEventTest extends GameTest {

    @Test
    public void recordFifteenTheFadeTheTransitionThenTheVillage() throws Exception {
        newGameToVillage();
        enterStage(20);
        press(UP, 8);
        press(LEFT);
        press(UP, 4);
        assertEquals(68, GameCanvas.playerCell);
        assertEquals(5, GameCanvas.dialogIndex);
        assertTrue(GameCanvas.flags[33]);
        while (!GameCanvas.flags[34]) {
            press(LEFT_SOFT);
        }
        waitFor("the fade", () -> GameCanvas.screenState == 7);
        assertTrue("the event is done", (GameCanvas.mapData[68] & 0x20) != 0);
        // The test sets exitCode itself, and the soft key waits until fadeLevel reaches 30, so the
        // text has been shown before it is dismissed.
        GameCanvas.exitCode = 620;
        waitFor("the text to stay a while", () -> GameCanvas.fadeLevel >= 30);
        press(LEFT_SOFT);
        waitForVillage();
        assertEquals(0, GameCanvas.dialogIndex);
        village(0);
        assertEquals(1, GameCanvas.villageState);
    }
}
