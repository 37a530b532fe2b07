package kz.dalmelia.databaseutils.hardware.hw;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.HashMap;
import java.util.Map;

import kz.dalmelia.databaseutils.hardware.ScanDriver;
import kz.dalmelia.databaseutils.hardware.ScanService;

/**
 * Honeywell driver: wraps the AIDC reader and hands its reads to the ScanService, whose listener
 * activity runs them on its UI thread.
 */
public class HWScanDriver extends ScanDriver implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener
{
    // set when resume() is called before the reader exists; the reader is claimed once created
    private boolean claimPending = false;

    public class ScanReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // If the intent has no "barcode" extra, onScan receives null.
            String barcode = intent.getStringExtra("barcode");
            onScan(barcode);
        }
    }

    private BarcodeReader barcodeReader;
    private AidcManager manager;
    private boolean destroyed = false;

    public HWScanDriver(Context context, Activity activity, ScanService scanService)
    {
        super(context, activity, scanService);
        // AidcManager.create returns before the callback runs, so barcodeReader stays null for a
        // while and resume and pause must handle that.
        AidcManager.create(context, new AidcManager.CreatedCallback()
        {
            @Override
            public void onCreated(AidcManager aidcManager)
            {
                // a driver destroyed before the service answered only closes the manager
                if (destroyed) { aidcManager.close(); return; }
                manager = aidcManager;
                barcodeReader = manager.createBarcodeReader();
                initBarcodeReader();

                // resume runs before the flag is cleared; with the reader now set, it claims it
                // and leaves the flag alone.
                if (claimPending)
                {
                    resume();
                    claimPending = false;
                }
            }
        });
    }

    @Override
    public void init()
    {
    }

    @Override
    public void start()
    {
    }

    public void initBarcodeReader()
    {
        if(barcodeReader != null)
        {
            barcodeReader.addBarcodeListener(this);

            try
            {
                barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
            }
            catch (UnsupportedPropertyException e)
            {
                // Setup continues without auto trigger control; the error reaches the ScanService's
                // listener if one is set.
                sendError("Failed to apply properties");
            }

            barcodeReader.addTriggerListener(this);

            Map<String, Object> properties = new HashMap<String, Object>();

            // Set Symbologies On/Off
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_EAN13_ENABLED", true);
            // Only these two flags differ from the activity's settings: EAN-13 and EAN-8 reads
            // keep their check digit.
            properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
            properties.put("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true);

            properties.put("DEC_AZTEC_ENABLED", false);
            properties.put("DEC_CODABAR_ENABLED", false);
            properties.put("DEC_I25_ENABLED", false);
            properties.put("DEC_PDF417_ENABLED", false);

            // Set Max Code 39 barcode length
            properties.put("DEC_CODE39_MAX_LENGTH", 10);

            // Turn on center decoding
            properties.put("DEC_WINDOW_MODE", true);

            // Enable bad read notification
            properties.put("NTF_BAD_READ_ENABLED", true);

            // Apply the settings
            barcodeReader.setProperties(properties);
        }
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent event)
    {
        // Forwarded through the activity so the listener always runs on the UI thread.
        mScanService.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sendMessage(event.getBarcodeData());
            }
        });
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent event)
    {

    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event)
    {

    }

    @Override
    public void resume()
    {
        if (barcodeReader != null)
        {
            try
            {
                barcodeReader.claim();
            }

            catch (ScannerUnavailableException e)
            {
                e.printStackTrace();
                sendError("Scanner unavailable");
            }
        }
        else
        {
            // Remembers the claim so onCreated makes it once the reader exists.
            claimPending = true;
        }
    }

    @Override
    public void pause()
    {
        if (barcodeReader != null)
        {
            barcodeReader.release();
        }
        else
        {
            // A pause before the reader exists cancels a pending claim, so a screen that has
            // already left the foreground is not claimed later.
            claimPending = false;
        }
    }

    @Override
    public void destroy()
    {
        destroyed = true;
        if(barcodeReader != null)
        {
            // unregister barcode event listener
            barcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            barcodeReader.removeTriggerListener(this);

            // close BarcodeReader to clean up resources.
            barcodeReader.close();

            // Cleared so later pause and destroy calls skip the closed reader; a later resume
            // would only set the flag.
            barcodeReader = null;
        }

        if(manager != null)
        {
            // close AidcManager to disconnect from the scanner service.
            // once closed, the object can no longer be used.
            manager.close();
        }

    }

    public void sendError(String err)
    {
        mScanService.onError(err);
    }

    public void sendMessage(String message)
    {
        onScan(message);
    }
}
