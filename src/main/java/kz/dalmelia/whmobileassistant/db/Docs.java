/*
 * Keeps the local table of warehouse documents and the operations on them: schema creation and
 * upgrade, numbering, creating a document from the shared DocDescr fields, copying template
 * documents with their lines, marking documents checked, and deleting them. getLastNo finds the
 * highest stored number for a type's prefix and passes it to getNextNo, or builds the first number
 * with getNo. copyTempDocs takes the TemplLines, DocLines and Products datasets from the same
 * Database and links new lines to products by code. checked is written as false or true by this
 * class, and as 3 for the rows of the current set after an upload.
 */
package kz.dalmelia.whmobileassistant.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;
import kz.dalmelia.databaseutils.db.Record;

public class Docs extends DataSet{


    Docs (Database database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "docs";
    }

    @Override
    protected String[] createSQL() {
        return new String[] {
                "CREATE TABLE IF NOT EXISTS " +
                        getTableName() +
                        " ( " +
                        "_id integer PRIMARY KEY AUTOINCREMENT, " +
                        " doc_no text, " +
                        " doc_type integer, " +
                        " doc_date datetime, " +
                        " doc_lines integer, " +
                        " checked integer, " +
                        " comment text, " +
                        " customer text, " +
                        " templ_doc integer)"
        };
    }

    @Override
    protected String[] updateSQL(int version) {
        // Receives the schema version an upgrade step reaches and returns the statements that bring
        // this table to it. Versions not listed return an empty array, so nothing runs for them.
        switch (version) {
            case 13:
                // Version 13 is when the table first appears, so that upgrade step runs the full
                // creation statement.
                return createSQL();
            case 15:
                return new String[] {
                    "ALTER TABLE " +
                    getTableName() +
                    " ADD COLUMN checked integer"
                };
            case 26:
                return  new String[] {
                    "ALTER TABLE " +
                    getTableName() +
                    " ADD COLUMN customer text"
                };
            case 29:
                // The rename keeps the earlier date values in old_date, and the new doc_date
                // column starts empty for rows that already exist.
                return  new String[] {
                    "alter table " + getTableName() + " RENAME column doc_date to old_date",
                    "alter table " + getTableName() + " ADD column doc_date datetime"
                };
        }
        return new String[]{};
    }

    void saveDoc(int docType, long doc_id) {

    }

    @Override
    public String getTitle() {
        return "документы";
    }

    @Override
    protected String selectSQL() {
        return "SELECT _id, doc_no, doc_type, doc_date, doc_lines, checked, comment, customer, templ_doc from " +
                getTableName() + " %WHERE %ORDER";
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("_id, doc_no, doc_type, doc_date, doc_lines, checked, comment, customer, templ_doc");
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        // Only these four columns are listed for upload, with doc_no and doc_type under the
        // aliases docno and doctype. The date, line count and checked flag are not listed.
        return new String[] {
            "doc_no as docno",
            "doc_type as doctype",
            "customer",
            "comment"
        };
    }

    /**
     * The fields are static, so there is one shared description for the whole process. The caller
     * fills them in before addNewDoc, which reads them as they stand at call time.
     */
    public static class DocDescr {
        public static int doctype;
        public static String docNo;
        public static Date docDate;
        public static String customer;
        public static String comment;
    }

    public long addNewDoc() {

        ContentValues values = new ContentValues();
        values.put("doc_type", DocDescr.doctype);
        values.put("doc_no", DocDescr.docNo);
        values.put("customer", DocDescr.customer);
        values.put("comment", DocDescr.comment);
        // The date is stored as epoch milliseconds, the same long form that copyTempDocs reads
        // from templates with getLong.
        values.put("doc_date", System.currentTimeMillis());
        // -1 is stored for a document made here, while copyTempDocs stores the source template's
        // _id in this column.
        values.put("templ_doc", -1);
        values.put("checked", false);

        long docId = insert(values);

        update(values, "_id = ?", new String[] {
                String.valueOf(docId)
        });

        return docId;

    }

    /**
     * Increments the trailing number and carries through nines, keeping everything before the
     * changed digit. Example: "INC000019" ends in 9, which becomes 0, then the 1 becomes 2, giving
     * "INC000020". Index 0 is never examined because the loop stops at i == 1; it is the
     * prefix's first letter. When every digit is a nine the number gets one more digit:
     * "INC999999" gives "INC1000000".
     */
    String getNextNo(String number) {
        String res = "";
        int i = number.length();
        while (--i > 0) {
            if (number.charAt(i) >= '0' && number.charAt(i) < '9')
                return (number.substring(0, i) + (char) (number.charAt(i) + 1) + res);
            else if (number.charAt(i) == '9')
                res = "0" + res;
            else
                res = number.charAt(i) + res;
        }
        return number.charAt(0) + res.replaceFirst("0", "10");
    }

    /**
     * Pads documentNo on the left with zeros so that prefix plus number is length characters long.
     * Example: getNo("INC", "1", 9) gives "INC000001". When prefix and number already reach
     * length, no zeros are added and the result can be longer.
     */
    String getNo(String prefix, String documentNo, int length) {

        String str = "";

        for (int i = prefix.length() + documentNo.length(); i < length; i++)
            str = str + "0";
        return (prefix + str + documentNo);
    }

