/*
 * Collects up to three scanned barcodes into three check boxes and shows them joined in a result
 * line. All state is static (result, barcode, step), so it outlives the fragment instance: a
 * caller seeds the first field with setBarcode before navigating here, and reads the joined text
 * afterwards with getResult. Scans arrive through ScanService only between onResume and onPause.
 * The bottom menu confirms with OK, clears the last filled field with CLEAR, or leaves with
 * MAIN_MENU, which discards the result.
 */
package kz.dalmelia.whmobileassistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import kz.dalmelia.databaseutils.hardware.ScanService;

public class BlankFragment extends Fragment implements ScanService.ScanListener, MainActivity.BottomMenuListener {
    /**
     * Joined barcodes stored by OK. getResult hands it out once and resets it, so a second call
     * returns an empty string until OK runs again.
     */
    private static String result = "";
    private static String barcode;
    /**
     * Number of filled fields, from 0 to 3. setBarcode sets it to 1 because onViewCreated puts
     * that barcode into cb1, so the next scan lands in cb2.
     */
    private static int step= 0;

    CheckBox cb1, cb2, cb3;
    TextView  tRes;

    public static void setBarcode(String barcode){
        BlankFragment.barcode= barcode;
        step= 1;
    }

    public static String getResult(){
        String tmp = result;
        result = "";
        return tmp;
    }

    /**
     * Joins the three field texts with no separator, so empty fields add nothing; for example "A",
     * "B" and "" give "AB".
     */
    public void calcResult(){
        tRes.setText(cb1.getText().toString() +
                     cb2.getText().toString() +
                     cb3.getText().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank, container, false);
    }


    @Override
    public void onScan(String barcode) {
        // Pre-increment picks the field: at step 1 a scan makes step 2 and fills cb2. At step 3
        // the scan is dropped, but the result line is still refreshed.
        if (step < 3) switch (++step){
            case 1:
                cb1.setText(barcode);
                cb1.setChecked(true);
                break;
            case 2:
                cb2.setText(barcode);
                cb2.setChecked(true);
                break;
            case 3:
                cb3.setText(barcode);
                cb3.setChecked(true);
        }
        calcResult();
    }

    @Override
    public void onScanError(String message) {

    }

    @Override
    public void onPause() {
        super.onPause();
        ScanService.stopScanner(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set before the scanner starts, and onPause stops it, so scans are only
        // handled while this fragment is resumed.
        ScanService.setListener(this, getActivity());
        ScanService.startScanner();
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up on the activity rather than on the view passed in, so they are found
        // only once this fragment's layout is attached to the activity.
        cb1 = getActivity().findViewById(R.id.ed_barcode1);
        cb2 = getActivity().findViewById(R.id.ed_barcode2);
        cb3 = getActivity().findViewById(R.id.ed_barcode3);
        tRes = getActivity().findViewById(R.id.tv_result);

        MainActivity.getInstance().setMenuListener(this, new MainActivity.BottomMenuItem[]{
                MainActivity.BottomMenuItem.MAIN_MENU,
                MainActivity.BottomMenuItem.CLEAR,
                MainActivity.BottomMenuItem.OK});
        // Seeds cb1 with the static barcode from setBarcode, matching the step of 1 that
        // setBarcode set.
        cb1.setText(barcode);
        cb1.setChecked(true);
        calcResult();
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem menuItem) {
        switch (menuItem){
            case MAIN_MENU:
                // Leaving by the main menu empties result, so a later getResult returns an empty
                // string.
                result = "";
                NavHostFragment.findNavController(BlankFragment.this)
                        .navigateUp();
                break;
            case OK:
                // Same concatenation as calcResult, but kept in the static field for the caller
                // instead of shown.
                result = cb1.getText().toString() +
                        cb2.getText().toString() +
                        cb3.getText().toString();
                NavHostFragment.findNavController(BlankFragment.this)
                        .navigateUp();
                break;
            case CLEAR:
                if (step > 0) {
                    // clears the last scanned field and every field after it
                    switch (--step){
                        default: return;
                        // No breaks: each case falls through and clears the later fields too. For
                        // example, step 2 becomes 1 and clears cb2 and cb3.
                        case 0:
                            cb1.setText("");
                            cb1.setChecked(false);
                        case 1:
                            cb2.setText("");
                            cb2.setChecked(false);
                        case 2:
                            cb3.setText("");
                            cb3.setChecked(false);
                    }
                    calcResult();
                }
                break;
        }
    }
}
