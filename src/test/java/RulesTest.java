/*
 * Calls GameCanvas's maze builder, script reader and damage formula directly on a canvas made with
 * null arguments, so no game thread runs. The maze and damage checks repeat over many runs to
 * cover their random results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The rules the jobs rest on, called on a GameCanvas whose game thread is not started. */
public class RulesTest {

    /**
     * One canvas serves every test; the statics each check reads, such as flags and dialogLines,
     * are reset before use.
     */
    static GameCanvas game;

    @BeforeClass
    public static void makeTheCanvas() {
        // Headless is started without a MIDlet, which lets the canvas be built with no game
        // running.
        Headless.main(new String[0]);
        game = new GameCanvas(null, null);
    }

    @Test
    public void aMazeHasItsBorderWallsOnBothSidesAndOneExitAwayFromTheStart() {
        for (int run = 0; run < 200; run++) {
            // Widths cycle through 2 to 12 with run % 6, heights with run / 6 % 6: run 13 gives
            // width 4 and height 6.
            int width = 2 + 2 * (run % 6);
            int height = 2 + 2 * (run / 6 % 6);
            short[] cells = game.generateMaze(width, height);
            int exits = 0;
            for (int i = 0; i < cells.length; i++) {
                int row = i / width;
                int column = i % width;
                // Bits 1, 2, 4 and 8 are the top, right, bottom and left walls; each border cell
                // must carry its outer wall.
                assertTrue(row > 0 || (cells[i] & 1) != 0);
                assertTrue(column < width - 1 || (cells[i] & 2) != 0);
                assertTrue(row < height - 1 || (cells[i] & 4) != 0);
                assertTrue(column > 0 || (cells[i] & 8) != 0);
                // A shared wall must be set on both cells or on neither.
                if (column < width - 1) {
                    assertEquals((cells[i] & 2) != 0, (cells[i + 1] & 8) != 0);
                }
                if (row < height - 1) {
                    assertEquals((cells[i] & 4) != 0, (cells[i + width] & 1) != 0);
                }
                // A new maze has none of bits 0x10, 0x20, 0x80 or 0xF00; the exit bit 0x40 is
                // counted instead.
                assertEquals(0, cells[i] & 0xFB0);
                exits += (cells[i] & 0x40) != 0 ? 1 : 0;
            }
            assertEquals(1, exits);
            // The start cell is neither the exit nor a pickup.
            assertEquals(0, cells[0] & 0x3040);
        }
    }

    @Test
    public void everyScriptReadsInPagesOfTwoLinesToItsPlus() {
        // Records 0 to 17.
        for (int record = 0; record < 18; record++) {
            game.loadText(record);
            /**
             * flags[34] is cleared so the loop runs until this record sets its own end flag.
             */
            GameCanvas.flags[34] = false;
            int pages = 0;
            while (!GameCanvas.flags[34]) {
                GameCanvas.dialogLines[0] = GameCanvas.dialogLines[1] = null;
                game.parseScript();
                // The bound of 40 pages stops a script that never sets its end flag.
                assertTrue("record " + record, GameCanvas.dialogLines[1] != null && ++pages < 40);
            }
            assertTrue("record " + record + " has two pages", pages >= 2);
        }
        game.loadText(10);
        game.parseScript();
        assertFalse("the door's script is the player's: the dungeon has no face 1", GameCanvas.dialogOpen);
    }

    @Test
    public void aBlowIsBlockedBelowOneAndOtherwiseStrikesWithinATenthEachWay() {
        for (int run = 0; run < 100; run++) {
            // Both flags are cleared each run, so flags[3] can only have been set by the call
            // below.
            GameCanvas.flags[3] = GameCanvas.flags[4] = false;
            // A first argument of 0 against a second of 5 is blocked with -1. Then 10 against 0
            // must land between 8 and 11. A seventh argument of 1 lifts the range to 10 to 15: 11
            // raised by 30% is 14.3.
            assertEquals(-1, game.calcDamage(0, 5, 100, 0, 0, 1000, 0, 0, 0, 0));
            assertTrue(GameCanvas.flags[3]);
            int damage = game.calcDamage(10, 0, 100, 0, 0, 1000, 0, 0, 0, 0);
            assertTrue(damage >= 8 && damage <= 11);
            damage = game.calcDamage(10, 0, 100, 0, 0, 1000, 1, 0, 0, 0);
            assertTrue("a power bonus is 30%", damage >= 10 && damage <= 15);
        }
    }
}
