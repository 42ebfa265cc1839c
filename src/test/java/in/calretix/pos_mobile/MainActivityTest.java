/*
 * Starts MainActivity with nothing set up: the adapter reports off and no USB devices are listed.
 * Neither reply is notImplemented, so both channels reach their handlers.
 */
package in.calretix.pos_mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startJoinsBothChannelsToTheirHandlers() throws Exception {
        Harness dart = new Harness();
        assertEquals("success false", dart.call(Harness.BT, "isEnabled"));
        assertEquals("success []", dart.call(Harness.USB, "usbDevices"));
    }
}
