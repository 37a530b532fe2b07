/* Stand-in for the Honeywell AIDC SDK, which no registry serves: only the members this app calls. */
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private static final List<BarcodeReader> claimed = new ArrayList<>();
    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    BarcodeReader() {
    }

    /** Hands a read to every claimed reader, as the device's scan engine does. */
    public static void simulateScan(String data) {
        for (BarcodeReader reader : new ArrayList<>(claimed))
            for (BarcodeListener listener : new ArrayList<>(reader.barcodeListeners))
                listener.onBarcodeEvent(new BarcodeReadEvent(data));
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    /**
     * Trigger listeners are kept but never called here, unlike the SDK, which reports hardware
     * trigger presses.
     */
    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    /**
     * Accepts any property name, so UnsupportedPropertyException never comes, unlike the SDK.
     */
    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public void claim() throws ScannerUnavailableException {
        if (!claimed.contains(this)) claimed.add(this);
    }

    public void release() {
        claimed.remove(this);
    }

    public void close() {
        release();
    }
}
