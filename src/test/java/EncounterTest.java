/*
 * At stage 7, with no safe steps left, steps back and forth until a monster appears, checking that
 * the meter never drops. The monster must be of type 5 to 8, and its stats must be its table row
 * grown by 6 levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncounterTest extends GameTest {

    @Test
    public void stepsBuildTheCountAndAMonsterOfTheStagesBandAppearsGrownToTheStage() throws Exception {
        newGameToVillage();
        enterStage(7);
        GameCanvas.safeSteps = 0;
        // Keeps only the cell's low six bits, dropping the exit bit 0x40 and the door and pickup
        // bits above it, so each step is a plain move.
        GameCanvas.mapData[GameCanvas.mapWidth] &= 0x3F;
        int count = 0;
        // At most 100 round trips; the loop stops as soon as actionState changes.
        for (int step = 0; step < 100 && GameCanvas.actionState == 0; step++) {
            assertTrue(GameCanvas.encounterMeter >= count);
            count = GameCanvas.encounterMeter;
            press(UP);
            press(DOWN);
        }
        assertEquals(3, GameCanvas.actionState);
        int type = GameCanvas.enemyType;
        assertTrue("band 5 to 8", type >= 5 && type <= 8);
        assertEquals(GameCanvas.enemyNames[type], GameCanvas.monsterName);
        short[] base = GameCanvas.enemyTable[type];
        assertEquals(base[1] + 6, GameCanvas.enemyStats[1]);
        // Growth is 6 times column 2 of the skill row base[10]: base 20 with growth 3 gives 38.
        assertEquals(base[4] + 6 * GameCanvas.skillTable[base[10]][2], GameCanvas.enemyStats[4]);
        assertNotNull(GameCanvas.enemyImages[GameCanvas.enemyStats[0]]);
        press(LEFT_SOFT);
        assertEquals(1, GameCanvas.battleState);
    }
}
