/*
 * Records the individual serial numbers scanned for a product within a document, storing one
 * doc_serials row with amount 1 per serial. addSerial can skip a serial already stored for the
 * same product and document. deleteSN removes a row and then writes the remaining serial count
 * back as that product's amount in doc_lines, which keeps the line total equal to its serials. The
 * upload columns and target table switch on Settings.use_docs(), in the same way as in DocLines.
 */
package kz.dalmelia.whmobileassistant.db;

import android.content.ContentValues;
import android.database.Cursor;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;
import kz.dalmelia.whmobileassistant.Settings;

public class DocSerials extends DataSet {

    private long doc_id;

    DocSerials(Database db) { super(db);     }

    /**
     * The doc_id parameter, not the field of the same name, is what gets stored. With check off,
     * the same serial can be inserted more than once.
     */
    public void addSerial(String serial, int doc_id, int product_id, boolean check) {
        // A match needs the same serial, product and document; the same serial under another
        // product or document is still added.
        if (check) {
            Cursor cursor = getDataBase().rawQuery("Select count(*) from " + getTableName() + " where serial = ? and product = ? and doc = ?", new String[]{serial, String.valueOf(product_id), String.valueOf(doc_id)});
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            if (count > 0) return;
        }
        ContentValues values = new ContentValues();
        values.put("serial", serial);
        values.put("product", product_id);
        // The serial is also stored as the row's barcode.
        values.put("barcode", serial);
        values.put("doc", doc_id);
        values.put("amount", 1);
        insert(values);
    }

    /**
     * The delete must run before the count, so the amount written back already excludes this row:
     * 3 serials minus one gives a line amount of 2.
     */
    public void deleteSN(long id, int doc_num, int product_id) {
        delete("_id = ?", new String[]{String.valueOf(id)});
        // Updates every doc_lines row for this document and product, through
        // DocLines.setAmountByProduct.
        DB.getDocLines().setAmountByProduct(doc_num, product_id, getSNCount(doc_num, product_id));
    }

    /**
     * Counts rows, not the sum of amount; this matches as long as each row is inserted with amount
     * 1, as addSerial does.
     */
    public int getSNCount(int doc_num, int product_id) {
        Cursor cursor = getDataBase().rawQuery("Select count(*) from " + getTableName() + " where doc = ? and product = ?", new String[]{String.valueOf(doc_num), String.valueOf(product_id)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        if (Settings.use_docs()) {
            return new String[]{"doc", "pos", "code", "serial", "amount", "doc_type", "doc_no", "address"};
        } else {
            return new String[]{"code", "serial", "name", "amount"};
        }
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[0];
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("_id, code, name, serial, barcode, pos, amount, product, art, model, doc, templ_doc, templ_pos, comment, doc_type, doc_no, checked, address");
    }

    @Override
    public String getWebTableParam(){
        if (Settings.use_docs())
            return "doc_serials";
        else
            return "results";

    }

    @Override
    protected String selectSQL() {
        // address is taken from the product row rather than from this table's own address column.
        return "SELECT ds._id as _id, " +
                " p.code as code, p.name as name, ds.serial as serial, ds.barcode as barcode, ds.pos, ds.amount, ds.product as product, " +
                " p.art as art, p.model as model, " +
                " ds.doc as doc, ds.templ_doc, ds.templ_pos, ds.comment as comment, d.doc_type as doc_type, " +
                " d.doc_no as doc_no, d.checked, " +
                " p.address as address " +
                " FROM " + getTableName() + " as ds " +
                " LEFT OUTER JOIN products as p on p._id = ds.product " +
                " LEFT OUTER JOIN docs as d on d._id = ds.doc " +
                " %WHERE  %ORDER ";
    }

    @Override
    protected String[] createSQL() {
        // The index on (doc, product, serial) serves the duplicate check in addSerial and the
        // per-document counts.
        return new String[]{"CREATE TABLE IF NOT EXISTS " + getTableName() + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,product integer,barcode TEXT,serial TEXT,comment TEXT,doc integer, pos integer, templ_doc integer, templ_pos integer, address text, amount INTEGER DEFAULT 0)",
                " CREATE INDEX idx_product_serial on " + getTableName() + " (doc, product, serial) "};
    }

    @Override
    protected String[] updateSQL(int version) {
        // Version 22 creates the table and version 23 adds the address column; every other version
        // returns null.
        switch (version) {
            case 22:
                return createSQL();
            case 23:
                return new String[]{"ALTER TABLE " + getTableName() + " ADD COLUMN address text"};
            default:
                return null;
        }
    }

    @Override
    protected String getTableName() {
        return "doc_serials";
    }

    @Override
    public String getTitle() {
        return "Серийные номера";
    }
}
