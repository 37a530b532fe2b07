/*
 * Wraps an SQLiteOpenHelper so that subclasses describe their tables as DataSet objects, which
 * createDatasets registers through addDataSet and which onCreate and onUpgrade turn into schema
 * SQL. Reads and writes go through getWriter. The *Commited helpers wrap one operation in
 * startTransaction, commitTransaction and endTransaction. Two marker interfaces switch on extra
 * system tables: IDatabaseSyncronizable adds the sync table and IDeviceRegistration adds a
 * key/value device table. The device methods keep registration state (keys, version, license,
 * company, sync number) as rows of that table, and getDeviceData returns an empty string whenever
 * the database does not implement IDeviceRegistration.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kz.dalmelia.databaseutils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * abstract class Database
 * Стандартное представление для базы данных
 * Наследуем
 */

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
abstract public class Database extends SQLiteOpenHelper {
    // Key/value table with a param column named after a DeviceData constant (see
    // getParamByDataType); created only when the subclass implements IDeviceRegistration.
    private static final String DEVICE_TABLE = "__DEVICE_INFO";
    // Created only for IDatabaseSyncronizable subclasses; rows carry a table name and record id,
    // indexed together by idx_RECORD.
    private static final String SYNC_TABLE = "__SYNC";

    static private final String[] CREATE_SYNC_TABLE = new String[] {"create table if not exists " + SYNC_TABLE +
                                                                                " (_id integer primary key autoincrement," +
                                                                                "table_name text," +
                                                                                "record_id int," +
                                                                                "sync_date datetime," +
                                                                                "edit_date datetime)",
                                                                    "create index if not exists idx_RECORD on " + SYNC_TABLE + "(table_name, record_id)"};

    // Uses "if not exists", so running it again from onUpgrade on an existing database leaves the
    // table and its rows untouched; the sync table statements behave the same way.
    static private final String[] CREATE_DEVICE_TABLE = new String[] {"create table if not exists " + DEVICE_TABLE + " (_id integer primary key autoincrement,param text,value text)"};

    static public final String COLUMN_ID = "_id";

    // Marker interface: implementing it makes onCreate and onUpgrade create the device table, and
    // lets getDeviceData and hasDeviceData query it.
    public interface IDeviceRegistration {

    }

    // Marker interface: implementing it makes onCreate and onUpgrade create the sync table and its
    // index.
    public interface IDatabaseSyncronizable {

    }

    // Filled through addDataSet; keys are the names later passed to getDataset.
    HashMap<String, DataSet> dataSets;      // список объектов доступа (абстракция для доступа к таблицам)
    Context ctx;

    public String getDeviceKey() {
        return getDeviceData(DeviceData.DEVICE_KEY);
    }

    // Each constant is stored in the device table under a param equal to its own name.
    public enum DeviceData {
        DEVICE_ID, DEVICE_NAME, VERSION, DEVICE_KEY, LOCAL_KEY, COMPANY, LICENSE, SYNC_NO
    }

    /**
     * Стандартный конструктор
     * @param context контекст
     * @param name Имя БД
     * @param currentVersion версия БД
     */
    public Database(Context context, String name, int currentVersion) {
        super(context, name, null, currentVersion);
        ctx = context;
        // The field has no initializer, so this always runs. It runs inside the superclass
        // constructor, before the subclass constructor body, so an override of createDatasets must
        // not depend on fields that body sets.
        if (dataSets == null) createDatasets();
    }

