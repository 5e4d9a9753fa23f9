/*
 * At stage 4, turns the first step's cell into an exit. Stepping on asks the question in
 * flags[27]. "No" keeps stage 4 and the cell, and stepping off and back asks again. "Yes" moves to
 * stage 5 at cell 0 on mapLayers[0], with areaReached 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NextStageTest extends GameTest {

    @Test
    public void anExitAsksThenGoesToTheNextStage() throws Exception {
        newGameToVillage();
        enterStage(4);
        // Lowered from enterStage's 50 so the move can be seen to raise it to 5.
        GameCanvas.areaReached = 4;
        int width = GameCanvas.mapWidth;
        // & binds before |: a cell of 0x1009 becomes 0x0049, its pickup bits gone and the exit bit
        // set.
        GameCanvas.mapData[width] = (short) (GameCanvas.mapData[width] & ~0x3000 | 0x40);
        press(UP);
        assertTrue("魔方阵 要进入吗？", GameCanvas.flags[27]);
        press(RIGHT);
        press(LEFT_SOFT);
        assertEquals("no stays", 4, GameCanvas.stageNumber);
        assertEquals(width, GameCanvas.playerCell);
        // Steps off and back twice; the second return must raise the question again.
        press(DOWN);
        press(UP);
        press(DOWN);
        press(UP);
        assertTrue(GameCanvas.flags[27]);
        press(LEFT_SOFT);
        waitFor("the next maze", () -> !GameCanvas.flags[26] && !GameCanvas.flags[31]);
        assertEquals(5, GameCanvas.stageNumber);
        assertEquals(5, GameCanvas.areaReached);
        assertEquals(0, GameCanvas.playerCell);
        assertSame(GameCanvas.mapLayers[0], GameCanvas.mapData);
    }
}
