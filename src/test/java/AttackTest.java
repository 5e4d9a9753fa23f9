/*
 * Plays one round of a stage-2 battle. With both sides at 999 HP, the player's attack must lower
 * the monster's HP by exactly lastDamage. The monster's turn must then lower the player's HP by
 * its damage, or leave it when that damage is not positive, and the battle menu must come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest extends GameTest {

    @Test
    public void thePlayersBlowThenTheMonsters() throws Exception {
        newGameToVillage();
        enterStage(2);
        encounter();
        // Both sides get 999 for stats 3 and 4, so neither blow can end the battle and every HP
        // check is a plain subtraction from 999.
        GameCanvas.enemyStats[3] = GameCanvas.enemyStats[4] = 999;
        GameCanvas.heroBattleStats[3] = GameCanvas.heroBattleStats[4] = 999;
        GameCanvas.heroBattleStats[5] = 30;
        GameCanvas.heroBattleStats[7] = 200;
        GameCanvas.enemyStats[7] = 0;
        command(1);
        assertTrue(GameCanvas.flags[1]);
        assertTrue(GameCanvas.lastDamage > 0);
        assertEquals(999 - GameCanvas.lastDamage, GameCanvas.enemyStats[3]);
        // Confirms messages until flags[12] is set, the flag the battle-items test reads as the
        // monster's turn.
        while (!GameCanvas.flags[12]) {
            press(LEFT_SOFT);
        }
        waitFor("the monster's blow", () -> GameCanvas.flags[1]);
        // lastDamage can be negative (calcDamage returns -1 for a block), so Math.max clamps it:
        // -1 gives 999 - 0 = 999.
        assertEquals("a hit, or a miss or block", 999 - Math.max(GameCanvas.lastDamage, 0), GameCanvas.heroBattleStats[3]);
        toMenu();
        assertEquals(1, GameCanvas.battleState);
        assertEquals(3, GameCanvas.actionState);
    }
}
