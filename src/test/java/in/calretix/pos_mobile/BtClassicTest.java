/*
 * Checks the Bluetooth channel's replies through Harness. Each setup builds a running activity, an
 * enabled adapter and one bonded printer, and points the harness at the socket that connect will
 * be handed, so a test can compare the printed bytes with what it wrote. Replies are compared as
 * the strings Harness records, such as "success null" for a call that returns nothing.
 */
package in.calretix.pos_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BtClassicTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Harness dart;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;
    private BluetoothSocket socket;

    @Before
    public void pairedPrinter() throws Exception {
        dart = new Harness();
        adapter = ((BluetoothManager) dart.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter starts enabled here, so a test that needs it off switches it off itself.
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("BT Printer");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        // Robolectric hands out this one socket for the first, secure factory.
        socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // From here on, Harness drains whatever reaches this socket into dart.printed while each
        // call waits.
        dart.printer = shadowOf(socket).getOutputStreamSink();
    }

    @Test
    public void isEnabledFollowsTheAdapter() throws Exception {
        // The adapter is read again on every call, so switching it off between two calls changes
        // the answer.
        assertEquals("success true", dart.call(Harness.BT, "isEnabled"));
        shadowOf(adapter).setEnabled(false);
        assertEquals("success false", dart.call(Harness.BT, "isEnabled"));
    }

    @Test
    public void bondedDevicesListsNameAndAddressWithEmptyNameForNull() throws Exception {
        // No name is set on this device, so its name reads as null and the reply must show it as
        // an empty string. A HashSet has no fixed order, so the reply is searched rather than
        // compared whole.
        BluetoothDevice unnamed = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, unnamed)));
        String reply = dart.call(Harness.BT, "bondedDevices");
        assertTrue(reply.contains("{name=BT Printer, address=00:11:22:33:44:55}"));
        assertTrue(reply.contains("{name=, address=66:77:88:99:AA:BB}"));
    }

    @Test
    public void adapterOffAnswersBtOff() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals("error BT_OFF: Bluetooth is off", dart.call(Harness.BT, "bondedDevices"));
        assertEquals("error BT_OFF: Bluetooth is off", dart.call(Harness.BT, "connect", "address", ADDRESS));
    }

    @Test
    public void connectThenWriteSendsEveryChunkInOrder() throws Exception {
        // With 1200 bytes and a chunk of 512, the write goes out as two full chunks and a last one
        // of 176 bytes, and the printed bytes must match the receipt exactly.
        byte[] receipt = new byte[1200];
        for (int i = 0; i < receipt.length; i++) receipt[i] = (byte) i;
        assertEquals("success null", dart.call(Harness.BT, "connect", "address", ADDRESS));
        assertEquals("success null", dart.call(Harness.BT, "write", "bytes", receipt, "chunk", 512, "delayMs", 0));
        assertArrayEquals(receipt, dart.printed.toByteArray());
    }

    @Test
    public void connectRejectsMissingMalformedAndUnpairedAddresses() throws Exception {
        // A call with no address fails before any lookup, and a string that is not an address is
        // named in the error message.
        assertEquals("error CONNECT_FAILED: address missing", dart.call(Harness.BT, "connect"));
        assertEquals("error CONNECT_FAILED: bad address nope", dart.call(Harness.BT, "connect", "address", "nope"));
        // Clearing the bond after the earlier calls makes the paired check the one that fails, and
        // only the error code is checked because the message text is not pinned.
        shadowOf(printer).setBondState(BluetoothDevice.BOND_NONE);
        assertTrue(dart.call(Harness.BT, "connect", "address", ADDRESS).startsWith("error NOT_PAIRED_ON_THIS_PHONE"));
    }

    @Test
    public void connectFallsBackWhenTheSecureSocketFails() throws Exception {
        // The first socket refuses and is closed, yet connect still succeeds, so connect must try
        // a second way to open the link when the first one fails.
        shadowOf(socket).setConnectException(new IOException("secure socket refused"));
        socket.close();
        assertEquals("success null", dart.call(Harness.BT, "connect", "address", ADDRESS, "timeoutMs", 1000));
    }

    @Test
    public void writeNeedsConnectionAndBytes() throws Exception {
        assertEquals("error CONNECT_FAILED: not connected", dart.call(Harness.BT, "write", "bytes", new byte[] {1}));
        // This call is neither connected nor given bytes, and it reports the missing bytes, so the
        // bytes check runs before the connection check.
        assertEquals("error WRITE_INTERRUPTED: bytes missing", dart.call(Harness.BT, "write"));
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        assertEquals("success null", dart.call(Harness.BT, "connect", "address", ADDRESS));
        assertEquals("success null", dart.call(Harness.BT, "disconnect"));
        // After disconnect, a write is refused just as it is before any connect.
        assertEquals("error CONNECT_FAILED: not connected", dart.call(Harness.BT, "write", "bytes", new byte[] {1}));
    }

    @Test
    public void otherMethodIsNotImplemented() throws Exception {
        assertEquals("notImplemented", dart.call(Harness.BT, "scan"));
    }
}
