/*
 * Abstract table wrapper that keeps one cursor over the subclass's selectSQL, rebuilt by refresh
 * from the stored filter and order, and reads its columns by field name through FieldDefs. Writes
 * go straight to getTableName without re-querying. loadWebData imports pipe-delimited text that
 * arrives in packs, parsing each line against getWebLineLoadFormat, while startUploadData writes
 * cursor rows by getWebLineUploadFormat into a Data buffer and hands them out in packs through a
 * PackUploader.
 */
package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kz.dalmelia.databaseutils.comm.WebResponse;

public abstract class DataSet implements IMovableData {

    /**
     * Sends one pack of upload text; isLast marks the final pack of the table.
     */
    public interface PackUploader {
        /**
         * pack counts from 0; a false return makes startUploadData return false, but the remaining
         * packs are still sent.
         */
        boolean uploadPack(DataSet dataSet, String data, boolean isLast, int pack);
    }

    protected Database database;
    protected Cursor cursor;

    /**
     * Empty strings mean no where or order clause; on each refresh they replace the %WHERE and
     * %ORDER markers in selectSQL.
     */
    private String selection = "", order = "";
    private String[] selectionArgs;
    private FieldDefs fields;
    // packs of the current download loaded so far, and the rows they held
    private int loadedPacks = 0;
    private int downloadedCount = 0;
    private String LINE_DELIMETER = "\n";
    private String FIELD_DELIMETER = "\\|";

    /**
     * initFields runs inside this constructor, before any subclass field initializer, and no query
     * is made, so cursor stays null until refresh runs directly or through setFilter, setOrder or
     * loadWebData.
     */
    public DataSet(Database database) {
        this.database = database;
        fields = initFields();
    }

    abstract protected FieldDefs initFields();

    protected abstract String selectSQL();

    protected abstract String[] createSQL();

    protected abstract String[] updateSQL(int version);

    protected abstract String[] getWebLineLoadKeyFields();

    protected abstract String[] getWebLineLoadFormat();

    protected abstract String[] getWebLineUploadFormat();

    protected abstract String getTableName();

    public  String getTitle(){
        return getTableName();
    }

    /**
     * Example: selectSQL "select * from t %WHERE %ORDER", selection "a = ?" and order "b" give
     * "select * from t  where a = ?  order by b". replaceAll treats '$' and '\' in the inserted
     * text as special.
     */
    public DataSet refresh() {
        SQLiteDatabase db = database.getReadableDatabase();
        String sql = selectSQL();
        String whereClause = "";
        if (!selection.isEmpty()) {
            whereClause = " where " + selection;
        }
        String orderClause = "";
        if (!order.isEmpty()) {
            orderClause = " order by " + order;
        }
        String execSQL = sql.replaceAll("\\%WHERE", whereClause);
        execSQL = execSQL.replaceAll("\\%ORDER", orderClause);

        cursor = db.rawQuery(execSQL, selectionArgs);
        return this;
    }

    /**
     * @param selection     Выражение условия
     * @param selectionArgs Передаваемые данные
     */
    public DataSet setFilter(String selection, String[] selectionArgs) {
        // selectionArgs must supply one value per '?' in selection.
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        refresh();
        return this;
    }

    public DataSet setOrder(String order) {
        this.order = order;
        refresh();
        return this;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public boolean moveToPosition(int pos) {
        return cursor.moveToPosition(pos);
    }

    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    /**
     * These act on getTableName rather than selectSQL, and the current cursor keeps its old rows
     * until refresh.
     */
    public int update(ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        return db.update(getTableName(), values, whereClause, whereArgs);
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        return db.insert(getTableName(), null, values);
    }

    public int delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        return db.delete(getTableName(), whereClause, whereArgs);
    }

    public int getCount() {
        return cursor.getCount();
    }

    public long getLong(int columnIndex) {
        return cursor.getLong(columnIndex);
    }

    /**
     * The positions from initFields must match the column order that selectSQL returns.
     */
    public long getLong(String field) {
        return cursor.getLong(fields.get(field));
    }

    public int getInt(String field) {
        return cursor.getInt(fields.get(field));
    }

    public Boolean getBoolean(String field, Boolean def) {
        // Like Record.getBoolean, only 1 is true; an unknown field or a null value gives def.
        if (!fields.containsKey(field) || cursor.isNull(fields.get(field))) return def;
        return cursor.getInt(fields.get(field)) == 1;
    }

