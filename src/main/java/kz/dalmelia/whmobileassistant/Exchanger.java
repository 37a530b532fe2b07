/*
 * Runs data exchange with the server through one lazily built ComExchanger, a USB or a web variant
 * chosen by the connection-type setting, and shows exchange events as toasts on the main activity.
 * startTimerDownload starts a background thread that downloads the given datasets every 100
 * seconds until stopTimerDownload clears the started flag. The flag and the current timer thread
 * are shared static state, checked on each pass of the loop. getExchanger is the single access
 * point: each call installs a default listener when none is set and reapplies the stored auth key.
 */
package kz.dalmelia.whmobileassistant;

import android.content.Context;
import android.widget.Toast;

import kz.dalmelia.databaseutils.comm.ComExchanger;
import kz.dalmelia.databaseutils.comm.ExchangeListener;
import kz.dalmelia.databaseutils.comm.USBExchanger;
import kz.dalmelia.databaseutils.comm.WebExchanger;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.whmobileassistant.db.DB;

public class Exchanger implements ExchangeListener {
    private static Exchanger instance;
    private static ComExchanger exchanger;
    private static Context context;
    private static DataSet[] dataSets;
    private static ExchangeListener exchangeListener;
    /**
     * Read by the timer thread on each pass; volatile so that a stop made on the UI thread is seen
     * without locking.
     */
    private static volatile boolean started;
    /**
     * Holds the newest timer thread; an older thread compares itself against it and exits.
     */
    private static volatile Thread timer;

    public static void startTimerDownload(Context context, DataSet[] dataSets, ExchangeListener exchangeListener){
        Exchanger.context = context;
        Exchanger.dataSets = dataSets;
        Exchanger.exchangeListener = exchangeListener;
        started = true;

        // Each pass runs a download and then sleeps 100000 ms (100 s), so after stopTimerDownload
        // the loop still finishes its current sleep before it exits.
        Thread thread = new Thread(() -> {
            getExchanger().setListener(exchangeListener);
            // a loop left over from an earlier start ends when it wakes
            while(started && timer == Thread.currentThread()) {
                getExchanger().startDownload(context, dataSets);
                // delay
                try {
                    Thread.sleep(100000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        timer = thread;
        thread.start();
    }

    public static void stopTimerDownload(){
        // With the listener dropped, the next getExchanger call installs a fresh Exchanger toast
        // listener.
        getExchanger().setListener(null);
        started = false;
    }

    /**
     * Each construction replaces the instance that getInstance returns; getExchanger creates one
     * whenever the exchanger has no listener.
     */
    public Exchanger() {
        instance = this;
    }

    static Exchanger getInstance() {
        return instance;
    }

    static ComExchanger getExchanger() {
        if (exchanger == null) {
            switch (Settings.connect_type()) {
                case USB:
                    exchanger = new USBExchanger(MainActivity.getInstance(), Constraints.GLOBAL_SERVER, Settings.sync_service(), Settings.auth_key(), DB.getInstance(), false);
                    break;
                case WEB:
                    exchanger = new WebExchanger(MainActivity.getInstance(), Constraints.GLOBAL_SERVER, Settings.sync_service(), Settings.auth_key(), DB.getInstance(), false);
                    break;
            }
        }

        if(exchanger.getListener() == null) {
            exchanger.setListener(new Exchanger());
        }
        // Reapplied on every call, so a changed auth-key setting takes effect without rebuilding
        // the exchanger.
        exchanger.setAuthKey(Settings.auth_key());
        return exchanger;
    }

    /**
     * Replaces the cached exchanger, so later getExchanger calls use it instead of building one
     * from settings.
     */
    static void setExchanger(ComExchanger exchanger) {
        Exchanger.exchanger = exchanger;
    }

    @Override
    public void onExchangeLogMessage(String message) {
        Toast.makeText(MainActivity.getInstance(), message, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onExchangeFinish(String message) {
        Toast.makeText(MainActivity.getInstance(), "Обмен завершен: " + message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExchangeStart() {
        Toast.makeText(MainActivity.getInstance(), "Обмен запущен", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExchangeError(String message) {
        Toast.makeText(MainActivity.getInstance(), "Ошибка при обмене: " + message, Toast.LENGTH_SHORT).show();
    }
}
