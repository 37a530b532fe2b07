/*
 * Takes a picture of the app's first screen while it talks to a live ErpStub. The service address
 * goes into default shared preferences before the launch, so MainActivity finds it when it starts.
 * screenshot draws the decor view into a bitmap and writes it out as PNG.
 */
package kz.dalmelia.whmobileassistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import erpstub.ErpStub;

/**
 * The README's start command: runs the ERP stand-in on 127.0.0.1, points the sync_service setting
 * at it, launches MainActivity through the manifest's launcher intent and writes the screen it
 * shows to target/screen.png (with -Dscreen=NAME, that name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 picks a free port; target/erp-up receives anything the app uploads.
        ErpStub erp = new ErpStub(0, new File("stubs/erp/data"), new File("target/erp-up"), 2000);
        // commit writes synchronously, so the setting is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sync_service", "127.0.0.1:" + erp.getPort()).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // visible() attaches the window so the decor view gets a real size; createBitmap rejects a
        // width or height of zero.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // The file name comes from the screen system property, falling back to screen.png.
        screenshot(activity.getWindow().getDecorView(), new File("target", System.getProperty("screen", "screen") + ".png"));
        erp.stop();
    }

    static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode, set on the class, is what makes this draw real pixels.
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
