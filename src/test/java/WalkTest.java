/*
 * Walks stage 5 from cell 0 facing 4. UP steps along the facing and sets visited bit 0x10 on the
 * new cell only. LEFT and RIGHT turn, and DOWN turns round without moving. Facing 4 steps by 8
 * cells and facing 2 by 1, so from 8 facing 2 UP reaches 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class WalkTest extends GameTest {

    @Test
    public void upStepsUnlessAWallIsAheadLeftRightTurnDownTurnsRound() throws Exception {
        newGameToVillage();
        enterStage(5);
        assertEquals(0, GameCanvas.playerCell);
        assertEquals(4, GameCanvas.facing);
        int[] view = playfield();
        press(UP);
        assertEquals(8, GameCanvas.playerCell);
        assertTrue("visited", (GameCanvas.mapData[8] & 0x10) != 0);
        // Cell 16 was not reached, so only the cell stepped on is marked.
        assertFalse((GameCanvas.mapData[16] & 0x10) != 0);
        press(LEFT);
        assertEquals(2, GameCanvas.facing);
        assertFalse("the view follows", Arrays.equals(view, playfield()));
        // Two RIGHT turns from 2 pass 4 and land on 8, the direction opposite 2.
        press(RIGHT);
        press(RIGHT);
        assertEquals(8, GameCanvas.facing);
        press(UP);
        assertEquals("a wall to the west", 8, GameCanvas.playerCell);
        press(DOWN);
        assertEquals(2, GameCanvas.facing);
        press(UP);
        assertEquals(9, GameCanvas.playerCell);
    }
}