    /**
     * Текущий порядковый номер синхронизации
     * @return SYNC_NO - порядковый номер синхронизации
     */
    public long getCurrentSyncNo() {
        // A missing row or a non-registering database gives an empty string, which fails to parse
        // and yields 0.
        try {
            return Long.parseLong(getDeviceData(DeviceData.SYNC_NO));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Получение ключа по ID устройства и параметру
     * @param deviceId - Идентификатор устройства
     * @param webKeyParam - параметр, сформированный на стороне сервера
     * @return ключ
     */
    private String getKey(String deviceId, String webKeyParam) {
        // Builds three 4-character groups joined by '-'. Products of neighbouring deviceId
        // characters are summed into three buckets chosen by position mod 3. Each bucket is then
        // multiplied by webKeyParam characters taken from the end, plus one, with the bucket again
        // chosen by position mod 3.
        long[] sums = new long[3];

        for (int i = 0; i < 3; i++)
            sums[i] = 0;

        for (int i = 0; i < deviceId.length() - 1; i++)
            sums[i % 3] += deviceId.charAt(i) * deviceId.charAt(i + 1);

        // The products can overflow a long and turn negative. intoChr takes the absolute value of
        // each remainder, so the output stays within its alphabet.
        for (int i = 0; i < webKeyParam.length(); i++)
            sums[i % 3] *= webKeyParam.charAt(webKeyParam.length() - i - 1) + 1;

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < 3; i++) {
            long source = sums[i];
            for (int j = 0; j < 4; j++) {
                // Emits the four lowest base-34 digits of the sum, least significant first; higher
                // digits are dropped.
                result.append(intoChr(source % 34));
                source = source / 34;
            }
            if (i < 2) result.append('-');
        }

        return result.toString();
    }

    // Maps 0..33 to '0'..'9' and then 'A'..'X': 12 gives 'C' and 33 gives 'X'.
    private char intoChr(long value) {
        // A negative sum gives a negative remainder in Java (-35 % 34 is -1), which becomes 1
        // here.
        if (value < 0) value = -value;
        if (value < 10) return ((char)(value + '0'));
        return ((char)(value + 'A' - 10));
    }

    /**
     * Заполнение массива данных
     */
    abstract protected void createDatasets();

    /**
     * Проверка регистрации девайса
     * Если БД требует регистрации устройства (IDeviceRegistration),
     * устройство считается зарегистрированным при наличии лицензии
     * @return true - зарегистрировано или регистрация не требуется
     */
    @SuppressWarnings("WeakerAccess")
    public boolean deviceRegistered(String version) {
        // The version argument is not consulted. The result depends only on the marker interface
        // and on whether the trimmed LICENSE value is non-empty.
        return (!(this instanceof IDeviceRegistration) || (!getDeviceData(DeviceData.LICENSE).isEmpty()));
    }

    private SQLiteDatabase getWriter() {
         SQLiteDatabase result = super.getWritableDatabase();
         result.execSQL("PRAGMA read_uncommitted = true;");
         return result;
    }

    /** БЛОК РАБОТЫ С ТРАНЗАКЦИЯМИ **/

    public void startTransaction() {
        // A non-exclusive begin lets other connections keep reading while this transaction is
        // open. Each call must be paired with endTransaction.
        getWriter().beginTransactionNonExclusive();
    }

    public void commitTransaction() {
        // Only marks the transaction successful. The commit happens in endTransaction, which rolls
        // back if this call was skipped.
        getWriter().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWriter().endTransaction();
    }

    /** БЛОК РАБОТЫ С МАССИВОМ ДАННЫХ **/

    public void addDataSet(String name, DataSet table) {
        // The map is created on first registration, so it stays null until some dataset is added.
        if (dataSets == null) dataSets = new HashMap<>();
        dataSets.put(name, table);
    }

    /**
     * Получение объекта для работы с таблицей
     * @param dataSetName - имя объекта
     * @return - объект доступа к объекту
     */
    public DataSet getDataset(String dataSetName) {
        // Each lookup refreshes the dataset before returning it.
        dataSets.get(dataSetName).refresh();
        return dataSets.get(dataSetName);
    }

    /*** БЛОК РАБОТЫ С ДАННЫМИ ***/

    // закоммиченные операции

    public long insertCommited (String table, String nullColumnHack, ContentValues values) {
        long result;
        // The same pattern is used by every *Commited method. An exception from the write skips
        // commitTransaction, so endTransaction in the finally block rolls the write back while the
        // exception propagates.
        startTransaction();
        try {
            result = getWriter().insert(table, nullColumnHack, values);
            commitTransaction();
        } finally {
            endTransaction();
        }
        return result;
    }

    public long replaceCommited (String table, String nullColumnHack, ContentValues values) {
        long result;
        startTransaction();
        try {
            result = getWriter().replace(table, nullColumnHack, values);
            commitTransaction();
        } finally {
            endTransaction();
        }
        return result;
    }

    // отдельные операции

    public long insert (String table, String nullColumnHack, ContentValues values) {
        return getWriter().insert(table, nullColumnHack, values);
    }

    public long replace (String table, String nullColumnHack, ContentValues values) {
        return getWriter().replace(table, nullColumnHack, values);
    }

    public int updateCommited (String table, ContentValues values, String whereClause, String[] whereArgs) {
        int result = 0;
        startTransaction();
        try {
            result = getWriter().update(table, values, whereClause, whereArgs);
            commitTransaction();
        } finally {
            endTransaction();
        }
        return result;
    }

    public int deleteCommited (String table, String whereClause, String[] whereArgs) {
        int result = 0;
        startTransaction();
        try {
            result = getWriter().delete(table, whereClause, whereArgs);
            commitTransaction();
        } finally {
            endTransaction();
        }
        return result;
    }

    // Reads also go through the writable connection, so they run under the read_uncommitted
    // setting.
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getWriter().rawQuery(sql, selectionArgs);
    }

