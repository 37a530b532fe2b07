/*
 * Adapts a broadcast-based scanner to the common driver: the constructor gives BroadcastScanDriver
 * the decode action along with the context, activity and ScanService, and readBarcode takes the
 * code from the barcode_string extra of each delivered intent.
 */
package kz.dalmelia.databaseutils.hardware.ur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kz.dalmelia.databaseutils.hardware.BroadcastScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

/**
 * Urovo: the scanner service sends android.intent.ACTION_DECODE_DATA with the read in
 * barcode_string.
 */
public class UR_ScanDriver extends BroadcastScanDriver {

    public UR_ScanDriver(Context context, Activity activity, ScanService scanService) {
        super(context, activity, scanService, "android.intent.ACTION_DECODE_DATA");
    }

    @Override
    protected String readBarcode(Intent intent) {
        return intent.getStringExtra("barcode_string");
    }
}
