/*
 * Moves the title choice to 4 (one left from 0) and confirms. After 700 ms one display pixel must
 * equal the same pixel of /cp.png, and the MIDlet must then stop being a wiz3d.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

public class ExitTest extends GameTest {

    /**
     * Reads the single ARGB pixel at x 10, y 10.
     */
    static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        return rgb[0];
    }

    @Test
    public void exitShowsCpPngThenDestroysTheMidlet() throws Exception {
        press(LEFT);
        assertEquals(4, GameCanvas.choices[0]);
        // The key is sent directly because press() would wait for it to be handled and for two
        // more frames, while this key ends the MIDlet.
        display().keyPressed(LEFT_SOFT);
        display().keyReleased(LEFT_SOFT);
        Thread.sleep(700);
        assertEquals(pixel(Image.createImage("/cp.png")),
                pixel(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()));
        waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof wiz3d));
    }
}
