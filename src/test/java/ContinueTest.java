/*
 * Saves from the village system entry with gold 1234 and three of item 7, changes the gold,
 * returns to the title and continues. Both values must be restored and the shop must open. It then
 * cuts record 1 of the record store "data" to 40 bytes and expects continue to lead back to the
 * title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ContinueTest extends GameTest {

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        newGameToVillage();
        GameCanvas.gold = 1234;
        GameCanvas.itemCounts[7] = 3;
        village(3);
        press(LEFT_SOFT);
        waitFor("the save banner to go", () -> !GameCanvas.flags[35]);
        // Gold is changed after the save, so 1234 after continuing can only come from the record.
        GameCanvas.gold = 5;
        systemToTitle();
        // Title choice 0 is continue.
        while (GameCanvas.choices[0] != 0) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
        waitForVillage();
        assertEquals(1234, GameCanvas.gold);
        assertEquals(3, GameCanvas.itemCounts[7]);
        village(0);
        assertEquals(1, GameCanvas.villageState);

        // A record cut short is not played on: continue leads back to the title.
        press(RIGHT_SOFT);
        // Right soft leaves the shop; entry 3 opens the system menu that systemToTitle expects.
        village(3);
        systemToTitle();
        RecordStore store = RecordStore.openRecordStore("data", false);
        // Rewrites record 1 with only its first 40 bytes.
        store.setRecord(1, store.getRecord(1), 0, 40);
        store.closeRecordStore();
        while (GameCanvas.choices[0] != 0) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
        // Waits for flags[31] to clear too, the same flag press() waits on, so the title is
        // settled before the test ends.
        waitFor("the title again", () -> GameCanvas.screenState == 2 && !GameCanvas.flags[31]);
    }
}
