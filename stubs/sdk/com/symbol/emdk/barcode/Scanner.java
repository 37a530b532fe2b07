/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public final class Scanner {

    public enum TriggerType {
        HARD, SOFT_ONCE
    }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    private static final List<Scanner> enabled = new ArrayList<>();
    /**
     * Ignored here: reads wait for simulateScan either way, while the EMDK scans at once on read()
     * under SOFT_ONCE.
     */
    public TriggerType triggerType = TriggerType.HARD;
    private final List<DataListener> dataListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private boolean readPending;

    Scanner() {
    }

    /** Hands a read to every enabled scanner with a read pending, as the trigger does. */
    public static void simulateScan(String data) {
        for (Scanner scanner : new ArrayList<>(enabled)) {
            if (!scanner.readPending) continue;
            scanner.readPending = false;
            for (DataListener listener : new ArrayList<>(scanner.dataListeners))
                listener.onData(new ScanDataCollection(data));
            scanner.setState(StatusData.ScannerStates.IDLE);
        }
    }

    private void setState(StatusData.ScannerStates state) {
        for (StatusListener listener : new ArrayList<>(statusListeners)) listener.onStatus(new StatusData(state));
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void enable() throws ScannerException {
        enabled.add(this);
        setState(StatusData.ScannerStates.IDLE);
    }

    public void disable() throws ScannerException {
        enabled.remove(this);
        readPending = false;
    }

    public void release() throws ScannerException {
        disable();
    }

    public boolean isReadPending() {
        return readPending;
    }

    /**
     * Reports no WAITING or SCANNING status, unlike the EMDK; listeners here see only IDLE.
     */
    public void read() throws ScannerException {
        if (!enabled.contains(this)) throw new ScannerException("scanner is not enabled");
        readPending = true;
    }
}
