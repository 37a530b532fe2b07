/*
 * Keeps unit-of-measure coefficients for each product and unit. Rows carry both a product id and a
 * product code, and each is indexed together with unit. Products.findByBarcode asks getCoef for
 * the coefficient of a barcode's unit. Version 27 creates the table, and version 28 adds
 * product_code and its index to tables created before it.
 */
package kz.dalmelia.whmobileassistant.db;

import android.database.Cursor;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;

public class Units extends DataSet {

    public Units(Database database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "units";
    }

    @Override
    protected String[] createSQL() {
        return new String[] { "CREATE TABLE IF NOT EXISTS "
                + getTableName()
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "unit TEXT ,"
                + " product INTEGER ,"
                + " product_code TEXT,"
                + " coef FLOAT,"
                + " added INTEGER)",
                " CREATE INDEX idx_units on " + getTableName() + " (product, unit) ",
                " CREATE INDEX idx_units_code on " + getTableName() + " (product_code, unit) "};

    }

    @Override
    protected String[] updateSQL(int version) {
        switch (version) {
            case 27:
                return createSQL();
            case 28:
                return new String[] {
                    "alter table " + getTableName() + " add column product_code TEXT",
                    " CREATE INDEX idx_units_code on " + getTableName() + " (product_code, unit) "
                };
        }
        return new String[] {};
    }

    @Override
    public String getTitle() {
        return "Единицы";
    }

    @Override
    protected String selectSQL() {
        return "SELECT  u._id, u.unit, u.product, product_code, u.coef, u.added " +
                "  FROM " + getTableName() + " u %WHERE  %ORDER ";
    }

    @Override
    protected FieldDefs initFields() {
        return stringToMap("_id, unit, product, product_code, coef, added");
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return new String[] {
                "unit",
                "code as product_code",
                "coef"
        };
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[] {
                "unit",
                "id as product_code",
                "coef"
        };
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return  new String[] {
                "unit, product"
        };
    }

    @Override
    public String getWebTableParam() {
        return "units";
    }

    /**
     * Reads the coefficient from the first row that matches both product code and unit. With no
     * match it returns 1, so a quantity in an unknown unit counts one to one.
     */
    public int getCoef(String product_code, String unit) {
        Cursor c = database.rawQuery("select coef from " + getTableName() + " where product_code = ? and unit = ? ",
                                                                                new String[] {product_code, unit});
        int coef;
        if (c.moveToFirst())
            coef = c.getInt(0);
        else
            coef = 1;
        c.close();
        return coef;
    }
}
