/*
 * The title menu starts on option 1 in screen state 2. RIGHT moves to 2. The second LEFT wraps
 * from 1 to 4, because option 0 is skipped while no save exists.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void titleMenuIsUpAndLeftRightChangeTheOption() throws Exception {
        assertEquals(2, GameCanvas.screenState);
        assertEquals(1, GameCanvas.choices[0]);
        press(RIGHT);
        assertEquals(2, GameCanvas.choices[0]);
        press(LEFT);
        press(LEFT);
        assertEquals(4, GameCanvas.choices[0]);
    }
}
