/*
 * Runs the app's screens end to end under Robolectric, using helpers inherited from AppTestBase.
 * Each test sets preferences, starts MainActivity, presses buttons and hardware keys and feeds
 * barcodes, then checks texts, list rows and which fragment is current. Expected names, prices and
 * plans come from the product data the tests start with, such as milk with barcode 4600000000017,
 * price 450 and plan 10, bread with 4600000000024, and the weighed cheese found by 10030. Many
 * tests check that a preference changes what a screen does, so pref(...) is called before start()
 * in those tests.
 */
package kz.dalmelia.whmobileassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kz.dalmelia.databaseutils.comm.WebResponse;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.whmobileassistant.db.DB;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {
    @Test
    public void inventoryCountsScannedProductWithKeypadAndKeys() throws Exception {
        activity = start();
        click(R.id.btnInventory);
        key(KeyEvent.KEYCODE_3); // before a scan no one takes the keys
        assertTrue(current() instanceof FirstFragment);
        assertEquals("Сбор данных", activity.getTitle().toString());

        // The scan opens the amount panel for the product; tvr_amount shows what is already
        // counted for it, which is 0.0 before any entry.
        scan("4600000000017");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.center_frame).getVisibility());
        assertEquals("Молоко 1л", text(R.id.tvr_product_name));
        assertEquals("4600000000017", text(R.id.tvr_barcode));
        assertEquals("шт", text(R.id.tv_unit));
        assertEquals("Цена:450", text(R.id.tvr_price));
        assertEquals("0.0", text(R.id.tvr_amount));

        // Keypad digits build the typed amount in order, 4 then 2 giving 42, and et_result shows
        // counted plus typed, 0 + 42 = 42.0.
        click(R.id.btn4);
        click(R.id.btn2);
        assertEquals("42", text(R.id.et_amount));
        assertEquals("42.0", text(R.id.et_result));
        // Enter commits the sum to the document, closes the panel and puts the line at row 0 of
        // rv_doc_list.
        click(R.id.btnEnt);
        assertEquals(View.GONE, activity.findViewById(R.id.center_frame).getVisibility());
        assertEquals("42.0", rowText(R.id.rv_doc_list, 0, R.id.tv_amount));
        assertEquals("Молоко 1л", rowText(R.id.rv_doc_list, 0, R.id.tv_product_name));

        // hardware keys: a digit replaces the preselected amount, minus flips only with use_minus
        scan("4600000000017");
        key(KeyEvent.KEYCODE_7);
        assertEquals("7", text(R.id.et_amount));
        // Without use_minus the minus key leaves the operation at "+", so the result is 42 + 7 =
        // 49.0.
        key(KeyEvent.KEYCODE_MINUS);
        assertEquals("+", text(R.id.operaion));
        assertEquals("49.0", text(R.id.et_result));
        // Enter is sent as a key-up on the amount field itself rather than through btnEnt; the
        // same row is then expected to hold 49.0.
        activity.findViewById(R.id.et_amount).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("49.0", rowText(R.id.rv_doc_list, 0, R.id.tv_amount));

        // the panel shows the unit of the product just scanned, not that of a counted line
        scan("10030");
        // кг is the unit of the product that 10030 finds, while row 0 keeps шт for the milk.
        assertEquals("кг", text(R.id.tv_unit));
        assertEquals("шт", rowText(R.id.rv_doc_list, 0, R.id.tv_unit));
    }

    @Test
    public void countingGoesOnAfterTheActivityIsRecreated() throws Exception {
        activity = start();
        click(R.id.btnInventory);
        scan("4600000000017");
        click(R.id.btnEnt);
        // recreate() replaces this activity object with a new one, so the field is read again from
        // MainActivity.getInstance() before it is used.
        activity.recreate();
        idle();
        activity = MainActivity.getInstance();
        key(KeyEvent.KEYCODE_5); // no panel is open, so no one takes the key
        scan("4600000000017");
        click(R.id.btn2);
        click(R.id.btnEnt);
        // Worked: the first entry made without typing counted 1, and the 2 typed now gives 1 + 2 =
        // 3.0; the stray 5 was not added.
        assertEquals("3.0", rowText(R.id.rv_doc_list, 0, R.id.tv_amount));
    }

    @Test
    public void minusTakesDownWhenAllowed() throws Exception {
        // use_minus is set before start() so the plus/minus key works in this run.
        pref("use_minus", true);
        activity = start();
        // Here a digit pressed on the main menu is expected to lead to the counting screen.
        key(KeyEvent.KEYCODE_1);
        assertTrue(current() instanceof FirstFragment);
        scan("4600000000024");
        click(R.id.btn5);
        click(R.id.btnEnt);
        scan("4600000000024");
        // With use_minus, btnPM flips the operation to "-", so 5 - 3 = 2.0 is shown and then
        // stored.
        click(R.id.btnPM);
        assertEquals("-", text(R.id.operaion));
        click(R.id.btn3);
        assertEquals("2.0", text(R.id.et_result));
        click(R.id.btnEnt);
        assertEquals("2.0", rowText(R.id.rv_doc_list, 0, R.id.tv_amount));
    }

    @Test
    public void unknownBarcodeShowsTheDialogTheSettingsChoose() throws Exception {
        activity = start();
        click(R.id.btnInventory);
        // With neither link_barcodes nor add_products on, an unknown barcode only gets a message
        // dialog.
        scan("999999999");
        assertEquals("Штрихкод 999999999 не найден! ", dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        pref("link_barcodes", true);
        scan("999999998");
        assertTrue(dialogMessage().startsWith("Назначить штрихкод к товару из списка?"));
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        // link_barcodes stays on here, so with both options set the add-product question is the
        // one shown.
        pref("add_products", true);
        scan("999999997");
        assertEquals("Добавить новый товар с штрихкодом 999999997?", dialogMessage());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // Declining the add question leaves the amount panel closed.
        assertEquals(View.GONE, activity.findViewById(R.id.center_frame).getVisibility());
    }

    @Test
    public void weightBarcodeAndMarkingCodeFindTheirProducts() throws Exception {
        // Weight barcodes are looked up only when use_weight_BC is on.
        pref("use_weight_BC", true);
        activity = start();
        click(R.id.btnInventory);
        scan("4600000000017");
        click(R.id.btn5); // typed for the milk, and not entered before the next scan
        // This weight barcode is expected to give the weighed cheese with 1234 already in the
        // amount field, so btn_ok commits it unchanged.
        scan("2610030012345");
        assertEquals("Сыр весовой", text(R.id.tvr_product_name));
        assertEquals("1234", text(R.id.et_amount));
        click(R.id.btn_ok);
        // Rows run newest first: the cheese is at row 0, and the milk is at row 1 with the 5 typed
        // before the scan, which the new scan committed without Enter.
        assertEquals("1234.0", rowText(R.id.rv_doc_list, 0, R.id.tv_amount));
        assertEquals("5.0", rowText(R.id.rv_doc_list, 1, R.id.tv_amount));

        scan("0104600000000024215Abc12\u001d93dGVz");
        assertEquals("Хлеб белый", text(R.id.tvr_product_name));
        assertEquals("4600000000024", text(R.id.tvr_barcode));
    }

    @Test
    public void addProductFromUnknownBarcodeAndReturnToCounting() throws Exception {
        pref("add_products", true);
        activity = start();
        click(R.id.btnInventory);
        scan("4870000000011");
        // Agreeing to add opens AddProductFragment with the unknown barcode already filled in.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current() instanceof AddProductFragment);
        assertEquals("4870000000011", text(R.id.ed_barcode));
        ((TextView) activity.findViewById(R.id.ed_name)).setText("Сок яблочный");
        ((TextView) activity.findViewById(R.id.ed_price)).setText("380");
        click(R.id.fab_save);
        assertTrue(current() instanceof FirstFragment);

        // Only name and price were typed, so шт is the unit the new product gets by default.
        Record product = DB.getProducts().findByBarcode("4870000000011", true);
        assertEquals("Сок яблочный", product.getString("name"));
        assertEquals(380, product.getInt("price"));
        assertEquals("шт", product.getString("unit"));
        // The same barcode now resolves to the saved product.
        scan("4870000000011");
        assertEquals("Сок яблочный", text(R.id.tvr_product_name));
    }

    @Test
    public void linkBarcodeToProductPickedFromList() throws Exception {
        pref("link_barcodes", true);
        activity = start();
        click(R.id.btnInventory);
        scan("4870000000028");
        // Agreeing to link opens the product list to pick from; row 1 is bread, so the new barcode
        // must end up on bread and the panel must open for it.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(current() instanceof ViewDataFragment);
        row(R.id.rv_view_list, 1).itemView.performClick();
        idle();
        assertTrue(current() instanceof FirstFragment);
        assertEquals("Хлеб белый", DB.getProducts().findByBarcode("4870000000028", true).getString("name"));
        assertEquals("Хлеб белый", text(R.id.tvr_product_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.center_frame).getVisibility());
    }

    @Test
    public void findPicksProductAndSwipeDeletesLine() throws Exception {
        // use_delete lets a swipe remove a counted line.
        pref("use_delete", true);
        activity = start();
        click(R.id.btnInventory);
        // fab_find opens the product list; picking row 0, the milk, returns to counting with the
        // amount panel open for it.
        click(R.id.fab_find);
        assertTrue(current() instanceof ViewDataFragment);
        row(R.id.rv_view_list, 0).itemView.performClick();
        idle();
        assertEquals("Молоко 1л", text(R.id.tvr_product_name));
        click(R.id.btnEnt);
        RecyclerView rv = activity.findViewById(R.id.rv_doc_list);
        assertEquals(1, rv.getAdapter().getItemCount());

        // The swipe handler is the ItemTouchHelper at decoration index 0. Its private mCallback is
        // read by reflection, and onSwiped is called directly instead of performing a drag. If
        // androidx renames that field, getDeclaredField throws NoSuchFieldException.
        androidx.recyclerview.widget.ItemTouchHelper helper = (androidx.recyclerview.widget.ItemTouchHelper) rv.getItemDecorationAt(0);
        java.lang.reflect.Field callback = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((androidx.recyclerview.widget.ItemTouchHelper.Callback) callback.get(helper)).onSwiped(row(R.id.rv_doc_list, 0), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
        idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        // The swipe must delete the line from doc_lines as well as from the adapter.
        assertEquals(0, DB.getDocLines().getTableSize());
    }

    @Test
    public void fastScanAddsUnknownProductClearEmptiesAndMainMenuReturns() throws Exception {
        // Without use_fast_scan this button stays hidden, as MainMenuTest checks.
        pref("use_fast_scan", true);
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFastScan).getVisibility());
        click(R.id.btnFastScan);
        assertEquals("Быстрое сканирование", activity.getTitle().toString());
        scan("2000000000015");
        // In fast scan an unknown barcode is not refused: the barcode itself stands as the product
        // name, and Enter without typing counts 1.0.
        assertEquals("2000000000015", text(R.id.tvr_product_name));
        click(R.id.btnEnt);
        assertEquals("2000000000015", rowText(R.id.rv_doc_list, 0, R.id.tv_product_name));
        assertEquals("1.0", rowText(R.id.rv_doc_list, 0, R.id.tv_amount));

        // Clearing asks first; only the positive answer empties the list.
        click(R.id.fab_clear);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_doc_list)).getAdapter().getItemCount());
        // SecondFragment is the main menu the tests return to.
        click(R.id.fab_main_menu);
        assertTrue(current() instanceof SecondFragment);
    }

    @Test
    public void catalogueSearchesAndMarksScannedProduct() throws Exception {
        activity = start();
        click(R.id.btnViewdata);
        assertEquals("Справочник товаров", activity.getTitle().toString());
        RecyclerView rv = activity.findViewById(R.id.rv_view_list);
        // All three starting products are listed before any search.
        assertEquals(3, rv.getAdapter().getItemCount());

        // The search field filters as its text changes. "Хлеб" leaves 1 of 3 rows, and "10030"
        // finds the cheese, so the filter is not on names alone. Clearing the field brings back
        // the full list before the scan.
        click(R.id.fab_search);
        ((TextView) activity.findViewById(R.id.et_search)).setText("Хлеб");
        idle();
        assertEquals(1, rv.getAdapter().getItemCount());
        ((TextView) activity.findViewById(R.id.et_search)).setText("10030");
        idle();
        assertEquals("Сыр весовой", rowText(R.id.rv_view_list, 0, R.id.tv_product_name));
        ((TextView) activity.findViewById(R.id.et_search)).setText("");
        idle();

        // A scan on the catalogue marks bread's row, index 1, with an animation, which is what
        // getAnimation() != null checks.
        scan("4600000000024");
        RecyclerView.ViewHolder marked = row(R.id.rv_view_list, 1);
        assertEquals("Хлеб белый", ((TextView) marked.itemView.findViewById(R.id.tv_product_name)).getText().toString());
        assertTrue(marked.itemView.getAnimation() != null);
        click(R.id.fab_back);
        assertTrue(current() instanceof SecondFragment);
    }

    @Test
    public void analysisShowsPlanAndCountPerLine() throws Exception {
        // show_plan adds the planned amount to each analysis row.
        pref("show_plan", true);
        activity = start();
        click(R.id.btnInventory);
        scan("4600000000017");
        click(R.id.btnEnt);
        click(R.id.fab_main_menu);
        // Worked: milk has plan 10 and one unit was counted, so its row reads 10.0 against 1.0.
        click(R.id.btnAnalyse);
        assertTrue(current() instanceof ViewDataFragment);
        assertEquals("Молоко 1л", rowText(R.id.rv_view_list, 0, R.id.tv_product_name));
        assertEquals("10.0", rowText(R.id.rv_view_list, 0, R.id.tv_amount_plan));
        assertEquals("1.0", rowText(R.id.rv_view_list, 0, R.id.tv_amount));
    }

    @Test
    public void settingsShowEveryPreferenceAndAChangeTakesEffect() throws Exception {
        activity = start();
        // Robolectric records started activities instead of launching them, so the settings intent
        // is taken with getNextStartedActivity and built by hand.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        idle();
        Settings.SettingsFragment fragment = (Settings.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Every listed key must exist in the settings fragment; the key is the assertion message,
        // so a failure names the missing one.
        for (String key : new String[]{"connect_type", "sync_service", "enable_service_params", "sync_service_protocol", "sync_service_port",
                "auth_key", "use_barcode_table", "add_doc_lines", "add_products", "link_barcodes", "add_docs", "use_fast_scan", "use_minus",
                "use_delete", "use_decimal", "show_plan", "use_screen_keyboard", "use_weight_BC", "weight_prefix", "use_BC_restrictions",
                "BC_max_length", "only_digits_BC", "interface_dim"})
            assertTrue(key, fragment.findPreference(key) != null);
        ((androidx.preference.CheckBoxPreference) fragment.findPreference("use_fast_scan")).setChecked(true);
        // setChecked has already saved the value to the shared preferences before the settings
        // screen finishes.
        settings.finish();

        // Going to counting and back rebuilds the main menu, which then reads the changed
        // preference and shows fast scan.
        click(R.id.btnInventory);
        click(R.id.fab_main_menu);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFastScan).getVisibility());
    }

    @Test
    public void aboutShowsVersionAndDeviceDataAndOkCloses() throws Exception {
        activity = start();
        // Device data is stored as KEY=VALUE lines before About opens, and the screen shows the
        // company and licence values taken from it.
        DB.getInstance().updateDeviceInfo("COMPANY=ТОО Склад\nDEVICE_NAME=PT-1\nLICENSE=LITE");
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("v.3.N053945", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("ТОО Склад", ((TextView) about.findViewById(R.id.company)).getText().toString());
        assertEquals("LITE", ((TextView) about.findViewById(R.id.license)).getText().toString());
        // The OK button finishes the About activity.
        about.findViewById(R.id.btnOk).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void fixedAssetsButtonOnlyWhenThatAppIsInstalled() throws Exception {
        activity = start();
        // With no matching app installed, the button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btnFixedAsserts).getVisibility());

        // The shadow package manager gets a launcher activity for the other package; the menu sees
        // it only after it is rebuilt by the trip to counting and back.
        android.content.ComponentName assets = new android.content.ComponentName("kz.dalmelia.fixedassertsbc", "kz.dalmelia.fixedassertsbc.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(assets);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(assets, launcher);
        click(R.id.btnInventory);
        click(R.id.fab_main_menu);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFixedAsserts).getVisibility());
        click(R.id.btnFixedAsserts);
        // The click starts an activity in that other package.
        assertEquals("kz.dalmelia.fixedassertsbc", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void newDocumentShowsInDocumentListUnderItsType() throws Exception {
        // add_docs lets fab_find on the document choice screen open NewDocFragment.
        pref("add_docs", true);
        activity = start();
        // The test reaches docChoiceFragment through the nav controller directly, then lets queued
        // work run with idle().
        NavHostFragment.findNavController(current()).navigate(R.id.docChoiceFragment);
        idle();
        click(R.id.fab_find);
        assertTrue(current() instanceof NewDocFragment);
        click(R.id.rb_income);
        // Choosing income fills in the next number for that type, INC000001 for the first one.
        assertEquals("INC000001", text(R.id.et_doc_no));
        ((TextView) activity.findViewById(R.id.et_doc_customer)).setText("ТОО Поставщик");
        click(R.id.btn_doc_next);
        assertTrue(current() instanceof FirstFragment);

        NavHostFragment.findNavController(current()).navigate(R.id.docChoiceFragment);
        idle();
        // Each tab lists only documents of its type: the income shows with a "№" prefix and the
        // label Приход, and the inventory tab lists none.
        click(R.id.tbIncomes);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_doc_list)).getAdapter().getItemCount());
        assertEquals("№INC000001", rowText(R.id.rv_doc_list, 0, R.id.tv_no));
        assertEquals("Приход", rowText(R.id.rv_doc_list, 0, R.id.tv_type));
        assertEquals("ТОО Поставщик", rowText(R.id.rv_doc_list, 0, R.id.tv_customer));
        click(R.id.tbInventory);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_doc_list)).getAdapter().getItemCount());
    }

    @Test
    public void interfaceDimScalesEveryTextOnce() throws Exception {
        pref("interface_dim", "max");
        activity = start();
        // Worked: 18 sp in pixels times 1.4 for "max"; at a scaledDensity of 1 that is 25.2 px.
        float base = 18 * activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(base * 1.4, ((TextView) activity.findViewById(R.id.btnInventory)).getTextSize(), 0.01);
        // docNo's size is kept after the first pass so the later check can show the scale was not
        // applied a second time.
        TextView docNo = activity.findViewById(R.id.tvDocno);
        float scaled = docNo.getTextSize();
        click(R.id.btnInventory);
        click(R.id.fab_main_menu);
        // After the main menu is rebuilt, both sizes must be unchanged; scaling twice would give
        // 18 * 1.4 * 1.4 = 35.28 px at density 1.
        assertEquals(base * 1.4, ((TextView) activity.findViewById(R.id.btnInventory)).getTextSize(), 0.01);
        assertEquals(scaled, docNo.getTextSize(), 0.01);
    }
}
