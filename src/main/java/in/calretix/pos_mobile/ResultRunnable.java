/*
 * Carries a method-channel result and a typed error to the main-thread Handler, which runs it to
 * send the error back to Flutter. UsbPrinter.connect posts it with kind 1, so the error goes to
 * UsbPrinter.replyPrintError.
 */
package in.calretix.pos_mobile;

import io.flutter.plugin.common.MethodChannel;

// Replies a PrintError on the main thread: kind 0 for BtClassic, any other for UsbPrinter.
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    @Override
    public final void run() {
        // The cast must match kind; an error of the other class would throw ClassCastException
        // when the main thread runs this.
        switch (this.kind) {
            case 0:
                BtClassic.replyPrintError(this.result, (BtClassic.PrintError) this.error);
                return;
            default:
                UsbPrinter.replyPrintError(this.result, (UsbPrinter.PrintError) this.error);
                return;
        }
    }

    public ResultRunnable(MethodChannel.Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }
}
