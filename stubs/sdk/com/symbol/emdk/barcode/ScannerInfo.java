/* Stand-in for the Zebra EMDK, which no registry serves: only the members this app calls. */
package com.symbol.emdk.barcode;

public final class ScannerInfo {
}
