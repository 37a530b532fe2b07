/*
 * Stores template document lines received from the web service, matched on doc_no and pos, with
 * nothing listed for upload. Docs.copyTempDocs selects them by doc_no and copies pos, amount,
 * address and the product code into DocLines.
 */
package kz.dalmelia.whmobileassistant.db;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;

public class TemplLines extends DataSet{

    TemplLines(Database database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "templ_lines";
    }

    @Override
    protected String[] createSQL() {
        // product is text because it holds a product code, which copyTempDocs resolves to a
        // products _id.
        return new String[] {
                "CREATE TABLE IF NOT EXISTS " +
                        getTableName() +
                        " ( " +
                        "_id integer PRIMARY KEY AUTOINCREMENT, " +
                        " doc integer, " +
                        " doc_no text, " +
                        " pos integer, " +
                        " product text, " +
                        " amount integer, " +
                        " price integer, " +
                        " address text, " +
                        " checked_amount, " +
                        " checked integer)"
        };
    }

    @Override
    protected String[] updateSQL(int version) {
        switch (version) {
            case 13:
                return createSQL();
            case 18:
                return new String[] {
                        "ALTER TABLE " + getTableName() + " add column doc_no text"
                };
            case 19:
                // Drops the table and recreates it with the current creation statement, so lines
                // stored before this version are discarded.
                return new String[] {
                        "DROP TABLE " + getTableName(), createSQL()[0]
                };
            case 23:
                return new String[] {
                  "ALTER TABLE " + getTableName() + " add column address text"
                };
        }

        return new String[0];
    }

    @Override
    public String getTitle() {
        return "состав документов";
    }

    @Override
    protected String selectSQL() {
        return "SELECT _id, doc, doc_no, pos, product, amount, price, checked_amount, checked, address from " +
                getTableName() + " %WHERE %ORDER";
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("_id, doc, doc_no, pos, product, amount, price, checked_amount, checked, address");
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[] {
                "doc_no",
                "pos"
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
                "pos",
                "product",
                "amount",
                "price",
                "address"
        };
    }
}
