/*
 * Runs one print job through each channel and prints every reply instead of asserting it.
 * Bluetooth goes through bondedDevices, connect, write and disconnect. USB goes through
 * usbDevices, a usbConnect that waits for the permission answer, usbWrite and usbDisconnect.
 * Between the two jobs, dart.printer is switched from the Bluetooth socket to the USB connection
 * that the app opened.
 */
package in.calretix.pos_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

// The README's start command: starts MainActivity, gives Android a paired Bluetooth printer and
// an attached USB printer, then plays Dart on both channels and prints what happens.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingUsbManager.class)
public class PrinterExample {
    /**
     * The receipt is 43 ASCII bytes, so with a chunk of 16 each write sends 16, 16 and then 11
     * bytes.
     */
    private final byte[] receipt = "CALRETIX POS\nTea x2   40.00\nTOTAL    40.00\n".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void printOnBothPrinters() throws Exception {
        Harness dart = new Harness();
        Context context = dart.activity;

        // Android's part: Bluetooth on, with one paired printer.
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bt = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setName("BT Printer");
        shadowOf(bt).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bt));
        // This is the socket the app will be handed first, and its sink holds what the Bluetooth
        // printer receives.
        dart.printer = shadowOf(bt.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();

        System.out.println("bondedDevices: " + dart.call(Harness.BT, "bondedDevices"));
        System.out.println("connect: " + dart.call(Harness.BT, "connect", "address", "00:11:22:33:44:55"));
        System.out.println("write: " + dart.call(Harness.BT, "write", "bytes", receipt, "chunk", 16));
        System.out.println("disconnect: " + dart.call(Harness.BT, "disconnect"));
        System.out.println("Bluetooth printer received:\n" + dart.printed.toString(StandardCharsets.US_ASCII));

        // Android's part: one USB printer attached, not yet allowed.
        UsbDevice usb = Harness.usbDevice("/dev/bus/usb/001/002", 0x0416, 0x5011, "Winbond", "POS58 Printer",
                Harness.usbInterface(0, 7, 0x01));
        // false means permission is not yet granted, so usbConnect has to ask for it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, false);

        System.out.println("usbDevices: " + dart.call(Harness.USB, "usbDevices"));
        // This uses send rather than call because the reply only comes after the permission
        // answer; call would wait out its full 20 seconds and get nothing.
        Harness.Reply connect = dart.send(Harness.USB, "usbConnect", "address", "0416:5011");
        // The user taps Allow in Android's dialog once the app is waiting for the answer.
        System.out.println("usbConnect: " + dart.answerUsbPermission(connect, true));
        // opened is only set when the app opens the device during usbConnect, so this line must
        // follow the permission answer. The reset drops the Bluetooth receipt so that only the USB
        // bytes are shown.
        dart.printer = shadowOf(Harness.RecordingUsbManager.opened).getOutgoingDataStream();
        dart.printed.reset();
        System.out.println("usbWrite: " + dart.call(Harness.USB, "usbWrite", "bytes", receipt, "chunk", 16));
        System.out.println("usbDisconnect: " + dart.call(Harness.USB, "usbDisconnect"));
        System.out.println("USB printer received:\n" + dart.printed.toString(StandardCharsets.US_ASCII));
    }
}
