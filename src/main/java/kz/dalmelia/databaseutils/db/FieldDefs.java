package kz.dalmelia.databaseutils.db;

import java.util.HashMap;
import java.util.Set;

/**
 * Описание полей объекта
 * Поле - включает в себя название и индекс колонки
 */

@SuppressWarnings("unused")
public class FieldDefs {

    /**
     * Field name mapped to cursor column index.
     */
    private final HashMap<String, Integer> fields;

    /**
     * Конструктор по-умолчанию
     */
    public FieldDefs() {
        super();
        fields = new HashMap<>();
    }

    /**
     * Специальный конструктор
     * Принимает все уже сформированное
     * @param fields список полей
     */
    FieldDefs(HashMap<String, Integer> fields) {
        super();
        // Keeps the caller's map, so later puts through either reference are visible to both.
        this.fields = fields;
    }

    /**
     * Добавление поля
     * @param fieldName имя поля
     * @param columnIndex индекс колонки поля
     */
    public void put(String fieldName, int columnIndex) {
        fields.put(fieldName, columnIndex);
    }

    /**
     * Проверка наличия поля в списке
     * @param fieldName имя поля
     * @return true - да, false - нет
     */
    public boolean containsKey(String fieldName) {
        return fields.containsKey(fieldName);
    }

    /**
     * Получение набора полей
     * @return набор
     */
    public Set<String> keySet() {
        return fields.keySet();
    }

    /**
     * Получение индекса колонки по имени поля
     * Ключ поля может быть всяким
     * Важно не само поле, а имя, которое получаем из getName
     * @param fieldName ключ поля
     * @return индекс колонки поля
     */
    public int get(String fieldName) {
        // The table prefix is stripped here, unlike in containsKey. An unknown name unboxes null
        // and throws NullPointerException.
        return fields.get(getName(fieldName));
    }

    /**
     * Получение имени поля
     * @param fieldName ключ поля
     * @return имя поля
     */
    String getName(String fieldName) {
        // Drops everything up to the first dot: "t.name" becomes "name". A leading dot, as in
        // ".name", is kept.
        int delimPos = fieldName.indexOf('.');
        if (delimPos > 0) fieldName = fieldName.substring(delimPos + 1);
        return fieldName;
    }
}
