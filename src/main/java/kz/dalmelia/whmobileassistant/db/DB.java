/*
 * Opens the single SQLite database of the app (name lite_products, schema version 29) and
 * registers one data set object per table or view under a string key. The constructor stores
 * itself in a static field, and the static getters then fetch data sets from it by those keys, so
 * no getter may be used before a DB has been constructed. Several getters set a filter and order
 * on the shared data set object, and that state persists for later callers. The nested classes
 * re-expose the document tables with export-only upload formats and build a plan-versus-count
 * report.
 */
package kz.dalmelia.whmobileassistant.db;

import android.content.Context;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;
import kz.dalmelia.databaseutils.db.ReportDataSet;
import kz.dalmelia.databaseutils.db.SQLDataSet;
import kz.dalmelia.whmobileassistant.Settings;

public class DB extends Database implements Database.IDeviceRegistration {

    /**
     * Schema version passed to the base class; the updateSQL methods of the data sets key their
     * migration steps on version numbers up to this one.
     */
    private static final int DATABASE_VERSION = 29;
    private static final String DATABASE_NAME = "lite_products";


    /**
     * Set in the constructor and never cleared; it is null until a DB is created, so every static
     * getter would throw a NullPointerException before that.
     */
    private static DB instance;

    public static DB getInstance() {
        return instance;
    }

    public static DocLines getDocLines() {
        return (DocLines) instance.getDataset("docLines");
    }

    /**
     * Changes the filter and order on the one shared docLines object, so a later plain
     * getDocLines() call still sees this filter.
     */
    public static DocLines getDocLines(String filter, String[] args, String order) {
        DocLines docLines = (DocLines) instance.getDataset("docLines");
        docLines.setFilter(filter, args);
        docLines.setOrder(order);
        return docLines;
    }

    public static ExDocLines getExDocLines() {
        return (ExDocLines) instance.getDataset("ex_docLines");
    }

    public static Docs getDocs() {
        return (Docs) instance.getDataset("docs");
    }

    public static ExDocs getExDocs() {
        return (ExDocs) instance.getDataset("ex_docs");
    }

    public static DocSerials getDocSerials() {
        return (DocSerials) instance.getDataset("docSerials");
    }


    public static ExDocSerials getExDocSerials() {
        return (ExDocSerials) instance.getDataset("ex_docSerials");
    }

    public static Products getProducts() {
        return (Products) instance.getDataset("products");
    }

    public static Barcodes getBarcodes() {
        return (Barcodes) instance.getDataset("barcodes");
    }

    public static Units getUnits() {
        return (Units) instance.getDataset("units");
    }

    static Serials getSerials() {
        return (Serials) instance.getDataset("serials");
    }

    public static TemplDoc getTDocs() { //таблица шаблонов документов
        return (TemplDoc) instance.getDataset("templ_docs");
    }

    static TemplLines getTLines() { //таблица строк шаблонов
        return (TemplLines) instance.getDataset("templ_lines");
    }

    public static Report getReport() {
        return (Report) instance.getDataset("report");
    }


    public DB(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        // Publishing this in the static field is what makes the static getters work; each new DB
        // replaces the previous one.
        instance = this;


    }


    /**
     * Like getDocLines with a filter, this mutates the single shared Products object instead of
     * creating a new one.
     */
    static Products getProducts(String selection, String[] args, String order) {
        Products current = DB.getProducts();
        current.setFilter(selection, args);
        current.setOrder(order);
        return current;
    }

    @Override
    public String getDeviceData(DeviceData data) {
        return super.getDeviceData(data);
    }


