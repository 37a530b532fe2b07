/*
 * Adds three per-table maps to DataSet, for name, select SQL and field list, which a subclass
 * fills by calling addLinesDataSet from setLines during construction; a repeated table name
 * overwrites its earlier entries.
 */
package kz.dalmelia.databaseutils;

import java.util.HashMap;

public abstract class ExtendedDataSet extends DataSet {
    private HashMap<String, String> linesNames = new HashMap<>();
    private HashMap<String, String> linesSelectSql = new HashMap<>();
    private HashMap<String, String> linesFields = new HashMap<>();

    public ExtendedDataSet(Database database) {
        super(database);
        setLines();
    }

    abstract protected void setLines();

    protected void addLinesDataSet(String tableName, String name, String sql, String fields) {
        linesFields.put(tableName, fields);
        linesNames.put(tableName, name);
        linesSelectSql.put(tableName, sql);
    }
}
