/*
 * Holds the settings screen and a set of static getters the rest of the app uses to read
 * preferences. Every preference-backed getter reads through one shared SharedPreferences set by
 * init, so init must run before the first such call. Some switches ignore the store and return
 * fixed values or depend on a build constant. The activity only hosts a preference fragment built
 * from an XML resource and closes on the home button.
 */
package kz.dalmelia.whmobileassistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import kz.dalmelia.databaseutils.comm.UrlDef;

public class Settings extends AppCompatActivity {

    enum ConnectType {
        WEB,
        USB;
    }

    /**
     * Divisor that floatValue applies to stored integer quantities; 1 leaves them unchanged.
     */
    public static int decCoef = 1;

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }

    private static SharedPreferences sharedPref;

    /**
     * With separate service parameters enabled, host, protocol and port come from their own keys
     * and the path is /whma. Otherwise the host string with /whma appended is the single argument.
     */
    static UrlDef sync_service() {
        if(getPreference("enable_service_params", false)) {
            return new UrlDef(
                    getPreference("sync_service", "sync-host.example"),
                    "/whma",
                    getPreference("sync_service_protocol", "http"),
                    getPreference("sync_service_port", 80));
        }
        else
            return new UrlDef(getPreference("sync_service", "sync-host.example") + "/whma");
    }

    static String auth_key() {
         return getPreference("auth_key", "");
    }

    /**
     * Exact, case-sensitive match: only usb selects USB, and any other stored string, including
     * USB in capitals, gives WEB.
     */
    static ConnectType connect_type() {
        if(getPreference("connect_type", "web").compareTo("usb") == 0)
            return ConnectType.USB;
        else return ConnectType.WEB;
    }

    static boolean enable_doc_edit() {
         return true;
    }

    /**
     * Fixed by the build constant, not by a stored preference.
     */
    public static boolean use_docs() {
        return Constraints.FUNC_VERSION == Constraints.FuncVersion.fvDoc;
    }

    static boolean add_docs() {
        return getPreference("add_docs", false);
    }

    static boolean add_doc_lines() {
        return getPreference("add_doc_lines", true);
    }

    static boolean use_serials() {
        return  false;
    }

    static boolean use_decimals() {
        return getPreference("use_decimal", false);
    }



    /**
     * The cast comes before the division so fractions survive: with decCoef 1000, 2500 gives 2.5,
     * where integer division would give 2.
     */
    public static float floatValue(int intValue) {
        return (float)intValue/Settings.decCoef;
    }



    public static boolean use_weight_BC() {
        return  getPreference("use_weight_BC", false);
    }

    public static String weight_prefix() {
        return  getPreference("weight_prefix", "26");
    }

    public static boolean use_addresses() {
        return false;
    }

    static boolean add_products() {
        return getPreference("add_products", false);
    }

    static boolean link_barcodes() {
        return getPreference("link_barcodes", false);
    }

    static boolean use_minus() {
        return getPreference("use_minus", false);
    }

    static boolean use_delete() {
        return getPreference("use_delete", false);
    }

    static boolean use_screen_keyboard() {
        return getPreference("use_screen_keyboard", true);
    }

    public static boolean use_barcode_table() {
        return getPreference("use_barcode_table", true);
    }

    static boolean use_fast_scan() {
        return getPreference("use_fast_scan", false);
    }

    static boolean use_BC_restrictions() {
        return getPreference("use_BC_restrictions", false);
    }

    /**
     * Read through the integer helper, so 0 is returned when the key is missing or holds
     * non-numeric text.
     */
    static int BC_max_length() {
        return getPreference("BC_max_length", 0);
    }

    static boolean only_digits_BC() {
        return getPreference("only_digits_BC", false);
    }

    /**
     * max gives 1.4, middle 1.2 and little 0.8; min, the default, and any other value give 1. The
     * preference is read again for each comparison.
     */
    public static double interfaceDim() {
        if(getPreference("interface_dim", "min").compareTo("max") == 0) return 1.4;
        else if(getPreference("interface_dim", "min").compareTo("middle") == 0) return 1.2;
        else if(getPreference("interface_dim", "min").compareTo("little") == 0) return 0.8;
        else return 1;
    }

    public static boolean show_plan() {
        return getPreference("show_plan", false);
    }

    /**
     * sharedPref is null until init runs, so these helpers throw NullPointerException if called
     * earlier.
     */
    private static boolean getPreference(String key, boolean defaultValue) {
        return sharedPref.getBoolean(key, defaultValue);
    }

    private static String getPreference(String key, String defaultValue) {
        return sharedPref.getString(key, defaultValue);
    }

    // integer preferences are stored as strings
    private static int getPreference(String key, int defaultValue) {
        // The default goes in as text, so a missing key parses back to it. A stored value such as
        // 12a throws NumberFormatException and also yields the default.
        String stringValue = sharedPref.getString(key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException nfe) {
           return defaultValue;
        }
    }


    /**
     * Must run before any preference-backed getter; it binds them all to the default preference
     * file of the given context.
     */
    static void init(Context context) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Adds the fragment only on a fresh start; after recreation, the fragment manager restores
        // the one already attached.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow, enabled in onCreate, closes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