    /**
     * The keys given here must match the strings used by the static getters, since each getter
     * casts whatever is stored under its key.
     */
    @Override
    protected void createDatasets() {
        addDataSet("docs", new Docs(this));
        addDataSet("docLines", new DocLines(this));
        addDataSet("templ_docs", new TemplDoc(this));
        addDataSet("templ_lines", new TemplLines(this));
        addDataSet("products", new Products(this));
        addDataSet("barcodes", new Barcodes(this));
        addDataSet("units", new Units(this));
        addDataSet("report", new Report(this));
        addDataSet("serials", new Serials(this));
        addDataSet("docSerials", new DocSerials(this));
        addDataSet("ex_docs", new ExDocs(this));
        addDataSet("ex_docLines", new ExDocLines(this));
        addDataSet("ex_docSerials", new ExDocSerials(this));
    }

    /**
     * Reads the same doc_lines table as DocLines, with the same joined query, but exposes only the
     * upload side under the ex_docLines key.
     */
    public class ExDocLines extends SQLDataSet {

        ExDocLines(Database db) {
            super(db);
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
        protected String[] getWebLineUploadFormat() {
            // The upload columns depend on Settings.use_docs() at the moment of the call: with
            // documents, the document fields are sent as well; without them, only barcode, code,
            // name, amount and comment.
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
            return DataSet.stringToMap("_id, code, name, barcode, unit, pos, amount, price, product, art, model, has_serial, doc, templ_doc, templ_pos, comment, doc_type, amount_plan, doc_no, checked, address");
        }

        @Override
        protected String getTableName() {
            return "doc_lines";
        }
    }

    /**
     * Export view of doc_serials; its query matches DocSerials, so address again comes from the
     * product row.
     */
    public class ExDocSerials extends SQLDataSet {

        ExDocSerials(Database db) {
            super(db);
        }

        @Override
        protected String selectSQL() {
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
            return DataSet.stringToMap("_id, code, name, serial, barcode, pos, amount, product, art, model, doc, templ_doc, templ_pos, comment, doc_type, doc_no, checked, address");
        }

        @Override
        protected String getTableName() {
            return "doc_serials";
        }
    }

    /**
     * Exposes the docs table for upload only: its load format and key field lists are empty.
     */
    public class ExDocs extends SQLDataSet {

        ExDocs(Database db) {
            super(db);
        }

        @Override
        protected String selectSQL() {
            return "SELECT _id, doc_no, doc_type, doc_date, doc_lines, checked, comment, templ_doc from " + getTableName() +
                    " %WHERE %ORDER";
        }

        @Override
        protected FieldDefs initFields() {
            return DataSet.stringToMap("_id, doc_no, doc_type, doc_date, doc_lines, checked, comment, templ_doc");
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
            // Renames doc_no and doc_type to docno and doctype in the uploaded rows.
            return new String[]{"doc_no as docno", "doc_type as doctype", "comment"};
        }

        @Override
        protected String getTableName() {
            return "docs";
        }

        @Override
        public String getTitle() {
            return "документы";
        }
    }

    /**
     * Report rows pair each counted doc_lines row with its product's planned amount.
     */
    public class Report extends ReportDataSet {
        Report(Database db) {
            super(db);
        }

        @Override
        protected FieldDefs initFields() {
            return DataSet.stringToMap("_id, barcode, name, code, price, amount_plan, amount, diff, address");
        }

        @Override
        protected String selectSQL() {
            // diff is plan minus counted, so a plan of 10 with 7 counted gives 3, and an overcount
            // gives a negative number. A line whose product is missing yields a null diff, because
            // SQL arithmetic on NULL gives NULL.
            return "SELECT  p._id as _id, t.barcode as barcode, p.name as name, p.code as code, p.price as price, p.amount_plan as amount_plan, t.amount as amount, "
                    + " p.amount_plan - t.amount as diff, t.address "
                    + " FROM doc_lines as t "
                    + " LEFT OUTER JOIN products as p on p._id = t.product "
                    + " %WHERE "
                    + " %ORDER ";
        }

    }

    /**
     * Maps document types 0, 1 and 2 to their titles; any other value gives an empty string.
     */
    public static String getDoctypeTitle(int doctype) {
        switch (doctype){
            case 0: return "Пересчет";
            case 1: return "Приход";
            case 2: return "Расход";
        }
        return "";
    }
}
