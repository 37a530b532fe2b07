/*
 * Hosts the app's screens and keeps a static reference to itself for other classes. It owns a
 * bottom bar of eight floating action buttons whose clicks go to a single registered
 * BottomMenuListener. onCreate must run first: it initialises settings, the database and the
 * scanner service, stores the instance and registers the buttons. After that, screens call
 * setMenuListener to choose which buttons appear. Hardware key releases go to one static
 * KeyListener, and Home, Back and Menu presses are consumed. Static helpers give vibration
 * feedback, a database-busy dialog and the last scanned barcode shared between screens.
 */
package kz.dalmelia.whmobileassistant;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import kz.dalmelia.databaseutils.ApkUpdater;
import kz.dalmelia.databaseutils.hardware.ScanService;
import kz.dalmelia.whmobileassistant.db.DB;

public class MainActivity extends AppCompatActivity {

    private static MainActivity instance;
    private static KeyListener keyListener;
    private static String lastBC = "";

    enum VibrateType{
        VT_ERROR,
        VT_SUCCESS,
    }

    private static BottomMenuListener menuListener;

    /**
     * Receives every key release with the raw key code and that code minus KEYCODE_0; the second
     * value equals the pressed digit only for keys 0 to 9.
     */
    interface KeyListener{
        void onKeyUp(int key, int digit);
    }

    /**
     * The single receiver of bottom-bar clicks, replaced on each setMenuListener call.
     */
    interface BottomMenuListener{
        void onMenuClick(BottomMenuItem menuItem);
    }

    enum BottomMenuItem {
        BACK,
        MAIN_MENU,
        SYNC,
        SAVE,
        SEARCH,
        FIND,
        CLEAR,
        OK
    }

    /**
     * Static, so initBottomMenu refills it in each onCreate; hideButton, showButton and
     * setBottomMenuItemPosition need the item to be registered there first.
     */
    static HashMap<BottomMenuItem, FloatingActionButton> buttonMap = new HashMap<>();


    private boolean findInItems(BottomMenuItem[] items, BottomMenuItem testIt){
        for (BottomMenuItem item: items){
            if (item == testIt)
                return true;
        }
        return false;
    }

    static void hideButton(BottomMenuItem item){
        buttonMap.get(item).setVisibility(View.GONE);
    }

    static void showButton(BottomMenuItem item){
        buttonMap.get(item).setVisibility(View.VISIBLE);
    }

    /**
     * Shows exactly the listed buttons, hides every other registered one and replaces the previous
     * listener. It uses the activity instance, so it works only after onCreate has stored it.
     */
    static void setMenuListener(BottomMenuListener menuListener, BottomMenuItem[] items){
        MainActivity.menuListener = menuListener;
        for (BottomMenuItem item: buttonMap.keySet()){
            if (instance.findInItems(items, item)){
                buttonMap.get(item).setVisibility(View.VISIBLE);
            } else {
                buttonMap.get(item).setVisibility(View.GONE);
            }
        }
    }

    private void addButtonMenu(int id, BottomMenuItem menuItem){
        FloatingActionButton button = findViewById(id);
        buttonMap.put(menuItem, button);
        // The listener is read at click time, so one set later still receives clicks; with no
        // listener, a click does nothing.
        button.setOnClickListener(view -> {
            if (menuListener != null)
                menuListener.onMenuClick(menuItem);
        });
    }

    void initBottomMenu(){
        // Clears first so that buttons from an earlier activity are dropped, then ends with every
        // button hidden and no listener.
        buttonMap.clear();
        addButtonMenu(R.id.fab_main_menu, BottomMenuItem.MAIN_MENU);
        addButtonMenu(R.id.fab_exch, BottomMenuItem.SYNC);
        addButtonMenu(R.id.fab_back, BottomMenuItem.BACK);
        addButtonMenu(R.id.fab_save, BottomMenuItem.SAVE);
        addButtonMenu(R.id.fab_search, BottomMenuItem.SEARCH);
        addButtonMenu(R.id.fab_find, BottomMenuItem.FIND);
        addButtonMenu(R.id.fab_clear, BottomMenuItem.CLEAR);
        addButtonMenu(R.id.fab_ok, BottomMenuItem.OK);
        setMenuListener(null, new BottomMenuItem[0]);
    }

    static void setBottomMenuItemPosition(BottomMenuItem item, int position, boolean bMoveLeft){
        Resources r = MainActivity.getInstance().getResources();
        ViewGroup.LayoutParams params;
        params = buttonMap.get(item).getLayoutParams();
        // The right margin grows by 70 dp per position from a base of 16 dp; for position 3 it is
        // 2*70+16 = 156 dp, then converted to pixels for the screen density.
        int marginInDp = (position - 1) * 70 + 16;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDp, r.getDisplayMetrics());
        ((ViewGroup.MarginLayoutParams) params).rightMargin = Math.round(px);
        buttonMap.get(item).setLayoutParams(params);
    }

    static MainActivity getInstance(){
        return instance;
    }

    static void setKeyListener(KeyListener keyListener) {
        MainActivity.keyListener = keyListener;
    }

    static String getLastBC() {
        return lastBC;
    }

    static void setLastBC(String lastBC) {
        MainActivity.lastBC = lastBC;
    }

    public static void vibrate(VibrateType type){
        Vibrator v = (Vibrator) getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        switch (type){
            case VT_SUCCESS:
                // The pattern starts at once with three 100 ms pulses separated by 50 ms pauses;
                // -1 means it does not repeat. An error gives one 500 ms pulse.
                v.vibrate(new long[] { 0, 100, 50, 100, 50, 100 }, -1);
                break;
            case VT_ERROR:
                v.vibrate(500);
                break;
        }
    }

    public static void showDBIsLockedError(){
        new AlertDialog.Builder(getInstance()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("База данных занята.").setMessage("Пожалуйста, дождитесь, когда БД освободится.").setPositiveButton("Нет", null).show();
    }

    void showAbout(){
        Intent i = new Intent(this, AboutActivity.class);
        startActivity(i);
    }

    void update(){
        // Built on the shared exchanger from the current settings and given the external cache
        // directory.
        new ApkUpdater(this, Exchanger.getExchanger(),
                Constraints.APK_VERSION,
                Constraints.APK_NAME,
                Constraints.DOWNLOAD_URL,
                MainActivity.getInstance().getExternalCacheDir()).execute(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Инициализируем настройки
        Settings.init(MainActivity.this);
        new DB(this);
        ScanService.init(this, this);

        // Инициализируем синглтон
        instance = this;

        // initBottomMenu calls setMenuListener, which uses the stored instance, so it must run
        // after the instance is assigned.
        initBottomMenu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_UP){
            if(keyListener != null){
                // Only ACTION_UP events reach the key listener; KEYCODE_5, for example, gives a
                // digit of 5, while non-digit keys give values outside 0 to 9.
                keyListener.onKeyUp(event.getKeyCode(),event.getKeyCode() - KeyEvent.KEYCODE_0);
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Home presses are consumed before normal dispatch.
                case KeyEvent.KEYCODE_HOME:
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home, Back and Menu presses are swallowed, so Back never leaves a screen and navigation
        // goes through the bottom menu; other keys return false.
        if(keyCode == KeyEvent.KEYCODE_HOME){
            System.out.println("KEYCODE_HOME");
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK){
            System.out.println("KEYCODE_BACK");
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            System.out.println("KEYCODE_MENU");
            return true;
        } else
            return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, Settings.class);
                startActivity(i);
                return true;
            case R.id.action_update:
                update();
                return true;
            case R.id.action_about:
                showAbout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
