/*
 * Keeps a local table that maps each barcode text to a product id and unit, and supplies the
 * column lists that the web load and upload use for it. addBarcode writes one mapping at a time as
 * an update-or-insert keyed on the barcode. selectSQL joins to products so each row also carries
 * the product's code. On upload that code is sent under the name product.
 */
package kz.dalmelia.whmobileassistant.db;

import android.content.ContentValues;
import android.database.Cursor;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;

public class Barcodes extends DataSet {


    Barcodes(Database db) {
        super(db);
    }

    /**
     * Treats any code shorter than five characters as a storage address rather than a product
     * barcode: "A12" (length 3) gives true, a 13-digit code gives false. A null argument throws a
     * NullPointerException.
     */
    public static boolean isAddress(String barcode){
        return barcode.length()<5;
    }

    /**
     * Writes a barcode-to-product mapping whether or not the barcode is already known, so a
     * repeated scan of the same barcode re-points it instead of failing.
     */
    public void addBarcode(String barcode, long product, String unit){
        ContentValues values = new ContentValues();
        values.put("barcode", barcode);
        values.put("product", product);
        values.put("unit", unit);
        // The existence check comes first because barcode is the table's primary key, and a plain
        // insert of a barcode already stored would be rejected.
        Cursor c = getDataBase().rawQuery("SELECT product FROM " + getTableName() + " WHERE barcode = ?", new String[]{barcode});
        if (c.moveToFirst()){
            getDataBase().updateCommited(getTableName(), values, "barcode = ?", new String[]{barcode});
        } else {
            getDataBase().insertCommited(getTableName(), null, values);
        }
        c.close();
    }


    @Override
    protected String[] getWebLineLoadFormat() {
        // On load the product column is filled from products.code, so incoming rows name a product
        // by its code rather than by a local id.
        return new String[]{"barcode", "products.code as product", "unit"};
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        // The upload reads the code column produced by selectSQL and sends it under the name
        // product.
        return new String[]{"barcode", "code as product", "unit"};
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[0];
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("barcode, product, unit, code");
    }

    @Override
    protected String selectSQL() {
        // The LEFT OUTER JOIN keeps barcodes whose product id has no products row; their code
        // comes back null.
        return "SELECT  b.barcode, b.product, b.unit, p.code FROM " + getTableName() + " b " +
                " LEFT OUTER JOIN products p on (p._id = b.product) " +
                "%WHERE  %ORDER ";
    }

    @Override
    protected String[] createSQL() {
        return new String[]{"CREATE TABLE IF NOT EXISTS " + getTableName() + "(barcode TEXT PRIMARY KEY,product INTEGER,unit TEXT)"};
    }

    @Override
    protected String[] updateSQL(int version) {
        // Version 12 creates the table and version 13 adds the added column; every other version
        // returns null.
        switch (version) {
            case 12:
                return createSQL();
            case 13:
                return new String[]{" ALTER TABLE " + getTableName() + " ADD COLUMN added integer"};
            default:
                return null;
        }
    }

    @Override
    protected String getTableName() {
        return "barcodes";
    }

    @Override
    public String getTitle() {
        return "Штрихкоды";
    }

    @Override
    public String getWebTableParam() {
            return "barcodes";
    }
}
