package kz.dalmelia.databaseutils.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * public class Record
 * самостоятельный объект для работы с записью, независимо от класса DataSet
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Record {
    // Value of the id column, used by refresh() to re-query this row.
    private String keyValue;
    private boolean isEmpty;
    private DataSet dataSet;
    private ContentValues cv;

    public Record() {
        super();
        isEmpty = true;
    }

    public Record(Record rec) {
        super();
        this.isEmpty = rec.isEmpty;
        this.dataSet = rec.dataSet;
        // Shares the same ContentValues, so add* and close on either record affect both.
        this.cv = rec.cv;
        if (!isEmpty) this.keyValue = cv.getAsString(dataSet.getFields().getName(dataSet.getIdColumn()));
    }

    /**
     * Стандартный конструктор для Record
     * @param ds - родительский DataSet
     * @param cu - курсор, по которому строится запись
     */
    Record(DataSet ds, Cursor cu) {
        super();
        dataSet = ds;
        refresh(cu);
    }

    /**
     * Заполнение записи из указанного курсора
     * @param cu курсор
     */
    private void refresh(Cursor cu) {
        // Moves to the first row only while the cursor is before it; otherwise the current row is
        // read. An empty cursor marks the record empty.
        if (cu.isBeforeFirst()) isEmpty = !cu.moveToFirst();
        if (!isEmpty) {
            cv = new ContentValues();
            for (String col : dataSet.getFields().keySet())
                cv.put(col, cu.getString(dataSet.getFields().get(col)));
            // The id column name may carry a table prefix, which getName strips.
            keyValue = cv.getAsString(dataSet.getFields().getName(dataSet.getIdColumn()));
        }
    }

    /**
     * Заполнение записи на основании ключевой колонки записи
     * Перезапрос записи для сброса всех полей
     */
    public void refresh() {
        // Does nothing for an empty record.
        if (!isEmpty) {
            Cursor cu = dataSet.find(dataSet.getIdColumn() + " = ?", new String[]{keyValue}, "");
            refresh(cu);
            cu.close();
        }
    }

    /**
     * Проверка, если запись пуста
     * @return true - пустая, false - не пустая
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    public void empty() {
        // Values are kept and only the flag changes, so refresh() no longer reloads.
        isEmpty = true;
    }

    /**
     * Проверка наличия поля в записи
     * @param column имя колонки
     * @return true - поле существует, false - нет
     */
    public boolean hasField(String column) {
        return cv != null && cv.keySet().contains(column);
    }

    /**
     * Получение целочисленного поля по его названию
     * @param colName название поле
     * @return значение
     */
    public int getInt(String colName) {
        // An absent or unconvertible value unboxes null and throws NullPointerException.
        return cv.getAsInteger(colName);
    }

    /**
     * Получение целочисленного поля по его названию
     * @param colName название поле
     * @param defValue значение по умолчанию, если не найдено
     * @return значение, defValue если не найдено
     */
    public int getInt(String colName, int defValue) {
        if (cv.keySet().contains(colName)) {
            return (cv.getAsLong(colName) == null ? defValue : cv.getAsInteger(colName));
        }
        return defValue;
    }

    /**
     * Получение 64-битного целочисленного поля по его названию
     * @param colName название поле
     * @return значение, 0 если не найдено
     */
    public long getLong(String colName) {
        // Absent or null gives 0. A value getAsLong cannot convert throws on unboxing.
        return (cv.get(colName) == null ? 0 : cv.getAsLong(colName));
    }

    /**
     * Получение целочисленного поля по его названию
     * @param colName название поле
     * @param defValue значение по умолчанию, если не найдено
     * @return значение, defValue если не найдено
     */
    public long getLong(String colName, long defValue) {
        return (cv.getAsLong(colName) == null ? defValue : cv.getAsLong(colName));
    }

    /**
     * Получение строкового поля по его названию
     * @param colName название поле
     * @return значение, null если не найдено
     */
    public String getString(String colName) {
        return cv.getAsString(colName);
    }

    /**
     * Получение строкового поля по его названию
     * Если пустое, возвращаем значение по-умолчанию
     * @param colName название поле
     * @param defValue значение по умолчанию, если не найдено
     * @return значение, defValue если не найдено
     */
    public String getString(String colName, String defValue) {
        return (cv.get(colName) == null ? defValue : cv.getAsString(colName));
    }

    /**
     * Получение значения поля в виде даты
     * @param fieldName имя поля
     * @return дата в виде строки
     */
    public String getDate(String fieldName) {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yy HH:mm", Locale.US);

        try {
            // The value is epoch milliseconds shown in the default time zone: 0 formats as
            // "01:01:70 00:00" in UTC.
            Date date = new Date(getLong(fieldName));
            result = (date != null ? sdf.format(date) : "");
        } catch (Exception e) { e.printStackTrace();}
        return result;
    }

    /**
     * Получение даты в формате Date
     * @param fieldName имя колонки
     * @return дата
     */
    public Date getAsDate(String fieldName) {
        return new Date(getLong(fieldName));
    }

    /**
     * Получение логического значения из поля
     * @param colName колонка поля
     * @return логическое значение
     */
    public boolean getBoolean(String colName) {
        // Only 1 is true. Absent, null, 0 or 2 are all false.
        return (getInt(colName, 0) == 1);
    }

    /**
     * Очистка записи
     */
    public void close() {
        // Also clears the values of any copy made by Record(Record).
        cv.clear();
        isEmpty = true;
    }

    /**
     * Получение вещественного поля по его названию
     * @param colName название поле
     * @return значение
     */
    public float getFloat(String colName) {
        return cv.getAsFloat(colName);
    }

    /* методы для наполнения записи по одной */
    public Record addInt(String colName, int colVal) {
        // Needs cv: a record built with Record() has none and throws here.
        cv.put(colName, colVal);
        return this;
    }

    public Record addString(String colName, String colVal) {
        cv.put(colName, colVal);
        return this;
    }
}
