/*
 * Base SQLite helper that builds and upgrades its schema from DataSet objects, keyed by table
 * name, which a subclass registers in createDatasets through addDataSet. onCreate runs each
 * dataset's createSQL and onUpgrade replays updateSQL for every version step; both then add the
 * sync and device tables when the subclass implements the matching marker interface. The device
 * table holds param/value rows read by getDeviceData and written by writeDeviceData for the
 * register methods, and deviceRegistered checks them against a key derived by getKey. One
 * SQLiteDatabase is cached in db and shared by these paths.
 */
package kz.dalmelia.databaseutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public abstract class Database extends SQLiteOpenHelper {
    public static final String COLUMN_ID = "_id";

     enum DeviceData {DEVICE_ID, DEVICE_NAME, VERSION, DEVICE_KEY, LOCAL_KEY};

    private static String DEVICE_TABLE = "__DEVICE_INFO";
    private static String  SYNC_TABLE = "__SYNC";
    /**
     * Every statement uses "if not exists", so running these again on upgrade leaves an existing
     * table and index as they are.
     */
    private static String[]  CREATE_SYNC_TABLE = {
            "create table if not exists "+SYNC_TABLE+" (_id integer primary key autoincrement," +
                    "table_name text," +
                    "record_id int," +
                    "sync_date datetime," +
                    "edit_date datetime)",

            "create index if not exists idx_RECORD on "+SYNC_TABLE+"(table_name, record_id)"


    };
    private static String[]  CREATE_DEVICE_TABLE = {
            "create table if not exists "+ DEVICE_TABLE+ " ("+BaseColumns._ID+" integer primary key autoincrement," +
                    "param text," +
                    "value text)",
    };

    /**
     * Iterated by onCreate and onUpgrade in HashMap order, not registration order, so no table can
     * rely on being created before another.
     */
    HashMap<String, DataSet> dataSets;

    /**
     * dataSets is still null here, so createDatasets always runs during construction, before the
     * subclass's own field initializers have run.
     */
    public Database(Context context, String name, int version) {
        super( context, name, null, version );
        if (dataSets == null)
            createDatasets();
    }

    public String getDeviceKey( ) {
        return getDeviceData(DeviceData.DEVICE_KEY);
    }

    /**
     * Sums the products of each adjacent character pair of deviceId into three accumulators
     * round-robin, multiplies them round-robin by the version characters read from the end plus
     * one, and writes each as four base-34 digits joined by '-'. Example: deviceId "AB" and
     * version "1" give 65*66=4290, times 50 is 214500, with low digits 28, 18, 15, 5, so
     * "SIF5-0000-0000".
     */
    private String getKey(String deviceId, String version) {
        int BASE_NUMBER = 34;
        int cnt = 3;
        long[] longs = new long[cnt];
        int i;
        for (i = 0; i < cnt; ++i) {
            longs[i] = 0;
        }
        for (i = 0; i < deviceId.length() - 1; ++i) {
            longs[i % cnt] += deviceId.charAt( i ) * deviceId.charAt( i + 1 );
        }
        for (i = 0; i < version.length(); ++i) {
            longs[i % cnt] *= (version.charAt( version.length() - i - 1 ) + 1);
        }
        String res = "";
        for (i = 0; i < cnt; ++i) {
            long l = longs[i];
            // Digits come out least significant first and only four per block, so higher digits of
            // a large product are dropped; an overflowed product is negative, and intoChr uses the
            // absolute remainder, mapping 0-9 to '0'-'9' and 10-33 to 'A'-'X'.
            for (int j = 0; j < 4; ++j) {
                res += intoChr( l % BASE_NUMBER );
                l /= BASE_NUMBER;
            }
            if (i < cnt - 1) {
                res += "-";
            }
        }
        return res;
    }

    /**
     * Without IDeviceRegistration there is nothing to check. Otherwise both keys must be non-empty
     * and the stored DEVICE_KEY must equal getKey of the stored DEVICE_ID and this version;
     * LOCAL_KEY is only checked for presence.
     */
    public boolean deviceRegistered(String version ) {
        if( this instanceof IDeviceRegistration) {
            if (getDeviceData(DeviceData.DEVICE_KEY) == null || getDeviceData(DeviceData.DEVICE_KEY).isEmpty())
                return false;
            if (getDeviceData(DeviceData.LOCAL_KEY) == null || getDeviceData(DeviceData.LOCAL_KEY).isEmpty())
                return false;
            return getDeviceData(DeviceData.DEVICE_KEY).compareTo(getKey(getDeviceData(DeviceData.DEVICE_ID), version)) == 0;
        } else {
            return true;
        }

    }

    private char intoChr(long rem) {
        if (rem < 0)
            rem *= -1;
        if (rem < 10) {
            return (char) (rem + '0');
        } else {
            return (char) (rem + 'A' - 10);
        }
    }




     /**
      * Opened by whichever of getDb or getDeviceData runs first, then reused.
      */
     SQLiteDatabase db = null;

    public SQLiteDatabase getDb() {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        return db;
    }

    public void addDataSet(String tableName, DataSet dataSet) {
        if (dataSets == null) {
            dataSets = new HashMap<>();
        }
        dataSets.put(tableName, dataSet);
    }

    abstract protected  void createDatasets();

    public DataSet getDataset(String tableName){
        dataSets.get(tableName).refresh();
        return dataSets.get(tableName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (dataSets == null)
            createDatasets();
        String[] aS;
        for (Map.Entry<String, DataSet> entry: dataSets.entrySet()) {
            aS = entry.getValue().createSQL();
            if (aS != null) {
                for (String str: aS) {
                    db.execSQL( str );
                }
            }
        }

        if( this instanceof IDatabaseSyncronizable) {
            for (String str : CREATE_SYNC_TABLE) {
                db.execSQL(str);
            }
        }
        if( this instanceof IDeviceRegistration) {
            for (String str : CREATE_DEVICE_TABLE) {
                db.execSQL(str);
            }
        }
    }


    /**
     * Applies each version step in turn: from 2 to 4 every dataset gets updateSQL(3) and then
     * updateSQL(4), and a null array skips that dataset. The sync and device tables are then
     * created if missing, so an existing database gains them when a marker interface is added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (dataSets == null)
            createDatasets();
        int curVersion = oldVersion;

        while( (curVersion+=1) <=newVersion){
            for (Map.Entry<String, DataSet> entry: dataSets.entrySet()) {
                String[] aS = entry.getValue().updateSQL( curVersion );
                if (aS != null) {
                    for (String sql : aS) {
                        db.execSQL( sql );
                    }
                }
            }
        }


        if( this instanceof IDatabaseSyncronizable) {
            for (String str : CREATE_SYNC_TABLE) {
                db.execSQL(str);
            }
        }
        if( this instanceof IDeviceRegistration) {
            for (String str : CREATE_DEVICE_TABLE) {
                db.execSQL(str);
            }
        }
    }

    private String getParamByDataType(DeviceData data) {
        switch (data){
            case DEVICE_ID: return "DEVICE_ID";
            case DEVICE_NAME: return "DEVICE_NAME";
            case VERSION: return "VERSION";
            case DEVICE_KEY: return "DEVICE_KEY";
            case LOCAL_KEY: return "LOCAL_KEY";
        }
        return null;
    }

    /**
     * The getDeviceData call must come first: besides choosing insert or update, it opens db,
     * which insert and update use directly.
     */
    private void writeDeviceData( DeviceData deviceData, String data ){
        ContentValues contentValues = new ContentValues(  );

        contentValues.put("value",data);
        if(getDeviceData( deviceData ).isEmpty()) {
            contentValues.put("param", getParamByDataType(deviceData));
            db.insert( DEVICE_TABLE, null, contentValues );
        } else {
            db.update( DEVICE_TABLE, contentValues, "param = ?", new String[]{getParamByDataType(deviceData)} );
        }
    }

    /**
     * Returns the trimmed value of the first row for the param, or an empty string when no row
     * exists or the subclass lacks IDeviceRegistration.
     */
    String getDeviceData( DeviceData deviceData ){
        if( this instanceof IDeviceRegistration) {
            if (db == null) {
                db = getReadableDatabase();
            }
            Cursor res = db.rawQuery("select value from " + DEVICE_TABLE + " where param = ?", new String[]{getParamByDataType(deviceData)});
            String value = res.moveToNext() ? res.getString(0).trim() : "";
            res.close();
            return value;
        }
        return "";
    }

    /**
     * The stored DEVICE_ID is the serial that deviceRegistered later passes to getKey.
     */
    public void beforeRegister(){
        //write Device_name
        writeDeviceData( DeviceData.DEVICE_NAME, Build.MODEL);
        //write Device_id
        writeDeviceData( DeviceData.DEVICE_ID, Build.SERIAL);
    }


    /**
     * Sets both keys that deviceRegistered requires; the Global and Local variants set only one of
     * them.
     */
    public void registerDevice(String key, String version){
        writeDeviceData( DeviceData.DEVICE_KEY, key);
        writeDeviceData( DeviceData.LOCAL_KEY, key);
        writeDeviceData( DeviceData.VERSION, version);
    }

    public void registerDeviceGlobal(String key, String version){
        writeDeviceData( DeviceData.DEVICE_KEY, key);
        writeDeviceData( DeviceData.VERSION, version);
    }

    public void registerDeviceLocal( String key, String version){
        writeDeviceData( DeviceData.LOCAL_KEY, key);
        writeDeviceData( DeviceData.VERSION, version);
    }

    public interface IDatabaseSyncronizable{};
    public interface IDeviceRegistration{};

}
