/*
 * Checks the database layer on Robolectric's SQLite without any screen. It covers rows loaded from
 * '|'-separated packs, barcode lookups with unit coefficients, adding and taking down counted
 * amounts, the plan-versus-count report, splitting uploads into packs, and creating or upgrading
 * the schema. A DB is constructed before each test, and the tests then reach its tables through
 * DB's static getters. The two upgrade tests replace the database file and construct DB again to
 * run the upgrade path.
 */
package kz.dalmelia.whmobileassistant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kz.dalmelia.databaseutils.comm.WebResponse;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.whmobileassistant.AmountFragment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Builds a server answer for WebResponse: result ok, the rows as '|'-separated fields one per
     * line, and packs as the number of packs in the whole load.
     */
    static WebResponse pack(String data, int packs) throws Exception {
        return new WebResponse(new JSONObject().put("result", "ok").put("data", data).put("packs", packs));
    }

    @Before
    public void openDatabase() {
        // The tests rely on this instance being the one behind DB.getProducts(), DB.getInstance()
        // and the other static getters.
        new DB(RuntimeEnvironment.getApplication());
    }

    @Test
    public void productFoundByBarcodeDirectlyAndThroughBarcodeTableWithUnitCoefficient() throws Exception {
        DB.getProducts().loadWebData(pack("1004|4600000000048|Вода|24|150|шт|||||", 1), true);
        DB.getBarcodes().loadWebData(pack("4600000000055|1004|уп", 1), true);
        DB.getUnits().loadWebData(pack("уп|1004|6", 1), true);

        Record direct = DB.getProducts().findByBarcode("4600000000048", true);
        assertEquals("Вода", direct.getString("name"));
        // A barcode found in products itself gives coefficient 1.
        assertEquals(1, direct.getInt("coef"));

        // This barcode is only in the barcodes table, which ties it to product 1004 with unit уп;
        // the units row уп|1004|6 then gives coefficient 6.
        Record box = DB.getProducts().findByBarcode("4600000000055", true);
        assertEquals("Вода", box.getString("name"));
        assertEquals(6, box.getInt("coef"));
        assertEquals("уп", box.getString("unit"));

        // With false as the second argument the barcodes table is not searched, so the same
        // barcode gives an empty record.
        assertTrue(DB.getProducts().findByBarcode("4600000000055", false).isEmpty());
    }

    @Test
    public void amountsAreAddedAndTakenDownNeverBelowZero() throws Exception {
        DB.getProducts().loadWebData(pack("1001|4600000000017|Молоко|10|450|шт|||||", 1), true);
        DocLines lines = DB.getDocLines();
        // The lookup gives a doc line carrying the product's plan, 10, as amount_plan; the
        // callback has nothing to do here.
        Record line = lines.findByBarcode("4600000000017", true, true, product -> { });
        long id = line.getLong("_id");
        assertEquals(10, line.getInt("amount_plan"));

        // Worked: 0 + 5 - 2 = 3.
        lines.plusAmount(id, 5, AmountFragment.Operation.PLUS);
        lines.plusAmount(id, 2, AmountFragment.Operation.MINUS);
        assertEquals(3, lines.findRecord("t._id = ?", new String[]{String.valueOf(id)}).getInt("amount"));
        // 3 - 7 would be -4, but the amount stops at 0.
        lines.plusAmount(id, 7, AmountFragment.Operation.MINUS);
        assertEquals(0, lines.findRecord("t._id = ?", new String[]{String.valueOf(id)}).getInt("amount"));
    }

    @Test
    public void reportGivesDifferenceOfPlanAndCount() throws Exception {
        DB.getProducts().loadWebData(pack("1001|4600000000017|Молоко|10|450|шт|||||", 1), true);
        Record line = DB.getDocLines().findByBarcode("4600000000017", true, true, product -> { });
        DB.getDocLines().plusAmount(line.getLong("_id"), 7, AmountFragment.Operation.PLUS);

        DB.Report report = DB.getReport();
        assertEquals(1, report.getCount());
        report.moveToFirst();
        assertEquals(10, report.getInt("amount_plan"));
        assertEquals(7, report.getInt("amount"));
        // diff is plan minus count: 10 - 7 = 3.
        assertEquals(3, report.getInt("diff"));
    }

    @Test
    public void loadInSeveralPacksKeepsEveryRowAndResolvesLinkedField() throws Exception {
        DB.getProducts().loadWebData(pack("1001|4600000000017|Молоко|10|450|шт|||||\n1002|4600000000024|Хлеб|5|200|шт|||||", 1), true);
        Barcodes barcodes = DB.getBarcodes();
        // This single-pack load is replaced by the load that follows.
        barcodes.loadWebData(pack("old|1001|шт", 1), true);

        // Both calls declare packs = 2, so they form one load of 2 + 1 rows. All 3 rows are kept
        // and the old row is gone, giving 3 rows, not 4.
        barcodes.loadWebData(pack("4600000000017|1001|шт\n4600000000031|1001|уп", 2), true);
        barcodes.loadWebData(pack("4600000000024|1002|шт", 2), true);

        assertEquals(3, barcodes.getDownloadedCount());
        assertEquals(3, barcodes.getTableSize());
        Record product = DB.getProducts().findByCode("1002");
        Record linked = barcodes.findRecord("b.barcode = ?", new String[]{"4600000000024"});
        // The product column holds the product's _id, while code is resolved from that product as
        // 1002.
        assertEquals(product.getString("_id"), linked.getString("product"));
        assertEquals("1002", linked.getString("code"));
    }

    @Test
    public void uploadTextReadsRenamedColumns() throws Exception {
        DB.getProducts().loadWebData(pack("1001|4600000000017|Молоко|10|450|шт|||||", 1), true);
        // The barcode is added by the product's _id, but the upload must write the product's code
        // instead.
        DB.getBarcodes().addBarcode("4600000000017", DB.getProducts().findByCode("1001").getLong("_id"), "шт");
        List<String> packs = new ArrayList<>();
        DataSet barcodes = DB.getInstance().getDataset("barcodes");
        // A pack size of 2000 fits the one row, so it arrives as pack 0 marked last, with the row
        // ending in '|' and a newline.
        assertTrue(barcodes.startUploadData((ds, data, isLast, pack) -> packs.add(pack + ":" + isLast + ":" + data), 2000));
        assertEquals(List.of("0:true:4600000000017|1001|шт|\n"), packs);
    }

    @Test
    public void uploadIsSplitIntoPacks() throws Exception {
        DB.getProducts().loadWebData(pack("1|b1|A|0|0|шт|||||\n2|b2|B|0|0|шт|||||\n3|b3|C|0|0|шт|||||", 1), true);
        List<String> packs = new ArrayList<>();
        // Worked: 3 rows at 2 per pack give 2 packs numbered from 0, the first with 2 rows and not
        // last, the second with 1 row and last.
        DB.getProducts().startUploadData((ds, data, isLast, pack) -> packs.add(pack + ":" + isLast + ":" + data.split("\n").length), 2);
        assertEquals(List.of("0:false:2", "1:true:1"), packs);
    }

    @Test
    public void databaseIsCreatedFresh() {
        SQLiteDatabase db = DB.getInstance().getReadableDatabase();
        // A fresh database is created at schema version 29 with every listed table present.
        assertEquals(29, db.getVersion());
        for (String table : new String[]{"products", "barcodes", "units", "docs", "doc_lines", "doc_serials", "templ_docs", "templ_lines", "serials", "__DEVICE_INFO"}) {
            Cursor c = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?", new String[]{table});
            c.moveToFirst();
            // The table name is the assertion message, so a failure names the missing table.
            assertEquals(table, 1, c.getInt(0));
            c.close();
        }
    }

    @Test
    public void databaseIsUpgradedFromVersion28() {
        // The open database is closed and its file deleted so that a version-28 file can take its
        // place.
        DB.getInstance().close();
        RuntimeEnvironment.getApplication().deleteDatabase("lite_products");
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("lite_products", 0, null);
        // The table classes are built with null only to get their create scripts.
        for (String[] script : new String[][]{new Docs(null).createSQL(), new DocLines(null).createSQL(), new TemplDoc(null).createSQL(),
                new TemplLines(null).createSQL(), new Products(null).createSQL(), new Barcodes(null).createSQL(),
                new Units(null).createSQL(), new Serials(null).createSQL(), new DocSerials(null).createSQL()})
            for (String sql : script) old.execSQL(sql);
        // One document with a doc_date value lets the test check that the upgrade keeps the row.
        old.execSQL("insert into docs (doc_no, doc_date) values ('INV000001', 1700000000000)");
        old.setVersion(28);
        old.close();

        // Constructing DB on the old file runs the upgrade from 28 to 29.
        new DB(RuntimeEnvironment.getApplication());
        Cursor c = DB.getInstance().rawQuery("select doc_no, old_date, doc_date from docs", null);
        assertTrue(c.moveToFirst());
        assertEquals("INV000001", c.getString(0));
        // The upgrade moves the old doc_date value to old_date and leaves doc_date null.
        assertEquals(1700000000000L, c.getLong(1));
        assertTrue(c.isNull(2));
        c.close();
        assertEquals(1, DB.getDocs().getCount());
        assertEquals("", DB.getInstance().getDeviceData(kz.dalmelia.databaseutils.db.Database.DeviceData.LICENSE));
    }

    @Test
    public void tableFirstCreatedDuringAnUpgradeGetsNoLaterStep() throws Exception {
        DB.getInstance().close();
        RuntimeEnvironment.getApplication().deleteDatabase("lite_products");
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("lite_products", 0, null);
        // This list has no units script, so the version-26 file lacks the units table.
        for (String[] script : new String[][]{new Docs(null).createSQL(), new DocLines(null).createSQL(), new TemplDoc(null).createSQL(),
                new TemplLines(null).createSQL(), new Products(null).createSQL(), new Barcodes(null).createSQL(),
                new Serials(null).createSQL(), new DocSerials(null).createSQL()})
            for (String sql : script) old.execSQL(sql);
        old.setVersion(26); // units came with version 27
        old.close();

        // The upgrade from 26 has to create units; loading one row into it must then give a table
        // size of 1.
        new DB(RuntimeEnvironment.getApplication());
        DB.getUnits().loadWebData(pack("уп|1004|6", 1), true);
        assertEquals(1, DB.getUnits().getTableSize());
    }
}
