/*
 * Stores the scanned or counted quantity lines in doc_lines, each tied to a product and, when
 * Settings.use_docs() is on, to the document whose id was last passed to setDocId. Lookups first
 * resolve the product through DB.getProducts() and hand it to a SetProductRec callback. They then
 * find the line or create it with amount 0 and re-read it through the joined selectSQL. Amount
 * changes go straight to the database with updateCommited and are followed by refresh().
 * plusAmount also renumbers pos and asks the docs data set to re-check the current document.
 */
package kz.dalmelia.whmobileassistant.db;

import android.content.ContentValues;
import android.database.Cursor;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.whmobileassistant.AmountFragment;
import kz.dalmelia.whmobileassistant.Settings;

public class DocLines extends DataSet {

    /**
     * Current document id; it must be set with setDocId before the document-mode lookups, inserts
     * and plusAmount, otherwise they use 0.
     */
    private long doc_id;

    DocLines(Database db) {
        super(db);
    }

    public void setDocId(long id) {
        this.doc_id = id;
    }


    /**
     * Returns the line for the product found by this barcode, or the empty product record when no
     * product matches. When add_if_missing is true, a missing line is created first.
     */
    public Record findByBarcode(String barcode, boolean select_first, boolean add_if_missing, SetProductRec setProduct) {
        Record productRec = DB.getProducts().findByBarcode(barcode, select_first);
        // The callback always receives the product record, even an empty one, before any line
        // lookup happens.
        setProduct.setProduct(productRec);
        // On a product miss the empty product record itself is returned, so callers test isEmpty()
        // and get no line.
        if (productRec.isEmpty()) return productRec;
        Record result;
        if (Settings.use_docs())
            result = findRecord("product = ? and doc = ?", new String[]{productRec.getString("_id"), String.valueOf(doc_id)});
        else
            result = findRecord("product = ?", new String[]{productRec.getString("_id")});
        // Creates a zero-amount line so that the record handed back already exists in the table.
        if (result.isEmpty() && add_if_missing) { //если нужно добавлять, а результата нет, то добавляем
            ContentValues values = new ContentValues();
            values.put("product", productRec.getString("_id"));
            values.put("barcode", barcode);
            values.put("unit", productRec.getString("unit"));
            values.put("amount", 0);
            // In document mode the new line is bound to doc_id. Otherwise it copies the product's
            // amount_plan, defaulting to 0, so the report can compare plan and count without
            // documents.
            if (Settings.use_docs())
                values.put("doc", doc_id);
            else
                values.put("amount_plan", productRec.getInt("amount_plan", 0));
            long newDoc_id = getDataBase().insertCommited(getTableName(), null, values);
            // The id must be qualified as t._id because selectSQL joins products and docs, which
            // also have an _id column.
            result = findRecord("t._id = ?", new String[]{String.valueOf(newDoc_id)});
        }
        return result;
    }

    /**
     * Same flow as findByBarcode, but starts from a product id and copies the product's own
     * barcode into a new line.
     */
    public Record findByProduct(long productId, boolean add_if_missing, int weight, SetProductRec setProduct) {
        Record productRec = DB.getProducts().findRecord("_id = ?", new String[]{String.valueOf(productId)});
        setProduct.setProduct(productRec);
        if (productRec.isEmpty()) return productRec;
        Record result;
        if (Settings.use_docs())
            result = findRecord("product = ? and doc = ?", new String[]{productRec.getString("_id"), String.valueOf(doc_id)});
        else
            result = findRecord("product = ?", new String[]{productRec.getString("_id")});
        if (result.isEmpty() && add_if_missing) { //если нужно добавлять, а результата нет, то добавляем
            ContentValues values = new ContentValues();
            values.put("product", productRec.getString("_id"));
            values.put("barcode", productRec.getString("barcode"));
            values.put("unit", productRec.getString("unit"));
            // Any weight of 0 or more marks the new line as weighed; the amount starts at 0 in
            // both cases.
            if (weight >= 0) {
                values.put("amount", 0);
                values.put("weight", true);
            } else {
                values.put("amount", 0);
                values.put("weight", false);
            }
            if (Settings.use_docs())
                values.put("doc", doc_id);
            else
                values.put("amount_plan", productRec.getInt("amount_plan", 0));
            long newDoc_id = getDataBase().insertCommited(getTableName(), null, values);
            result = findRecord("t._id = ?", new String[]{String.valueOf(newDoc_id)});
        }
        return result;
    }

