/*
 * Static front over one barcode scanner driver, chosen at construction from Build.BRAND and
 * Build.MODEL, with QR_ScanDriver for unrecognised devices. init must be called before the other
 * static methods, because they all dereference scanService. startScanner and stopScanner track a
 * started flag, so resume and pause reach the driver once per change. Drivers hand decoded text
 * back through onScan, which applies the optional length and digits-only restrictions and the
 * READ_FAIL marker. It then passes the code to the listener, or sends a message to onScanError.
 */
package kz.dalmelia.databaseutils.hardware;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import kz.dalmelia.databaseutils.R;
import kz.dalmelia.databaseutils.hardware.htt.HTTScanDriver;
import kz.dalmelia.databaseutils.hardware.hw.HWScanDriver;
import kz.dalmelia.databaseutils.hardware.pm.PM_ScanDriver;
import kz.dalmelia.databaseutils.hardware.qr.QR_ScanDriver;
import kz.dalmelia.databaseutils.hardware.ur.UR_ScanDriver;
import kz.dalmelia.databaseutils.hardware.zebra.ZBR_ScanDriver;

public class ScanService {

    public interface ScanListener {
        void onScan(String code);

        void onScanError(String message);
    }

    public enum DeviceType {
        DT_HONEYWELL, DT_POINTMOBILE, DT_UROVO, DT_HYATTA, DT_ZEBRA, DT_UNKNOWN
    }

    private static boolean scannerStarted = false;
    private static boolean restricted = false;
    /**
     * A value of 0 disables the length check even when restrictions are on.
     */
    private static int maxLength = 0;
    private static boolean onlyDigits = false;
    static ScanService scanService = null;

    public static void init(Context context, Activity activity) {
        scanService = new ScanService(context, activity);
    }

    public static void setListener(ScanListener listener, Activity listenerActivity) {
        scanService.setScanListener(listener, listenerActivity);
    }

    /**
     * The restrictions are static and apply to every later scan. For example,
     * setRestrictions(true, 13, true) rejects a 14-character code with the barcode_length message
     * and rejects "12A" with the barcode_symbols message.
     */
    public static void setRestrictions(boolean isRestricted, int length, boolean digitsOnly) {
        restricted = isRestricted;
        maxLength = length;
        onlyDigits = digitsOnly;
    }

    public static void stopScanner(ScanListener listener) {
        // The listener is compared by reference. A caller whose listener has since been replaced
        // cannot pause the scanner, and the started flag stays true.
        if (scannerStarted && listener == scanService.getScanListener()) {
            scannerStarted = false;
            scanService.pause();
        }
    }

    public static void startScanner() {
        if (!scannerStarted) {
            scanService.resume();
            scannerStarted = true;
        }
    }

    public static void startScan() {
        scanService.start();
    }

    public Activity getActivity() {
        return mActivity;
    }

    protected Activity mActivity;
    ScanDriver scanner = null;
    /**
     * Text a driver passes to onScan to report a failed read. It is turned into an error instead
     * of a scan.
     */
    final String READ_FAIL = "READ_FAIL";
    private final Context mContext;

    ScanService(Context context, Activity activity) {
        this.mContext = context;

        // Every DeviceType constant has a case, so scanner is set for any device.
        switch (getDeviceType()) {
            case DT_HONEYWELL:
                scanner = new HWScanDriver(context, activity, this);
                break;
            case DT_POINTMOBILE:
                scanner = new PM_ScanDriver(context, activity, this);
                break;
            case DT_UROVO:
                scanner = new UR_ScanDriver(context, activity, this);
                break;
            case DT_HYATTA:
                scanner = new HTTScanDriver(context, activity, this);
                break;
            case DT_ZEBRA:
                scanner = new ZBR_ScanDriver(context, activity, this);
                break;
            case DT_UNKNOWN:
                scanner = new QR_ScanDriver(context, activity, this);
                break;
        }
    }

    /**
     * Only the fallback driver used for unknown devices needs an explicit startScan call to begin
     * reading.
     */
    public static boolean isStartRequired() {
        return getDeviceType() == DeviceType.DT_UNKNOWN;
    }

    public static DeviceType getDeviceType() {

        // Order matters here. A brand starting with "Mindeo" maps to DT_HYATTA, and a model
        // starting with "PM" wins over the Honeywell brand check that comes after it.
        if (Build.BRAND.compareTo("Urovo") == 0)
            return DeviceType.DT_UROVO;
        else if (Build.BRAND.startsWith("Mindeo"))
            return DeviceType.DT_HYATTA;
        else if (Build.BRAND.compareTo("Hyatta") == 0)
            return DeviceType.DT_HYATTA;
        else if (Build.BRAND.compareTo("Zebra") == 0)
            return DeviceType.DT_ZEBRA;
        else if (Build.MODEL.startsWith("PM"))
            return DeviceType.DT_POINTMOBILE;
        else if (Build.BRAND.compareTo("Honeywell") == 0)
            return DeviceType.DT_HONEYWELL;
        else
            return DeviceType.DT_UNKNOWN;
    }

    private void start() {
        scanner.start();
    }

    private void resume() {
        scanner.resume();
    }

    private void pause() {
        scanner.pause();
    }

    private void destroy() {
        scanner.destroy();
    }

    protected void onScan(String barcode) {
        // Restrictions run before the READ_FAIL check. For example, with digits-only on, the text
        // "READ_FAIL" fails the digit match and is reported with the barcode_symbols message.
        if (restricted) {
            if (maxLength > 0 && barcode.length() > maxLength) {
                onError(mContext.getString(R.string.barcode_length));
                return;
            }
            // The "\\d+" pattern needs at least one digit, so an empty code is rejected as well.
            if (onlyDigits && !barcode.matches("\\d+")) {
                onError(mContext.getString(R.string.barcode_symbols));
                return;
            }
        }

        if (barcode.compareTo(READ_FAIL) == 0)
            onError(barcode);
        else {
            // A code that arrives while no listener is set is dropped without any error.
            if (listener != null)
                listener.onScan(barcode);
        }
    }

    public void onError(String message) {
        if (listener != null) {
            listener.onScanError(message);
        }
    }

    private ScanListener listener;

    private void setScanListener(ScanListener listener, Activity listenerActivity) {
        // Also replaces mActivity, so drivers post results through getActivity onto the current
        // listener's activity.
        this.listener = listener;
        mActivity = listenerActivity;
    }

    private ScanListener getScanListener() {
        return listener;
    }
}
