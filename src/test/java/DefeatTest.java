import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatTest extends GameTest {

    @Test
    public void gameOverThenTheVillageWithRecordSixAndItemsLost() throws Exception {
        newGameToVillage();
        GameCanvas.itemCounts[16] = 1;
        enterStage(2);
        encounter();
        GameCanvas.altStats[3] = 1;
        GameCanvas.altStats[5] = 0;
        GameCanvas.battleStats[3] = GameCanvas.battleStats[4] = 999;
        GameCanvas.battleStats[5] = 200;
        GameCanvas.battleStats[7] = 200;
        command(1);
        while (GameCanvas.screenState == 3) {
            press(LEFT_SOFT);
        }
        assertEquals(4, GameCanvas.screenState);
        press(LEFT_SOFT);
        assertEquals(6, GameCanvas.screenState);
        assertEquals(3, GameCanvas.villageState);
        assertEquals(6, GameCanvas.countdown);
        assertEquals(GameCanvas.playerStats2[4], GameCanvas.playerStats2[3]);
        assertEquals(1, GameCanvas.itemCounts[0]);
        assertEquals(1, GameCanvas.itemCounts[1]);
        assertEquals(0, GameCanvas.itemCounts[2]);
        assertEquals(0, GameCanvas.itemCounts[5]);
        assertEquals(1, GameCanvas.itemCounts[16]);
        while (GameCanvas.villageState == 3) {
            press(LEFT_SOFT);
        }
        assertEquals(0, GameCanvas.countdown);
    }
}
