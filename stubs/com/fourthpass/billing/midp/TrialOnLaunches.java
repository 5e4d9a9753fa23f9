// Stand-in for com.fourthpass.billing.midp.TrialOnLaunches, a billing library's trial counter that
// no registry serves. Each counted launch adds one record to a record store; once LAUNCH_LIMIT
// launches are counted, the trial is over and a plain notice takes the screen. Nothing here
// buys the game: no key, setting or start passes the check.
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialOnLaunches {

    static final String STORE_NAME = "trialLaunches";
    static final int LAUNCH_LIMIT = 10;

    /** True when the trial is over; the notice is then on the screen. */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        if (countedLaunches() < LAUNCH_LIMIT) {
            return false;
        }
        Form notice = new Form("wiz3d");
        notice.append("\u8bd5\u7528\u671f\u5df2\u7ed3\u675f\u3002");
        Display.getDisplay(midlet).setCurrent(notice);
        return true;
    }

    /** Counts this launch. */
    public static void setIsCheckedExpiration() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                store.addRecord(new byte[] {1}, 0, 1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    private static int countedLaunches() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                return store.getNumRecords();
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // A store that cannot be read counts as used up.
            return LAUNCH_LIMIT;
        }
    }
}
