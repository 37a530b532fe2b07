/*
 * Holds serial numbers together with the product each belongs to. The serial text is the primary
 * key, so there is one row per serial, and product has its own index. Also describes how the table
 * syncs with the web service. Version 22 creates the table, and other upgrade versions return
 * null.
 */
package kz.dalmelia.whmobileassistant.db;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;

public class Serials extends DataSet{

    Serials(Database database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "serials";
    }

    @Override
    protected String[] createSQL() {
        return new String[] { "CREATE TABLE IF NOT EXISTS "
                + getTableName()
                + "(serial TEXT PRIMARY KEY,"
                + "product INTEGER)",
                " CREATE INDEX idx_product on " + getTableName() + " (product) "};
    }

    @Override
    protected String[] updateSQL(int version) {
        switch (version) {
            case 22:
                return createSQL();
        }

        return null;
    }

    @Override
    public String getTitle() {
        return "Серийные номера";
    }

    @Override
    protected String selectSQL() {
        return "SELECT  serial, product FROM " + getTableName() + " %WHERE  %ORDER ";
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("serial, product");
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return  new String[] {};
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return new String[] {
                "serial",
                "product"
        };
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        // The load list takes products.code under the name product, while the upload list sends
        // the product column as stored.
        return new String[] {
                "serial",
                "products.code as product"
        };
    }

    @Override
    public String getWebTableParam() {
        return "serials";
    }
}
