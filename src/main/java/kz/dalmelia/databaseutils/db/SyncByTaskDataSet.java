/*
 * Extends DataSet with task-based sync: insert can also queue an ADD task in the owning
 * SyncByTaskDatabase, built by getObjectData for the new row. Subclasses supply getObjectName,
 * which the database matches when it routes incoming object data to addObject and processCommand.
 * Static helpers copy a listed set of keys between ContentValues, JSONObject, DataSet and Record,
 * skipping keys the source lacks. The guid lookups translate between a row's guid column and its
 * _id.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SyncByTaskDataSet extends DataSet {
    /**
     * keyList is split with stringToArray, and each copied value is stored as a trimmed string.
     */
    protected static void fillContentValues(ContentValues values, JSONObject json, String keyList) throws JSONException {
        String[] keys = stringToArray(keyList);
        for (String key : keys)
            if (json.has(key)) values.put(key, json.getString(key).trim());
    }

    protected static void fillContentValues(ContentValues values, DataSet ds, String keyList) {
        String[] keys = stringToArray(keyList);
        for (String key : keys)
            if (ds.getFields().containsKey(key))
                values.put(key, ds.getString(key));
    }

    protected static void fillContentValues(ContentValues values, Record rec, String keyList) {
        String[] keys = stringToArray(keyList);
        for (String key : keys)
            if (rec.hasField(key))
                values.put(key, rec.getString(key));
    }

    protected static void fillJSONObject(JSONObject json, DataSet ds, String keyList) throws JSONException {
        String[] keys = stringToArray(keyList);
        for (String key : keys)
            if (ds.getFields().containsKey(key))
                json.put(key, ds.getString(key));
    }

    /**
     * Defaults to false, so insert queues no sync task unless a subclass overrides this.
     */
    protected boolean registerInsert() {
        return false;
    }

    @NonNull
    abstract protected String getObjectName();

    public SyncByTaskDataSet(Database database) {
        super(database);
    }

    @Override
    public long insert(ContentValues values) {
        // The row is written before the task is queued, so getObjectData receives whatever
        // super.insert returned as the row id.
        long result = super.insert(values);
        // The cast requires the owning database to be a SyncByTaskDatabase whenever registerInsert
        // returns true.
        if (registerInsert())
            ((SyncByTaskDatabase)database).addSyncChange(getObjectName(), SyncByTaskDatabase.SyncCommands.ADD, getObjectData(result, values));
        return result;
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
        return new String[0];
    }

    /**
     * Skips the sync-task step whatever registerInsert returns.
     */
    public long insertWoSync(ContentValues values) {
        return super.insert(values);
    }

    public long getIdByGuid(String guid) {
        // -1 means no row has this guid; with several matches the first row returned is used.
        long result = -1;
        Cursor cu = database.rawQuery("SELECT _id from " + getTableName() + " where guid = ?", new String[]{guid});
        if (cu.moveToFirst()) result = cu.getLong(0);
        cu.close();
        return result;
    }

    public String getGuidById(long _id) {
        // An empty string means no row has this _id.
        String result = "";
        Cursor cu = database.rawQuery("SELECT guid from " + getTableName() + " where _id = ?", new String[]{String.valueOf(_id)});
        if (cu.moveToFirst()) result = cu.getString(0);
        cu.close();
        return result;
    }

    /**
     * Добавление объекта в приложении
     * @param object json-данные с параметрами для формирования объекта
     */
    public abstract String addObject(JSONObject object) throws JSONException;
    protected abstract String processCommand(String itemGuid, JSONObject data);
    protected abstract JSONObject getObjectData(long _id, ContentValues values);
}
