/*
 * Handles the Flutter USB printer channel. Device listing runs directly on the calling thread,
 * while connect, write and disconnect are queued on one worker thread, in call order. That order
 * lets them share the conn, iface and out fields without locking. Each reply is posted back to the
 * main looper. A usbWrite needs an earlier successful usbConnect; otherwise it fails with "not
 * connected".
 */
package in.calretix.pos_mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * USB printer method channel: raw bytes written to a USB bulk-OUT endpoint
 * through the phone's USB host.
 *
 *  - usbDevices()           → devices that have a bulk-OUT endpoint
 *  - usbConnect(address)    → open a device; the first use per device asks
 *                             for Android USB permission and waits for it
 *  - usbWrite(bytes, chunk, delayMs)
 *  - usbDisconnect()
 */
public final class UsbPrinter implements MethodChannel.MethodCallHandler {

    /**
     * Used to get the USB service, to register the permission receiver and to supply the package
     * name for the permission intent.
     */
    private final Context context;
    /**
     * One worker runs the queued calls one at a time, so a write queued after a connect sees the
     * connection that connect opened.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Every reply to Flutter from the worker is posted through this Handler so that it runs on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The same action string is used for the permission PendingIntent and for the receiver's
     * filter, so the two must stay equal.
     */
    private final String actionPermission = "in.calretix.pos_mobile.USB_PERMISSION";

    /**
     * The code becomes the Flutter error code and the message becomes the error message, for
     * example "USB_PERMISSION" / "USB access not allowed".
     */
    public static final class PrintError extends Exception {
        private final String code;

        public PrintError(String code, String message) {
            super(message);
            this.code = code;
        }

        public final String getCode() {
            return code;
        }
    }

    // guarded by io (single worker thread)
    private UsbDeviceConnection conn;
    /**
     * All three fields are set together at the end of a successful open and cleared together by
     * closeQuietly.
     */
    private UsbInterface iface;
    private UsbEndpoint out;

    public UsbPrinter(Context context) {
        this.context = context;
    }

    private final String address(UsbDevice d) {
        // Vendor and product id as four hex digits each, so vendor 0x04b8 and product 0x0202 give
        // "04b8:0202". Identical devices share an address, and open takes the first one it finds.
        return String.format("%04x:%04x", d.getVendorId(), d.getProductId());
    }

    private final UsbManager getManager() {
        Object r = context.getSystemService(Context.USB_SERVICE);
        // Null, including when the service is missing, means there is no USB host; callers treat
        // that as not found.
        return r instanceof UsbManager ? (UsbManager) r : null;
    }

