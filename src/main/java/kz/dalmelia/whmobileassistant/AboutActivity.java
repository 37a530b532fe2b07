/*
 * Shows the app version, the device's registration data from DB and the auth key, and lets the
 * user unregister the device or refresh the data through the shared Exchanger. Both exchange
 * actions first make this activity the Exchanger's listener, so start, log and error messages show
 * here as toasts. When the exchange finishes, the labels are refilled and callbacks go back to the
 * object from Exchanger.getInstance().
 */
package kz.dalmelia.whmobileassistant;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kz.dalmelia.databaseutils.comm.ExchangeListener;
import kz.dalmelia.databaseutils.db.Database;
import kz.dalmelia.whmobileassistant.db.DB;

public class AboutActivity extends AppCompatActivity implements ExchangeListener{

    /**
     * The unregister request is sent only after the user confirms; the negative button just closes
     * the dialog.
     */
    void reset() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Удалить регистрацию.")
                .setMessage("Подтвердите отвязку устройства от лицензии.")
                .setPositiveButton("Да", (dialog, which) -> doReset() )
                .setNegativeButton("Нет", null)
                .show();
    }

    void doReset() {
        // The listener is set before the operation starts so that its early callbacks already
        // reach this activity.
        Exchanger.getExchanger().setListener(this);
        Exchanger.getExchanger().startReset(this);
    }

    void update() {
        Exchanger.getExchanger().setListener(this);
        Exchanger.getExchanger().getInfo(this);
    }

    void updateView() {
        ((TextView)findViewById(R.id.version))          .setText(Constraints.APK_VERSION + Constraints.getFuncVersion());
        ((TextView)findViewById(R.id.exch_version))     .setText(DB.getInstance().getDeviceData(Database.DeviceData.VERSION));
        ((TextView)findViewById(R.id.device_name))      .setText(DB.getInstance().getDeviceData(Database.DeviceData.DEVICE_NAME) + "/" + Build.BRAND);
        ((TextView)findViewById(R.id.deviceid))         .setText(DB.getInstance().getDeviceData(Database.DeviceData.DEVICE_ID));
        TextView mLicense = findViewById(R.id.license);
        // In the fvDoc build a stored LITE license is displayed as PROF; for example LITE shows
        // PROF there, while any other build shows LITE unchanged.
        if (Constraints.FUNC_VERSION == Constraints.FuncVersion.fvDoc && DB.getInstance().getDeviceData(Database.DeviceData.LICENSE).compareTo("LITE") == 0) {
            mLicense.setText("PROF");
        } else {
            mLicense.setText(DB.getInstance().getDeviceData(Database.DeviceData.LICENSE));
        }
        ((TextView) findViewById(R.id.company))         .setText(DB.getInstance().getDeviceData(Database.DeviceData.COMPANY));
        ((TextView) findViewById(R.id.key))             .setText(Settings.auth_key());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        updateView();

        (findViewById(R.id.btnOk))      .setOnClickListener( (view) -> finish());
        (findViewById(R.id.btnReset))   .setOnClickListener( (view) -> reset());
        (findViewById(R.id.btnUpdate))  .setOnClickListener((view) -> update());

    }

    @Override
    public void onExchangeLogMessage(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onExchangeFinish(String value) {
        // The labels are reread from DB because the exchange may have changed the stored device
        // data.
        updateView();
        // Callbacks are handed back so later exchanges no longer report into this activity.
        Exchanger.getExchanger().setListener(Exchanger.getInstance());
    }

    @Override
    public void onExchangeStart() {
        Toast.makeText(this, "Операция запущена", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onExchangeError(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();

    }
}