    public String getLastNo(int docType) {
        // max over a text column compares strings, so numbers written at one width by getNo sort
        // in numeric order. The LIKE pattern limits the search to numbers that start with the
        // type's prefix.
        Cursor d = getDataBase().rawQuery("SELECT max(doc_no) from " +
                        getTableName() +
                        " where doc_no like \"" + getDocTypePrefix(docType) + "%\"",
                null);
        String last = d.moveToFirst() ? d.getString(0) : null;
        d.close();
        // With no earlier document of the type, numbering starts at 1: type 2 gives "OUT000001".
        if (last != null)
            return getNextNo(last);
        else
            return getNo(getDocTypePrefix(docType), "1", 9);
    }

    @Override
    public void afterUploadData() {
        super.afterUploadData();
        if (moveToFirst())
            do {
                // Runs once per row of the dataset's current cursor and commits each update on its
                // own. The value 3 is separate from the true/false written by checkDoc and
                // setChecked.
                getDataBase().execSQLCommited("update " + getTableName() + " set checked = 3 where _id=" + getInt("_id"));
            } while (moveToNext());
    }

    /**
     * Copies every template with copied = 0 into docs, together with its template lines into
     * DocLines. Returns true if at least one new document was inserted. A template whose doc_no
     * already exists in docs is not copied again, but it is still marked copied, so later calls
     * skip it.
     */
    public boolean copyTempDocs(TemplDoc templDocs) {
        boolean result = false;
        // The filter is set on the caller's TemplDoc object and is not reset here.
        templDocs.setFilter("copied = ?", new String[] {String.valueOf(0)});
        TemplLines templLines = (TemplLines) getDataBase().getDataset("templ_lines");
        DocLines docLines = (DocLines) getDataBase().getDataset("docLines");
        Products products = (Products) getDataBase().getDataset("products");
        if (templDocs.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                if (findRecord("doc_no = ?", new String[] {templDocs.getString("doc_no")}).isEmpty()) {
                    values.put("doc_no", templDocs.getString("doc_no"));
                    values.put("doc_type", templDocs.getString("doc_type"));
                    values.put("doc_date", templDocs.getLong("doc_date"));
                    values.put("doc_lines", templDocs.getString("doc_lines"));
                    values.put("checked", false);
                    values.put("comment", templDocs.getString("comment"));
                    values.put("customer", templDocs.getString("customer"));
                    values.put("templ_doc", templDocs.getLong("_id"));
                    long docId = insert(values);
                    templLines.setFilter("doc_no=?", new String[] {
                            templDocs.getString("doc_no")
                    });
                    if (templLines.moveToFirst())
                        do {
                            // values still holds the document's fields from the insert above, so
                            // it is cleared before each line is built.
                            values.clear();
                            // Template lines hold the product code as text, and this resolves it
                            // to the local products _id. When no product has that code, the
                            // product column is left out of the inserted line.
                            Record product = products.findByCode(templLines.getString("product"));
                            if (!product.isEmpty())
                                values.put("product", product.getLong("_id"));
                            values.put("pos", templLines.getString("pos"));
                            values.put("amount_plan", templLines.getInt("amount"));
                            values.put("doc", docId);
                            values.put("templ_doc", templDocs.getLong("_id"));
                            values.put("templ_pos", templLines.getInt("pos"));
                            values.put("address", templLines.getString("address"));
                            docLines.insert(values);
                        } while (templLines.moveToNext());
                    result = true;
                }
                values.clear();
                values.put("copied", 1);
                templDocs.update(values, "_id=?", new String[]{String.valueOf(templDocs.getLong("_id"))});
            } while (templDocs.moveToNext());
        }
        return result;
    }

    /**
     * Returns false both for an unchecked document and for an id that has no row.
     */
    public boolean isChecked(long mDocId) {
        Record doc = findRecord("_id = ?", new String[] {
                String.valueOf(mDocId)
        });

        if (!doc.isEmpty())
            return doc.getBoolean("checked");
        else
            return false;
    }

    /**
     * A document that is already checked returns true at once. Otherwise every line of the
     * document must have amount equal to amount_plan; the first mismatch returns false and nothing
     * is written. A document without lines passes and is marked checked.
     */
    public boolean checkDoc(long mDocId) {

        if (isChecked(mDocId))
            return true;

        DocLines docLines = (DocLines) getDataBase().getDataset("docLines");

        docLines.setFilter("doc = ?", new String[] {
            String.valueOf(mDocId)
        });

        if (docLines.moveToFirst())
            do {
                if (docLines.getInt("amount_plan") != docLines.getInt("amount"))
                    return false;
            } while (docLines.moveToNext());

        // надо поставить признак

        ContentValues values = new ContentValues();
        values.put("checked", true);
        update(values,"_id = ?",new String[] {
                String.valueOf(mDocId)
        });

        return true;
    }

    /**
     * Unlike checkDoc, this marks the document checked without comparing its line amounts.
     */
    public void setChecked(long mDocId) {

        // надо поставить признак
        ContentValues values = new ContentValues();
        values.put("checked", true);
        update(values,"_id = ?",new String[] {
                String.valueOf(mDocId)
        });

    }

    /**
     * Lines are deleted first and the document second, both in one execSQLCommited call, so no
     * line is left pointing at a deleted document id.
     */
    public void clearDoc(long mDocId) {
        getDataBase().execSQLCommited(
                new String[] {
                        "DELETE FROM DOC_LINES WHERE doc = " + mDocId,
                        "DELETE FROM DOCS WHERE _id = " + mDocId
                }
        );
    }

    /**
     * Types 1 and 2 map to "INC" and "OUT"; every other value, including 0 and negative numbers,
     * gives "INV".
     */
    String getDocTypePrefix(int doc_type) {
        String result;
        switch (doc_type) {
            case 1:
                result = "INC";
                break;
            case 2:
                result = "OUT";
                break;
            default:
                result = "INV";
        }

        return result;
    }
}
