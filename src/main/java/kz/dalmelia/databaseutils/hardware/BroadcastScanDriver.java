/*
 * Takes reads from a reader that reports each scan as a broadcast. A subclass gives the intent
 * action and pulls the text out of the intent in readBarcode. resume registers the receiver and
 * pause unregisters it, with the registered flag making repeated calls harmless. destroy is just
 * pause. Each non-null read is trimmed and passed to onScan.
 */
package kz.dalmelia.databaseutils.hardware;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A reader whose vendor service sends each read as a broadcast; the receiver is registered while
 * the scanner is resumed.
 */
public abstract class BroadcastScanDriver extends ScanDriver {
    private final String action;
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, and
     * registering twice would deliver each scan twice; this flag prevents both.
     */
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String barcode = readBarcode(intent);
            // A null from readBarcode drops the broadcast. trim strips surrounding whitespace,
            // such as a trailing newline the reader may add.
            if (barcode != null) onScan(barcode.trim());
        }
    };

    public BroadcastScanDriver(Context context, Activity activity, ScanService scanService, String action) {
        super(context, activity, scanService);
        this.action = action;
    }

    protected abstract String readBarcode(Intent intent);

    /**
     * There is nothing to open; registering in resume is the whole setup.
     */
    @Override
    public void init() {
    }

    @Override
    public void start() {
    }

    @Override
    public void resume() {
        if (!registered) {
            // The vendor's service is another app, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mContext.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_EXPORTED);
            else
                mContext.registerReceiver(receiver, new IntentFilter(action));
            registered = true;
        }
    }

    @Override
    public void pause() {
        if (registered) {
            mContext.unregisterReceiver(receiver);
            registered = false;
        }
    }

    @Override
    public void destroy() {
        // Unregisters the receiver if it is still registered.
        pause();
    }
}
