/*
 * Investigating a monster whose stat 9 is 4 must open battle state 4 with bonusIndex 2 and change
 * the playfield; left soft returns to state 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InvestigateTest extends GameTest {

    @Test
    public void investigateShowsTheMonstersPanel() throws Exception {
        newGameToVillage();
        enterStage(2);
        encounter();
        GameCanvas.enemyStats[9] = 4;
        // The playfield is taken before the command, so the later comparison shows the panel was
        // drawn.
        int[] menu = playfield();
        command(3);
        assertEquals(4, GameCanvas.battleState);
        assertEquals("its bonus label", 2, GameCanvas.bonusIndex);
        org.junit.Assert.assertFalse(java.util.Arrays.equals(menu, playfield()));
        press(LEFT_SOFT);
        assertEquals(1, GameCanvas.battleState);
    }
}
