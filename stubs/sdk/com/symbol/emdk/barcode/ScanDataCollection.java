/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public final class ScanDataCollection {

    public static final class ScanData {
        private final String data;

        ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }
    }

    private final ArrayList<ScanData> scanData = new ArrayList<>();

    ScanDataCollection(String data) {
        scanData.add(new ScanData(data));
    }

    public ScannerResults getResult() {
        return ScannerResults.SUCCESS;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
