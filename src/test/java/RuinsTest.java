/*
 * With areaReached 12, the stage select stops at 1 going left and at 10 going right, even after 12
 * presses; one left then gives 9. The map entered must have width × height cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RuinsTest extends GameTest {

    @Test
    public void stageSelectGoesUpToTheAreaReachedAndIntoTheDungeon() throws Exception {
        newGameToVillage();
        GameCanvas.areaReached = 12;
        village(5);
        assertEquals(5, GameCanvas.villageState);
        press(LEFT);
        assertEquals(1, GameCanvas.choices[6]);
        press(RIGHT, 12);
        // Twelve rights from 1 stop at 10, not at 12.
        assertEquals(10, GameCanvas.choices[6]);
        press(LEFT);
        press(LEFT_SOFT);
        waitFor("the dungeon", () -> GameCanvas.screenState == 3 && !GameCanvas.flags[26]);
        assertEquals(9, GameCanvas.stageNumber);
        assertEquals(GameCanvas.mapWidth * GameCanvas.mapHeight, GameCanvas.mapData.length);
    }
}
