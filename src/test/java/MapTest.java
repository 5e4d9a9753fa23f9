/*
 * At stage 5, right soft shows the minimap (state 1) and changes the playfield. A second right
 * soft returns to state 0, and the first step from cell 0 must still reach 8, one row of width 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import org.junit.Test;

public class MapTest extends GameTest {

    @Test
    public void rightSoftShowsTheMinimapAndReturns() throws Exception {
        newGameToVillage();
        enterStage(5);
        int[] view = playfield();
        press(RIGHT_SOFT);
        assertEquals(1, GameCanvas.actionState);
        assertFalse(Arrays.equals(view, playfield()));
        press(RIGHT_SOFT);
        assertEquals(0, GameCanvas.actionState);
        press(UP);
        assertEquals(8, GameCanvas.playerCell);
    }
}
