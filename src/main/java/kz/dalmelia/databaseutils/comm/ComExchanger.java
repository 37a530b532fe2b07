/*
 * Runs device registration, device info lookup, table download and upload, and task-based sync
 * against a global and a local web service, each on its own background thread. Each public start
 * method creates a fresh RunnableExchanger, sets its operation and inputs, calls start() to
 * register a broadcast receiver on the activity, and then runs the worker in a new Thread. The
 * worker reports progress through broadcasts carrying an event code and a message, and the
 * receiver turns these into ExchangeListener callbacks. Subclasses supply the transport through
 * postQuery, postJsonQuery and isConnected. The constructor overwrites the static GLOBALSERVER and
 * instance fields, so the most recently constructed exchanger serves putJSONParams.
 */
package kz.dalmelia.databaseutils.comm;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

import kz.dalmelia.databaseutils.ApkUpdater;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.SyncByTaskDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ComExchanger implements ApkUpdater.IComTransport {
    /**
     * Pack size handed to DataSet.startUploadData for uploads; it is static, so every instance
     * shares it.
     */
    static int packSize = 2000;
    /**
     * Event codes travel in the "event" extra; the receiver maps each one to a listener callback,
     * and a missing extra reads as 0, which matches none of them and is ignored.
     */
    static final int LOG_EVENT = 1;
    static final int ERR_EVENT = 2;
    static final int START_EVENT = 3;
    static final int FINISH_EVENT = 4;
    /**
     * The worker's broadcasts and the receiver's IntentFilter both use this action, so the two
     * must stay equal.
     */
    static final String WEBSERVICE_ACTION = "dalmelia.databaseutils.log";
    /**
     * Sent as "version" with every postCommand request and stored alongside the registration data.
     */
    static final String EXCHANGER_VERSION = "2.0";
    static int TIMEOUT = 10000;

    /**
     * Starts as the user passed to the constructor and is sent as "auth_key" in every request.
     */
    protected String auth_key;
    private final Activity activity;
    private final UrlDef webService;
    /**
     * Selects devs_svc.php or dev_svc.php as the script name, and its negation becomes the second
     * argument of DataSet.loadWebData.
     */
    private final boolean sync_exchange;

    protected ExchangeListener listener;
    /**
     * Set to the most recently constructed exchanger; the static putJSONParams reads it.
     */
    protected static ComExchanger instance;
    private final Database db;
    private Context context;

    public void setListener(ExchangeListener listener) {
        this.listener = listener;
    }

    public ExchangeListener getListener() {
        return listener;
    }

    public void setAuthKey(String auth_key) {
        this.auth_key = auth_key;
    }

    public UrlDef getService() {
        return webService;
    }


    /**
     * glob_url replaces the static GLOBALSERVER for all instances, while url is the local service;
     * register and unregister treat the pair as a single server when the two URLs are equal
     * ignoring case.
     */
    public ComExchanger(Activity activity, String glob_url, UrlDef url, String user, Database db, boolean sync_exchange) {
        this.activity = activity;
        this.webService = url;
        this.auth_key = user;
        this.db = db;
        this.sync_exchange = sync_exchange;

        GLOBALSERVER = new UrlDef(glob_url);

        instance = this;
    }

    /**
     * Hook that lets a subclass supply its own worker; every start method calls it, so no worker
     * state carries over from one operation to the next.
     */
    protected RunnableExchanger createRunnableExchanger(Context context){
        return new RunnableExchanger(context);
    }

    /**
     * Delegates to the last constructed exchanger, so a ComExchanger must be constructed before
     * this is called, otherwise instance is null.
     */
    public static void putJSONParams(JSONObject json) throws JSONException {
        instance.putMainParams(json);
    }

    /**
     * trim() is called on the stored device key and device id, so both must already be set before
     * this is called.
     */
    protected void putMainParams(JSONObject json) throws JSONException {
        json.put("auth_key", auth_key);
        json.put("dev_key", db.getDeviceData(Database.DeviceData.DEVICE_KEY).trim());
        json.put("device_serial", db.getDeviceData(Database.DeviceData.DEVICE_ID).trim());
    }

    // Run async thread
    RunnableExchanger re;
    Thread tr;

    // обработчик событий для работы с активити
    private BroadcastReceiver receiver;

    /**
     * Guards the receiver: start() registers it once, and stop() unregisters it and allows a later
     * start() to register it again.
     */
    private boolean started = false;

    /**
     * When isConnected() is false, the error goes straight to the listener and no receiver is
     * registered.
     */
    public void start() {
        if (!started) {
            if (!isConnected()) {
                if (listener != null) {
                    listener.onExchangeError("Отсутствует соединение");
                }
                return;
            }

            IntentFilter filter = new IntentFilter(WEBSERVICE_ACTION);
            // A receiver registered without a handler runs on the main thread, so listener
            // callbacks that arrive through broadcasts happen there, not on the worker thread.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (listener != null) {
                        switch (intent.getIntExtra("event", 0)) {
                            case LOG_EVENT:
                                listener.onExchangeLogMessage(intent.getStringExtra("message"));
                                break;
                            case ERR_EVENT:
                                listener.onExchangeError(intent.getStringExtra("message"));
                                break;
                            case START_EVENT:
                                listener.onExchangeStart();
                                break;
                            case FINISH_EVENT:
                                listener.onExchangeFinish(intent.getStringExtra("message"));
                                break;
                        }
                    }
                }
            };

            // From Android 13 the receiver is registered as not exported, so it accepts only this
            // app's broadcasts; the worker also limits its broadcasts to this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            started = true;
        }
    }

    /**
     * Must run before the activity goes away so the receiver is unregistered; finalize also calls
     * it.
     */
    public void stop() {
        if (started) {
            activity.unregisterReceiver(receiver);
            started = false;
        }
    }

    /**
     * Refuses to start when the device key is null or empty, that is, when the device has not been
     * registered.
     */
    public void startDownload(Context context,DataSet[] datasets) {
        if (db.getDeviceData(Database.DeviceData.DEVICE_KEY) == null || db.getDeviceData(Database.DeviceData.DEVICE_KEY).isEmpty()) {
            if (listener != null) listener.onExchangeError("Устройство не зарегистрировано!");
            return;
        }
        this.context = context;
        re = createRunnableExchanger(context);
        re.setDataSets(datasets);
        re.setOperation(Operations.DOWNLOAD);
        start();
        tr = new Thread(re);
        tr.start();
    }

    /**
     * Runs synchronously on the caller's thread against the global server with cmd "app_version",
     * and returns the trimmed data or "Error" on a non-OK response or any exception.
     */
    @Override
    public String getVersion() {
        String command = sync_exchange ? "devs_svc.php" : "dev_svc.php";
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("cmd", "app_version");
            WebResponse resp = postQuery(GLOBALSERVER, command, params);
            if (resp.isOK()) {
                return resp.getData().trim();
            }
        } catch (Exception ex) {
            return "Error";
        }
        return "Error";
    }

    /**
     * Unlike download and upload, this does not check for a device key before running.
     */
    public void getInfo(Context context) {
        this.context = context;
        re = createRunnableExchanger(context);
        re.setOperation(Operations.INFO);
        start();
        new Thread(re).start();
    }

    /**
     * Uses the same registration check as startDownload before uploading the given datasets.
     */
    public void startUpload(Context context,DataSet[] datasets) {
        if (db.getDeviceData(Database.DeviceData.DEVICE_KEY) == null || db.getDeviceData(Database.DeviceData.DEVICE_KEY).isEmpty()) {
            if (listener != null) listener.onExchangeError("Устройство не зарегистрировано!");
            return;
        }
        this.context = context;
        re = createRunnableExchanger(context);
        re.setDataSets(datasets);
        re.setOperation(Operations.UPLOAD);
        start();
        new Thread(re).start();
    }

    /**
     * db.beforeRegister() runs on the caller's thread before the worker starts.
     */
    public void startRegister(Context context) {
        this.context = context;
        re = createRunnableExchanger(context);
        re.setOperation(Operations.REGISTER);
        db.beforeRegister();
        start();
        new Thread(re).start();
    }

    public void startReset(Context context) {
        this.context = context;
        re = createRunnableExchanger(context);
        re.setOperation(Operations.RESET);
        start();
        new Thread(re).start();
    }

    /**
     * The passed SyncByTaskDatabase applies and collects changes, while the db field still
     * supplies the device identifiers.
     */
    public void startSync(Context context,SyncByTaskDatabase db) {
        this.context = context;
        re = createRunnableExchanger(context);
        re.setOperation(Operations.SYNC);
        re.setDatabase(db);
        start();
        new Thread(re).start();
    }

    /**
     * Unregisters the receiver if the exchanger is garbage collected while still started.
     */
    @Override
    protected void finalize() throws Throwable {
        stop();
        super.finalize();
    }

    /**
     * Static, so every instance shares it, and each constructor replaces it.
     */
    static UrlDef GLOBALSERVER;

    /**
     * ST_Global resolves to GLOBALSERVER; any other value resolves to the local webService.
     */
    enum ServerType {
        ST_Global, ST_local
    }

    enum Operations {
        REGISTER, DOWNLOAD, UPLOAD, RESET, INFO, SYNC
    }


    /**
     * Callers call isOK, getData, getError and getPackCount on the result without a null check, so
     * implementations must always return a response.
     */
    protected abstract WebResponse postQuery(UrlDef url, String cmd, Map<String, Object> params);

    /**
     * Callers read "result", "errors" and other keys from the returned object, and a missing key
     * raises the JSONException caught in syncDatabase.
     */
    protected abstract JSONObject postJsonQuery(UrlDef url, String cmd, JSONObject jsonObject);

    public abstract boolean isConnected();

    /**
     * A Service that is never started by the system: the constructor attaches the caller's context
     * as its base so getPackageName and sendBroadcast work, run() executes on a plain Thread, and
     * uploadPack serves as the DataSet upload callback.
     */
    class RunnableExchanger extends Service implements Runnable, DataSet.PackUploader {
        private DataSet[] dataSets;
        private Operations operation;
        private SyncByTaskDatabase database;

        public void setOperation(Operations operation) {
            this.operation = operation;
        }

        public void setDataSets(DataSet[] dataSet) {
            this.dataSets = dataSet;
        }

        public void setDatabase(SyncByTaskDatabase db) {
            this.database = db;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        RunnableExchanger(Context context) {
            attachBaseContext(context);
        }

        /**
         * Waits 500 ms before dispatching, and an interrupt only prints its trace; if no operation
         * was set, none of the branches runs.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (operation == Operations.DOWNLOAD) download();
            if (operation == Operations.UPLOAD) upload();
            if (operation == Operations.REGISTER) registerDevice();
            if (operation == Operations.RESET) unregisterDevice();
            if (operation == Operations.INFO) getInfo();
            if (operation == Operations.SYNC) syncDatabase();
        }

        private UrlDef getServer(ServerType sv_type) {
            if (sv_type == ServerType.ST_Global) return GLOBALSERVER;
            return webService;
        }

        private String getCommand() {
            return sync_exchange ? "devs_svc.php" : "dev_svc.php";
        }

        /**
         * Sends a start event on every call, so registering against two servers sends two. The
         * LinkedHashMap keeps the parameters in insertion order, the command goes in "cmd", and
         * getCommand() picks the script.
         */
        private WebResponse postCommand(String command, ServerType sv_type) {
            UrlDef url = getServer(sv_type);
            Map<String, Object> params;
            sendStart();
            params = new LinkedHashMap<>();
            params.put("auth_key", auth_key);
            params.put("device_name", db.getDeviceData(Database.DeviceData.DEVICE_NAME));
            params.put("device_serial", db.getDeviceData(Database.DeviceData.DEVICE_ID));
            params.put("dev_key", db.getDeviceData(Database.DeviceData.DEVICE_KEY));
            params.put("version", EXCHANGER_VERSION);
            params.put("cmd", command);
            return postQuery(url, getCommand(), params);
        }

        /**
         * Registers with the global server first. If the local URL differs, the global data is
         * stored and the device is then registered locally; otherwise the global data is stored as
         * the only registration. After a success, getInfo() runs and sends a second finish event.
         */
        public void registerDevice() {
            WebResponse res = postCommand("register", ServerType.ST_Global);
            if (res.isOK()) {
                if (webService.getUrl().compareToIgnoreCase(GLOBALSERVER.getUrl()) != 0) {
                    db.registerDeviceGlobal(res.getData(), EXCHANGER_VERSION);

                    res = postCommand("register", ServerType.ST_local);
                    if (res.isOK()) {
                        db.registerDeviceLocal(res.getData(), EXCHANGER_VERSION);
                        sendFinish("Регистрация завершена");
                        getInfo();
                    } else sendError(res.getError());
                } else {
                    db.registerDevice(res.getData(), EXCHANGER_VERSION);
                    sendFinish("Регистрация завершена");
                    getInfo();
                }
            } else sendError(res.getError());
        }


        /**
         * The local database is cleared once the global unreg succeeds, before the local server is
         * contacted.
         */
        public void unregisterDevice() {
            WebResponse res = postCommand("unreg", ServerType.ST_Global);
            if (res.isOK()) {
                if (webService.getUrl().compareToIgnoreCase(GLOBALSERVER.getUrl()) != 0) {
                    db.unregisterDevice();
                    res = postCommand("unreg", ServerType.ST_local);
                    sendFinish("Отвязка завершена");
                } else {
                    db.unregisterDevice();
                    sendFinish("Отвязка завершена");
                }
            } else sendError(res.getError());
        }

        /**
         * Always queries the global server and stores the returned data through
         * db.updateDeviceInfo.
         */
        public void getInfo() {
            WebResponse res = postCommand("info", ServerType.ST_Global);
            if (res.isOK()) {
                db.updateDeviceInfo(res.getData());
                sendFinish("Данные получены");
            } else sendError(res.getError());
        }

        /**
         * Tells the local server that a download finished; the response is not inspected.
         */
        private void finishSync() {
            postCommand("finish_sync", ServerType.ST_local);
        }

        /**
         * Uploads every dataset in order whatever each one returns; with an empty array only the
         * start event is sent.
         */
        public void upload() {
            UrlDef theurl = getServer(ServerType.ST_local);
            sendStart();
            for (DataSet ds : dataSets) {
                uploadDataSet(theurl, getCommand(), ds);
            }
        }

        /**
         * Stops at the first dataset whose downloadDataSet returns false. For datasets A, B and C
         * where B throws, C is skipped and finish_sync is not sent; a non-OK response only reports
         * an error and does not stop the loop.
         */
        public void download() {
            UrlDef theurl = getServer(ServerType.ST_local);
            sendStart();
            boolean ok = true;
            for (DataSet ds : dataSets) {
                if (ok) ok = downloadDataSet(theurl, ds);
            }
            if (ok) finishSync();
        }

        public void syncDatabase() {
            sendStart();

            UrlDef theurl = getServer(ServerType.ST_local);
            JSONObject session = new JSONObject();
            JSONObject request = new JSONObject();
            try {
                putMainParams(session);
                session.put("cmd","start");
                // If the session start is refused, the method returns here without sending a
                // finish event.
                JSONObject res = postJsonQuery(theurl,"get_dev_data",session);
                // Phase 1: open a session, then pull and apply server changes. Phase 2: push local
                // changes. session carries the start and finish messages of both phases.
                if (res.getString("result").compareTo("ok") != 0){
                    sendError(res.getString("errors"));
                    return;
                }

                putMainParams(request);
                request.put("cmd","get_changes");
                res = postJsonQuery(theurl,"get_dev_data",request);
                if (res.getString("result").compareTo("ok") == 0) {
                    if (res.getInt("count") > 0){
                        // syncno starts at the server's last_sync_no, so if the first change
                        // fails, the finish message reports that value.
                        long syncno = res.getLong("last_sync_no");
                        JSONArray changes = res.getJSONArray("data");
                        String command;
                        String error = "";
                        for (int i=0;i < changes.length();i++){
                            JSONObject change = changes.getJSONObject(i);
                            command = change.getString("change");
                            if (command.compareTo("add_object") == 0) {
                                // request is reused: cmd is overwritten and sync_no added to fetch
                                // the full object for this change.
                                request.put("cmd","get_object");
                                request.put("sync_no",change.getString("sync_no"));
                                JSONObject objectData = postJsonQuery(theurl,"get_dev_data",request);
                                error = database.processAdd(change.getString("object"),objectData);
                            } else {
                                JSONObject commandParams  = change.getJSONObject("params");
                                error = database.processCommand(command,change.getString("object"),commandParams);
                            }
                            if (!error.isEmpty()) {
                                sendError(error);
                                break;
                            }
                            // syncno follows the changes applied, so each "finish" reports the
                            // last one applied and a failed change is fetched again next time.
                            syncno = change.getLong("sync_no");
                            // Reports progress after every tenth change: with 25 changes, interim
                            // finishes follow changes 10 and 20, and the final finish after the
                            // loop carries change 25's number.
                            if (i % 10 == 9){
                                session.put("cmd","finish");
                                session.put("sync_no",syncno);
                                postJsonQuery(theurl,"get_dev_data",session);
                            }
                        }
                        // Also runs after a break, reporting the last change that was applied
                        // successfully.
                        session.put("cmd","finish");
                        session.put("sync_no",syncno);
                        postJsonQuery(theurl,"get_dev_data",session);

                    }
                } else {
                    sendError(res.getString("errors"));
                }

                // The push phase runs even when get_changes returned an error.
                JSONArray changes = database.getSyncChanges();
                // Only the main params and cmd are overwritten, so session still carries any
                // sync_no left from phase 1.
                putMainParams(session);
                session.put("cmd","start");

                postJsonQuery(theurl,"send_dev_data",session);
                 // Each local change gets the device params and is posted on its own; a rejected
                 // change reports an error and the loop moves on.
                 for (int i=0;i < changes.length();i++){
                    JSONObject change = changes.getJSONObject(i);
                    putMainParams(change);
                    JSONObject answer = postJsonQuery(theurl,"send_dev_data",change);
                    if (answer.getString("result").compareTo("ok") != 0) {
                        sendError(answer.getString("errors"));
                    }

                }
                // setSuccessSync records the server's sync_no only when the closing finish is
                // accepted.
                session.put("cmd","finish");
                res = postJsonQuery(theurl,"send_dev_data",session);
                if (res.getString("result").compareTo("ok") == 0) {
                    database.setSuccessSync(res.getLong("sync_no"));
                }


            } catch (JSONException e) {
                e.printStackTrace();
                if (listener != null) listener.onExchangeError(e.getMessage());
            }
            // Sent after both success and a JSON failure, but not after the early return when the
            // session start is refused.
            sendFinish("Обмен завершен");

        }

        /**
         * The first request omits "pack"; the response's pack count then drives requests for packs
         * 1 to count−1. For example, with a count of 3 the first response is loaded and packs 1
         * and 2 follow. A non-OK follow-up pack is skipped without any error. Only a thrown
         * exception returns false.
         */
        private boolean downloadDataSet(final UrlDef url, final DataSet ds) {
            try {
                WebResponse res;
                Map<String, Object> params;
                params = new LinkedHashMap<>();
                params.put("auth_key", auth_key);
                params.put("dev_key", db.getDeviceData(Database.DeviceData.DEVICE_KEY).trim());
                params.put("device_serial", db.getDeviceData(Database.DeviceData.DEVICE_ID).trim());
                params.put("cmd", "down");
                params.put("table", ds.getWebTableParam());
                res = postQuery(url, getCommand(), params);
                if (res.isOK()) {
                    sendLog("Получены данные: " + ds.getTitle());
                    ds.loadWebData(res,!sync_exchange);

                    if ((res.getPackCount() > 1)) {
                        for (int i = 1; i < res.getPackCount(); i++) {
                            // params is reused across requests, with "pack" added after the first
                            // one.
                            params.put("pack", i);
                            res = postQuery(url, getCommand(), params);
                            sendLog("Обработка пакетов: " + ds.getTitle() + " " + i + "/" + res.getPackCount());
                            if (res.isOK()) {
                                ds.loadWebData(res,!sync_exchange);
                            }
                        }
                    }
                    sendFinish("Данные обновлены: " + ds.getTitle() + ": " + ds.getDownloadedCount() + "/" + ds.getTableSize());
                } else sendError(res.getError());
            } catch (Exception e) {
                sendError(e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * State shared between uploadDataSet and the uploadPack callbacks; it is set before
         * startUploadData, so a worker handles one dataset upload at a time.
         */
        Map<String, Object> params;
        UrlDef url;
        String command;

        /**
         * startUploadData feeds the dataset to uploadPack in packs of up to packSize, and
         * afterUploadData runs only if startUploadData returns true.
         */
        private boolean uploadDataSet(final UrlDef url, final String command, final DataSet ds) {
            params = new LinkedHashMap<>();
            params.put("auth_key", auth_key);
            params.put("dev_key", db.getDeviceData(Database.DeviceData.DEVICE_KEY).trim());
            params.put("device_serial", db.getDeviceData(Database.DeviceData.DEVICE_ID).trim());
            params.put("cmd", "up");
            params.put("table", ds.getWebTableParam());
            this.url = url;
            this.command = command;

            if (ds.startUploadData(this, packSize)) {
                ds.afterUploadData();
            }
            return true;
        }

        @Override
        public boolean uploadPack(DataSet ds, String data, boolean isLast, int packcount) {
            WebResponse res;
            params.put("data", data);
            params.put("pack", packcount);
            res = postQuery(url, command, params);
            if (res.isOK()) {
                if (isLast) sendFinish("Данные выгружены: " + ds.getTitle());
            } else {
                sendError(res.getError());
            }
            return true;
        }

        /**
         * setPackage limits delivery to this app, which matches the receiver's not-exported
         * registration.
         */
        void sendLog(String message) {
            Intent intent = new Intent(WEBSERVICE_ACTION);
            intent.setPackage(getPackageName());
            intent.putExtra("event", LOG_EVENT);
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }

        /**
         * Carries the server or exception message as the listener's error text.
         */
        void sendError(String message) {
            Intent intent = new Intent(WEBSERVICE_ACTION);
            intent.setPackage(getPackageName());
            intent.putExtra("event", ERR_EVENT);
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }

        /**
         * Has no message extra; the receiver calls onExchangeStart without any argument.
         */
        void sendStart() {
            Intent intent = new Intent(WEBSERVICE_ACTION);
            intent.setPackage(getPackageName());
            intent.putExtra("event", START_EVENT);
            sendBroadcast(intent);
        }

        /**
         * Sent once per completed step, so one operation can produce several finish events, such
         * as one per downloaded dataset.
         */
        void sendFinish(String message) {
            Intent intent = new Intent(WEBSERVICE_ACTION);
            intent.setPackage(getPackageName());
            intent.putExtra("event", FINISH_EVENT);
            intent.putExtra("message", message);
            sendBroadcast(intent);

        }
    }


}
