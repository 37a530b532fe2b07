/* Stand-in for the Honeywell AIDC SDK, which no registry serves: only the members this app calls. */
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private AidcManager() {
    }

    /** As on the device, the service answers a moment later, on the main thread. */
    public static void create(Context context, CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onCreated(new AidcManager()), 100);
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public void close() {
    }
}
