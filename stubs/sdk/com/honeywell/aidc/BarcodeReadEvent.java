/* Stand-in for the Honeywell AIDC SDK, which no registry serves: only the members this app calls. */
package com.honeywell.aidc;

public final class BarcodeReadEvent {
    private final String data;

    BarcodeReadEvent(String data) {
        this.data = data;
    }

    public String getBarcodeData() {
        return data;
    }
}
