/*
 * Checks ScanService end to end under Robolectric. startOn fakes the device's brand and model,
 * starts the app, attaches the test's listener, and restarts the scanner so the driver for that
 * device is chosen. The listener records reads and errors into one list. Reads are then injected
 * through each reader library's simulateScan or by sending the decode broadcast, and the main
 * looper is idled so delivery reaches the listener. The tests cover one read per device type,
 * length and symbol restrictions, stopping by listener, and a read arriving on a non-main thread.
 */
package kz.dalmelia.databaseutils.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.honeywell.aidc.BarcodeReader;
import com.hyatta.hdms.HDMSManager;
import com.hyatta.hdms.scanner.ScanManager;
import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kz.dalmelia.whmobileassistant.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    /**
     * JUnit makes a new test instance for each method, so the list starts empty in every test.
     */
    final List<String> reads = new ArrayList<>();
    final ScanService.ScanListener screen = new ScanService.ScanListener() {
        @Override
        public void onScan(String code) {
            reads.add(code);
        }

        @Override
        public void onScanError(String message) {
            // The prefix lets reads and errors be asserted together in arrival order.
            reads.add("error: " + message);
        }
    };

    /** The app starts on a device of this brand and model; the test's screen listens; then the device's service answers. */
    MainActivity startOn(String brand, String model) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScanService.setListener(screen, activity);
        // Stopping with the same listener and then starting again makes the scanner pick its
        // driver afresh for the brand just set, even if the activity already started one.
        ScanService.stopScanner(screen);
        ScanService.startScanner();
        // Gives the device's service a simulated second to connect before any read is injected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void readOfEveryKnownDeviceReachesTheScreen() throws Exception {
        startOn("Honeywell", "EDA51");
        BarcodeReader.simulateScan("4600000000017");
        idle();

        startOn("Hyatta", "H1");
        ((ScanManager) HDMSManager.getInstance().getModuleManager(HDMSManager.MODULE_TYPE.SCANNER)).simulateScan("4600000000024 ");
        idle();

        startOn("Zebra", "TC21");
        // Two reads in a row check that the driver keeps delivering after the first one.
        Scanner.simulateScan("4600000000031");
        Scanner.simulateScan("4600000000048");

        startOn("Urovo", "DT40");
        // Broadcast drivers read the action and extra named in this intent; anything else would
        // not reach the listener.
        broadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "4600000000055"));

        startOn("PointMobile", "PM75");
        // This driver's broadcast carries the code as bytes plus a length extra, here 13.
        byte[] value = "4600000000062".getBytes(StandardCharsets.UTF_8);
        broadcast(new Intent("device.scanner.EVENT").putExtra("EXTRA_EVENT_DECODE_VALUE", value)
                .putExtra("EXTRA_EVENT_DECODE_LENGTH", value.length));

        assertEquals(List.of("4600000000017", "4600000000024", "4600000000031", "4600000000048", "4600000000055", "4600000000062"), reads);
        // After several starts, the device type reported is the one from the last startOn.
        assertEquals(ScanService.DeviceType.DT_POINTMOBILE, ScanService.getDeviceType());
    }

    @Test
    public void restrictedCodesReachOnScanErrorWithTheirMessage() {
        MainActivity activity = startOn("Urovo", "DT40");
        // With these restrictions the 14-character read gets the length message, 4600000A, which
        // contains a letter, gets the symbols message, and the 13-digit code passes.
        ScanService.setRestrictions(true, 13, true);
        broadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "46000000000170"));
        broadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "4600000A"));
        broadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "4600000000017"));
        // The restrictions are set through a static call, so they are reset here so they do not
        // carry into later tests.
        ScanService.setRestrictions(false, 0, false);
        assertEquals(List.of("error: " + activity.getString(kz.dalmelia.databaseutils.R.string.barcode_length),
                "error: " + activity.getString(kz.dalmelia.databaseutils.R.string.barcode_symbols), "4600000000017"), reads);
    }

    @Test
    public void afterStopScannerFromTheListeningScreenNoReadArrives() {
        startOn("Urovo", "DT40");
        // This is a different listener from the registered one, and stopping with it does not stop
        // delivery, as read 1 shows; only stopScanner with the screen's listener ends it.
        ScanService.stopScanner(new ScanService.ScanListener() {
            @Override
            public void onScan(String code) {
            }

            @Override
            public void onScanError(String message) {
            }
        });
        broadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "1"));
        ScanService.stopScanner(screen);
        broadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", "2"));
        assertEquals(List.of("1"), reads);
    }

    @Test
    public void olderHoneywellScreenShowsAReadDeliveredOnTheReadersThread() throws Exception {
        Robolectric.buildActivity(kz.dalmelia.whmobileassistant.BarcodeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the device's service answers
        // The read is simulated on another thread and joined, so it must be handed over to the
        // main thread; idle() then runs what was posted.
        Thread reader = new Thread(() -> BarcodeReader.simulateScan("4600000000017"));
        reader.start();
        reader.join();
        idle();
        assertEquals("4600000000017", ShadowToast.getTextOfLatestToast());
    }
}
