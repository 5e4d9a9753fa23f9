/*
 * Walks to the boss cell of stages 5, 10, 15 and 20, whose script record must be stage / 5, and
 * checks the boss's name. The stage-5 boss is beaten and its cell must gain bit 0x20. The others
 * are fled, which must move the player to a given cell and leave 0x20 clear. homeByItem returns to
 * the village between fights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest extends GameTest {

    /** Walks down column 0 for rows, then east for columns, onto the boss's cell and through its record. */
    static void meet(int stage, int rows, int columns) throws InterruptedException {
        enterStage(stage);
        for (int cell = 0; cell < GameCanvas.mapData.length; cell++) {
            // Clears bits 0x3000, which PickupTest shows mark item cells, so no pickup interrupts
            // the walk.
            GameCanvas.mapData[cell] &= ~0x3000;
        }
        press(UP, rows);
        press(LEFT);
        press(UP, columns);
        // Stepping onto the boss cell opens script state 4; left soft is pressed until it gives
        // way to the battle state 3.
        assertEquals(4, GameCanvas.actionState);
        assertEquals(stage / 5, GameCanvas.dialogIndex);
        while (GameCanvas.actionState == 4) {
            press(LEFT_SOFT);
        }
        assertEquals(3, GameCanvas.actionState);
        // stage / 5 - 1 indexes bossNames from 0: stage 5 gives 0, stage 20 gives 3.
        assertEquals(GameCanvas.bossNames[stage / 5 - 1], GameCanvas.monsterName);
        press(LEFT_SOFT);
        // 9999 HP keeps the boss from ending the battle while escapes keep failing.
        GameCanvas.heroBattleStats[3] = GameCanvas.heroBattleStats[4] = 9999;
    }

    /** Runs until the escape succeeds; the forced step leaves the boss's cell. */
    static void flee(int stage, int rows, int columns, int stepTo) throws InterruptedException {
        meet(stage, rows, columns);
        // The boss cell is kept so the check afterward can read its 0x20 bit after the forced step
        // has moved the player.
        int cell = GameCanvas.playerCell;
        // Each failed run gives the boss its turn and brings the menu back; the loop ends only
        // when the battle state 3 is left.
        while (GameCanvas.actionState == 3) {
            command(4);
            toMenu();
        }
        assertEquals(stepTo, GameCanvas.playerCell);
        assertEquals(0, GameCanvas.mapData[cell] & 0x20);
        homeByItem();
    }

    @Test
    public void eachBossAfterItsRecordBeatenTheCellIsDoneFledAForcedStep() throws Exception {
        newGameToVillage();
        meet(5, 1, 6);
        strikeDown();
        while (GameCanvas.actionState == 3) {
            press(LEFT_SOFT);
        }
        // Stage 5 is 8 cells wide: one row down reaches cell 8, and six east reach 14, the boss
        // cell met by meet(5, 1, 6).
        assertTrue("beaten, the cell is done", (GameCanvas.mapData[14] & 0x20) != 0);
        homeByItem();

        // Each escape must land on the given cell, such as 51 for stage 10.
        flee(10, 6, 4, 51);
        flee(15, 4, 6, 46);
        flee(20, 7, 7, 62);
    }
}
