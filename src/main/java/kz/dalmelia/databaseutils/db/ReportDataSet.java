package kz.dalmelia.databaseutils.db;

/**
 * A read-only select over other datasets' tables: no table of its own, no DDL, nothing to load or
 * upload.
 */
public abstract class ReportDataSet extends SQLDataSet {

    public ReportDataSet(Database database) {
        super(database);
    }

    @Override
    protected String getTableName() {
        return "report";
    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String[0];
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return new String[0];
    }
}
