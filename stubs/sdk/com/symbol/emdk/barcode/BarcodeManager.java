/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public final class BarcodeManager {

    public enum DeviceIdentifier {
        DEFAULT
    }

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    private final List<ScannerConnectionListener> listeners = new ArrayList<>();

    public void addConnectionListener(ScannerConnectionListener listener) {
        listeners.add(listener);
    }

    public Scanner getDevice(DeviceIdentifier identifier) {
        return new Scanner();
    }
}
