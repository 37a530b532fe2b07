package kz.dalmelia.databaseutils.db;

/**
 * A second view over a table that another dataset creates and upgrades: it has no DDL of its own
 * and loads nothing from the web.
 */
public abstract class SQLDataSet extends DataSet {

    public SQLDataSet(Database database) {
        super(database);
    }

    @Override
    protected String[] createSQL() {
        return null;
    }

    @Override
    protected String[] updateSQL(int version) {
        return null;
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String[0];
    }
}
