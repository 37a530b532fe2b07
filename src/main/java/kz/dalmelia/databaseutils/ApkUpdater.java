/*
 * Checks for a new app build on a worker thread and, when one is found, downloads it and opens the
 * system installer. The worker thread asks the transport for a version and compares it with the
 * running one. Any mismatch leads to download, which returns the finished file; only then is
 * install posted to the UI thread. Every message from the worker goes to the user through tell,
 * which posts a Toast to the UI thread.
 */
package kz.dalmelia.databaseutils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the transport for the service's app version in the background; when it differs from the
 * running version, downloads the APK from url into dir and starts its install.
 */
public class ApkUpdater {

    /**
     * execute treats null or the exact string "Error" from getVersion as a failed check; any other
     * string is taken as a version.
     */
    public interface IComTransport {
        String getVersion();
    }

    private final Activity activity;
    private final IComTransport transport;
    private final String currentVersion;
    private final String apkName;
    private final String url;
    private final File dir;

    public ApkUpdater(Activity activity, IComTransport transport, String currentVersion, String apkName, String url, File dir) {
        this.activity = activity;
        this.transport = transport;
        this.currentVersion = currentVersion;
        this.apkName = apkName;
        this.url = url;
        this.dir = dir;
    }

    /**
     * @param showUpToDate tell the user also when the running version is the newest
     */
    public void execute(boolean showUpToDate) {
        // The transport call and the download are network work, which Android does not allow on
        // the main thread, so both run here, and each UI step is posted back.
        new Thread(() -> {
            String version = transport.getVersion();
            if (version == null || version.equals("Error")) {
                tell("Не удалось проверить обновление");
            } else if (version.equals(currentVersion)) {
                if (showUpToDate) tell("Установлена последняя версия " + currentVersion);
            } else {
                try {
                    File apk = download();
                    // download has returned by this point, so the file is complete before the
                    // installer is asked to open it.
                    activity.runOnUiThread(() -> install(apk));
                } catch (Exception e) {
                    // getMessage may be null, and then the toast reads "... null"; a non-200
                    // status shows as e.g. "HTTP 404".
                    tell("Ошибка загрузки обновления: " + e.getMessage());
                }
            }
        }).start();
    }

    private File download() throws Exception {
        // A file already at this path is overwritten by the FileOutputStream below.
        File apk = new File(dir, apkName);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // Any status other than 200 throws before the file is opened, so an APK left by an earlier
        // download stays as it was.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("HTTP " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
        } finally {
            connection.disconnect();
        }
        return apk;
    }

    private void install(File apk) {
        // The authority must match a FileProvider declared as packageName + ".provider", and dir
        // must be one of its paths; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts it in a task of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void tell(String message) {
        // tell is called from the worker thread, and a Toast has to be made and shown on the UI
        // thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
}
