/*
 * Shows the lines of the current warehouse document and routes barcode scans, list clicks and
 * bottom-menu actions into an AmountFragment panel where quantities are entered. Other screens set
 * static launch parameters before navigating here: fast mode, document id and type, check mode and
 * the barcode-link flag. onViewCreated reads them and builds the menu, scanner listener and list
 * for one of three modes: fast scanning, a reference document, or free collection. The panel is
 * created on the first scan or click and disposed on pause, search or exit; search and exit commit
 * its changes first. Search results come back through onResume.
 */
package kz.dalmelia.whmobileassistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.databaseutils.hardware.ScanService;
import kz.dalmelia.whmobileassistant.adapters.DocListCursorAdapter;
import kz.dalmelia.whmobileassistant.db.Barcodes;
import kz.dalmelia.whmobileassistant.db.DB;
import kz.dalmelia.whmobileassistant.db.Docs;

public class FirstFragment extends Fragment implements ScanService.ScanListener, AmountFragment.UpdateListener, MainActivity.BottomMenuListener {
    DocListCursorAdapter mAdapter;
    ScanService scanner;
    private boolean scannerStarted = false;
    private RecyclerView rv;
    private AmountFragment amountFragment = null;

    // Параметры запуска
    private static boolean fastMode;
    /**
     * Document type forced in fast-scan mode, where docId is set to -1.
     */
    final static int FAST_DOC_TYPE = 9;

    static long docId;
    static int docType = -1;
    /**
     * Set by find; when true, onResume links the last scanned barcode to the product picked in the
     * search screen.
     */
    static boolean mLinkBarcode;

    static void setFastMode(boolean fastMode) {
        FirstFragment.fastMode = fastMode;
    }
    static boolean getFastMode() {
        return fastMode;
    }

    /**
     * Also copies the document's doc_type when the record exists; for an unknown id, docType keeps
     * its previous value.
     */
    static void setDocId(long docId) {
        FirstFragment.docId = docId;
        Record docRec = DB.getDocs().findRecord("_id=?", new String[] { String.valueOf(docId) });
        if (!docRec.isEmpty()){
            docType = docRec.getInt("doc_type");
        }
    }
    static void setDocType(int docType){
        FirstFragment.docType = docType;
    }

    /**
     * Creates the panel once, with the docType current at that moment, and attaches it to
     * center_frame; later calls reuse it. Keys are routed to the panel on every call, so hardware
     * keys reach it whenever it is open.
     */
    void initAmountF(){
        if(amountFragment == null) {
            amountFragment = new AmountFragment(docType, this);
            amountFragment.setUpdateListener(this);
            MainActivity.getInstance().getSupportFragmentManager().beginTransaction().add(R.id.center_frame, amountFragment, null).commit();
        }
        MainActivity.setKeyListener(amountFragment);
    }

    void disposeAmountF(){
        if(amountFragment != null) {
            amountFragment.hide();
            amountFragment.dispose();
            // removed as it was added, so a re-created activity has no ownerless panel to restore
            MainActivity.getInstance().getSupportFragmentManager().beginTransaction().remove(amountFragment).commit();
            amountFragment = null;
        }
    }

    /**
     * When set, beforeFinish verifies the document before the screen is left.
     */
    private static boolean checkDocMode;
    public static void setCheckDocMode(boolean checkDocMode) {
        FirstFragment.checkDocMode = checkDocMode;
    }

    /**
     * In check mode, if checkDoc passes for the current document, the document is marked checked
     * and the exported docs, lines and serials with checked = 1 are uploaded. It returns true in
     * every case, so goBack always proceeds.
     */
    boolean beforeFinish() {
        if (checkDocMode) {
            Docs docs = DB.getDocs();
            if (docs.checkDoc(docId)) {
                docs.setChecked(docId);
                Exchanger.getExchanger().startUpload(getContext(), new DataSet[]{DB.getExDocs().setFilter("checked = 1", null), DB.getDocLines().setFilter("checked = 1", null), DB.getDocSerials().setFilter("checked = 1", null)});
            }
        }
        return true;
    }

