/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk;

import android.content.Context;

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

    /** Opens at once; on the device the manager arrives later in onOpened. */
    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        listener.onOpened(new EMDKManager());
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
