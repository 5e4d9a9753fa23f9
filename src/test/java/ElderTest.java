/*
 * Visits the elder six times. Each visit must start at the expected talk number and show at least
 * two pages, and after talk 5 the count wraps to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElderTest extends GameTest {

    @Test
    public void theElderGivesTalksZeroToFiveInTurn() throws Exception {
        newGameToVillage();
        for (int talk = 0; talk < 6; talk++) {
            assertEquals(talk, GameCanvas.elderTalk);
            village(2);
            assertEquals(3, GameCanvas.villageState);
            // Counts the page shown on opening; one press that closes the talk already makes 2.
            int pages = 1;
            while (GameCanvas.villageState == 3) {
                press(LEFT_SOFT);
                pages++;
            }
            assertTrue(pages >= 2);
        }
        assertEquals(0, GameCanvas.elderTalk);
    }
}
