/* Stand-in for the Hyatta HDMS scanner SDK, which no registry serves: only the members this app calls. */
package com.hyatta.hdms.scanner;

import android.os.Bundle;
import android.os.RemoteException;

import com.hyatta.scanner.IDecodeCallback;

import java.util.ArrayList;
import java.util.List;

public final class ScanManager {
    private final List<IDecodeCallback> callbacks = new ArrayList<>();
    private boolean open;
    private int decodeMode;

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public void setDecodeMode(int mode) {
        decodeMode = mode;
    }

    public void addDecodeCallback(IDecodeCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeDecodeCallback(IDecodeCallback callback) {
        callbacks.remove(callback);
    }

    /** Hands a read to the registered callbacks, as the open scanner does. */
    public void simulateScan(String data) throws RemoteException {
        if (!open) return;
        Bundle bundle = new Bundle();
        bundle.putString("scandata", data);
        bundle.putInt("length", data.length());
        for (IDecodeCallback callback : new ArrayList<>(callbacks)) callback.onDecodeComplete(bundle);
    }
}
