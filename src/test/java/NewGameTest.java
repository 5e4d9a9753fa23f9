/*
 * Plays the opening twice. Answering the elder with the first choice gives subState 1 and advice
 * of more than one page before the village. Answering with the second (one right) gives subState 2
 * and the village after one press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTest {

    /**
     * Starts a new game (screen 5) and confirms pages until flags[34] marks the question; at least
     * one page must come first.
     */
    static void toQuestion() throws InterruptedException {
        press(LEFT_SOFT);
        assertEquals(5, GameCanvas.screenState);
        int pages = 1;
        while (!GameCanvas.flags[34]) {
            press(LEFT_SOFT);
            pages++;
        }
        assertTrue(pages > 1);
    }

    @Test
    public void theEldersAdviceOrHisAnswerThenTheVillage() throws Exception {
        toQuestion();
        press(LEFT_SOFT);
        assertEquals(1, GameCanvas.subState);
        // The first line is kept so the next page can be seen to differ.
        String firstPage = GameCanvas.dialogLines[0];
        press(LEFT_SOFT);
        assertTrue("the advice goes on", !firstPage.equals(GameCanvas.dialogLines[0]));
        while (GameCanvas.screenState == 5) {
            press(LEFT_SOFT);
        }
        assertEquals(6, GameCanvas.screenState);

        // Goes back to the title through the village's system entry for the second answer.
        village(3);
        systemToTitle();
        toQuestion();
        press(RIGHT);
        press(LEFT_SOFT);
        assertEquals(2, GameCanvas.subState);
        press(LEFT_SOFT);
        assertEquals(6, GameCanvas.screenState);
    }
}
