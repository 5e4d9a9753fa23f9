/*
 * Wins a stage 2 battle with heroStats[11] at 16 and checks the rewards. Gold rises by goldWon,
 * which is at least half of enemyStats[1], and defeatCount becomes 1. Pressing through battle
 * state 6 reaches state 7, where flags[14] marks the level up to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VictoryTest extends GameTest {

    @Test
    public void goldExperienceAndALevelUp() throws Exception {
        newGameToVillage();
        enterStage(2);
        encounter();
                GameCanvas.heroStats[11] = 16;
        int gold = GameCanvas.gold;
        strikeDown();
        assertTrue(GameCanvas.flags[9]);
        assertEquals(gold + GameCanvas.goldWon, GameCanvas.gold);
        // The shift halves the value, so an enemyStats[1] of 30 requires at least 15 gold.
        assertTrue(GameCanvas.goldWon >= GameCanvas.enemyStats[1] >> 1);
        assertEquals(1, GameCanvas.defeatCount);
        while (GameCanvas.battleState == 6) {
            press(LEFT_SOFT);
        }
        assertEquals(7, GameCanvas.battleState);
        waitFor("等级提升", () -> GameCanvas.flags[14]);
        assertEquals(2, GameCanvas.heroStats[1]);
        // The range implies a starting value of 60: 60 + 6 + 1 = 67 up to 60 + 6 + 4 = 70.
        assertTrue("6 and 1 to 4 more", GameCanvas.heroStats[4] >= 67 && GameCanvas.heroStats[4] <= 70);
        // Messages are dismissed until action state returns to 0, which ends the battle.
        while (GameCanvas.actionState == 3) {
            press(LEFT_SOFT);
        }
        assertEquals(0, GameCanvas.actionState);
    }
}
