/*
 * Manages the local product catalogue: creating and upgrading its table and indexes, describing
 * how it syncs with the web service, and finding or adding products by barcode or code. Barcode
 * lookups can go through the separate barcode table from DB.getBarcodes(), with the unit
 * coefficient taken from DB.getUnits(). Otherwise they use the products table's own barcode
 * column. addProduct inserts a new product or updates an existing one, keyed on barcode, and
 * returns the stored record read back by _id.
 */
package kz.dalmelia.whmobileassistant.db;

import android.content.ContentValues;
import android.database.Cursor;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.whmobileassistant.Settings;

public class Products extends DataSet {

    Products(Database database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "products";
    }

    @Override
    protected String[] createSQL() {
        // The two indexes serve the lookups by barcode and by code that findByBarcode and
        // findByCode perform.
        return new String[] {"CREATE TABLE IF NOT EXISTS " +
                getTableName() +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "code TEXT," +
                "name TEXT," +
                "art TEXT," +
                "model TEXT," +
                "barcode TEXT," +
                "price INTEGER," +
                "comment INTEGER," +
                "amount_plan INTEGER," +
                "unit TEXT, has_serial INTEGER, address text, added integer)",
                " CREATE INDEX barcode on " + getTableName() + " (barcode)",
                " CREATE INDEX code on " + getTableName() + " (code)"};
    }

    @Override
    protected String[] updateSQL(int version) {
        // Unlike the document tables, versions with no change return null here rather than an
        // empty array.
        String[] result;
        switch (version) {
            // Version 11 adds the price column and the barcode index in the same step.
            case 11:
                result = new String[] {" ALTER TABLE " +
                        getTableName() +
                        " ADD column price INTEGER",
                        " CREATE INDEX barcode on " + getTableName() + " (barcode)"};
                break;
            case 12:
                result = new String[] {
                        " ALTER TABLE " +
                                getTableName() +
                                " ADD column comment TEXT",
                        " ALTER TABLE " +
                                getTableName() +
                                " ADD column unit TEXT",
                };
                break;
            case 13:
                result = new String[] {
                        " ALTER TABLE " + getTableName() + " ADD COLUMN added integer",
                        " ALTER TABLE " + getTableName() + " ADD COLUMN art text",
                        " ALTER TABLE " + getTableName() + " ADD COLUMN model text",
                };
                break;
            case 21:
                result = new String[] {
                        " ALTER TABLE " + getTableName() + " ADD COLUMN has_serial integer",
                };
                break;
            case 23:
                result = new String[] {
                        " ALTER TABLE " + getTableName() + " ADD COLUMN address text",
                };
                break;
            case 25:
                result = new String[] { " CREATE INDEX code on " + getTableName() + " (code)"};
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    @Override
    public String getTitle() {
        return "Товары";
    }

    @Override
    protected String selectSQL() {
        // limit 1000 caps every query made through this dataset at 1000 rows, whatever the filter.
        return "SELECT _id,  code, name, barcode, price, comment, amount_plan, unit, art, model, has_serial, address  " +
                "FROM " + getTableName() + " as p  %WHERE  %ORDER limit 1000";
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("_id, code, name, barcode, price, comment, amount_plan, unit, art, model, has_serial, address");
    }

    @Override
    public String getWebTableParam() {
        return "products";
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        // Incoming rows are matched to existing ones by code.
        return new String[] {"code"};
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return new String[] {
                "code",
                "barcode",
                "name",
                "price",
                "unit",
                "comment",
                "address"
        };
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        // The load list includes amount_plan, art, model and has_serial, which the upload list
        // does not contain.
        return new String[] {
                "code",
                "barcode",
                "name",
                "amount_plan",
                "price",
                "unit",
                "comment",
                "art",
                "model",
                "has_serial",
                "address"
        };
    }

    /**
     * Looks up barcode first. If a product already has it, that product is overwritten with the
     * given fields, keeps its _id, and addBarcode is ignored. If not, a new row is inserted, and
     * when addBarcode is true the barcode is also registered in the barcode table with a one-space
     * unit. The returned Record is read again from the table, so it shows the stored values.
     */
    public Record addProduct(String barcode, String code, String name, int price,
                                String unit, String comment, boolean addBarcode) {

        long productId;
        ContentValues values = new ContentValues();
        values.put("code",code);
        values.put("barcode", barcode);
        values.put("name", name);
        values.put("price", price);
        values.put("unit", unit);
        values.put("comment", comment);

        Cursor cursor = getDataBase().rawQuery("SELECT _id FROM " + getTableName() + " WHERE " + "barcode" +
                " = ?", new String[] {barcode});
        if (cursor.moveToFirst()) {
            // The update matches by barcode, so every row that shares it gets the new values,
            // while productId takes the first row's _id.
            getDataBase().updateCommited(getTableName(), values, "barcode = ?", new String[] {barcode});
            productId = cursor.getLong(0);
        }
        else {
            productId = getDataBase().insertCommited(getTableName(), null, values);
            if (addBarcode)
                DB.getBarcodes().addBarcode(barcode, productId, " ");
        }
        cursor.close();

        return findRecord("_id = ?", new String[]{String.valueOf(productId)});
    }


    public Record addFastProduct(String barcodeText, boolean useBarcodeTable) {
        // The scanned text serves as code, name and barcode at once, with price 0 and an empty
        // unit and comment.
        return addProduct(barcodeText,barcodeText, barcodeText, 0, "", "", useBarcodeTable);
    }

    /**
     * With the barcode table enabled, a matching entry supplies the product, the unit and the
     * unit's coefficient. Without a match, or with the table disabled, the products.barcode column
     * is searched, coef 1 is attached and the product keeps its own unit, as it does for a barcode
     * without a unit. coef and unit are added to non-empty results only.
     */
    public Record findByBarcode(String mEnteredText, boolean useBarcodeTable) {
        Record res;
        String unit = "";
        int coef = 1;
        if (useBarcodeTable) {
            Record barcode = DB.getBarcodes().findRecord("b.barcode = ?", new String[] {mEnteredText});
            if (!barcode.isEmpty() && barcode.getString("product") != null) {
                unit = barcode.getString("unit");
                // getCoef returns 1 when Units has no row for this product code and unit.
                coef = DB.getUnits().getCoef(barcode.getString("code"), barcode.getString("unit"));
                res = findRecord("_id = ?", new String[] {barcode.getString("product")});
            }
            else {
                res = findRecord("barcode = ?", new String[]{mEnteredText});
            }
        } else {
            res = findRecord("barcode = ?", new String[]{mEnteredText});
        }

        if (res != null && !res.isEmpty()) {
            res.addInt("coef", coef);
            if (unit != null && !unit.trim().isEmpty()) res.addString("unit", unit);
        }

        return res;
    }

    /**
     * Docs.copyTempDocs uses this to turn a template line's product code into a local _id.
     */
    Record findByCode(String productCode) {
        return findRecord("code = ?", new String[]{productCode});
    }

    /**
     * Where the link goes depends on the global setting. It is either a barcode-table entry with
     * an empty unit, or a write to the product's own barcode column that replaces any barcode
     * already there.
     */
    public void linkBarcode(long product_id, String barcode_text) {
        if (Settings.use_barcode_table())
            DB.getBarcodes().addBarcode(barcode_text, product_id, "");
        else {
            ContentValues values = new ContentValues();
            values.put("barcode", barcode_text);
            update(values, "_id = ?", new String[]{String.valueOf(product_id)});
        }
    }
}
