/* Stand-in for the Hyatta HDMS scanner SDK, which no registry serves: only the members this app calls. */
package com.hyatta.hdms;

import com.hyatta.hdms.scanner.ScanManager;

public final class HDMSManager {

    public enum MODULE_TYPE {
        SCANNER
    }

    private static final HDMSManager instance = new HDMSManager();
    private final ScanManager scanManager = new ScanManager();

    public static HDMSManager getInstance() {
        return instance;
    }

    public Object getModuleManager(MODULE_TYPE type) {
        return scanManager;
    }
}
