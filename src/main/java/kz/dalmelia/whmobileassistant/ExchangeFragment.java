/*
 * Exchange screen that downloads reference data, uploads collected results, clears local results
 * and registers the device. Buttons, digit keys and the bottom BACK item lead to the same methods.
 * Download and upload first check that the database holds a registration for the current auth key;
 * if not, they offer to register. Registration needs a non-empty auth key and the shared
 * exchanger, which is fetched in onViewCreated.
 */
package kz.dalmelia.whmobileassistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.databaseutils.comm.ComExchanger;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.whmobileassistant.db.DB;

public class ExchangeFragment extends Fragment implements MainActivity.KeyListener, MainActivity.BottomMenuListener {

    ComExchanger exchanger;

    /**
     * Shows an error when no auth key is set. Otherwise it passes the key to the exchanger and
     * starts registration; before onViewCreated has run, the exchanger is null and nothing
     * happens.
     */
    void registration(){
        if (Settings.auth_key().isEmpty()) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Ошибка регистрации")
                    .setMessage("Не указан ключ обмена устройства!")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            if (exchanger!=null) {
                exchanger.setAuthKey(Settings.auth_key());
                exchanger.startRegister(getContext());
            }
        }
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // On MINI screens the compact layout is used; any other size gets the regular one.
        if (CommonUtils.getScreenSize(MainActivity.getInstance()) == CommonUtils.ScreenSize.MINI)
         // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_exchange_mini, container, false);
        else return inflater.inflate(R.layout.fragment_exchange, container, false);
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_download).setOnClickListener((v)-> download() );

        view.findViewById(R.id.btn_upload).setOnClickListener((v)-> upload() );

        view.findViewById(R.id.btn_clear).setOnClickListener((v)-> clearData() );
        // The register button is wired only for a device without a registration and is hidden
        // otherwise.
        if (!DB.getInstance().deviceRegistered(Settings.auth_key())) {
            view.findViewById(R.id.btn_register).setOnClickListener((v) -> registration());
        } else view.findViewById(R.id.btn_register).setVisibility(View.GONE);

        MainActivity.getInstance().setMenuListener(this, new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.BACK});
        MainActivity.getInstance().setKeyListener(this);
        exchanger= Exchanger.getExchanger();
        getActivity().setTitle("Обмен с ERP");
        CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());
    }

    public void download(){
        // Asks for confirmation first, because the dialog warns that loading deletes collected
        // data. Only "Да" goes on to downloadNow.
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Загрузка данных.")
                .setMessage("Загрузка удалит собранные данные в терминале, продолжить?")
                .setPositiveButton("Да", (dialog, which) -> downloadNow())
                .setNegativeButton("Нет", null)
                .show();
    }

    public void downloadNow(){
        if (DB.getInstance().deviceRegistered(Settings.auth_key())){
            // With use_docs on, template lines and template documents are downloaded too. Without
            // it, only products, units and barcodes are downloaded.
            if (Settings.use_docs()) exchanger.startDownload(getContext(),
                    new DataSet[]{
                            DB.getInstance().getDataset("templ_lines"),
                            DB.getInstance().getDataset("templ_docs"),
                            DB.getInstance().getDataset("products"),
                            DB.getInstance().getDataset("units"),
                            DB.getInstance().getDataset("barcodes")
                    });
            else exchanger.startDownload(getContext(),
                    new DataSet[]{
                            DB.getInstance().getDataset("products"),
                            DB.getInstance().getDataset("units"),
                            DB.getInstance().getDataset("barcodes")
                    });

        } else {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Ошибка регистрации")
                    .setMessage("Устройство не зарегистрировано или зарегистрировано некорректно. Повторить регистрацию?")
                    .setPositiveButton("Да", (dialog, which) -> registration())
                    .setNegativeButton("Нет", null)
                    .show();
        }
    }

    public void upload(){
        if (DB.getInstance().deviceRegistered(Settings.auth_key())){
            // With use_docs on, uploads documents, lines and serials limited to checked = 1.
            // Otherwise it uploads only the docLines dataset.
            if (Settings.use_docs())
                exchanger.startUpload(getContext(),
                new DataSet[]{
                        DB.getDocs().setFilter("checked = 1", null),
                        DB.getDocLines().setFilter("checked = 1", null),
                        DB.getDocSerials().setFilter("checked = 1", null)
                });
            else exchanger.startUpload(getContext(),
            new DataSet[]{ DB.getInstance().getDataset("docLines").setFilter("", null)});
        } else {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Ошибка регистрации")
                    .setMessage("Устройство не зарегистрировано или зарегистрировано некорректно. Повторить регистрацию?")
                    .setPositiveButton("Да", (dialog, which) -> registration())
                    .setNegativeButton("Нет", null)
                    .show();
        }
    }

    public void clearData(){
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Обнуление результата!")
                .setMessage("Очистить собранные данные в терминале?")
                .setPositiveButton("Да", (dialog, which) -> clearDataNow())
                .setNegativeButton("Нет", null)
                .show();

    }

    private void clearDataNow(){
        // Clears the results kept in document lines and empties the documents and serials
        // datasets.
        DB.getDocLines().clearResult();
        DB.getDocs().clear();
        DB.getDocSerials().clear();
    }

    @Override
    public void onKeyUp(int keyCode, int digit) {
        // Dispatches on digit; keyCode is ignored.
        switch (digit)
        {
            // Digit 8 registers, 1 downloads, 2 uploads and 4 clears data; any other digit does
            // nothing.
            case 8:     registration(); break;
            case 1:     download(); break;
            case 2:     upload();  break;
            case 4:     clearData(); break;
        }
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem menuItem) {
        switch (menuItem){
            case BACK:
                NavHostFragment.findNavController(ExchangeFragment.this)
                        .navigate(R.id.action_ExchangeFragment_to_SecondFragment);
        }
    }
}
