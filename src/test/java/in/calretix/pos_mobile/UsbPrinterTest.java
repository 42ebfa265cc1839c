/*
 * Checks the USB channel against Robolectric's USB manager, recorded through
 * Harness.RecordingUsbManager so a test can read the bytes sent over the connection the app opened
 * last. Devices are attached with or without permission. With permission, usbConnect answers at
 * once; without it, the test starts the call with send and answers Android's permission request
 * through Harness. BulkOutComparator is also sorted directly to pin down its order.
 */
package in.calretix.pos_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingUsbManager.class)
public class UsbPrinterTest {
    private Harness dart;
    private ShadowUsbManager usb;

    @Before
    public void start() {
        dart = new Harness();
        usb = shadowOf((UsbManager) dart.activity.getSystemService(Context.USB_SERVICE));
    }

    private static UsbDevice printer(String name, int productId, String manufacturer, String product) {
        // Every device gets the same vendor and one class-7 interface whose only endpoint is bulk
        // OUT at 0x01.
        return Harness.usbDevice(name, 0x0416, productId, manufacturer, product, Harness.usbInterface(0, 7, 0x01));
    }

    @Test
    public void usbDevicesListsBulkOutDevicesWithNameFallbacks() throws Exception {
        // Names fall back from product to manufacturer and then to the fixed text "USB printer",
        // as the three devices below show.
        usb.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/001", 0x5011, "Winbond", "POS58"), true);
        usb.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/002", 0x5012, "Winbond", null), true);
        usb.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/003", 0x5013, null, null), true);
        // A bulk-IN endpoint only: not a printer.
        usb.addOrUpdateUsbDevice(Harness.usbDevice("/dev/bus/usb/001/004", 0x046d, 0xc077, "Logi", "Mouse",
                Harness.usbInterface(0, 3, 0x81)), true);
        String reply = dart.call(Harness.USB, "usbDevices");
        // Addresses are vendor:product in lowercase four-digit hex, so 0x0416 and 0x5011 read as
        // 0416:5011.
        assertTrue(reply.contains("{name=POS58, address=0416:5011}"));
        assertTrue(reply.contains("{name=Winbond, address=0416:5012}"));
        assertTrue(reply.contains("{name=USB printer, address=0416:5013}"));
        // Only devices with a bulk-OUT endpoint are listed, so the mouse is absent.
        assertFalse(reply.contains("046d:c077"));
    }

    /**
     * This must run after a usbConnect has opened the device, since it reads the last opened
     * connection. 1200 bytes in chunks of 512 go out as 512, 512 and 176.
     */
    private void writeInChunksReachesThePrinter() throws Exception {
        dart.printer = shadowOf(Harness.RecordingUsbManager.opened).getOutgoingDataStream();
        byte[] receipt = new byte[1200];
        for (int i = 0; i < receipt.length; i++) receipt[i] = (byte) i;
        assertEquals("success null", dart.call(Harness.USB, "usbWrite", "bytes", receipt, "chunk", 512, "delayMs", 0));
        assertArrayEquals(receipt, dart.printed.toByteArray());
    }

    @Test
    public void connectWithPermissionHeldThenWrite() throws Exception {
        usb.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/001", 0x5011, null, "POS58"), true);
        // Permission was granted when the device was added, so the reply comes without any
        // broadcast.
        assertEquals("success null", dart.call(Harness.USB, "usbConnect", "address", "0416:5011"));
        writeInChunksReachesThePrinter();
    }

    @Test
    public void connectAsksPermissionThenWrite() throws Exception {
        usb.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/001", 0x5011, null, "POS58"), false);
        // Permission is missing, so the call is started with send and only finishes once the
        // permission answer is broadcast.
        Harness.Reply connect = dart.send(Harness.USB, "usbConnect", "address", "0416:5011");
        assertEquals("success null", dart.answerUsbPermission(connect, true));
        writeInChunksReachesThePrinter();
    }

    @Test
    public void bulkOutComparatorPutsPrinterClassFirstAndKeepsOrder() {
        List<UsbInterface> interfaces = new ArrayList<>(Arrays.asList(
                Harness.usbInterface(0, 3, 0x01), Harness.usbInterface(1, 7, 0x01), Harness.usbInterface(2, 8, 0x01), Harness.usbInterface(3, 7, 0x01)));
        // Classes 3, 7, 8 and 7 for ids 0 to 3 sort to 1, 3, 0, 2. Class 7 goes first, and because
        // Collections.sort is stable, ties keep their list order.
        Collections.sort(interfaces, new BulkOutComparator());
        int[] ids = new int[interfaces.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = interfaces.get(i).getId();
        assertArrayEquals(new int[] {1, 3, 0, 2}, ids);
    }

    @Test
    public void connectErrors() throws Exception {
        // Each step gets one check further: no address, no matching device, permission refused,
        // and then a device with permission but no bulk-OUT interface.
        assertEquals("error USB_NOT_FOUND: address missing", dart.call(Harness.USB, "usbConnect"));
        assertEquals("error USB_NOT_FOUND: USB printer 0416:5011 not connected",
                dart.call(Harness.USB, "usbConnect", "address", "0416:5011"));
        usb.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/001", 0x5011, null, "POS58"), false);
        Harness.Reply connect = dart.send(Harness.USB, "usbConnect", "address", "0416:5011");
        assertEquals("error USB_PERMISSION: USB access not allowed", dart.answerUsbPermission(connect, false));
        // This device is added with permission, so the interface check is what fails rather than
        // the permission check.
        usb.addOrUpdateUsbDevice(Harness.usbDevice("/dev/bus/usb/001/002", 0x046d, 0xc077, "Logi", "Mouse",
                Harness.usbInterface(0, 3, 0x81)), true);
        assertEquals("error CONNECT_FAILED: No printer interface on 046d:c077",
                dart.call(Harness.USB, "usbConnect", "address", "046d:c077"));
    }

    @Test
    public void writeNeedsConnectionAndBytes() throws Exception {
        assertEquals("error CONNECT_FAILED: not connected", dart.call(Harness.USB, "usbWrite", "bytes", new byte[] {1}));
        // With no connection and no bytes, the missing-bytes error is the one returned, so that
        // check comes first.
        assertEquals("error WRITE_INTERRUPTED: bytes missing", dart.call(Harness.USB, "usbWrite"));
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        usb.addOrUpdateUsbDevice(printer("/dev/bus/usb/001/001", 0x5011, null, "POS58"), true);
        assertEquals("success null", dart.call(Harness.USB, "usbConnect", "address", "0416:5011"));
        assertEquals("success null", dart.call(Harness.USB, "usbDisconnect"));
        // After usbDisconnect, a write is refused just as it is before any connect.
        assertEquals("error CONNECT_FAILED: not connected", dart.call(Harness.USB, "usbWrite", "bytes", new byte[] {1}));
    }

    @Test
    public void otherMethodIsNotImplemented() throws Exception {
        assertEquals("notImplemented", dart.call(Harness.USB, "usbScan"));
    }
}
