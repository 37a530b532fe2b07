/*
 * Static front over a single RFID driver picked from the device brand. init stores the Activity,
 * and connectService later builds the singleton service from it, so init has to be called first.
 * The constructor creates a driver only for Urovo and unitech devices and leaves it null
 * otherwise. The listener is kept in a static field and handed to the driver whenever both exist.
 * Scan and connection calls are forwarded straight to that driver.
 */
package kz.dalmelia.databaseutils.hardware;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import kz.dalmelia.databaseutils.hardware.unt.UNT_RFIDDriver;
import kz.dalmelia.databaseutils.hardware.ur.UR_RFIDDriver;

public class RFIDService {

    /**
     * Storing the listener statically lets a driver created later pick it up in the constructor.
     * If a driver already exists, it receives the listener at once.
     */
    public static void setRFIDListener(RFIDListener mRFIDListener) {
        RFIDService.mRFIDListener = mRFIDListener;
        if (driver != null) {
            driver.setListener(mRFIDListener);
        }
    }
    public interface RFIDListener {
        public void onRFIDData(String data);
        public void onRFIDConnect();
        public void onRFIDConnecting();
        public void onRFIDDisconnect();
        public void onRFIDError(RFIDErrors error, String description);
        public void onRFIDError(RFIDErrors error);

    }
    public enum RFIDErrors {
        LOW_BATTERY, USB_DISCONNECTED,POWER_OFF,TIMEOUT, UNKNOWN
    };

    enum DeviceType {
        DT_POINTMOBILE, DT_UROVO, DT_HYATTA, DT_UNITECH, DT_ZEBRA, DT_UNKNOWN
    }

    Context mContext;
    static private Activity mActivity;
    private static RFIDListener mRFIDListener;
    private static RFIDDriver driver = null;
    boolean isPause;

    public static void init(Activity activity) {
        mActivity = activity;
    }

    public static void connectService(RFIDListener RFIDListener) {
        if (service == null)
            service = new RFIDService(mActivity);
        service.setRFIDListener(RFIDListener);
        service.connect();
    }

    public static void disconnectService() {
        // Clears only the static listener. The driver is not given a null listener here, and
        // service must already exist or this call throws.
        mRFIDListener = null;
        service.disconnect();
    }

    public static void startScan() {
        // driver is null on any device other than Urovo or unitech, so the scan calls reach a
        // driver only on those two brands.
        driver.startScan();
    }

    public static void stopScan() {
        driver.stopScan();
    }

    public static void pause() {
        service.isPause = true;
    }

    public static void resume(RFIDListener RFIDListener) {
        // A service that was never created, or one whose driver reports it is not connected, gets
        // a full connect. Otherwise only the listener is replaced.
        if (!connected())
            connectService(RFIDListener);
        else
            service.setRFIDListener(RFIDListener);
        service.isPause = false;
    }

    public static boolean connected() {
        return service != null && service.getConnected();
    }

    private static RFIDService service = null;

    RFIDService(Context context) {
        mContext = context;
        // Only two device types get a driver, and Zebra and unknown devices leave it null. driver
        // is static, so a new service instance replaces the driver for all callers.
        switch (getDeviceType()) {
            case DT_UROVO:
                driver = new UR_RFIDDriver(context, this);
                break;
            case DT_UNITECH:
                driver = new UNT_RFIDDriver(context, this);
                break;
        }
        if (driver != null)
            driver.setListener(mRFIDListener);
    }

    public static DeviceType getDeviceType() {
        // Brand checks are exact and case-sensitive, and they run before the model-prefix check.
        // For example, a device with brand "Zebra" and a model starting with "PM" resolves to
        // DT_ZEBRA.
        if (Build.BRAND.compareTo("Urovo") == 0)
            return DeviceType.DT_UROVO;
        else if (Build.BRAND.compareTo("unitech") == 0)
            return DeviceType.DT_UNITECH;
        else if (Build.BRAND.compareTo("Zebra") == 0)
            return DeviceType.DT_ZEBRA;
        else if (Build.MODEL.startsWith("PM"))
            return DeviceType.DT_POINTMOBILE;
        else if (Build.MODEL.startsWith("PM"))
            return DeviceType.DT_HYATTA;
        else
            return DeviceType.DT_UNKNOWN;
    }

    protected boolean connect() {
        return driver.connect();
    }

    protected void disconnect() {
        driver.disconnect();
    }

    protected boolean getConnected() {
        return driver.getConnected();
    }

}