    public void execSQLCommited (String[] queries) {
        startTransaction();
        try {
            for (String sql : queries) {
                getWriter().execSQL(sql);
            }
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void execSQLCommited (String query) {
        startTransaction();
        try {
            getWriter().execSQL(query);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    // Opens no transaction itself: unless the caller has one open, statements that ran before a
    // failing one stay applied.
    public void execSQL (String[] queries) {
        for (String sql : queries) {
            getWriter().execSQL(sql);
        }
    }

    public void execSQL(String sql) {
        getWriter().execSQL(sql);
    }

    /**
     * вызов системного метода onCreate
     * формирует БД по списку массива данных
     * @param sqLiteDatabase библиотека
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Builds the map if it is still null when the framework calls this.
        if (dataSets == null) createDatasets();
        for (Map.Entry<String, DataSet> table: dataSets.entrySet()) {
            String[] sql = table.getValue().createSQL();
            // A dataset that returns null from createSQL gets no table here.
            if (sql != null)
                for (String sq: sql)
                    sqLiteDatabase.execSQL(sq);
        }
        if (this instanceof IDatabaseSyncronizable)
            for (String crtr_sql : CREATE_SYNC_TABLE)
                sqLiteDatabase.execSQL(crtr_sql);
        if (this instanceof IDeviceRegistration)
            for (String crtr_sql : CREATE_DEVICE_TABLE)
                sqLiteDatabase.execSQL(crtr_sql);
    }

    /**
     * вызов системного метода onUpgrade
     * обновление БД по списку массива данных
     * @param sqLiteDatabase библиотека
     * @param oldVersion старая версия
     * @param newVersion новая версия
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (dataSets == null) createDatasets();
        // Applies each intermediate version in turn: upgrading from 2 to 4 runs updateSQL(3) for
        // every dataset, then updateSQL(4). A step that runs the dataset's createSQL makes the
        // table as it is now, so that dataset's later steps are skipped.
        HashSet<DataSet> created = new HashSet<>();
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            for (Map.Entry<String, DataSet> table : dataSets.entrySet()) {
                if (created.contains(table.getValue())) continue;
                String[] sql = table.getValue().updateSQL(version);
                if (sql != null)
                    for (String sq : sql) {
                        sqLiteDatabase.execSQL(sq);
                        // Detection is exact string equality with the first statement of
                        // createSQL. An update step must return that same string for the dataset
                        // to count as created.
                        if (sq.equals(table.getValue().createSQL()[0])) created.add(table.getValue());
                    }
            }
        }
        // Re-run on every upgrade, so a database first created without the system tables gains
        // them.
        if (this instanceof IDatabaseSyncronizable)
            for (String crtr_sql : CREATE_SYNC_TABLE)
                sqLiteDatabase.execSQL(crtr_sql);
        /**  контроль появления системных таблиц в cклиентах **/
        if (this instanceof IDeviceRegistration)
            for (String crtr_sql : CREATE_DEVICE_TABLE)
                sqLiteDatabase.execSQL(crtr_sql);
    }

    // Each constant maps to its own name; the default branch returns null, which no current
    // constant reaches.
    private String getParamByDataType(DeviceData dataType) {
        switch (dataType) {
            case VERSION: return "VERSION";
            case DEVICE_ID:return "DEVICE_ID";
            case DEVICE_NAME:return "DEVICE_NAME";
            case DEVICE_KEY:return "DEVICE_KEY";
            case LOCAL_KEY:return "LOCAL_KEY";
            case COMPANY: return "COMPANY";
            case LICENSE: return "LICENSE";
            case SYNC_NO: return "SYNC_NO";
            default: return null;
        }
    }

    // Updates the existing row by param, or inserts a new param/value row when hasDeviceData
    // reports none.
    private void writeDeviceData(DeviceData dataType, String value) {
        ContentValues upd = new ContentValues();
        upd.put("value", value);
        SQLiteDatabase db = getWriter();
        // count(value) counts only non-null values, so a param whose stored value is null is
        // treated as missing here.
        if (!hasDeviceData(dataType)) {
            upd.put("param", getParamByDataType(dataType));
            db.insert(DEVICE_TABLE, null, upd);
        } else {
            db.update(DEVICE_TABLE, upd, "param = ?", new String[]{getParamByDataType(dataType)});
        }
    }

    public String getDeviceData(DeviceData dataType) {
        String result = "";
        if (this instanceof IDeviceRegistration) {
            // Without IDeviceRegistration no query runs and the result stays empty.
            Cursor cu = getWriter().rawQuery("select value from " + DEVICE_TABLE + " where param = ?", new String[]{getParamByDataType(dataType)});
            if (cu.moveToNext())
                result = cu.getString(0);
            cu.close();
        }
        // A stored NULL becomes an empty string and surrounding spaces are removed, so " == EMPTY
        // ==" reads back as "== EMPTY ==".
        return result != null ? result.trim() : "";
    }

    protected boolean hasDeviceData(DeviceData dataType) {
        int cnt = 0;
        if (this instanceof IDeviceRegistration) {
            Cursor cu = getWriter().rawQuery("select count(value) from " + DEVICE_TABLE + " where param = ?", new String[] {getParamByDataType(dataType)});
            if (cu.moveToNext()) cnt = cu.getInt(0);
            cu.close();
        }
        return (cnt > 0);
    }

    /**
     * Процесс регистрации устройства
     * Если в режиме регистации, обновляются записи:
     * DEVICE_ID - заполняем таким образом, чтобы он был уникальным
     * DEVICE_NAME - модель устройства
     */
    public void beforeRegister() {
        startTransaction();
        try {
            // Both writes share one transaction, so either both rows change or neither does.
            writeDeviceData(DeviceData.DEVICE_NAME, Build.MODEL);
            writeDeviceData(DeviceData.DEVICE_ID, getSerial());
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    String getSerial() {
        String result;
        // ANDROID_ID is used only on Android O and later when the serial is "unknown" or empty.
        // Otherwise Build.SERIAL is returned as is, including "unknown" on older versions.
        if ((Build.SERIAL.compareTo("unknown") == 0 || Build.SERIAL.isEmpty()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            result = Build.SERIAL;
        }
        return result;
    }

    /**
     * Регистрация устройства
     * @param devKey - ключ устройства
     * @param version - версия приложения
     */
    public void registerDevice(String devKey, String version) {
        startTransaction();
        try {
            // Stores the same key as both DEVICE_KEY and LOCAL_KEY; registerDeviceGlobal and
            // registerDeviceLocal each set only one of them, together with VERSION.
            writeDeviceData(DeviceData.DEVICE_KEY, devKey);
            writeDeviceData(DeviceData.LOCAL_KEY, devKey);
            writeDeviceData(DeviceData.VERSION, version);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void registerDeviceGlobal(String devKey, String version) {
        startTransaction();
        try {
            writeDeviceData(DeviceData.DEVICE_KEY, devKey);
            writeDeviceData(DeviceData.VERSION, version);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    public void registerDeviceLocal(String devKey, String version) {
        startTransaction();
        try {
            writeDeviceData(DeviceData.LOCAL_KEY, devKey);
            writeDeviceData(DeviceData.VERSION, version);
            commitTransaction();
        } finally {
            endTransaction();
        }
    }

    /**
     * Обновление данных об устройстве из строки
     * @param deviceInfo - строка с данными о девайсе
     */
    public void updateDeviceInfo(String deviceInfo) {
        // Only keys present in the map are written, and absent keys keep their stored values. No
        // transaction is opened here, unlike the register methods.
        HashMap<String, String> info = CommonUtils.stringToMap(deviceInfo);
        if (info.containsKey("COMPANY"))
            writeDeviceData(DeviceData.COMPANY, info.get("COMPANY"));
        if (info.containsKey("DEVICE_ID"))
            writeDeviceData(DeviceData.DEVICE_ID, info.get("DEVICE_ID"));
        if (info.containsKey("DEVICE_NAME"))
            writeDeviceData(DeviceData.DEVICE_NAME, info.get("DEVICE_NAME"));
        if (info.containsKey("LICENSE"))
            writeDeviceData(DeviceData.LICENSE, info.get("LICENSE"));
        // The incoming EXCH_VERSION is stored under VERSION.
        if (info.containsKey("EXCH_VERSION"))
            writeDeviceData(DeviceData.VERSION, info.get("EXCH_VERSION"));
    }

    /**
     * Версия из JSON - данные, полученные с вебсервиса
     * @param deviceInfo JSON - данные, полученные с вебсервиса
     * @throws JSONException - ошибка обработки JSON
     */
    public void updateDeviceInfo(JSONObject deviceInfo) throws JSONException {
        // Same mapping as the string form but with lower-case keys; getString turns non-string
        // JSON values into text.
        if (deviceInfo.has("company"))
            writeDeviceData(DeviceData.COMPANY, deviceInfo.getString("company"));
        if (deviceInfo.has("device_id"))
            writeDeviceData(DeviceData.DEVICE_ID, deviceInfo.getString("device_id"));
        if (deviceInfo.has("device_name"))
            writeDeviceData(DeviceData.DEVICE_NAME, deviceInfo.getString("device_name"));
        if (deviceInfo.has("license"))
            writeDeviceData(DeviceData.LICENSE, deviceInfo.getString("license"));
        if (deviceInfo.has("exch_version"))
            writeDeviceData(DeviceData.VERSION, deviceInfo.getString("exch_version"));
    }

    /**
     * Разрегистрация устройства
     */
    public void unregisterDevice() {
        startTransaction();
        try {
            writeDeviceData(DeviceData.LOCAL_KEY, " == EMPTY ==");
            writeDeviceData(DeviceData.VERSION, " == EMPTY ==");
            // After this, LICENSE reads back as an empty string, so deviceRegistered returns false
            // for IDeviceRegistration databases.
            writeDeviceData(DeviceData.LICENSE, null);
            writeDeviceData(DeviceData.COMPANY, " == EMPTY == ");
            commitTransaction();
        } finally {
            endTransaction();
        }
    }
}
