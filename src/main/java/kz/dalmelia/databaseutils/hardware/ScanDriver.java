package kz.dalmelia.databaseutils.hardware;

import android.app.Activity;
import android.content.Context;

/**
 * A device's barcode reader. ScanService creates the driver for the device and pauses and resumes
 * it; the driver hands each read to onScan, which passes it to the ScanService and so to the
 * current screen.
 */
public abstract class ScanDriver {
    protected final Context mContext;
    protected final Activity mActivity;
    protected final ScanService mScanService;

    public ScanDriver(Context context, Activity activity, ScanService scanService) {
        this.mContext = context;
        this.mActivity = activity;
        this.mScanService = scanService;
    }

    public abstract void init();

    public abstract void start();

    public abstract void resume();

    public abstract void pause();

    public abstract void destroy();

    protected void onScan(String barcode) {
        mScanService.onScan(barcode);
    }
}
