/*
 * Starts the real MIDlet in a headless emulator after the trial counter has recorded 50 launches,
 * and checks that the game stays on the trial notice: a Form is current and screen state stays 1.
 * The class does not extend GameTest and starts the emulator itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fourthpass.billing.midp.TrialOnLaunches;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class TrialTest {

    @Test
    public void usedUpLaunchesLeaveTheGameUnstarted() throws Exception {
        // The emulator's own launcher comes up first, so the record store is there to count in.
        Headless.main(new String[0]);
        // Fifty counted launches is well past the limit of ten in TrialOnLaunches.
        for (int i = 0; i < 50; i++) {
            TrialOnLaunches.setIsCheckedExpiration();
        }
        // The store manager from the launcher run is kept and put back after initParams, so the
        // MIDlet counts the same records added above.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager store = emulator.getRecordStoreManager();
        emulator.initParams(new ArrayList<String>(Arrays.asList("--appclassloader", "system", "wiz3d")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);

        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof wiz3d);
        // Four seconds gives the MIDlet's start-up check time to run before the display is read.
        Thread.sleep(4000);
        assertTrue(GameTest.current() instanceof Form);
        assertEquals(1, GameCanvas.screenState);
    }
}
