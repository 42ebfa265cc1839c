/*
 * Registers two method channels on the engine's binary messenger when the engine is configured.
 * Bluetooth calls go to a BtClassic and USB calls go to a UsbPrinter, and each handler is given
 * this activity.
 */
package in.calretix.pos_mobile;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

// Joins the two printer channels to Dart when Flutter's engine starts.
public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // These channel names must match the strings Dart uses, which Harness.BT and Harness.USB
        // repeat.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "in.calretix.pos_mobile/bt_classic")
                .setMethodCallHandler(new BtClassic(this));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "in.calretix.pos_mobile/usb_printer")
                .setMethodCallHandler(new UsbPrinter(this));
    }
}
