/*
 * Buys from the first village shop: four DOWN presses reach item 5, two soft presses buy one, and
 * the price is taken from column 7 of itemTable. Two refusals follow. Holding nine already raises
 * flags[25], and gold one short of item 6's price raises flags[24]; both leave subState at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest extends GameTest {

    @Test
    public void buyingCostsThePriceAndTooLittleGoldOrNineHeldRefuse() throws Exception {
        newGameToVillage();
        village(0);
        assertEquals(1, GameCanvas.villageState);
        press(DOWN, 4);
        int gold = GameCanvas.gold;
        int count = GameCanvas.itemCounts[5];
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        assertEquals(count + 1, GameCanvas.itemCounts[5]);
        assertEquals(gold - GameCanvas.itemTable[5][7], GameCanvas.gold);

        // With nine already held, the next purchase is refused.
        GameCanvas.itemCounts[5] = 9;
        press(LEFT_SOFT);
        assertTrue(GameCanvas.flags[25]);
        assertEquals(0, GameCanvas.subState);
        press(LEFT_SOFT);

        // One gold below the price (for example 99 against a price of 100) is the smallest
        // shortfall, and item 6 stays at zero.
        GameCanvas.gold = GameCanvas.itemTable[6][7] - 1;
        press(DOWN);
        press(LEFT_SOFT);
        assertTrue(GameCanvas.flags[24]);
        assertEquals(0, GameCanvas.subState);
        assertEquals(0, GameCanvas.itemCounts[6]);
    }
}
