/*
 * Lets the monster win a stage-2 battle, then checks the way back: screen 4, then the village at
 * state 3 with elderTalk 6. HP must be refilled to its maximum, items 0 and 1 left at one, items 2
 * and 5 emptied, and item 16 kept. After that talk, elderTalk is 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatTest extends GameTest {

    @Test
    public void gameOverThenTheVillageWithRecordSixAndItemsLost() throws Exception {
        newGameToVillage();
        GameCanvas.itemCounts[16] = 1;
        enterStage(2);
        encounter();
        // The test relies on these values to make the player's blow unable to finish the monster
        // and the monster's reply fatal.
        GameCanvas.heroBattleStats[3] = 1;
        GameCanvas.heroBattleStats[5] = 0;
        GameCanvas.enemyStats[3] = GameCanvas.enemyStats[4] = 999;
        GameCanvas.enemyStats[5] = 200;
        GameCanvas.enemyStats[7] = 200;
        command(1);
        // Confirms messages while the dungeon screen 3 is still shown.
        while (GameCanvas.screenState == 3) {
            press(LEFT_SOFT);
        }
        assertEquals(4, GameCanvas.screenState);
        press(LEFT_SOFT);
        assertEquals(6, GameCanvas.screenState);
        assertEquals(3, GameCanvas.villageState);
        assertEquals(6, GameCanvas.elderTalk);
        assertEquals(GameCanvas.heroStats[4], GameCanvas.heroStats[3]);
        assertEquals(1, GameCanvas.itemCounts[0]);
        assertEquals(1, GameCanvas.itemCounts[1]);
        assertEquals(0, GameCanvas.itemCounts[2]);
        assertEquals(0, GameCanvas.itemCounts[5]);
        // Item 16, the one LockedDoorTest's door uses up, is given before the battle and must
        // survive the loss.
        assertEquals(1, GameCanvas.itemCounts[16]);
        // Talk 6 runs until state 3 is left, and the talk count then resets to 0.
        while (GameCanvas.villageState == 3) {
            press(LEFT_SOFT);
        }
        assertEquals(0, GameCanvas.elderTalk);
    }
}