    /**
     * Passes -1 for weight, so lines created through this overload are not weighed.
     */
    public Record findByProduct(long productId, boolean add_if_missing, SetProductRec setProduct) {
        return findByProduct(productId, add_if_missing, -1,setProduct);
    }


    /**
     * Overwrites the amount instead of adding to it, then reloads the data set; it always returns
     * true.
     */
    public boolean setAmount(long id, int amount) {
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        getDataBase().updateCommited(getTableName(), values, "_id = ?", new String[]{String.valueOf(id)});
        refresh();
        return true;
    }

    /**
     * Returns the address that ended up on the line. With check_rep set, an address already stored
     * wins: an existing "A12" plus a new "B03" returns "A12" and writes nothing.
     */
    public String setAddress(long id, String address, boolean check_rep) {
        // A missing line or an empty stored address falls through to the write below.
        if (check_rep) { // проверять ли разрешено на возможность повторной записи ячейки
            //проверяем есть ли уже ячейка
            Record docLine = findRecord("t._id=?", new String[]{String.valueOf(id)});
            if (!docLine.isEmpty()) {
                if (!docLine.getString("address").isEmpty()) {
                    return docLine.getString("address");
                }
            }
        }
        //повторная запись ячейки
        ContentValues values = new ContentValues();
        values.put("address", address);
        getDataBase().updateCommited(getTableName(), values, "_id = ?", new String[]{String.valueOf(id)});
        refresh();
        return address;
    }


    /**
     * Uses the doc argument rather than the doc_id field, and updates every line of that document
     * with that product.
     */
    public void setAmountByProduct(long doc, long product, int amount) {
        ContentValues values = new ContentValues();
        values.put("amount", amount);
        getDataBase().updateCommited(getTableName(), values, "doc = ? and product = ?",
                new String[]{String.valueOf(doc), String.valueOf(product)});
        refresh();
    }

    /**
     * Adds to or subtracts from the stored amount, then moves the line to the end of the pos
     * ordering.
     */
    public boolean plusAmount(long id, int amount, AmountFragment.Operation operation) {
        // Aggregate query over the single row with this _id; column 1 holds that row's amount.
        Cursor cursor = getDataBase().rawQuery("select count(pos), sum(amount) from " + getTableName() + " where _id = ?",
                new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            // Any operation other than PLUS subtracts.
            if (operation == AmountFragment.Operation.PLUS) {
                values.put("amount", cursor.getInt(1) + amount);
            } else {
                // Subtraction stops at zero: amount 5 minus 3 gives 2, while 5 minus 7 gives 0.
                values.put("amount", cursor.getInt(1) >= amount ? cursor.getInt(1) - amount : 0);
            }
            cursor.close();
            // Giving the line the highest pos plus one makes the most recently changed line sort
            // last by pos.
            values.put("pos", getMaxPos() + 1);
            getDataBase().updateCommited(getTableName(), values, "_id = ?", new String[]{String.valueOf(id)});
            refresh();
            // The document check uses the doc_id field, not the document stored on the line
            // itself.
            if (Settings.use_docs())
                DB.getDocs().checkDoc(doc_id);
            return true;
        } else return false;
    }

    public void deletePos(long id) {
        delete("_id = ?", new String[]{String.valueOf(id)});

    }

    public void setComment(long id, String comment) {
        ContentValues values = new ContentValues();
        values.put("comment", comment);
        update(values, "_id= ?", new String[]{String.valueOf(id)});
    }

