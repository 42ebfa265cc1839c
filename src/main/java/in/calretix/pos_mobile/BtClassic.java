/*
 * Serves a Flutter method channel that drives a classic Bluetooth printer link: it reports adapter
 * state, lists bonded devices, opens a socket, streams bytes in chunks and closes the link.
 * Connect, write and disconnect all run on one single-thread executor, so they execute in
 * submission order and share the socket and out fields without locking, and each reply is posted
 * back to the main looper. A connect must succeed before a write, since write answers
 * CONNECT_FAILED while out is null. Failures reach Flutter as result.error with a string code,
 * taken from PrintError when connect throws one.
 */
package in.calretix.pos_mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class BtClassic implements MethodChannel.MethodCallHandler {
    private final Context context;
    /**
     * Service record UUID passed to the first two socket factories in connect; the reflective
     * fallback does not use it and opens channel 1 instead.
     */
    private final UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set together with out only after a socket connects, and cleared together by closeQuietly;
     * both are touched only from tasks running on io.
     */
    private BluetoothSocket socket;
    private OutputStream out;

    /**
     * One worker thread serializes all socket work, so a disconnect queued after a write waits
     * until that write has finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BtClassic(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the system service is missing or is not a BluetoothManager; every caller
     * treats null the same as Bluetooth being off.
     */
    private BluetoothAdapter getAdapter() {
        Object sys = context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothManager manager = sys instanceof BluetoothManager ? (BluetoothManager) sys : null;
        return manager != null ? manager.getAdapter() : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String m = call.method;
        if (m == null) {
            result.notImplemented();
            return;
        }
        switch (m) {
            case "isEnabled": {
                BluetoothAdapter a = getAdapter();
                result.success(a != null && a.isEnabled());
                break;
            }
            case "bondedDevices": {
                BluetoothAdapter a = getAdapter();
                if (a == null || !a.isEnabled()) {
                    result.error("BT_OFF", "Bluetooth is off", null);
                    return;
                }
                // getBondedDevices can throw SecurityException when the runtime permission is
                // missing, which is answered with the PERMISSION code.
                try {
                    @SuppressWarnings("deprecation")
                    Set<BluetoothDevice> bonded = a.getBondedDevices();

                    ArrayList<Object> list = new ArrayList<>();
                    for (BluetoothDevice d : bonded) {
                        // A device name may be null, so an empty string is sent instead, and the
                        // name key is always present.
                        String name = d.getName();
                        list.add(MapsKt.mapOf(new Pair<>("name", name != null ? name : ""), new Pair<>("address", d.getAddress())));
                    }
                    result.success(list);
                } catch (SecurityException e) {
                    result.error("PERMISSION", "Bluetooth permission not granted", null);
                }
                break;
            }
            case "connect": {
                String addr = call.argument("address");
                if (addr == null) {
                    result.error("CONNECT_FAILED", "address missing", null);
                    return;
                }
                Integer tInt = call.argument("timeoutMs");
                // Defaults to 4000 ms when timeoutMs is omitted. The value bounds each socket
                // attempt separately, so if all three factories time out the call can take about
                // three times as long.
                final long timeout = tInt != null ? tInt : 4000;
                // Connecting blocks, so it runs on io and the reply is posted back to the main
                // looper.
                io.execute(() -> {
                    try {
                        connect(addr, timeout);
                        main.post(() -> result.success(null));
                    } catch (PrintError pe) {
                        main.post(() -> result.error(pe.getCode(), pe.getMessage(), null));
                    } catch (Exception e) {
                        main.post(() -> result.error("CONNECT_FAILED", e.getMessage() != null ? e.getMessage() : "connect failed", null));
                    }
                });
                break;
            }
            case "write": {
                final byte[] bytes = call.argument("bytes");
                if (bytes == null) {
                    result.error("WRITE_INTERRUPTED", "bytes missing", null);
                    return;
                }
                Integer cInt = call.argument("chunk");
                // Defaults are 512-byte chunks with a 20 ms pause after each one; a delay of zero
                // skips the sleep.
                final int chunk = cInt != null ? cInt : 512;
                Integer dInt = call.argument("delayMs");
                final long delay = dInt != null ? dInt : 20;
                io.execute(() -> {
                    try {
                        // Reads out once into a local, so the whole loop writes to the same
                        // stream.
                        OutputStream os = out;
                        if (os == null) {
                            main.post(() -> result.error("CONNECT_FAILED", "not connected", null));
                            return;
                        }
                        int off = 0;
                        while (off < bytes.length) {
                            // For 1200 bytes with chunk 512 this writes 512, 512, then 176 bytes,
                            // flushing and sleeping after each chunk, the last one included.
                            int len = Math.min(chunk, bytes.length - off);
                            os.write(bytes, off, len);
                            os.flush();
                            off += len;
                            if (delay > 0) Thread.sleep(delay);
                        }
                        main.post(() -> result.success(null));
                    } catch (IOException e) {
                        main.post(() -> result.error("WRITE_INTERRUPTED", e.getMessage() != null ? e.getMessage() : "write failed", null));
                    } catch (InterruptedException e) {
                        throw rethrow(e);
                    }
                });
                break;
            }
            case "disconnect":
                // Queued behind any pending connect or write, so it closes whatever socket those
                // tasks leave behind.
                io.execute(() -> {
                    closeQuietly();
                    main.post(() -> result.success(null));
                });
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Runs on io. Checks the adapter and the bond, then tries each socket factory in turn until
     * one connects within timeoutMs, and stores that socket and its stream. If none connects it
     * throws a PrintError built from the last failure.
     */
    private void connect(String address, long timeoutMs) throws Exception {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) throw new PrintError("BT_OFF", "Bluetooth not available");
        if (!adapter.isEnabled()) throw new PrintError("BT_OFF", "Bluetooth is off");

        // Drops any previous link first, so a failed connect leaves no socket open rather than
        // keeping the old one.
        closeQuietly();

        BluetoothDevice dev;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, which is
            // reported as CONNECT_FAILED.
            dev = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            throw new PrintError("CONNECT_FAILED", "bad address " + address);
        }
        try {
            // Only bonded devices are tried; pairing is left to the system settings.
            if (dev.getBondState() != BluetoothDevice.BOND_BONDED) {
                throw new PrintError("NOT_PAIRED_ON_THIS_PHONE",
                        "Pair the printer in Android Bluetooth settings first (PIN 0000 or 1234)");
            }
        } catch (SecurityException se) {
            throw new PrintError("PERMISSION", "Bluetooth permission not granted");
        }

        try {
            // Discovery is cancelled before connecting, and any failure here is ignored because
            // the connect attempt goes ahead either way.
            adapter.cancelDiscovery();
        } catch (Exception ignored) {
        }

        // Ordered fallbacks: a secure socket, an insecure socket, then createRfcommSocket looked
        // up by reflection on channel 1. If a factory throws while creating its socket, the loop
        // moves straight to the next one.
        List<Callable<BluetoothSocket>> factories =
                CollectionsKt.listOf(
                        () -> dev.createRfcommSocketToServiceRecord(spp),
                        () -> dev.createInsecureRfcommSocketToServiceRecord(spp),
                        () -> {
                            Method m = dev.getClass().getMethod("createRfcommSocket", int.class);
                            return (BluetoothSocket) m.invoke(dev, 1); // channel 1
                        }
                );

        Exception lastErr = null;

        for (Callable<BluetoothSocket> sf : factories) {
            BluetoothSocket s;
            try {
                s = sf.call();
            } catch (Exception e) {
                lastErr = e;
                continue;
            }
            // s.connect blocks with no timeout of its own, so it runs on a separate thread and
            // f.get bounds the wait; on timeout the socket is closed and the next factory is
            // tried. The executor is shut down at once, so its thread ends with this attempt.
            ExecutorService ex = Executors.newSingleThreadExecutor();
            Future<Boolean> f = ex.submit(() -> {
                s.connect();
                return true;
            });
            ex.shutdown();
            try {
                f.get(timeoutMs, TimeUnit.MILLISECONDS);
                socket = s;
                out = s.getOutputStream();
                return;
            } catch (TimeoutException te) {
                lastErr = te;
                try { s.close(); } catch (Exception ignored) {}
            } catch (Exception e) {
                try { s.close(); } catch (Exception ignored) {}
                // Prefer the underlying connect failure over the wrapping exception
                Throwable cause = e.getCause();
                lastErr = cause instanceof Exception ? (Exception) cause : e;
            }
        }

        // Only the message of the last failure is kept, so earlier factory errors are not
        // reported.
        String msg = (lastErr != null && lastErr.getMessage() != null)
                ? lastErr.getMessage()
                : "connect failed";
        // Matching is case-insensitive, so a message containing In Use maps to PRINTER_BUSY.
        // Anything else, including a failure whose message is null and therefore reads connect
        // failed, gives CONNECT_FAILED.
        String code = (msg.toLowerCase().contains("busy") || msg.toLowerCase().contains("in use"))
                ? "PRINTER_BUSY"
                : "CONNECT_FAILED";
        throw new PrintError(code, msg);
    }

    /**
     * Flush and close are guarded separately, so a failing flush still lets the socket close, and
     * both fields are cleared even if close threw.
     */
    private void closeQuietly() {
        try {
            if (out != null) out.flush();
        } catch (Exception ignored) {
        }
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
        out = null;
        socket = null;
    }

    public static void replyPrintError(MethodChannel.Result result, PrintError error) {
        result.error(error.getCode(), error.getMessage(), null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Carries the string code that onMethodCall passes to Flutter as the error code, alongside the
     * message.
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
}
