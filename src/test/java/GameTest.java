import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts wiz3d once in MicroEmulator's Headless device, as the phone does, and plays it by key
 * codes. GameCanvas keeps its state in statics, so each test class runs in a JVM of its own.
 */
public abstract class GameTest {

    static int presses;

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "wiz3d"});
        waitFor("the title menu", () -> GameCanvas.screenState == 2);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** One text line of the phone's screen, from y down, as drawn by the last frame. */
    static int[] screenLine(int y) throws InterruptedException {
        return screen(y, GameCanvas.lineHeight);
    }

    static int[] screen(int y, int height) throws InterruptedException {
        Thread.sleep(300);
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[screen.getWidth() * height];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, y, screen.getWidth(), height);
        return rgb;
    }

    static int[] playfield() throws InterruptedException {
        return screen(GameCanvas.panelY, GameCanvas.panelHeight);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, then waits until a frame has handled it. */
    static void press(int code) throws InterruptedException {
        assertTrue("a loop of key presses that never ends", ++presses < 2000);
        int index = code == LEFT_SOFT ? 17 : code == RIGHT_SOFT ? 18 : code == UP ? 13
                : code == DOWN ? 15 : code == LEFT ? 12 : 14;
        waitFor("the wipe to end", () -> !GameCanvas.flags[26] && !GameCanvas.flags[31] && !GameCanvas.flags[32]);
        display().keyPressed(code);
        waitFor("the key to arrive", () -> GameCanvas.keysHeld[index] || GameCanvas.keyPressed[index]);
        display().keyReleased(code);
        waitFor("the key to be handled", () -> !GameCanvas.keysHeld[index] && !GameCanvas.keyPressed[index]);
        // The frame that handled the key may still be ending: a whole frame after it is waited for.
        int frame = GameCanvas.blinkCounter;
        waitFor("the next frame", () -> GameCanvas.blinkCounter - frame >= 2);
    }

    /** From the title: a new game, "no" to the elder's question, and on to the village menu. */
    static void newGameToVillage() throws InterruptedException {
        press(LEFT_SOFT);
        while (!GameCanvas.flags[34]) {
            press(LEFT_SOFT);
        }
        press(RIGHT);
        press(LEFT_SOFT, 2);
        waitForVillage();
    }

    static void waitForVillage() throws InterruptedException {
        waitFor("the village", () -> GameCanvas.screenState == 6 && !GameCanvas.flags[26]);
    }

    /** In the village's system menu: the entry back to the title. */
    static void systemToTitle() throws InterruptedException {
        press(DOWN, 2);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.screenState == 2);
    }

    /** Picks an entry of the village menu: 0 shop, 1 rest, 2 elder, 3 system, 4 report, 5 ruins. */
    static void village(int entry) throws InterruptedException {
        while (GameCanvas.choices[5] != entry) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
    }

    /** From the village: the ruins' stage select, on to the stage, with monsters kept away. */
    static void enterStage(int stage) throws InterruptedException {
        GameCanvas.areaReached = 50;
        village(5);
        while (GameCanvas.choices[6] != stage) {
            press(GameCanvas.choices[6] < stage ? RIGHT : LEFT);
        }
        press(LEFT_SOFT);
        waitFor("the dungeon", () -> GameCanvas.screenState == 3 && !GameCanvas.flags[26] && !GameCanvas.flags[31]);
        GameCanvas.safeSteps = 9999;
    }

    /** In the dungeon: the field menu's entry, 0 items, 1 synthesis, 2 status, 3 system. */
    static void fieldMenu(int entry) throws InterruptedException {
        press(LEFT_SOFT);
        if (GameCanvas.fieldMenuState != 0) {
            press(RIGHT_SOFT);
        }
        while (GameCanvas.choices[1] != entry) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
    }

    /** In the dungeon: a monster appears, and its message is confirmed away. */
    static void encounter() throws InterruptedException {
        GameCanvas.encounterMeter = 100;
        waitFor("a monster", () -> GameCanvas.actionState == 3);
        press(LEFT_SOFT);
        assertEquals(1, GameCanvas.battleState);
    }

    /** In the dungeon: item 1, 薄雾辉玉, takes the player home to the village. */
    static void homeByItem() throws InterruptedException {
        GameCanvas.itemCounts[1] = 1;
        press(LEFT_SOFT);
        press(DOWN);
        press(LEFT_SOFT, 2);
        waitForVillage();
    }

    /** In battle: a blow that cannot miss on a monster left with 1 HP. */
    static void strikeDown() throws InterruptedException {
        GameCanvas.enemyStats[3] = 1;
        GameCanvas.heroBattleStats[5] = 999;
        GameCanvas.heroBattleStats[7] = 200;
        command(1);
    }

    /** In battle: the command, 0 item, 1 attack, 2 summon, 3 investigate, 4 run. */
    static void command(int choice) throws InterruptedException {
        while (GameCanvas.choices[2] != choice) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
    }

    /** In battle: confirms messages until the battle menu is back or the battle is over. */
    static void toMenu() throws InterruptedException {
        do {
            press(LEFT_SOFT);
        } while (GameCanvas.actionState == 3 && GameCanvas.screenState == 3
                && !(GameCanvas.battleState == 1 && !GameCanvas.flags[12] && !GameCanvas.flags[11]));
    }

    static void press(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }
}
