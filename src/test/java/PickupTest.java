/*
 * At stage 5, cell 9 gives the key item 16, and cell 10 gives exactly one item. With every count
 * at 9, cell 11, forced to 0x1000, reports that nothing more fits (subState 1). All counts must
 * stay 9, and every cell's pickup bits must be cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PickupTest extends GameTest {

    @Test
    public void itemAndKeyCellsGiveTheirItemOnceAndNineIsTheMost() throws Exception {
        newGameToVillage();
        enterStage(5);
        // Up reaches cell 8 and left turns east, so the next up reaches 9.
        press(UP);
        press(LEFT);
        press(UP);
        assertEquals(9, GameCanvas.playerCell);
        assertEquals(4, GameCanvas.actionState);
        press(LEFT_SOFT, 2);
        assertEquals(0, GameCanvas.actionState);
        assertEquals(1, GameCanvas.itemCounts[16]);
        assertEquals(0, GameCanvas.mapData[9] & 0x3000);

        short[] held = GameCanvas.itemCounts.clone();
        press(UP);
        assertEquals(10, GameCanvas.playerCell);
        press(LEFT_SOFT, 2);
        // Sums the change over all counts, so whichever item cell 10 holds, the total gain must be
        // 1.
        int gained = 0;
        for (int i = 0; i < held.length; i++) {
            gained += GameCanvas.itemCounts[i] - held[i];
        }
        assertEquals(1, gained);
        assertEquals(0, GameCanvas.mapData[10] & 0x3000);

        java.util.Arrays.fill(GameCanvas.itemCounts, (short) 9);
        // Forces a pickup bit onto the next cell.
        GameCanvas.mapData[11] |= 0x1000;
        press(UP);
        press(LEFT_SOFT);
        assertEquals("已经拿不下了", 1, GameCanvas.subState);
        press(LEFT_SOFT, 2);
        assertEquals(0, GameCanvas.actionState);
        // 17 item counts, all expected at 9.
        short[] nine = new short[17];
        java.util.Arrays.fill(nine, (short) 9);
        assertArrayEquals(nine, GameCanvas.itemCounts);
        assertEquals(0, GameCanvas.mapData[11] & 0x3000);
    }
}