    /**
     * Opens the panel for the product of the clicked document line, as if that product had been
     * scanned.
     */
    void docItemClick(long itemId){
        initAmountF();
        Record rec = DB.getDocLines().findRecord("t._id = ?", new String[]{String.valueOf(itemId)});
        amountFragment.onScan(rec.getLong("product"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets decCoef to 100 when decimals are enabled; nothing here resets it otherwise.
        if(Settings.use_decimals()){
            Settings.decCoef = 100;
        }

        // Нижнее меню
        if (fastMode){
            MainActivity.getInstance().setMenuListener(this, new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.MAIN_MENU, MainActivity.BottomMenuItem.SYNC, MainActivity.BottomMenuItem.CLEAR});
        } else if(Settings.use_docs()) {
            MainActivity.getInstance().setMenuListener(this, new MainActivity.BottomMenuItem[] {MainActivity.BottomMenuItem.MAIN_MENU, MainActivity.BottomMenuItem.SYNC, MainActivity.BottomMenuItem.OK, MainActivity.BottomMenuItem.FIND});
        } else{
            MainActivity.getInstance().setMenuListener(this, new MainActivity.BottomMenuItem[]{MainActivity.BottomMenuItem.MAIN_MENU, MainActivity.BottomMenuItem.SYNC, MainActivity.BottomMenuItem.FIND});
        }

        // Keys go nowhere until a scan or a click opens the amount panel.
        MainActivity.setKeyListener(null);

        // Включим сканирование
        ScanService.setListener(this, MainActivity.getInstance());
        ScanService.setRestrictions(Settings.use_BC_restrictions(), Settings.BC_max_length(), Settings.only_digits_BC());

        // Инициализация списка документов
        rv = view.findViewById(R.id.rv_doc_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);

        if (fastMode) {
            mAdapter = new DocListCursorAdapter(rv, DB.getDocLines(), R.layout.doc_fast_item, Settings.use_delete());
        } else {
            mAdapter = new DocListCursorAdapter(rv, DB.getDocLines(), R.layout.doc_list_item, Settings.use_delete());
        }
        rv.setAdapter(mAdapter);

        // Fast mode ignores any docId passed in and works on the fixed id -1 with type 9.
        if (fastMode) {
            docId = -1;
            docType = FAST_DOC_TYPE;
        }

        // Reference-document mode lists the document's lines that have a planned or a collected
        // amount, newest position first, and shows the number and type header. The other modes
        // list only lines with a collected amount and hide the header.
        if(Settings.use_docs() && !fastMode) {
            // Если режим "опорный документ" укажем параметры документа
            mAdapter.swapCursor(DB.getDocLines("(t.amount_plan > 0 or t.amount > 0) and t.doc=?", new String[]{String.valueOf(docId)}, "t.pos DESC"));
            // setDocId and setOrder change the DocLines dataset itself, so they also affect its
            // later queries beyond this cursor.
            DB.getDocLines().setDocId(docId);
            DB.getDocLines().setOrder("address");
            Record docRecord = DB.getDocs().findRecord("_id = ?", new String[]{String.valueOf(docId)});
            ((TextView) getActivity().findViewById(R.id.tvDocno)).setText(docRecord.getString("doc_no"));
            ((TextView) getActivity().findViewById(R.id.tvDoctype)).setText(DB.getDoctypeTitle(docRecord.getInt("doc_type")));
            getActivity().findViewById(R.id.llDoctitle).setVisibility(View.VISIBLE);
        } else {
            mAdapter.swapCursor(DB.getDocLines("t.amount > 0", null, "t.pos DESC"));
            getActivity().findViewById(R.id.llDoctitle).setVisibility(View.GONE);
        }
        mAdapter.setOnItemEventListener(new RVCursorAdapter.ItemEventListener() {
            @Override
            public void onSwiped(int pos) {
                // Deletes the line using the id of its view holder, then refreshes the list.
                long itemId = rv.findViewHolderForAdapterPosition(pos).getItemId();
                DB.getDocLines().deletePos(itemId);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemClick(int pos, View view) {
                // A click edits a line only in reference-document mode with document editing
                // enabled.
                if(Settings.use_docs() && Settings.enable_doc_edit())
                    docItemClick(mAdapter.getItemId(pos));
            }

            @Override
            public void onItemLongClick(int pos, View view) {
            }

            @Override
            public void onMove() {}
        });
        // initRecyclerView looks up the same list again and replaces the layout manager set above.
        initRecyclerView();
        mAdapter.notifyDataSetChanged();

        if (fastMode) {
            getActivity().setTitle("Быстрое сканирование");
        } else {
            getActivity().setTitle("Сбор данных");
        }

        CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());
    }

    private void initRecyclerView() {

        rv = getView().findViewById(R.id.rv_doc_list);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);

        // Tapping the list view itself opens SecondFragment.
        rv.setOnClickListener(v -> {
            NavHostFragment.findNavController(FirstFragment.this)
                    .navigate(R.id.action_FirstFragment_to_SecondFragment);
        });
    }

