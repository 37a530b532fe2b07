package kz.dalmelia.databaseutils.db;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс синхронизации базы данных, работающей по задачам
 */
@SuppressWarnings({"unchecked","unused"})
abstract public class SyncByTaskDatabase extends Database {
    
    protected SyncTasks getSyncDS() {
        // Registered by the constructor, so it is always present after construction.
        return (SyncTasks)dataSets.get("sync_tasks");
    }

    public SyncByTaskDatabase(Context context, String name, int currentVersion) {
        super(context, name, currentVersion);
        // Runs after super(), so createDatasets has already filled the map, and a "sync_tasks"
        // entry it made is replaced here.
        addDataSet("sync_tasks", new SyncTasks(this));                  // добавляем дефолтную таблицу успешной синхронизации
    }

    public void setSuccessSync(long syncNo) {
        getSyncDS().setSuccessSync(syncNo);
    }

    public void clearSync() {
        getSyncDS().clear();
    }
    
    /**
     * Добавление задачи для синхронизации
     * @param fullObjectName полное имя синхронизируемого объекта
     * @param taskType тип задания
     * @param json данные по заданию
     */
    public void addSyncChange(String fullObjectName, SyncCommands taskType, JSONObject json) {
        getSyncDS().addSyncTask(fullObjectName, taskType, json);
    }

    /**
     * Добавление задачи для синхронизации
     * @param fullObjectName полное имя синхронизируемого объекта
     * @param taskName - тип задачи
     * @param json данные по заданию в json-формате
     */
    public void addSyncCommand(String fullObjectName, String taskName, JSONObject json) {
        getSyncDS().addSyncTask(fullObjectName, taskName, json);
    }

    protected SyncByTaskDataSet getObjectDataset(String objectName) {
        // Linear scan in HashMap order. If several datasets share an object name, which one wins
        // is unspecified. Returns null when none matches.
        for (String ds_name : dataSets.keySet()) {
            if (dataSets.get(ds_name) instanceof SyncByTaskDataSet && (((SyncByTaskDataSet) dataSets.get(ds_name)).getObjectName().compareTo(objectName)) == 0) {
                return (SyncByTaskDataSet)dataSets.get(ds_name);
            }
        }
        return null;
    }

    /**
     * Добавление объекта в БД
     * @param objectName - полное имя объекта
     * @param objectData - данные по объекту
     * @return результат импорта
     * @throws JSONException ошибка данных
     */
    public String processAdd(String objectName, JSONObject objectData) throws JSONException {
        SyncByTaskDataSet ds = getObjectDataset(objectName);
        // A missing dataset is reported as a result string, not as an exception.
        if (ds == null) return "no linked dataset";
        return ds.addObject(objectData);
    }

    /**
     * Выполнение команды с объектом
     * @param command - команда над объектом
     * @param objectName - полное имя объекта
     * @param objectData - данные о команде
     * @return результат обработки
     */
    public String processCommand(String command, String objectName, JSONObject objectData) {
        SyncByTaskDataSet ds = getObjectDataset(objectName);
        if (ds == null) return "no linked dataset";

        // The command string is passed as the dataset's first argument.
        return ds.processCommand(command, objectData);
    }

    public enum SyncCommands {
        ADD, CHANGE, DELETE, SPECIAL
    }

    /**
     * Получение списка изменений
     * @return JSON-массив с данными об изменениях
     * @throws JSONException ошибка формата
     */
    public JSONArray getSyncChanges() throws JSONException {
        return getSyncDS().getSyncChanges();
    }
}