    public void clearResult() {
        clear();
    }

    /**
     * Largest pos over the whole table, across all documents; plusAmount builds the next position
     * from it.
     */
    public int getMaxPos() {
        Cursor cursor = getDataBase().rawQuery("select max(pos) from " + getTableName(), null);
        int maxPos = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return maxPos;
    }


    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[0];
    }

    @Override
    public String getWebTableParam(){
        // Uploads go to doc_lines in document mode and to results otherwise; DocSerials uses the
        // same switch.
        if (Settings.use_docs())
            return "doc_lines";
        else
            return "results";
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        if (Settings.use_docs()) {
            return new String[]{"doc", "pos", "barcode", "code", "name", "amount", "amount_plan", "comment", "doc_type", "doc_no", "checked", "address"};
        } else {
            return new String[]{"barcode", "code", "name", "amount", "comment"};
        }
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[0];
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("_id, code, name, barcode, unit, pos, amount, price, product, art, model, has_serial, doc, templ_doc, templ_pos, comment, doc_type, amount_plan, doc_no, checked, address");
    }

    @Override
    protected String selectSQL() {
        return "SELECT t._id as _id, " +
                " p.code as code, p.name as name, t.barcode as barcode, t.unit as unit, t.pos, t.amount, p.price, t.product as product, " +
                " p.art as art, p.model as model, p.has_serial as has_serial, t.doc as doc, t.templ_doc, t.templ_pos, t.comment as comment, d.doc_type, " +
                " t.amount_plan, d.doc_no, d.checked, " +
                " t.address as address, t.weight as weight" +
                " FROM " + getTableName() + " as t " +
                " LEFT OUTER JOIN products as p on p._id = t.product " +
                " LEFT OUTER JOIN docs as d on d._id = t.doc " +
                " %WHERE  %ORDER ";
    }

    @Override
    protected String[] createSQL() {
        // The index on (product, unit) serves the per-product line lookups.
        return new String[]{"CREATE TABLE IF NOT EXISTS " + getTableName() + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,product integer,barcode TEXT,pos INTEGER,unit TEXT,comment TEXT,doc integer, templ_doc integer, templ_pos integer, address text, weight integer, amount_plan integer default 0, amount INTEGER DEFAULT 0)",
                " CREATE INDEX idx_product_unit on " + getTableName() + " (product, unit) "};
    }

    @Override
    protected String[] updateSQL(int version) {
        // Each version adds its own columns: 12 creates the table; 13 adds doc, templ_doc and
        // templ_pos; 15 adds comment; 20 adds amount_plan; 23 adds address; 24 adds weight. Any
        // other version returns null.
        switch (version) {
            case 12:
                return createSQL();
            case 13:
                return new String[]{"ALTER TABLE " + getTableName() + " ADD COLUMN doc integer", //Для документов
                        "ALTER TABLE " + getTableName() + " ADD COLUMN templ_doc integer",      //Для шаблонов документов
                        "ALTER TABLE " + getTableName() + " ADD COLUMN templ_pos integer"};     //Для позиции в шаблоне документов
            case 15:
                return new String[]{"ALTER TABLE " + getTableName() + " ADD COLUMN comment text"};
            case 20:
                return new String[]{"ALTER TABLE " + getTableName() + " ADD COLUMN amount_plan integer default 0"};
            case 23:
                return new String[]{"ALTER TABLE " + getTableName() + " ADD COLUMN address text"};
            case 24:
                return new String[]{"ALTER TABLE " + getTableName() + " ADD COLUMN weight integer"};
            default:
                return null;
        }
    }


    @Override
    protected String getTableName() {
        return "doc_lines";
    }

    @Override
    public String getTitle() {
        return "Результаты";
    }

    /**
     * Callback that lets a caller receive the resolved product record from findByBarcode or
     * findByProduct.
     */
    public interface SetProductRec {
        void setProduct(Record product);
    }
}
