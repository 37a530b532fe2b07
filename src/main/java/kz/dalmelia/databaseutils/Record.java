/*
 * Read-only view of a cursor that the constructor moves to its first row, with isEmpty fixed by
 * whether that row exists; getters turn field names into column indexes through the owning
 * DataSet's field definitions.
 */
package kz.dalmelia.databaseutils;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Record {
    private Cursor cursor;
    private DataSet dataSet;
    private boolean isEmpty;

    Record(DataSet dataSet, Cursor cursor) {
        this.dataSet = dataSet;
        this.cursor = cursor;
        isEmpty = !cursor.moveToFirst();
    }

    public boolean isEmpty(){ return isEmpty;}

    public int getInt(String field) {
        return cursor.getInt(dataSet.getFields().get(field));
    }

    public long getLong(String field) {
        return cursor.getLong(dataSet.getFields().get(field));
    }

    public String getString(String field) {
        return cursor.getString(dataSet.getFields().get(field));
    }

    /**
     * Reads the column as epoch milliseconds and formats it in the device's default time zone.
     */
    public String getDate(String field) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy HH:mm", Locale.US);
        return sdf.format(new Date(getLong(field)));
    }
}
