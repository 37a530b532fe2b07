/*
 * Reads a Point Mobile scan as UTF-8 text from the broadcast's byte extra, cut to the length the
 * broadcast reports.
 */
package kz.dalmelia.databaseutils.hardware.pm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import kz.dalmelia.databaseutils.hardware.BroadcastScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

/**
 * Point Mobile: the scanner service sends device.scanner.EVENT with the decoded bytes in
 * EXTRA_EVENT_DECODE_VALUE and their length in EXTRA_EVENT_DECODE_LENGTH.
 */
public class PM_ScanDriver extends BroadcastScanDriver {

    public PM_ScanDriver(Context context, Activity activity, ScanService scanService) {
        super(context, activity, scanService, "device.scanner.EVENT");
    }

    @Override
    protected String readBarcode(Intent intent) {
        byte[] value = intent.getByteArrayExtra("EXTRA_EVENT_DECODE_VALUE");
        // A broadcast without the byte extra is ignored.
        if (value == null) return null;
        int length = intent.getIntExtra("EXTRA_EVENT_DECODE_LENGTH", value.length);
        // When the length extra is missing, the whole array is used, and min stops a length beyond
        // the array. For example, 12 bytes with a length of 20 decode all 12.
        return new String(value, 0, Math.min(length, value.length), StandardCharsets.UTF_8);
    }
}
