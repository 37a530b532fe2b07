/* Stand-in for the Honeywell AIDC SDK, which no registry serves: only the members this app calls. */
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private AidcManager() {
    }

    /** Connects at once; the device's service answers later. */
    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public void close() {
    }
}
