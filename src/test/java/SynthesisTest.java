/*
 * Drives the field menu's synthesis screen through three paths: merging two party monsters,
 * refusing a lone monster, and merging a monster with an item. After a merge, slot 0 holds the
 * result, slot 1 is emptied and mergeCount counts it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SynthesisTest extends GameTest {

    /**
     * The row is cloned, so the later write to partyStats[1][1] does not alter enemyTable's row
     * for monster 8.
     */
    static void join(int slot, int monster) {
        GameCanvas.partyNames[slot] = GameCanvas.enemyNames[monster];
        GameCanvas.partyStats[slot] = GameCanvas.enemyTable[monster].clone();
    }

    @Test
    public void monsterByMonsterMonsterByItemAndOneMonsterAlone() throws Exception {
        newGameToVillage();
        join(0, 3);
        join(1, 8);
        GameCanvas.partyStats[1][1] = 9;
        enterStage(2);
        fieldMenu(1);
        assertEquals(2, GameCanvas.fieldMenuState);
        press(LEFT_SOFT, 3);
        assertEquals("the target is picked", 3, GameCanvas.synthesisState);
        press(LEFT_SOFT, 2);
        assertTrue(GameCanvas.flags[21]);
        press(LEFT_SOFT);
        assertEquals(8, GameCanvas.synthesisState);
        assertEquals("吞食灵", GameCanvas.partyNames[0]);
        // The whole result row is compared, so a change to the merge rule or to the monster tables
        // breaks this line.
        assertArrayEquals(new short[] {1, 7, 31, 62, 62, 20, 8, 20, 9, 0, 4}, GameCanvas.partyStats[0]);
        assertEquals("", GameCanvas.partyNames[1]);
        assertEquals(0, GameCanvas.partyStats[1][1]);
        press(LEFT_SOFT);
        assertEquals(0, GameCanvas.synthesisState);
        assertEquals(1, GameCanvas.mergeCount);

        // With slot 1 now empty only one monster is left, so the same option is refused with
        // flags[8].
        press(LEFT_SOFT);
        assertTrue("魔物只有1个 不能合成", GameCanvas.flags[8]);
        press(LEFT_SOFT);
        assertEquals(0, GameCanvas.synthesisState);

        // One of item 12 is enough for the item path. The merge uses it up and raises slot 0's
        // stat 5 from 20 to 21.
        GameCanvas.itemCounts[12] = 1;
        press(DOWN);
        assertEquals(1, GameCanvas.choices[4]);
        press(LEFT_SOFT, 4);
        assertEquals(5, GameCanvas.synthesisState);
        press(DOWN, 5);
        press(LEFT_SOFT);
        press(LEFT);
        press(LEFT_SOFT);
        assertEquals(8, GameCanvas.synthesisState);
        assertEquals("石榴石 raises power", 21, GameCanvas.partyStats[0][5]);
        assertEquals(0, GameCanvas.itemCounts[12]);
    }
}
