import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestTest extends GameTest {

    @Test
    public void restRefillsHpAndMp() throws Exception {
        newGameToVillage();
        GameCanvas.playerStats2[3] = 5;
        GameCanvas.playerStats2[2] = 1;
        village(1);
        waitFor("the rest", () -> GameCanvas.villageState == 0);
        assertEquals(GameCanvas.playerStats2[4], GameCanvas.playerStats2[3]);
        assertEquals(GameCanvas.playerStats2[12], GameCanvas.playerStats2[2]);
    }
}
