/*
 * In a stage-3 dungeon, uses items from the field menu: a heal that stops at maximum HP, item 10
 * that sets safeSteps, and an item the field refuses. It empties every count to show the list
 * still takes a down press, then restores them and goes home with item 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldItemsTest extends GameTest {

    /** Uses the held item at that place in the list: the list shows held items only. */
    static void use(int place) throws InterruptedException {
        fieldMenu(0);
        press(DOWN, place);
        press(LEFT_SOFT, 2);
    }

    @Test
    public void potionHerbNotForTheFieldAndTheWayHome() throws Exception {
        newGameToVillage();
        enterStage(3);
        GameCanvas.safeSteps = 0;
        // One item 10 is added so it appears in the held list, and HP 10 leaves room to see the
        // heal capped.
        GameCanvas.itemCounts[10] = 1;
        GameCanvas.heroStats[3] = 10;
        use(3);
        assertEquals(2, GameCanvas.subState);
        press(LEFT_SOFT);
        // 10 + 80 passes the maximum, so HP equals heroStats[4]; item 5 dropping to 4 shows it was
        // the one used.
        assertEquals("回复药１ heals 80 up to the most", GameCanvas.heroStats[4], GameCanvas.heroStats[3]);
        assertEquals(4, GameCanvas.itemCounts[5]);

        // Confirms the message, then goes five places down the held list to item 10.
        press(LEFT_SOFT);
        press(DOWN, 5);
        press(LEFT_SOFT, 2);
        assertEquals("魔除香草 keeps monsters away", GameCanvas.itemTable[10][1], GameCanvas.safeSteps);
        assertEquals(0, GameCanvas.itemCounts[10]);

        // The item at place 2 is refused: flags[19] shows the message, and subState goes back to
        // 0.
        fieldMenu(0);
        press(DOWN, 2);
        press(LEFT_SOFT);
        assertTrue("现在不能使用", GameCanvas.flags[19]);
        assertEquals(0, GameCanvas.subState);
        press(LEFT_SOFT);

        // With nothing held, down leaves no item selected, and the list is still drawn.
        short[] held = GameCanvas.itemCounts.clone();
        java.util.Arrays.fill(GameCanvas.itemCounts, (short) 0);
        // itemSlots is updated by the frames, so the test waits for them to see the empty counts.
        waitFor("an empty list", () -> GameCanvas.itemSlots == 0);
        press(DOWN);
        // Counts are restored before the next moves so the rest of the test has items to use.
        System.arraycopy(held, 0, GameCanvas.itemCounts, 0, held.length);
        press(UP);
        press(DOWN, 2);

        press(UP);
        press(LEFT_SOFT, 2);
        // Item 1 takes the player home and is used up.
        waitForVillage();
        assertEquals(0, GameCanvas.itemCounts[1]);
    }
}
