/*
 * Opens the report (state 6). For each of five counts it sets a value and checks that the line at
 * panelY + 19 + 15 * i changes; the fifth, i = 4, is at panelY + 79. Right soft returns to state
 * 0.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class ReportTest extends GameTest {

    @Test
    public void theReportShowsAreaDefeatedCapturedEscapedAndMergedCounts() throws Exception {
        newGameToVillage();
        village(4);
        assertEquals(6, GameCanvas.villageState);
        Runnable[] counts = {() -> GameCanvas.areaReached = 37, () -> GameCanvas.defeatCount = 58,
                () -> GameCanvas.captureCount = 1001, () -> GameCanvas.escapeCount = 6, () -> GameCanvas.mergeCount = 9};
        for (int i = 0; i < counts.length; i++) {
            int y = GameCanvas.panelY + 19 + 15 * i;
            // screenLine sleeps 300 ms first, so the line before and after the change come from
            // different frames.
            int[] before = screenLine(y);
            counts[i].run();
            assertFalse("count " + i + " is drawn", Arrays.equals(before, screenLine(y)));
        }
        press(RIGHT_SOFT);
        assertEquals(0, GameCanvas.villageState);
    }
}
