/*
 * At stage 5, four steps reach cell 32 in front of a door. Without item 16 the door's script ends
 * with bit 0x400 still set and the player still at 32. With one item 16 the bits 0xF00 clear, the
 * item is used up, and the next step reaches 40.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockedDoorTest extends GameTest {

    /**
     * Stepping into the door must open script state 4 with record 0; pages are confirmed until
     * flags[34], the end flag RulesTest also loops on.
     */
    static void faceTheDoor() throws InterruptedException {
        press(UP);
        assertEquals(4, GameCanvas.actionState);
        assertEquals(0, GameCanvas.dialogIndex);
        while (!GameCanvas.flags[34]) {
            press(LEFT_SOFT);
        }
    }

    @Test
    public void theKeyOpensTheLockedDoorAndIsUsedUp() throws Exception {
        newGameToVillage();
        enterStage(5);
        press(UP, 4);
        assertEquals(32, GameCanvas.playerCell);
        faceTheDoor();
        press(LEFT_SOFT);
        assertEquals(0, GameCanvas.actionState);
        // A second try to walk on, with its message confirmed, leaves the player where the door
        // stops them.
        press(UP);
        press(LEFT_SOFT, 2);
        assertTrue("still shut", (GameCanvas.mapData[32] & 0x400) != 0);
        assertEquals(32, GameCanvas.playerCell);

        GameCanvas.itemCounts[16] = 1;
        faceTheDoor();
        press(LEFT_SOFT);
        assertEquals(0, GameCanvas.mapData[32] & 0xF00);
        assertEquals(0, GameCanvas.itemCounts[16]);
        press(UP);
        // Stage 5 is 8 cells wide, so one step on from 32 is 40.
        assertEquals(40, GameCanvas.playerCell);
    }
}
