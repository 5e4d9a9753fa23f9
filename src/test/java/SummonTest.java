/*
 * In battle, command 2 summons party monster 0 onto the hero. With MP one short, flags[8] refuses.
 * With 100 MP it costs monster[2] and adds half of the monster's stats 5 and 8 to the hero, so a
 * 30 adds 15. A second summon while possessed raises flags[13].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SummonTest extends GameTest {

    @Test
    public void aPartyMonsterPossessesThePlayerForItsMp() throws Exception {
        newGameToVillage();
        enterStage(2);
        encounter();
        GameCanvas.enemyStats[5] = 0;
        short[] monster = GameCanvas.partyStats[0];
        // One below the monster's cost is the largest MP that must still be refused.
        GameCanvas.heroBattleStats[2] = (short) (monster[2] - 1);
        command(2);
        assertEquals(3, GameCanvas.battleState);
        press(LEFT_SOFT);
        assertTrue("魔法值不够", GameCanvas.flags[8]);
        press(LEFT_SOFT);

        GameCanvas.heroBattleStats[2] = 100;
        short[] before = GameCanvas.heroBattleStats.clone();
        press(LEFT_SOFT, 2);
        assertEquals(100 - monster[2], GameCanvas.heroBattleStats[2]);
        assertEquals(before[5] + monster[5] / 2, GameCanvas.heroBattleStats[5]);
        assertEquals(before[8] + monster[8] / 2, GameCanvas.heroBattleStats[8]);
        assertTrue(GameCanvas.memberRecruited[0]);
        toMenu();

        // Filling slot 1 with a named copy gives a second monster, so the refusal comes from the
        // possession already in place and not from an empty slot.
        GameCanvas.partyStats[1] = monster.clone();
        GameCanvas.partyNames[1] = "x";
        command(2);
        press(LEFT_SOFT);
        assertTrue("已经召唤 附身着", GameCanvas.flags[13]);
    }
}
