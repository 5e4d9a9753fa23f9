/*
 * Heals with a battle item in one stage-2 battle, then captures with seal(). The first capture
 * fills party slot 1. After slots 2 to 4 are filled through SynthesisTest.join, a second capture
 * must ask which monster to release, and the chosen slot 2 must take the new monster.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleItemsTest extends GameTest {

    /** A seal tube that cannot fail: the monster weak, the player far above it, the strongest tube. */
    static void seal() throws InterruptedException {
        GameCanvas.enemyStats[3] = 1;
        GameCanvas.heroBattleStats[1] = 99;
        GameCanvas.itemCounts[4] = 9;
        command(0);
        press(DOWN, 3);
        press(LEFT_SOFT, 2);
        // Battle state 8 with flags[18] is what a capture sets; the last left soft confirms that
        // message away.
        assertEquals(8, GameCanvas.battleState);
        assertTrue("封入到魔筒里", GameCanvas.flags[18]);
        press(LEFT_SOFT);
    }

    @Test
    public void aPotionHealsAndASealTubeCapturesReleasingOneOfFive() throws Exception {
        newGameToVillage();
        enterStage(2);
        encounter();
        GameCanvas.heroBattleStats[3] = 1;
        GameCanvas.heroBattleStats[4] = 999;
        GameCanvas.enemyStats[5] = 0;
        command(0);
        press(DOWN, 3);
        press(LEFT_SOFT, 3);
        // From 1 HP an 80-point heal gives 81; a maximum of 999 keeps the heal from being capped.
        assertEquals("回复药１ heals 80", 81, GameCanvas.heroBattleStats[3]);
        assertTrue("then the monster's turn", GameCanvas.flags[12]);
        // Runs through the monster's turn so the seal below starts from the battle menu.
        toMenu();

        seal();
        assertEquals(0, GameCanvas.actionState);
        // The first capture lands in slot 1, and that slot's stat 3 takes the monster's
        // enemyStats[4].
        assertEquals(GameCanvas.monsterName, GameCanvas.partyNames[1]);
        assertEquals(GameCanvas.enemyStats[4], GameCanvas.partyStats[1][3]);
        assertEquals(1, GameCanvas.captureCount);

        // Fills slots 2, 3 and 4 so the next capture finds five held.
        for (int slot = 2; slot < 5; slot++) {
            SynthesisTest.join(slot, slot);
        }
        encounter();
        seal();
        assertTrue("five held: choose one to release", GameCanvas.flags[20]);
        // Left soft dismisses the prompt, two rights move to the slot to release, and two left
        // softs confirm it.
        press(LEFT_SOFT);
        press(RIGHT, 2);
        press(LEFT_SOFT, 2);
        assertEquals(0, GameCanvas.actionState);
        assertEquals(GameCanvas.monsterName, GameCanvas.partyNames[2]);
        // Slot 3 still holds what join put there, so only the chosen slot was replaced.
        assertEquals(GameCanvas.enemyNames[3], GameCanvas.partyNames[3]);
        assertEquals(2, GameCanvas.captureCount);
    }
}
