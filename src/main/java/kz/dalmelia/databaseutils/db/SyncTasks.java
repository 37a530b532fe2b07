/*
 * Keeps a local queue table of sync tasks, where each row holds a dataset name, a command string,
 * a JSON key, status 0 while pending, a packet number and a creation time. The constructor probes
 * the table with a one-row query and creates the table plus an index on (status, packet) if the
 * probe throws. getSyncChanges turns the pending rows, in _id order, into a JSON array whose
 * sync_no is the row _id. setSuccessSync marks every row up to a given _id as done, so the largest
 * sync_no that was sent can be passed back to acknowledge it.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTasks  extends DataSet {
    public SyncTasks(Database database) {
        super(database);
        try {
            // Any SQLiteException from the probe leads to running the create statements, not only
            // a missing table. They use IF NOT EXISTS, so an existing table is left as it is.
            database.rawQuery("select * from " + getTableName() + " limit 1", null).close();
        } catch (SQLiteException e) {
            String[] sql = createSQL();
            database.execSQL(sql);
        }

    }

    public void setSuccessSync(long last_id) {
        // Closes a range, not a single row: setSuccessSync(42) sets status 1 on every row with _id
        // from the lowest up to 42, whether or not that row was in the batch that was sent.
        database.execSQLCommited("update " + getTableName() + " set status = 1 where _id <= " + String.valueOf(last_id));
    }

    protected JSONArray getSyncChanges() {
        JSONArray result = new JSONArray();
        // Only pending rows are read, oldest first. selectSQL caps a read at 1000 rows, so a
        // larger backlog needs several rounds of sending and acknowledging.
        setFilter("status = 0", null);
        setOrder("_id");
        try {
            if (moveToFirst()) {
                do {
                    JSONObject sync_object = new JSONObject();
                    sync_object.put("cmd", getString("command"));
                    sync_object.put("object", getString("dataset"));
                    sync_object.put("sync_no", getLong("_id"));
                    // data_id holds the key JSON text written by addSyncTask. A value that does
                    // not parse throws JSONException, which ends the loop and returns the rows
                    // collected so far.
                    sync_object.put("data", new JSONObject(getString("data_id")));
                    result.put(sync_object);
                } while (moveToNext());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Converts the enum into the text stored in the command column. Any constant other than ADD
     * and DELETE is stored as an empty string.
     */
    String commandName(SyncByTaskDatabase.SyncCommands syncCommand) {
        switch (syncCommand) {
            case ADD:
                return "add_object";
            case DELETE:
                return "del_object";
            default:
                return "";
        }
    }

    void addSyncTask(String dataset, SyncByTaskDatabase.SyncCommands command, JSONObject key) {
        ContentValues dataValues = new ContentValues();
        dataValues.put("dataset", dataset);
        dataValues.put("command", commandName(command));
        dataValues.put("data_id", key.toString());
        dataValues.put("status", 0);
        // getCurrentPacket returns 1, so every task goes into packet 1.
        dataValues.put("packet", getCurrentPacket());
        // Stores the text of Date.toString in the default locale and time zone, not an SQL
        // datetime literal.
        dataValues.put("task_time", Calendar.getInstance().getTime().toString());
        insert(dataValues);

    }

    /**
     * Overload that stores the caller's command string as given, without going through
     * commandName.
     */
    void addSyncTask(String dataset,String command, JSONObject key) {
        ContentValues dataValues = new ContentValues();
        dataValues.put("dataset", dataset);
        dataValues.put("command", command);
        dataValues.put("data_id", key.toString());
        dataValues.put("status", 0);
        dataValues.put("packet", getCurrentPacket());
        dataValues.put("task_time", Calendar.getInstance().getTime().toString());
        insert(dataValues);

    }

    @Override
    protected String[] createSQL() {
        return new String[]{"CREATE TABLE IF NOT EXISTS " + getTableName() + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "dataset text,data_id text,id_field text,command integer, status integer, " +
                "task_time datetime, sync_time datetime, packet INTEGER)",
                " CREATE INDEX IF NOT EXISTS Sync_packet on " + getTableName() + " (status, packet)"
        };
    }

    @Override
    protected String[] updateSQL(int version) {
        return new String[0];
    }

    @Override
    protected String selectSQL() {
        // %WHERE and %ORDER are kept as tokens in this text. The limit caps each read at 1000
        // rows.
        return "SELECT _id,  dataset, id_field, data_id, command, status, packet, task_time, sync_time " +
                "FROM " + getTableName() + " as s  %WHERE  %ORDER limit 1000";
    }

    @Override
    protected  FieldDefs initFields() {
        return stringToMap("_id, dataset, id_field, data_id, command, status, packet, task_time, sync_time");
    }

    @Override
    protected String getTableName() {
        return "sync_tasks";
    }
    long getCurrentPacket() {
        return  1;
    }

    @Override
    protected String[] getWebLineLoadFormat() {
        return new String []{};

    }

    @Override
    protected String[] getWebLineLoadKeyFields() {
        return new String []{};
    }

    @Override
    protected String[] getWebLineUploadFormat() {
        return new String []{};
    }
}
