/*
 * Cursor-like access to a row set: counting rows, moving by position, reading a column as long,
 * turning the current row into a Record, and an id-to-position map.
 */
package kz.dalmelia.databaseutils.db;

import java.util.HashMap;

public interface IMovableData {
    Record toRecord();
    long getLong(int columnIndex);
    int getCount();
    boolean moveToFirst();
    boolean moveToPosition(int position);
    HashMap<Long, Integer> getPositionsArray();
    boolean moveToNext();

    @Deprecated
    int getInt(String columnName);
    @Deprecated
    String getDate(String columnName);
    @Deprecated
    String getString(String columnName, String defaultValue);
    @Deprecated
    Boolean getBoolean(String columnName, Boolean defaultValue);
}
