/*
 * Stores template documents received from the web service, matched on doc_no and doc_type, with
 * nothing listed for upload. Docs.copyTempDocs reads the rows whose copied flag is 0, creates real
 * documents from them and then sets copied to 1. The column default of 0 therefore marks a new
 * template as not yet copied.
 */
package kz.dalmelia.whmobileassistant.db;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;

public class TemplDoc extends DataSet{

    TemplDoc(Database database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "templ_docs";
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
                            " comment text, " +
                            " customer text, " +
                            " copied integer default 0, " +
                            " checked integer)"
            };
    }

    @Override
    protected String[] updateSQL(int version) {
        switch (version) {
            case 13:
                return createSQL();
            case 17:
                // The default makes rows that already exist when the column is added read as not
                // yet copied.
                return new String[] {
                        "alter table " + getTableName() + " add column copied integer default 0"
                };
            case 26:
                return new String[] {
                        "alter table " + getTableName() + " add column customer text"
                };
            case 29:
                // As in Docs, the old dates move to old_date and doc_date starts empty for
                // existing rows.
                return  new String[] {
                    "alter table " + getTableName() + " RENAME column doc_date to old_date",
                    "alter table " + getTableName() + " ADD column doc_date datetime"
                };
        }

        return new String[0];
    }

    @Override
    public String getTitle() {
        return "документы";
    }

    @Override
    protected String selectSQL() {
        return "SELECT _id, doc_no, doc_type, doc_date, doc_lines, checked, comment, customer from " +
                getTableName() + " %WHERE %ORDER";
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("_id, doc_no, doc_type, doc_date, doc_lines, checked, comment, customer");
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[] {
                "doc_no",
                "doc_type"
        };
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[] {
                "doc_no",
                "doc_type",
                "doc_date",
                "doc_lines",
                "comment",
                "customer"
        };
    }
}
