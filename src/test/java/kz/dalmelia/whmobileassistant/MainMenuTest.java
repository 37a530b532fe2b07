/*
 * Starts MainActivity with the package's launch intent under Robolectric and checks the main menu
 * as it first appears. It checks the window title, that the four main buttons are visible with the
 * inventory one labelled, and that the fast-scan button is hidden.
 */
package kz.dalmelia.whmobileassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void appStartsOnMainMenu() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kz.dalmelia.whmobileassistant");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Mulex склад lite", activity.getTitle().toString());
        for (int id : new int[]{R.id.btnInventory, R.id.btnViewdata, R.id.btnAnalyse, R.id.btnExchange})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertTrue(((Button) activity.findViewById(R.id.btnInventory)).getText().length() > 0);
        // With no preferences set, fast scan stays GONE; ScreensTest shows it turning VISIBLE once
        // use_fast_scan is on.
        assertEquals(View.GONE, activity.findViewById(R.id.btnFastScan).getVisibility());
    }
}
