/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public final class EMDKManager {

    public enum FEATURE_TYPE {
        BARCODE
    }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;

    private EMDKManager() {
    }

    /** As on the device, the manager arrives a moment later in onOpened, on the main thread. */
    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onOpened(new EMDKManager()), 100);
        return new EMDKResults();
    }

    public Object getInstance(FEATURE_TYPE type) {
        if (barcodeManager == null) barcodeManager = new BarcodeManager();
        return barcodeManager;
    }

    public void release(FEATURE_TYPE type) {
        barcodeManager = null;
    }

    public void release() {
        barcodeManager = null;
    }
}
