package in.calretix.pos_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

// Plays Dart's part for the tests and the example: starts MainActivity, sends method calls in
// through its engine and waits for each reply, draining what reaches the printer meanwhile.
final class Harness {
    static final String BT = "in.calretix.pos_mobile/bt_classic";
    static final String USB = "in.calretix.pos_mobile/usb_printer";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The printer's end of the link; while a call waits its bytes are moved into printed.
    InputStream printer;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    // Records an answer as "success <value>", "error <code>: <message>" or "notImplemented".
    static final class Reply implements MethodChannel.Result {
        String text;

        @Override
        public void success(Object result) {
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }
    }

    // Starts a call with arguments given as key, value, key, value...; the reply may come later.
    Reply send(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor()
                .handleMessageFromDart(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    String call(String channel, String method, Object... keyValues) throws Exception {
        return await(send(channel, method, keyValues));
    }

    // Runs the main looper, where replies are posted, until the reply is there.
    String await(Reply reply) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (reply.text == null && System.currentTimeMillis() < end) {
            drain();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        drain();
        return reply.text;
    }

    // Answers the USB permission request of a pending usbConnect as Android's dialog would, once
    // the app listens for the answer, and waits for the reply.
    String answerUsbPermission(Reply connect, boolean allow) throws Exception {
        Intent answer = new Intent("in.calretix.pos_mobile.USB_PERMISSION").setPackage(activity.getPackageName());
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(activity.getApplication()).hasReceiverForIntent(answer) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        activity.sendBroadcast(answer.putExtra("permission", allow));
        return await(connect);
    }

    private void drain() throws IOException {
        while (printer != null && printer.available() > 0) {
            printed.write(printer.read());
        }
    }

    // An interface of the given class with one bulk endpoint; address 0x01 is OUT, 0x81 is IN.
    static UsbInterface usbInterface(int id, int interfaceClass, int endpointAddress) {
        UsbInterface i = new UsbInterface(id, 0, "if" + id, interfaceClass, 0, 0);
        i.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        return i;
    }

    // A USB device whose one configuration holds the given interfaces.
    static UsbDevice usbDevice(String name, int vendorId, int productId, String manufacturer, String product,
                               UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    // Keeps the connection that the app opened last, so a test can read what reached the printer.
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        static volatile UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opened = super.openDevice(device);
            return opened;
        }
    }
}
