/*
 * Gives the screen tests one way to drive the app. start launches MainActivity from the manifest's
 * launcher intent and loads three products. The helpers click views, press keys, feed scans to the
 * current navigation fragment, answer the latest dialog and read list rows. The helpers that act
 * on the app idle the main looper afterwards, so posted work and fragment transactions finish
 * before the test checks the screen. Subclasses assign activity from start() before using the
 * instance helpers.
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kz.dalmelia.databaseutils.comm.WebResponse;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.whmobileassistant.db.DB;

/** Starts the app as its user does and works its screens; the screen tests extend it. */
abstract class AppTestBase {
    /**
     * Pipe-separated rows, one per line, eleven fields each with the last five empty; the third
     * product's code 10030 is short, unlike the two 13-digit ones.
     */
    static final String PRODUCTS = "1001|4600000000017|Молоко 1л|10|450|шт|||||\n"
            + "1002|4600000000024|Хлеб белый|5|200|шт|||||\n1003|10030|Сыр весовой|0|3000|кг|||||";
    MainActivity activity;

    @Before
    public void resetScreens() {
        // These are set through static calls, so each test resets them instead of inheriting a
        // previous test's mode or last barcode.
        FirstFragment.setFastMode(false);
        MainActivity.setLastBC("");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans and everything else as its toString, so an int port is
        // saved as text.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, value.toString());
        editor.commit();
    }

    static MainActivity start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // Products are loaded through the same call as a web download response, with result ok and
        // the rows under data.
        DB.getProducts().loadWebData(new WebResponse(new JSONObject().put("result", "ok").put("data", PRODUCTS)), true);
        idle();
        return activity;
    }

    Fragment current() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment of the nav host is the screen on show.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Both down and up are sent, like a real key press, so handlers reacting to either one
        // fire.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    void scan(String barcode) {
        ((kz.dalmelia.databaseutils.hardware.ScanService.ScanListener) current()).onScan(barcode);
        idle();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Throws NullPointerException if no dialog has been shown, since getLatestDialog is then
        // null.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    RecyclerView.ViewHolder row(int listId, int position) {
        RecyclerView rv = activity.findViewById(listId);
        // Lays the list out by hand at 480x800 so view holders exist for positions on that area;
        // positions off it return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position);
    }

    String rowText(int listId, int position, int viewId) {
        return ((TextView) row(listId, position).itemView.findViewById(viewId)).getText().toString();
    }

}
