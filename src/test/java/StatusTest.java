/*
 * Opens the status panel from the field menu in stage 1 and checks that setting heroStats[11] to
 * 16 changes the drawn playfield. RIGHT_SOFT closes the panel, clearing flags[23] and the field
 * menu state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class StatusTest extends GameTest {

    @Test
    public void statusShowsThePlayersPanelWithItsSkillMarks() throws Exception {
        newGameToVillage();
        enterStage(1);
        fieldMenu(2);
        assertEquals(3, GameCanvas.fieldMenuState);
        assertTrue(GameCanvas.flags[23]);
        // The snapshot is taken before the stat changes, so any difference comes from the redraw
        // reacting to it.
        int[] unlit = playfield();
        GameCanvas.heroStats[11] = 16;
        assertFalse("the marks light up", Arrays.equals(unlit, playfield()));
        press(RIGHT_SOFT);
        assertEquals(0, GameCanvas.fieldMenuState);
        assertFalse(GameCanvas.flags[23]);
    }
}
