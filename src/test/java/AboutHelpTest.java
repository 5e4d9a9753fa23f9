/*
 * Opens the title menu's about and help entries and checks the screen state each one shows, and
 * that right soft returns to the title state 2. For help, it also checks that the scroll counter
 * follows the down and up presses.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutHelpTest extends GameTest {

    /**
     * Presses right until the title's first choice equals the wanted option, then confirms with
     * left soft; if the option is never reached, the press limit in GameTest ends the loop.
     */
    static void title(int option) throws InterruptedException {
        while (GameCanvas.choices[0] != option) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
    }

    @Test
    public void aboutShowsTheContactScreenUntilRightSoft() throws Exception {
        title(2);
        assertEquals(9, GameCanvas.screenState);
        press(RIGHT_SOFT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void helpScrollsWithUpAndDownUntilRightSoft() throws Exception {
        title(3);
        assertEquals(10, GameCanvas.screenState);
        press(DOWN, 3);
        press(UP);
        // Three downs and one up leave the scroll at 2.
        assertEquals(2, ((GameCanvas) current()).helpScroll);
        press(RIGHT_SOFT);
        assertEquals(2, GameCanvas.screenState);
    }
}
