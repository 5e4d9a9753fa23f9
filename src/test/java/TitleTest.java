/*
 * Checks that the title menu skips option 0 until a save exists. LEFT from 1 wraps to 4 and RIGHT
 * returns to 1. After saving in the village and returning to the title, the same two presses land
 * on 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameTest {

    @Test
    public void continueIsOfferedOnlyOnceAGameIsSaved() throws Exception {
        press(LEFT);
        assertEquals(4, GameCanvas.choices[0]);
        press(RIGHT);
        assertEquals("no save: continue is skipped", 1, GameCanvas.choices[0]);

        newGameToVillage();
        village(3);
        press(LEFT_SOFT);
        waitFor("the save banner to go", () -> !GameCanvas.flags[35]);
        systemToTitle();
        press(LEFT);
        press(RIGHT);
        assertEquals(0, GameCanvas.choices[0]);
    }
}