    // The first bulk-OUT endpoint of the device, printer-class (7) interfaces
    // tried first.
    private final Pair<UsbInterface, UsbEndpoint> bulkOut(UsbDevice d) {
        // The interfaces are copied into a list so they can be sorted without changing the device.
        ArrayList<UsbInterface> interfaces = new ArrayList<>(d.getInterfaceCount());
        for (int n = 0; n < d.getInterfaceCount(); n++) {
            interfaces.add(d.getInterface(n));
        }
        Collections.sort(interfaces, new BulkOutComparator());
        for (UsbInterface i : interfaces) {
            for (int j = 0; j < i.getEndpointCount(); j++) {
                UsbEndpoint e = i.getEndpoint(j);
                // Interrupt endpoints and IN endpoints are skipped. If no interface has a bulk-OUT
                // endpoint, the method returns null: usbDevices then leaves the device out, and
                // open fails with CONNECT_FAILED.
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    return new Pair<>(i, e);
                }
            }
        }
        return null;
    }

    private final void closeQuietly() {
        try {
            // Each step has its own try, so a failure to release still lets close run. The fields
            // are always nulled, so this can be called when nothing is open, and a later write
            // then reports not connected.
            if (iface != null && conn != null) {
                conn.releaseInterface(iface);
            }
        } catch (Exception ignored) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ignored) {
        }
        this.conn = null;
        this.iface = null;
        this.out = null;
    }

    // Blocking (no main-thread calls): io worker only.
    private final void open(String address, long timeoutMs) throws PrintError, InterruptedException {
        UsbManager manager = getManager();
        if (manager == null) throw new PrintError("USB_NOT_FOUND", "USB host not available on this phone");

        // Any earlier connection is dropped first, so even if this open fails the fields end up
        // null.
        closeQuietly();

        UsbDevice device = null;
        for (UsbDevice d : manager.getDeviceList().values()) {
            if (address(d).equals(address)) {
                device = d;
                break;
            }
        }
        if (device == null) throw new PrintError("USB_NOT_FOUND", "USB printer " + address + " not connected");

        // Permission is asked for only when it is not already held; the request blocks this worker
        // until the user answers or the timeout ends.
        if (!manager.hasPermission(device) && !requestPermission(manager, device, timeoutMs)) {
            throw new PrintError("USB_PERMISSION", "USB access not allowed");
        }

        Pair<UsbInterface, UsbEndpoint> pair = bulkOut(device);
        if (pair == null) {
            throw new PrintError("CONNECT_FAILED", "No printer interface on " + address);
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) throw new PrintError("CONNECT_FAILED", "Cannot open " + address);
        // Passing true forces the claim. On failure the connection is closed here because it was
        // never stored in the fields.
        if (!connection.claimInterface(pair.first, true)) {
            connection.close();
            throw new PrintError("PRINTER_BUSY", "USB interface busy");
        }
        // The fields are assigned only after every step has succeeded.
        conn = connection;
        iface = pair.first;
        out = pair.second;
    }

    // Asks for Android USB permission for the device and waits up to
    // timeoutMs for the answer.
    private final boolean requestPermission(UsbManager manager, UsbDevice device, long timeoutMs)
            throws InterruptedException {
        // The receiver runs on the main thread; the latch and the one-element array hand its
        // answer to the worker that waits below.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] granted = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with any other action are ignored and leave the latch untouched.
                if (actionPermission.equals(intent.getAction())) {
                    granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    latch.countDown();
                }
            }
        };

        // From API 33 the flagged overload is used, so the receiver is not exported to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(actionPermission), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(actionPermission));
        }

        int flags = 0;
        // From API 31 a PendingIntent must state its mutability; it is mutable so the system can
        // add EXTRA_PERMISSION_GRANTED to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        try {
            // setPackage makes the broadcast go only to this app's package.
            Intent intent = new Intent(actionPermission).setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, flags);
            manager.requestPermission(device, pi);
            // The boolean from await is ignored; on a timeout the check of hasPermission at the
            // end decides the result.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            try {
                // Unregistering happens in finally, so the receiver is removed after a timeout or
                // an interrupt as well.
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
        // If the dialog is still open at the timeout, granted is false and there is no permission,
        // so the result is false and open throws USB_PERMISSION.
        return granted[0] || manager.hasPermission(device);
    }

    public static void replyPrintError(MethodChannel.Result result, PrintError error) {
        // No details object is sent, only the code and the message.
        result.error(error.getCode(), error.getMessage(), null);
    }

    /**
     * Runs on the io worker. A PrintError keeps its own code through ResultRunnable; any other
     * exception, including an interrupt during the permission wait, becomes CONNECT_FAILED with
     * its message, or "USB open failed" if the message is null.
     */
    private void connect(String address, long timeoutMs, MethodChannel.Result result) {
        try {
            open(address, timeoutMs);
            main.post(() -> result.success(null));
        } catch (PrintError e) {
            main.post(new ResultRunnable(result, e, 1));
        } catch (Exception e) {
            main.post(() -> {
                String message = e.getMessage();
                result.error("CONNECT_FAILED", message == null ? "USB open failed" : message, null);
            });
        }
    }

    private void write(byte[] bytes, int chunk, long delayMs, MethodChannel.Result result) {
        try {
            // The fields are read once into locals for the whole transfer loop.
            UsbDeviceConnection conn = this.conn;
            UsbEndpoint out = this.out;
            if (conn == null || out == null) {
                main.post(() -> result.error("CONNECT_FAILED", "not connected", null));
                return;
            }
            int offset = 0;
            while (offset < bytes.length) {
                // With 1200 bytes and a chunk of 512, the sends are 512, 512 and 176. Offset moves
                // by the bytes actually sent, so after a short send the next chunk starts where
                // the device stopped.
                int length = Math.min(chunk, bytes.length - offset);
                // Each transfer waits at most 5000 ms.
                int sent = conn.bulkTransfer(out, bytes, offset, length, 5000);
                if (sent <= 0) {
                    // nothing sent at all means the printer is not reachable
                    String code = offset == 0 ? "CONNECT_FAILED" : "WRITE_INTERRUPTED";
                    // A lambda needs a final copy of offset. A failure after 1024 bytes replies
                    // WRITE_INTERRUPTED with "USB write failed at byte 1024".
                    int failedAt = offset;
                    main.post(() -> result.error(code, "USB write failed at byte " + failedAt, null));
                    return;
                }
                offset += sent;
                // The pause follows every chunk, including the last; three chunks at 20 ms add 60
                // ms.
                if (delayMs > 0L) {
                    Thread.sleep(delayMs);
                }
            }
            main.post(() -> result.success(null));
        } catch (InterruptedException e) {
            // The interrupt leaves the Runnable unchanged, and no reply is posted on this path.
            throw rethrow(e);
        }
    }

    private void disconnect(MethodChannel.Result result) {
        // Replies success even when nothing was open.
        closeQuietly();
        main.post(() -> result.success(null));
    }

    // Lets a checked exception leave a Runnable unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    // ===== MethodCallHandler =====

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "usbDevices":
                // Runs on the calling thread rather than the worker; with no USB host it returns
                // an empty list.
                UsbManager manager = getManager();
                if (manager == null) {
                    result.success(Collections.emptyList());
                    return;
                }
                Collection<UsbDevice> printers = new ArrayList<>();
                for (UsbDevice device : manager.getDeviceList().values()) {
                    if (bulkOut(device) != null) printers.add(device);
                }
                List<Map<String, String>> list = new ArrayList<>(printers.size());
                for (UsbDevice device : printers) {
                    // The name falls back from product name to manufacturer name to "USB printer".
                    String name = device.getProductName();
                    if (name == null) name = device.getManufacturerName();
                    if (name == null) name = "USB printer";
                    Map<String, String> entry = new LinkedHashMap<>();
                    entry.put("name", name);
                    // This address is the string that usbConnect expects as its address argument.
                    entry.put("address", address(device));
                    list.add(entry);
                }
                result.success(list);
                return;
            case "usbConnect":
                String address = call.argument("address");
                if (address == null) {
                    result.error("USB_NOT_FOUND", "address missing", null);
                    return;
                }
                Integer timeoutArg = call.argument("timeoutMs");
                // The default wait for permission is 14000 ms. A given value arrives as an Integer
                // and is widened to long.
                long timeout = timeoutArg != null ? timeoutArg : 14000L;
                // No reply is sent here; connect posts one later from the worker.
                io.execute(() -> connect(address, timeout, result));
                return;
            case "usbWrite":
                byte[] bytes = call.argument("bytes");
                if (bytes == null) {
                    result.error("WRITE_INTERRUPTED", "bytes missing", null);
                    return;
                }
                Integer chunkArg = call.argument("chunk");
                // By default chunks are 512 bytes with a 20 ms pause after each.
                int chunk = chunkArg != null ? chunkArg : 512;
                Integer delayArg = call.argument("delayMs");
                long delay = delayArg != null ? delayArg : 20L;
                io.execute(() -> write(bytes, chunk, delay, result));
                return;
            case "usbDisconnect":
                // Disconnect is queued behind any pending write, so it closes the connection only
                // after that write finishes.
                io.execute(() -> disconnect(result));
                return;
            default:
                result.notImplemented();
        }
    }
}
