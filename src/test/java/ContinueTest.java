import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameTest {

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        newGameToVillage();
        GameCanvas.gold2 = 1234;
        GameCanvas.itemCounts[7] = 3;
        village(3);
        press(LEFT_SOFT);
        waitFor("the save banner to go", () -> !GameCanvas.flags[35]);
        GameCanvas.gold2 = 5;
        systemToTitle();
        while (GameCanvas.choices[0] != 0) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
        waitForVillage();
        assertEquals(1234, GameCanvas.gold2);
        assertEquals(3, GameCanvas.itemCounts[7]);
        village(0);
        assertEquals(1, GameCanvas.moveTimer);
    }
}
