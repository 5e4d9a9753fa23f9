/*
 * From a stage-1 dungeon, field-menu entry 3 opens state 4, and left soft returns to the title
 * with actionState back at 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DungeonSystemTest extends GameTest {

    @Test
    public void systemGoesBackToTheTitle() throws Exception {
        newGameToVillage();
        enterStage(1);
        fieldMenu(3);
        assertEquals(4, GameCanvas.fieldMenuState);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.screenState == 2);
        assertEquals(0, GameCanvas.actionState);
    }
}
