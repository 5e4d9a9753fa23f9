/*
 * Runs the battle escape command over repeated encounters in stage 2 until both outcomes have
 * happened. A successful escape returns action state to 0 and adds one to escapeCount. A failed
 * one lets the enemy strike. The loop stops after 40 tries, so bad luck ends in a failed assertion
 * rather than a hang.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest extends GameTest {

    @Test
    public void theEscapeSucceedsOrFailsAndTheMonsterStrikes() throws Exception {
        newGameToVillage();
        enterStage(2);
        boolean escaped = false;
        boolean struck = false;
        for (int tries = 0; tries < 40 && !(escaped && struck); tries++) {
            if (GameCanvas.actionState == 0) {
                encounter();
            }
            // Both slots are reset to 999 on every try, so the later "< 999" check has a known
            // starting value.
            GameCanvas.heroBattleStats[3] = GameCanvas.heroBattleStats[4] = 999;
            GameCanvas.enemyStats[7] = 200;
            int ran = GameCanvas.escapeCount;
            command(4);
            assertEquals(5, GameCanvas.battleState);
            press(LEFT_SOFT);
            if (GameCanvas.actionState == 0) {
                escaped = true;
                assertEquals(ran + 1, GameCanvas.escapeCount);
            } else {
                // A failed escape leaves the battle running, so flags[1] is awaited before HP is
                // read; toMenu then readies the next try.
                waitFor("the monster's blow", () -> GameCanvas.flags[1]);
                assertTrue(GameCanvas.heroBattleStats[3] < 999);
                struck = true;
                toMenu();
            }
        }
        assertTrue(escaped && struck);
    }
}
