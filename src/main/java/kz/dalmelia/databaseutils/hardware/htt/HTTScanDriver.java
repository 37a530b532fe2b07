/*
 * Drives the scanner module used for devices that ScanService classes as DT_HYATTA, through the
 * HDMS ScanManager. init opens the module once at construction. resume registers a decode callback
 * and pause removes it, so decoded barcodes arrive only between those two calls. Each result is
 * read from the "scandata" key, trimmed, and passed to onScan on the UI thread of the activity
 * that ScanService currently holds.
 */
package kz.dalmelia.databaseutils.hardware.htt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.hyatta.hdms.HDMSManager;
import com.hyatta.hdms.scanner.ScanManager;
import com.hyatta.scanner.IDecodeCallback;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class HTTScanDriver extends ScanDriver {

    private ScanManager mScanManager;
     Context context;

    /**
     * The decode callback is an AIDL stub, so it runs on a binder thread. That is why the result
     * is posted to the UI thread before onScan.
     */
    private IDecodeCallback callback = new IDecodeCallback.Stub() {

        @Override
        public void onDecodeComplete(Bundle bundle) throws RemoteException {
            String barcode = bundle.getString("scandata");
            Log.d("HTTScanDriver", "barcode = " + barcode + "  length = " + bundle.getInt("length") + "   type = " + bundle.getInt("barcode_type"));
            mScanService.getActivity().runOnUiThread(() -> onScan(barcode.trim()));
        }
    };

    public HTTScanDriver (Context context, Activity activity, ScanService mScanService) {
        super(context, activity, mScanService);
        this.context = context;
        init();
    }

    @Override
    public void init() {
        mScanManager = (ScanManager) HDMSManager.getInstance().getModuleManager(HDMSManager.MODULE_TYPE.SCANNER);
        mScanManager.open();
        mScanManager.setDecodeMode(0);
    }

    /**
     * Empty because this device needs no explicit trigger. ScanService.isStartRequired is true
     * only for unknown devices.
     */
    @Override
    public void start() {

    }

    @Override
    public void resume() {
        mScanManager.addDecodeCallback(callback);
        IntentFilter fullFilter = new IntentFilter();
        fullFilter.addAction("com.android.scanner.broadcast");
    }

    @Override
    public void pause(){
        // Must receive the same callback instance that resume added, which is why it is kept in a
        // field.
        mScanManager.removeDecodeCallback(callback);
    }

    @Override
    public void destroy() {
        // Releases the module opened in init, and it is reached through ScanService.destroy.
        mScanManager.close();
    }

    /**
     * Acts only on the "com.android.scanner.broadcast" action. It reads the same extras as the
     * callback and logs 0 when the length or type extras are absent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.scanner.broadcast")) {
                String barcode = intent.getStringExtra("scandata");
                Log.d("HTTScanDriver", "barcode = " + barcode + "  length = " + intent.getIntExtra("length", 0) + "   type = " + intent.getIntExtra("barcode_type", 0));
                mScanService.getActivity().runOnUiThread(() -> onScan(barcode.trim()));
            }
        }
    };

}
