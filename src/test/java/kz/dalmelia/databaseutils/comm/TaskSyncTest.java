/*
 * Runs task-based synchronisation against a local ErpStub server under Robolectric and checks both
 * directions. A one-dataset database subclass defines the warehouses table, its fields and SQL,
 * and how a server object becomes a row. sync builds a WebExchanger aimed at the server, starts
 * it, and pumps the main looper until the finish message arrives. The first test inserts a device
 * row, syncs, then checks the pulled server row, the single pushed change and the task's status.
 * The second feeds a change list in which one object has no dataset, and checks that the same
 * error comes back on each run.
 */
package kz.dalmelia.databaseutils.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import erpstub.ErpStub;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.databaseutils.db.FieldDefs;
import kz.dalmelia.databaseutils.db.SyncByTaskDataSet;
import kz.dalmelia.databaseutils.db.SyncByTaskDatabase;

@RunWith(RobolectricTestRunner.class)
public class TaskSyncTest {
    /**
     * Gives each test fresh directories for the server's uploads and its custom data, removed
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The library's caller: a database synchronised by tasks, with one dataset. */
    static class WarehouseDb extends SyncByTaskDatabase {
        WarehouseDb(Context context) {
            super(context, "warehouses", 1);
        }

        @Override
        protected void createDatasets() {
            // The key must match the name the tests pass to getDataset.
            addDataSet("warehouses", new Warehouses(this));
        }
    }

    /** The same with the library's change log table as well. */
    static class LoggedWarehouseDb extends WarehouseDb implements Database.IDatabaseSyncronizable {
        LoggedWarehouseDb(Context context) {
            super(context);
        }
    }

    static class Warehouses extends SyncByTaskDataSet {
        Warehouses(WarehouseDb db) {
            super(db);
        }

        @Override
        protected boolean registerInsert() {
            // The first test relies on this: its locally inserted row has to reach the server as
            // an add_object change.
            return true;
        }

        @Override
        protected String getObjectName() {
            // The pushed change carries this as its object, as the first test asserts; the server
            // change in the second test names the same object.
            return "catalog.warehouses";
        }

        @Override
        public String addObject(JSONObject object) throws JSONException {
            ContentValues values = new ContentValues();
            // Copies only guid and name from the server JSON. insertWoSync is used rather than
            // insert, and the first test expects exactly one device change even though a row was
            // also pulled.
            fillContentValues(values, object, "guid, name");
            insertWoSync(values);
            return "";
        }

        @Override
        protected String processCommand(String itemGuid, JSONObject data) {
            return "";
        }

        @Override
        protected JSONObject getObjectData(long _id, ContentValues values) {
            // put with string values under literal keys does not raise the checked JSONException
            // here, so it is rethrown unchecked rather than declared.
            try {
                return new JSONObject().put("guid", values.getAsString("guid")).put("name", values.getAsString("name"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected FieldDefs initFields() {
            // Lists the same three columns that createSQL creates and selectSQL reads.
            return stringToMap("_id, guid, name");
        }

        @Override
        protected String selectSQL() {
            // The %WHERE and %ORDER markers are not SQL; they are left in place for the base class
            // to substitute.
            return "SELECT _id, guid, name FROM warehouses %WHERE %ORDER";
        }

        @Override
        protected String[] createSQL() {
            return new String[]{"CREATE TABLE warehouses (_id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, name TEXT)"};
        }

        @Override
        protected String[] updateSQL(int version) {
            return null;
        }

        @Override
        protected String getTableName() {
            return "warehouses";
        }
    }

    /** One sync with the stand-in, as its caller runs it: the events its listener got, up to the finish. */
    static List<String> sync(Activity activity, SyncByTaskDatabase db, ErpStub erp) throws InterruptedException {
        // The address has no scheme; UrlDef and WebExchanger both receive the same host:port/path
        // string.
        String url = "127.0.0.1:" + erp.getPort() + "/whma";
        WebExchanger exchanger = new WebExchanger(activity, url, new UrlDef(url), "KEY1", db, true);
        List<String> events = new ArrayList<>();
        // Only the finish and error callbacks are recorded. Errors get a prefix so both kinds can
        // be asserted in order in one list.
        exchanger.setListener(new ExchangeListener() {
            public void onExchangeLogMessage(String message) { }
            public void onExchangeFinish(String message) { events.add(message); }
            public void onExchangeStart() { }
            public void onExchangeError(String message) { events.add("error: " + message); }
        });
        exchanger.startSync(activity, db);
        // Polls up to 200 times, 50 ms apart, which is about ten seconds. Each pass idles the main
        // looper so work the exchanger posted there runs. The loop stops early once the finish
        // message is seen; if it never arrives, whatever did arrive is returned, so a failing
        // assertion shows the events.
        for (int i = 0; i < 200 && !events.contains("Обмен завершен"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events;
    }

    @Test
    public void syncPullsServerObjectAndPushesDeviceTask() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort; stubs/erp/data supplies
        // the server's objects and the temporary folder receives uploads.
        ErpStub erp = new ErpStub(0, new File("stubs/erp/data"), folder.newFolder("up"), 100);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WarehouseDb db = new WarehouseDb(activity);
        Warehouses warehouses = (Warehouses) db.getDataset("warehouses");
        ContentValues row = new ContentValues();
        row.put("guid", "dev-1");
        row.put("name", "Склад на выезде");
        // Goes through insert, not insertWoSync, so this row is the one expected to be pushed as
        // the single device change.
        warehouses.insert(row);
        assertEquals(List.of("Обмен завершен"), sync(activity, db, erp));

        // wh-0001 is in the server's data, not inserted here, so finding it proves the pull.
        assertTrue(warehouses.findRecord("guid = ?", new String[]{"wh-0001"}).getString("name").equals("Основной склад"));
        assertEquals(1, erp.getDeviceChanges().size());
        JSONObject change = erp.getDeviceChanges().get(0);
        assertEquals("add_object", change.getString("cmd"));
        assertEquals("catalog.warehouses", change.getString("object"));
        assertEquals("dev-1", change.getJSONObject("data").getString("guid"));
        // moveToFirst fails the test if the sync left no task row at all.
        Cursor task = db.rawQuery("select status from sync_tasks", null);
        assertTrue(task.moveToFirst());
        assertEquals(1, task.getInt(0));
        task.close();
        erp.stop();
    }

    @Test
    public void serverChangeThatFailsIsNotConfirmedAndComesAgain() throws Exception {
        File data = folder.newFolder("data");
        // Two server changes: the first maps to the warehouses dataset; the second names
        // catalog.cells, which no dataset here handles, and it produces the no linked dataset
        // error.
        java.nio.file.Files.writeString(new File(data, "changes.json").toPath(), "{\"changes\": ["
                + "{\"change\": \"add_object\", \"object\": \"catalog.warehouses\", \"sync_no\": 1, \"object_data\": {\"guid\": \"wh-1\", \"name\": \"Основной\"}},"
                + "{\"change\": \"add_object\", \"object\": \"catalog.cells\", \"sync_no\": 2, \"object_data\": {}}]}");
        ErpStub erp = new ErpStub(0, data, folder.newFolder("up"), 100);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoggedWarehouseDb db = new LoggedWarehouseDb(activity);
        // Both runs report the same error and then the finish. The table still has one row
        // afterwards, so repeating the sync did not add the warehouse twice.
        for (int run = 1; run <= 2; run++)
            assertEquals(List.of("error: no linked dataset", "Обмен завершен"), sync(activity, db, erp));
        assertEquals(1, db.getDataset("warehouses").getTableSize());
        erp.stop();
    }
}
