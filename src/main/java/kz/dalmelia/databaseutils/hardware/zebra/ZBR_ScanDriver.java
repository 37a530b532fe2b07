/*
 * Connects the ScanDriver base to an EMDK barcode scanner. init requests the EMDK manager, which
 * arrives later through onOpened; onOpened, start and resume then build the barcode manager and
 * the default scanner, and pause tears them down again. emdkManager, barcodeManager and scanner
 * are shared state, and each setup step does nothing until the step before it has produced its
 * object. Decoded data reaches onData, and each item is trimmed and passed to onScan. onStatus
 * starts a new read every time the scanner reports idle, so scanning continues without any call
 * from outside.
 */
package kz.dalmelia.databaseutils.hardware.zebra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;
import java.util.List;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

public class ZBR_ScanDriver extends ScanDriver implements Scanner.DataListener, EMDKManager.EMDKListener, Scanner.StatusListener, BarcodeManager.ScannerConnectionListener {
    EMDKManager emdkManager;
    BarcodeManager barcodeManager;
    Scanner scanner;
    Context context;
    private List<ScannerInfo>           deviceList = null;
    private int                     scannerIndex = 0;

    /**
     * init runs as soon as the base is built, so the manager request is already pending when the
     * constructor returns.
     */
    public ZBR_ScanDriver(Context cx, Activity activity, final ScanService service) {
        super(cx, activity, service);

        context = cx;
        init();
    }

    @Override
    public void init() {
        // The call returns at once; the manager itself is delivered through onOpened because this
        // object is passed as the listener.
        EMDKResults results = EMDKManager.getEMDKManager(context, this);
        Log.d("SCN", results.getExtendedStatusMessage());

        deviceList = new ArrayList<>();
    }

    @Override
    public void resume() {
        Log.d("SCN", "RESUME");
        initBarcodeManager();
        initScanner();
    }

    @Override
    public void pause() {
        Log.d("SCN", "PAUSE");
        deInitScanner();
        deInitBarcodeManager();
    }

    @Override
    public void destroy() {
        if (emdkManager != null) {
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    @Override
    public void start() {
        Log.d("SCN", "START");
        initBarcodeManager();
        initScanner();
    }

    @Override
    public void onData(ScanDataCollection scanDataCollection) {

        // Collections without a SUCCESS result are dropped without any callback.
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
            for(ScanDataCollection.ScanData data : scanData) {
                String dataString = data.getData();

                // A null item becomes an empty string, and each item of a multi-item collection
                // gives its own onScan call.
                onScan(dataString == null ? "" : dataString.trim());
            }
        }

    }

    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {

    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        this.emdkManager = emdkManager;
        // The manager usually arrives after start or resume have run, so the scanner is created
        // here too; initScanner keeps one that already exists.
        initBarcodeManager();
        initScanner();
    }

    @Override
    public void onClosed() {
        if (emdkManager != null) {
            emdkManager.release();
            // Clearing the field turns later destroy, pause and init calls into no-ops instead of
            // using a released manager.
            emdkManager = null;
        }
    }

    @Override
    public void onStatus(StatusData statusData) {
        StatusData.ScannerStates state = statusData.getState();
        switch(state) {
            case IDLE:
                // The hard trigger is set before read, so the next read waits for the physical
                // trigger; a failed read is only logged and no further read is started.
                scanner.triggerType = Scanner.TriggerType.HARD;
                if (!scanner.isReadPending()) {
                    try {
                        scanner.read();
                    } catch (ScannerException e) {
                        Log.d("SCN",e.getMessage());
                    }
                }
                break;
            case WAITING:
                break;
            case SCANNING:
                break;
            case DISABLED:
                break;
            case ERROR:
                break;
            default:
                break;
        }
    }

    private void initBarcodeManager(){
        if (emdkManager != null) {
            // barcodeManager stays as it was while no EMDK manager has arrived.
            barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
            //scannerileri ayarla
            if (barcodeManager != null) {
                barcodeManager.addConnectionListener(this);
            }
        }
    }

    private void deInitBarcodeManager(){
        if (emdkManager != null) {
            emdkManager.release(EMDKManager.FEATURE_TYPE.BARCODE);
        }
    }

    private void initScanner(){
        // The null check lets start, resume and onOpened all call this without adding listeners
        // twice to one scanner.
        if (scanner == null) {
            //Tarayıcı için gerekli listener'ları kaydet.
            if (barcodeManager != null) {
                scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            }

            if (scanner != null) {
                scanner.addDataListener(this);
                scanner.addStatusListener(this);
                try {
                    scanner.enable();
                } catch (ScannerException e) {
                    // Clearing the scanner after a failed enable lets the next initScanner call
                    // try again from scratch.
                    deInitScanner();
                }
            }
        }
    }

    private void deInitScanner(){
        // Each step has its own try, so a failing disable still lets listener removal and release
        // run; scanner is nulled in every case so initScanner can rebuild it.
        if (scanner != null) {
            try{
                scanner.disable();
            } catch (Exception e){
            }
            try{
                scanner.removeDataListener(this);
                scanner.removeStatusListener(this);
            } catch (Exception e){
            }
            try{
                scanner.release();
            } catch (Exception e){
            }

            scanner = null;
        }
    }

}
