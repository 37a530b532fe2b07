/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk.barcode;

public final class StatusData {

    public enum ScannerStates {
        IDLE, WAITING, SCANNING, DISABLED, ERROR
    }

    private final ScannerStates state;

    StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }
}