    /**
     * In reference-document mode only the current document is cleared; otherwise every document
     * and every line is removed.
     */
    void clearDoc(){
        if (Settings.use_docs()) {
            DB.getDocs().clearDoc(docId);
        } else {
            DB.getDocs().clear();
            DB.getDocLines().clear();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Commits and closes the panel and stops the scanner before opening the product list; the
     * chosen product comes back through onResume.
     */
    void find(boolean linkBC){
        FirstFragment.mLinkBarcode = linkBC;
        if(amountFragment != null)
            amountFragment.commitChanges();
        disposeAmountF();
        ScanService.stopScanner(FirstFragment.this);
        ViewDataFragment.setListId(R.layout.view_list_item);
        ViewDataFragment.setDataset(DB.getProducts(), true);
        NavHostFragment.findNavController(FirstFragment.this)
                .navigate(R.id.action_FirstFragment_to_viewDataFragment);
    }

    /**
     * OK first confirms serials in an open panel. Only with the panel closed, and in
     * reference-document mode, does it offer to finish the document, and only when the document is
     * not yet checked.
     */
    void finishPos(){
        if (amountFragment != null && amountFragment.visible()) {
            amountFragment.onSerialsOk();
        } else {
            // Подтврдим выполнение документа, только если это режим опорного документа
            if (Settings.use_docs()) {
                if (!DB.getDocs().isChecked(docId)) {
                    new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.mes_finish_doc_title)).setMessage(getString(R.string.mes_finish_doc)).setPositiveButton("Да", (dialogInterface, i) -> {
                        finishDoc();
                    }).setNegativeButton("Нет", null).show();
                }
            }
        }
    }

    /**
     * Marks the document checked before leaving, so a later finishPos on it shows no prompt.
     */
    void finishDoc(){
        DB.getDocs().setChecked(docId);
        goBack();
    }

    /**
     * Reference-document mode returns to the previous screen; the other modes go to
     * SecondFragment.
     */
    void goBack(){
        if(beforeFinish()) {
            if(amountFragment != null)
                amountFragment.commitChanges();
            disposeAmountF();
            if (Settings.use_docs()) {
                NavHostFragment.findNavController(FirstFragment.this).navigateUp();
            } else {
                NavHostFragment.findNavController(FirstFragment.this).navigate(R.id.action_FirstFragment_to_SecondFragment);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ScanService.startScanner();
        // A product picked in the search screen takes precedence. Only when that result is
        // negative is a barcode from BlankFragment used, and an empty barcode opens nothing.
        long productId = ViewDataFragment.getResult();
        if (productId >= 0) {
            if(mLinkBarcode) {
                DB.getProducts().linkBarcode(productId, MainActivity.getLastBC());
            }
            initAmountF();
            amountFragment.onScan(productId);
        } else {
            String barcode = BlankFragment.getResult();
            if (!barcode.isEmpty()) {
                MainActivity.setLastBC(barcode);
                initAmountF();
                amountFragment.onScan(barcode);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops and the panel closes whenever the fragment leaves the foreground;
        // onResume restarts scanning.
        ScanService.stopScanner(FirstFragment.this);
        disposeAmountF();
    }

    @Override
    public void onScan(String bc){
        // An address barcode only changes the current storage address and opens no panel. Any
        // other barcode is stored as the last barcode and handed to the panel.
        if (Barcodes.isAddress(bc)) {
            AmountFragment.setCurrentAddress(bc);
        } else {
            MainActivity.setLastBC(bc);
            initAmountF();
            amountFragment.onScan(bc);
        }
    }

    @Override
    public void onScanError(String message) {
        Toast.makeText(getContext(), "Ошибка чтения ШК: " + message, Toast.LENGTH_LONG).show();
        MainActivity.vibrate(MainActivity.VibrateType.VT_ERROR);
    }

    @Override
    public void onUpdate() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem menuItem) {
        switch (menuItem) {
            case MAIN_MENU:
                goBack();
                break;
            case FIND:
                find(false);
                break;
            case OK:
                finishPos();
                break;
            case SYNC:
                // In reference-document mode, sync downloads templates, products and barcodes;
                // otherwise it uploads the collected documents and lines.
                if (Settings.use_docs()) {
                    Exchanger.getExchanger().startDownload(getContext(), new DataSet[]{DB.getInstance().getDataset("templ_lines"), DB.getInstance().getDataset("templ_docs"), DB.getInstance().getDataset("products"), DB.getInstance().getDataset("barcodes")});
                } else {
                    Exchanger.getExchanger().startUpload(getContext(), new DataSet[]{ DB.getExDocs(), DB.getDocLines()});
                }
                break;
            case CLEAR:
                // The confirmation text includes the last scanned barcode.
                new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Очистка данных.").setMessage("Удалить все собранные данные " + MainActivity.getLastBC() + "?").setPositiveButton("Да", (dialogInterface, i) -> clearDoc()).setNegativeButton("Нет", null).show();
                break;
        }
    }
}