    public String getDate(String field) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy HH:mm", Locale.US);
        return sdf.format(new Date(cursor.getLong(fields.get(field))));
    }

    public String getString(String field) {
        return cursor.getString(fields.get(field));
    }

    /**
     * def is returned only for a field that FieldDefs does not define, not for a null value.
     */
    public String getString(String field, String def){
        if( !fields.containsKey(field)){
            return def;
        } else {
            return cursor.getString(fields.get(field));
        }
    }

    FieldDefs getFields() {
        return fields;
    }

    protected String getIdColumn() {
        return Database.COLUMN_ID;
    }

    public Record toRecord() {
        return new Record(this, cursor);
    }

    /**
     * Uses selectSQL with this where clause and no order, independent of the dataset's filter; the
     * Record's isEmpty tells whether any row matched.
     */
    public Record findRecord(String whereClause, String[] whereArgs) {
        Cursor cu = find(whereClause, whereArgs, "");
        Record record = new Record(this, cu);
        cu.close();
        return record;
    }

    /**
     * Neither argument may be null, since isEmpty is called on both, and an empty one drops its
     * clause. The dataset's own cursor is untouched and the caller must close the one returned.
     */
    Cursor find(String whereClause, String[] whereArgs, String order) {
        SQLiteDatabase db = database.getWritableDatabase();
        if (!whereClause.isEmpty()) {
            whereClause = " where " + whereClause;
        }
        if (!order.isEmpty()) {
            order = " order by " + order;
        }
        String execSQL = selectSQL().replaceAll("\\%WHERE", whereClause).replaceAll("\\%ORDER", order);
        return db.rawQuery(execSQL, whereArgs);
    }

    /**
     * Keys are column 0 of each row and values their positions: ids 7 and 3 give {7=0, 3=1}, and a
     * repeated key keeps its last position. Leaves the shared cursor past the last row.
     */
    public HashMap<Long, Integer> getPositionsArray() {
        HashMap<Long, Integer> ret = new HashMap<Long, Integer>();
        int pos = 0;
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                ret.put(cursor.getLong(0), pos++);
                cursor.moveToNext();
            }
        }
        return ret;
    }

    public Database getDataBase() {
        return database;
    }

    /**
     * "id, name" gives id=0 and name=1; a repeated name keeps its later position.
     */
    public static FieldDefs stringToMap(String str) {
        String[] aS = stringToArray(str);
        HashMap<String, Integer> fields = new HashMap<String, Integer>();
        for (int i = 0; i < aS.length; ++i) {
            fields.put(aS[i], i);
        }
        return new FieldDefs(fields);
    }

    /**
     * Example: "a, b ,c" gives {"a", "b", "c"}.
     */
    public static String[] stringToArray(String str) {
        String[] aS = str.split(",");
        for (int i = 0; i < aS.length; ++i) {
            aS[i] = aS[i].trim();
        }
        return aS;
    }

    /**
     * Called once for each pack of a table. With clear set, existing rows are deleted before the
     * first pack only, and the cursor is queried again after each pack.
     */
    public void loadWebData(WebResponse response, boolean clear) {
        // loadedPacks at 0 marks the first pack of a download, so the clear and the counter reset
        // happen once per table.
        if (loadedPacks == 0) {
            if (clear) clear();
            downloadedCount = 0;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        String[] lines = response.getData().split( LINE_DELIMETER );
        // Each pack commits as one transaction, and an exception rolls back the whole pack; lines
        // that loadWebLine rejects are just not counted.
        db.beginTransaction();
        try {
            for (String line : lines) {
                if (loadWebLine(line, db )) downloadedCount++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // With getPackCount 3 the counter goes 1, 2, then back to 0 for the next download; a count
        // of 1 or less resets it after every call.
        if (++loadedPacks >= response.getPackCount()) loadedPacks = 0;
        refresh();
    }

    public int getDownloadedCount() {
        return downloadedCount;
    }

    /**
     * Counts every row of the table, ignoring the filter.
     */
    public int getTableSize() {
        Cursor c = database.rawQuery("select count(*) from " + getTableName(), null);
        int size = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return size;
    }


    /**
     * Deletes every row regardless of the filter and does not refresh the cursor.
     */
    public void clear(){
        getDataBase().getWritableDatabase().delete( getTableName(), null, null );
    }

    private boolean haveValue(String[] aS, String string) {
        for (String s : aS) {
            if (string.compareToIgnoreCase( s ) == 0) return true;
        }
        return false;
    }

    /**
     * Field i of the line goes to format entry i: format {"code", "", "cat.name as cat_id"} and
     * line "A1|x|Fruit" store code=A1, skip x, and set cat_id to the _id of the cat row named
     * Fruit, or "" if there is none. Lines with fewer fields than format entries are rejected and
     * extra fields are ignored.
     */
    protected boolean loadWebLine(String line, SQLiteDatabase db) {
        // FIELD_DELIMETER is a regex, so this splits on a literal '|'; trailing empty fields stay.
        String[] fields = line.split( FIELD_DELIMETER, -1 );
        String[] fieldsFormat = getWebLineLoadFormat();
        String[] keyFields = getWebLineLoadKeyFields();
        FieldParams params;
        String where = "";
        ArrayList<String> whereValues = new ArrayList<>();
        if(fieldsFormat.length<=0 || fieldsFormat.length > fields.length){
            return false;
        }
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < fieldsFormat.length; ++i) {
            params = new FieldParams( fieldsFormat[i] );
            if (params.isEmpty) {
                continue;
            }
            String value;
            if (params.linked) {
                value = params.getLinkedValue(db, fields[i] );
            } else {
                value = fields[i];
            }
            contentValues.put(params.fieldName, value);
            if(haveValue( keyFields, params.fieldName)){
                where += params.fieldName + " = ? and ";
                whereValues.add( value );
            }
        }
        // SQLiteDatabase.insert returns -1 on failure, so only rows actually inserted count as
        // downloaded.
        return db.insert(getTableName(), null, contentValues) != -1;
    }

    public String getWebTableParam() {
        return getTableName();
    }

    /**
     * Writes each upload-format column followed by '|', then a newline per row, and hands the text
     * to the uploader in packs of packSize rows; a table without rows goes as one empty pack.
     * Example: a="1", b=null gives "1||\n", since null values add nothing. An entry "col as name"
     * reads column col.
     */
    public boolean startUploadData(PackUploader uploader, int packSize) {
        Data data = new Data();
        Cursor cursor = getCursor();
        boolean result = true;
        int rows = 0, pack = 0;
        if (cursor.moveToFirst()) {
            do {
                String[] fields = getWebLineUploadFormat();
                for (String field : fields) {
                    String s = cursor.getString( cursor.getColumnIndex(field.split(" as ")[0].trim()) );
                    data.addString(s);
                    data.addString(FIELD_DELIMETER.substring(1));
                }
                data.addString(LINE_DELIMETER);
                // With packSize 2 and 5 rows, packs 0 and 1 go after rows 2 and 4 and row 5 goes
                // in last pack 2. With exactly 4 rows the isLast check holds back the second full
                // pack, so it goes flagged as last with no empty pack after it. packSize must be
                // positive.
                if (++rows % packSize == 0 && !cursor.isLast()) {
                    result &= uploader.uploadPack(this, data.toString(), false, pack++);
                    data = new Data();
                }
            } while (cursor.moveToNext());
        }
        return uploader.uploadPack(this, data.toString(), true, pack) && result;
    }

    public void afterUploadData() {
    }

    /**
     * Text buffer made of 65536-char blocks, where every block but the last is trimmed to its used
     * length.
     */
    class Data {

        private ArrayList<char[]> data;
        private int block_size = 65536;
        private int blockCount;
        private int offset = 0;

        Data() {
            char[] cb = new char[block_size];
            data = new ArrayList<>();
            data.add(cb);
            blockCount = 1;
            offset = 0;
        }

        /**
         * добавляет в буфер данные
         */
        void addString(String str) {
            // A string that does not fit in the current block starts a new one, so a single string
            // may be at most 65536 chars long.
            if (str == null || str.isEmpty()) return;
            char[] buf;
            if (offset + str.length() > block_size) {
                // cut the filled block down to its used part
                data.set(blockCount - 1, Arrays.copyOf(data.get(blockCount - 1), offset));
                buf = new char[block_size];
                data.add(buf);
                ++blockCount;
                offset = 0;
            } else {
                buf = data.get(blockCount - 1);
            }
            for (int i = 0; i < str.length(); ++i) {
                buf[offset + i] = str.charAt(i);
            }
            offset += str.length();
        }

        @Override
        public String toString() {
            String ret = new String(data.get(0));
            for (int i = 1; i < data.size(); ++i) {
                ret += new String(data.get(i));
            }
            // Only the last block has unused space, so cutting block_size - offset chars off the
            // end leaves the written text: one block with offset 10 gives its first 10 chars.
            return ret.substring(0, ret.length() - block_size + offset);
        }
    }


    /**
     * Parses one load-format entry: "table.field as name" is linked and stores the _id of a row of
     * table into name, "x as name" stores into name, a plain "name" stores into itself, and "" is
     * skipped.
     */
    class FieldParams {
        boolean linked;
        String fieldName, linkedTable, linkedField;
        boolean isEmpty;

        FieldParams(String value){
            String[] exps;
            if(value.isEmpty()) {
                isEmpty = true;
                return;
            }
            exps = value.split(" as ");
            if(exps.length>1 && exps[0].contains(".")){
                linked = true;
                fieldName = exps[1];
                exps = exps[0].split("\\.");
                linkedTable = exps[0];
                linkedField = exps[1];
            } else {
                // "id as product_code" stores the value in product_code
                linked = false;
                fieldName = exps[exps.length - 1];
            }
        }

        /**
         * Table and field names are placed in the SQL text and only the value is bound; returns
         * the first match's _id as a string, or "" when no row matches.
         */
        String getLinkedValue(SQLiteDatabase db, String value) {
            String ret = "";
            String sql = "select _id from "+linkedTable + " where " + linkedField + " = ?";
            Cursor cursor = db.rawQuery(sql, new String[]{value});
            if( cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
            cursor.close();
            return ret;
        }
    }
}
