/*
 * Supplies the sort order that UsbPrinter.bulkOut uses to decide which USB interfaces it searches
 * first for a bulk-OUT endpoint.
 */
package in.calretix.pos_mobile;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

import java.util.Comparator;

// Orders printer-class (7) interfaces before all others.
public final class BulkOutComparator
implements Comparator<UsbInterface> {
    @Override
    public final int compare(UsbInterface a, UsbInterface b) {
        // There are only two ranks, so interfaces of the same rank compare equal and
        // Collections.sort, being stable, keeps their device order; classes [255, 7, 8] sort to
        // [7, 255, 8].
        int rankA = a.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ? 0 : 1;
        int rankB = b.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ? 0 : 1;
        return Integer.compare(rankA, rankB);
    }
}
