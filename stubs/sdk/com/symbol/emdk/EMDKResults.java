/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk;

public final class EMDKResults {
    public String getExtendedStatusMessage() {
        return "SUCCESS";
    }
}
