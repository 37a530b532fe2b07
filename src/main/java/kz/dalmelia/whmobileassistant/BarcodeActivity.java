/*
 * Shows a portrait screen that opens the Honeywell scanner service, configures a barcode reader
 * and shows each decoded barcode as a toast. The AidcManager callback in onCreate creates and
 * configures the reader. onResume claims it, onPause releases it, and onDestroy unregisters the
 * listeners and closes both the reader and the manager. Both fields stay null until the callback
 * runs, so the lifecycle methods check them before use. Because the reader can arrive after
 * onResume, both onResume and the callback may make the claim.
 */
package kz.dalmelia.whmobileassistant;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;

import java.util.HashMap;
import java.util.Map;

public class BarcodeActivity extends AppCompatActivity implements BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener
{
    private AidcManager manager;
    private BarcodeReader barcodeReader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The reader comes from the device's scanner service, which answers later on the main
        // thread.
        AidcManager.create(this, aidcManager -> {
            // If the activity was destroyed first, onDestroy found null fields and closed nothing,
            // so the late manager is closed here and no reader is created.
            if (isDestroyed()) { aidcManager.close(); return; }
            manager = aidcManager;
            barcodeReader = manager.createBarcodeReader();
            // With a null reader nothing is registered, configured or claimed, and the screen
            // simply never receives reads.
            if (barcodeReader != null)
            {
                // register bar code event listener
                barcodeReader.addBarcodeListener(this);

                // set the trigger mode to auto control
                try
                {
                    // With the trigger left to the reader, onTriggerEvent below needs no code.
                    barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
                }
                catch (UnsupportedPropertyException e)
                {
                    // An unsupported property does not stop setup; the listeners and the other
                    // settings are still applied.
                    Toast.makeText(this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
                }

                barcodeReader.addTriggerListener(this);

                // Keys are reader property names. True turns a symbology on and false turns it
                // off. All of them are sent in one setProperties call.
                Map<String, Object> properties = new HashMap<String, Object>();

                // Set Symbologies On/Off
                properties.put("DEC_CODE128_ENABLED", true);
                properties.put("DEC_GS1_128_ENABLED", true);
                properties.put("DEC_QR_ENABLED", true);
                properties.put("DEC_CODE39_ENABLED", true);
                properties.put("DEC_DATAMATRIX_ENABLED", true);
                properties.put("DEC_UPCA_ENABLE", true);
                properties.put("DEC_EAN13_ENABLED", true);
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

                // onResume has usually run already, so the claim it could not make is made here
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                {
                    try
                    {
                        barcodeReader.claim();
                    }
                    catch (ScannerUnavailableException e)
                    {
                        Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent event)
    {
        // The toasts are posted to the UI thread instead of being shown directly from the reader's
        // callback.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(BarcodeActivity.this, "somthing", Toast.LENGTH_LONG).show();
                // The decoded text is shown as it comes from the event, with no parsing.
                Toast.makeText(BarcodeActivity.this, event.getBarcodeData(), Toast.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent event)
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Before the manager callback has run this does nothing; the callback then makes the claim
        // itself once it sees the RESUMED state.
        if (barcodeReader != null)
        {
            // claim the scanner so we receive scanner notifications
            try
            {
                barcodeReader.claim();
            }

            catch (ScannerUnavailableException e)
            {
                e.printStackTrace();
                // A failed claim leaves the reader unclaimed until the next onResume.
                Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (barcodeReader != null)
        {
            // release the scanner claim so we don't get any scanner notifications while paused
            barcodeReader.release();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The listeners are removed before close so that no read reaches a destroyed activity.
        if (barcodeReader != null)
        {
            // unregister barcode event listener
            barcodeReader.removeBarcodeListener(this);

            // unregister trigger state change listener
            barcodeReader.removeTriggerListener(this);

            barcodeReader.close();
        }
        // The manager is closed after the reader that was created from it.
        if (manager != null) manager.close();
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event)
    {

    }
}
