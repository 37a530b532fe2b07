/*
 * Exercises the app's exchange paths against a live ErpStub under Robolectric: a USB link to a PC
 * port, web sync with and without separate host and port settings, sync from the counting screen,
 * and licence-server calls that the server, acting as HTTP and HTTPS proxy, refuses. Each test
 * gets a new server and upload folder, points preferences at it, and clears the exchanger so
 * start() builds one from the current settings. Afterwards the proxy properties and the default
 * TLS factory are restored. waitFor polls while idling the main looper because exchange work
 * finishes off the main thread.
 */
package kz.dalmelia.whmobileassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import erpstub.ErpStub;
import kz.dalmelia.databaseutils.comm.USBExchanger;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.whmobileassistant.db.DB;

/** Runs in name order: USBActivity's test binds port 38300 before the USB exchanger keeps it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExchangeTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ErpStub erp;
    File up;
    /**
     * Built once and kept in a static, so keytool runs only for the first test that needs it.
     */
    static SSLContext vendorTls;
    /**
     * Captured when the class loads, before any test swaps in the vendor factory, so stopErp can
     * put the original back.
     */
    static final SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void startErp() throws Exception {
        up = folder.newFolder("up");
        erp = new ErpStub(0, new File("stubs/erp/data"), up, 2);
        pref("sync_service", "127.0.0.1:" + erp.getPort());
        pref("auth_key", "KEY1");
        // Without this the app could keep an exchanger pointed at the previous test's stopped
        // server.
        Exchanger.setExchanger(null);
    }

    @After
    public void stopErp() {
        erp.stop();
        // Proxy properties and the default socket factory are JVM-wide, so leaving them set would
        // send later tests through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 tries 50 ms apart, about 20 seconds. The final assertTrue checks once more, so
        // a condition that turns true on the last idle still passes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The device's stored data that a registration would have written. */
    static void registered() {
        // Writes the key and device info directly, so exchanges run as for a registered device
        // with licence LITE without any call to the licence server.
        DB.getInstance().registerDevice("DEV-KEY-1", "2.0");
        DB.getInstance().updateDeviceInfo("LICENSE=LITE\nCOMPANY=ТОО Склад");
    }

    /**
     * The vendor's server is reached through the stand-in as HTTP and HTTPS proxy; it refuses every
     * licence query. Its HTTPS key is made here, for vendor.example, and trusted by this JVM alone.
     */
    void vendorAtErp() throws Exception {
        // Plain HTTP goes to the server's main port; HTTPS goes to the separate proxy port set
        // below.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(erp.getPort()));
        if (vendorTls == null) {
            File store = new File(folder.getRoot(), "vendor.p12");
            char[] password = "changeit".toCharArray();
            // keytool from the running JDK writes a self-signed RSA key pair valid for two days
            // into a PKCS12 file; waitFor blocks until it has finished, before the file is loaded.
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "vendor", "-keyalg", "RSA",
                    "-dname", "CN=vendor.example", "-ext", "SAN=dns:vendor.example", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream(store), password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore acts as trust store, so clients using vendorTls accept this
            // self-signed certificate.
            trustManagers.init(keys);
            vendorTls = SSLContext.getInstance("TLS");
            vendorTls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        // startHttpsProxy is called on each setup and its returned port becomes the HTTPS proxy.
        System.setProperty("https.proxyPort", String.valueOf(erp.startHttpsProxy(vendorTls)));
        // This becomes the factory for every new HttpsURLConnection in the JVM until stopErp
        // restores the saved one.
        HttpsURLConnection.setDefaultSSLSocketFactory(vendorTls.getSocketFactory());
    }

    String uploaded(String table) {
        try {
            File file = new File(up, table + ".txt");
            // A table with no upload yet reads as an empty string, so a waitFor comparing contents
            // keeps polling instead of throwing.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Shared by the USB and web tests, so both paths must give the same counts, uploaded line and
     * cleared lines.
     */
    void downloadUploadAndClearOnExchangeScreen() throws Exception {
        registered();
        click(R.id.btnExchange);
        assertTrue(current() instanceof ExchangeFragment);
        click(R.id.btn_download);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The toast text is the only sign that the background exchange has finished, so the checks
        // below wait for it.
        waitFor(() -> ShadowToast.showedToast("Обмен завершен: Данные обновлены: Штрихкоды: 4/4"));
        assertEquals(4, DB.getProducts().getTableSize());
        assertEquals(2, DB.getUnits().getTableSize());
        assertEquals(6, DB.getProducts().findByBarcode("4600000000055", true).getInt("coef"));

        // Adds 3 to the line found for this barcode; that 3 is the fourth field of the uploaded
        // results row.
        DB.getDocLines().plusAmount(DB.getDocLines().findByBarcode("4600000000017", true, true, p -> { }).getLong("_id"), 3, AmountFragment.Operation.PLUS);
        click(R.id.btn_upload);
        waitFor(() -> ShadowToast.showedToast("Обмен завершен: Данные выгружены: Результаты"));
        assertEquals("4600000000017|1001|Молоко 1л|3||\n", uploaded("results"));

        click(R.id.btn_clear);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, DB.getDocLines().getTableSize());
        click(R.id.fab_back);
        click(R.id.btnViewdata);
        // The document lines are gone but the products remain: the data view still lists all four.
        assertEquals(4, ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.rv_view_list)).getAdapter().getItemCount());
    }

    @Test
    public void a_usbActivityWaitsForPcAndReportsEachAttempt() throws Exception {
        org.robolectric.android.controller.ActivityController<USBActivity> screen = Robolectric.buildActivity(USBActivity.class).setup();
        USBActivity usb = screen.get();
        usb.findViewById(R.id.btnView).performClick();
        Socket pc = null;
        // Retries the connect for about five seconds until the activity's listener is bound.
        for (int i = 0; i < 100 && pc == null; i++) {
            try {
                pc = new Socket("127.0.0.1", 38300);
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        // Linger 0 makes close reset the connection instead of closing it normally.
        pc.setSoLinger(true, 0);
        pc.close();
        waitFor(() -> "Connection was succesful!".equals(ShadowToast.getTextOfLatestToast()));

        // a second attempt binds the port again, and no PC comes within the timeout
        usb.findViewById(R.id.btnView).performClick();
        waitFor(() -> "Connection has timed out! Please try again".equals(ShadowToast.getTextOfLatestToast()));
        // Pauses and idles once more, then checks again that no later toast has replaced the
        // timeout.
        Thread.sleep(200);
        idle();
        assertEquals("Connection has timed out! Please try again", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    @Test
    public void b_exchangeScreenOverUsb() throws Exception {
        pref("connect_type", "usb");
        activity = start();
        assertTrue(Exchanger.getExchanger() instanceof USBExchanger);
        // The server takes the PC side here: connectUsb connects to the exchanger's port and
        // returns the thread serving that link.
        Thread link = erp.connectUsb(USBExchanger.PORT);
        waitFor(() -> Exchanger.getExchanger().isConnected());
        downloadUploadAndClearOnExchangeScreen();
        pref("connect_type", "web");

        // register goes to the vendor's server, not to whatever PC side holds the link
        vendorAtErp();
        // A second socket takes the PC side of the link, so anything register wrongly sent over
        // USB would be readable here.
        try (Socket pc = new Socket("127.0.0.1", USBExchanger.PORT)) {
            // Waits up to five seconds for the server's link thread to finish before registering.
            link.join(5000);
            // Registration is cleared so btn_register sends a real request.
            DB.getInstance().unregisterDevice();
            click(R.id.fab_back);
            click(R.id.btnExchange);
            click(R.id.btn_register);
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка при обмене: Сервер лицензий недоступен"));
            // No bytes waiting on the PC socket means the register request did not go over USB.
            assertEquals(0, pc.getInputStream().available());
            assertTrue(DB.getInstance().getDeviceData(Database.DeviceData.LICENSE).isEmpty());
        }
    }

    @Test
    public void c_exchangeScreenOverWebWithServiceParams() throws Exception {
        // With service params on, host and port come from separate settings; pref stores the int
        // port as a string.
        pref("enable_service_params", true);
        pref("sync_service", "127.0.0.1");
        pref("sync_service_port", erp.getPort());
        activity = start();
        downloadUploadAndClearOnExchangeScreen();
    }

    @Test
    public void d_syncOnCountingScreenUploadsLines() throws Exception {
        activity = start();
        registered();
        click(R.id.btnInventory);
        scan("4600000000024");
        // The keypad's 2 and Enter set quantity 2 for product 1002, which the expected upload line
        // shows.
        click(R.id.btn2);
        click(R.id.btnEnt);
        click(R.id.fab_exch);
        waitFor(() -> uploaded("results").equals("4600000000024|1002|Хлеб белый|2||\n"));
    }

    @Test
    public void e_registrationIsRefusedWithErrorShown() throws Exception {
        // An empty exchange key makes register stop with a dialog before any request is made.
        pref("auth_key", "");
        activity = start();
        click(R.id.btnExchange);
        click(R.id.btn_register);
        assertEquals("Не указан ключ обмена устройства!", dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        pref("auth_key", "KEY1");
        // Cleared so the next exchanger is built with the key just restored.
        Exchanger.setExchanger(null);
        vendorAtErp();
        click(R.id.fab_back);
        click(R.id.btnExchange);
        click(R.id.btn_register);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка при обмене: Сервер лицензий недоступен"));
        assertTrue(DB.getInstance().getDeviceData(Database.DeviceData.LICENSE).isEmpty());
    }

    @Test
    public void f_aboutResetAndUpdateAreRefusedAndDataStays() throws Exception {
        activity = start();
        registered();
        vendorAtErp();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.btnReset).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Сервер лицензий недоступен"));
        // Reset so the second wait cannot pass on the toast from the reset attempt.
        ShadowToast.reset();
        about.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Сервер лицензий недоступен"));
        assertEquals("LITE", ((TextView) about.findViewById(R.id.license)).getText().toString());
        assertEquals("LITE", DB.getInstance().getDeviceData(Database.DeviceData.LICENSE));
        assertEquals("DEV-KEY-1", DB.getInstance().getDeviceKey());
    }

    @Test
    public void g_menuUpdateDownloadsNewerVersionOrSaysUpToDate() throws Exception {
        activity = start();
        vendorAtErp();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        // Polls until the app starts the install intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new String(Files.readAllBytes(new File(activity.getExternalCacheDir(), "WHMobileAssistant.apk").toPath()), "UTF-8").startsWith("Placeholder APK"));
        assertEquals(1, erp.getTunnels()); // the package came over HTTPS

        erp.stop();
        File data = folder.newFolder("data");
        // A new server whose data folder holds only this version file; with it the menu update
        // shows the up-to-date toast naming that version instead of downloading.
        Files.write(new File(data, "app_version.txt").toPath(), "v.3.N053945".getBytes("UTF-8"));
        erp = new ErpStub(0, data, up, 2);
        vendorAtErp();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitFor(() -> "Установлена последняя версия v.3.N053945".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void h_unregisteredDeviceIsOfferedRegistrationAndServiceDownShowsError() throws Exception {
        activity = start();
        click(R.id.btnExchange);
        click(R.id.btn_download);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // download on an unregistered device shows a dialog offering registration; NEGATIVE
        // declines it.
        assertTrue(dialogMessage().startsWith("Устройство не зарегистрировано"));
        answerDialog(DialogInterface.BUTTON_NEGATIVE);

        registered();
        // Stopped after registering, so upload gets past the registration check but finds no
        // service to answer.
        erp.stop();
        click(R.id.btn_upload);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка при обмене: Нет ответа сервиса"));
    }
}
