/*
 * At stage 50, walks onto the last boss cell, reads record 6, and beats bossNames[4] with one sure
 * blow. It then expects ending screen 8 with record 7. Once subState leaves 0, exitCode is set to
 * 255 and a raw right soft must end the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LastBossTest extends GameTest {

    @Test
    public void recordSeventeenTheThanksAndRightSoftEnds() throws Exception {
        newGameToVillage();
        enterStage(50);
        press(UP);
        press(LEFT);
        press(UP, 3);
        assertEquals(6, GameCanvas.dialogIndex);
        while (GameCanvas.actionState == 4) {
            press(LEFT_SOFT);
        }
        assertEquals(GameCanvas.bossNames[4], GameCanvas.monsterName);
        press(LEFT_SOFT);
        strikeDown();
        while (GameCanvas.screenState == 3) {
            press(LEFT_SOFT);
        }
        assertEquals(8, GameCanvas.screenState);
        assertEquals(7, GameCanvas.dialogIndex);
        // Confirms pages while subState stays 0.
        while (GameCanvas.subState == 0) {
            press(LEFT_SOFT);
        }
        GameCanvas.exitCode = 255;
        waitFor("the wipe to end", () -> !GameCanvas.flags[26]);
        // The key is sent without press(), which would wait for frames after a key that ends the
        // MIDlet.
        display().keyPressed(RIGHT_SOFT);
        display().keyReleased(RIGHT_SOFT);
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof wiz3d));
    }
}
