package kz.dalmelia.databaseutils;

/**
 * A scanned code. A GS1 marking code (application identifier 01 with its 14-digit GTIN, followed
 * by further identifiers such as 21, the serial) is not simple; its product barcode is the GTIN
 * without the leading indicator 0. Any other code is simple and is its own barcode.
 */
public class MarkBarcode {
    private final String code;
    private final boolean simple;

    public MarkBarcode(String code) {
        this.code = code;
        simple = !code.matches("01\\d{14}.+");
    }

    public boolean isSimple() {
        return simple;
    }

    public String getBarcode() {
        if (simple) return code;
        String gtin = code.substring(2, 16);
        return gtin.startsWith("0") ? gtin.substring(1) : gtin;
    }
}
