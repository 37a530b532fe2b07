/*
 * Lists unchecked documents of one of three types and lets the user open one, create one or upload
 * results. The type buttons set the static cur_type and refilter the shared Docs dataset that
 * backs the RecyclerView adapter. A new document is a round trip: addNewDoc fills NewDocFragment's
 * descriptor and navigates there, and on return onResume creates the row when NewDocFragment
 * reports a result, then opens FirstFragment. While resumed with use_docs on, a timer download
 * runs; each finished exchange copies template documents into Docs and refreshes the list.
 */
package kz.dalmelia.whmobileassistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.comm.ExchangeListener;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.whmobileassistant.adapters.DocsCursorAdapter;
import kz.dalmelia.whmobileassistant.db.DB;
import kz.dalmelia.whmobileassistant.db.Docs;
import kz.dalmelia.whmobileassistant.db.TemplDoc;

public class DocChoiceFragment extends Fragment implements MainActivity.KeyListener, MainActivity.BottomMenuListener, ExchangeListener {
    RecyclerView rv;
    DocsCursorAdapter mAdapter;
    Docs dsDc;
    TemplDoc dsTd;
    final Button [] typeBtns= new Button[3];
    /**
     * Type picked by the three buttons: 0, 1 or 2, in the order tbInventory, tbIncomes,
     * tbOutcomes. It is static, so it survives recreation of the fragment. It also indexes
     * typeBtns, so it must stay in the range 0 to 2.
     */
    static int cur_type;

    void back(){
       NavHostFragment.findNavController(DocChoiceFragment.this).
                navigate(R.id.action_docChoiceFragment_to_SecondFragment);
    }

    /**
     * Pre-fills NewDocFragment with the next number from getLastNo for the current type, the
     * current time, two empty strings and the type. No row is written here; that happens in
     * doAddNewDoc after the user returns with a result.
     */
    void addNewDoc(){
        NewDocFragment.setDocDescr(DB.getDocs().getLastNo(cur_type), Calendar.getInstance().getTime(), "", "", cur_type);
        NavHostFragment.findNavController(DocChoiceFragment.this).
                navigate(R.id.action_docChoiceFragment_to_NewDocFragment);
    }

    /**
     * Inserts the document described by Docs.DocDescr, then passes the new id and its type to
     * FirstFragment in check mode before navigating there.
     */
    void doAddNewDoc(){
        long id;
        id = dsDc.addNewDoc();
        FirstFragment.setDocType(Docs.DocDescr.doctype);
        FirstFragment.setDocId(id);
        FirstFragment.setCheckDocMode(true);
        NavHostFragment.findNavController(DocChoiceFragment.this).
                navigate(R.id.action_docChoiceFragment_to_FirstFragment);
    }

    /**
     * Resets every button colour, highlights the current type and refilters the list to that
     * type's rows that are not checked.
     */
    void updateTypeBtns(){
        for (Button b: typeBtns){
            b.setBackgroundColor(getResources().getColor(R.color.purple_500));
        }
        typeBtns[cur_type].setBackgroundColor(getResources().getColor(R.color.teal_700));
        // This filter replaces the "checked <> 1" filter set in onViewCreated.
        dsDc.setFilter("doc_type = ? and not checked = 1",
                new String[] {String.valueOf(cur_type)});
        mAdapter.notifyDataSetChanged();
    }

    void syncData(){
        // With use_docs on, uploads the exchange datasets for documents, lines and serials,
        // limited to rows with checked = 1. Otherwise it uploads exDocs and docLines with no
        // filter set here.
        if (Settings.use_docs()){
            Exchanger.getExchanger().startUpload(getContext(),
                    new DataSet[]{
                            DB.getExDocs().setFilter("checked = 1",null),
                            DB.getExDocLines().setFilter("checked = 1",null),
                            DB.getExDocSerials().setFilter("checked = 1",null)
                    });
        } else {
            Exchanger.getExchanger().startUpload(getContext(),
                    new DataSet[]{
                            DB.getExDocs(),
                            DB.getDocLines()
                    });
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // True after NewDocFragment was confirmed. onResume runs after onViewCreated, so dsDc is
        // already assigned when doAddNewDoc uses it.
        if (NewDocFragment.getResult()){
            doAddNewDoc();
        }
        // Starts a periodic download of templates, products and barcodes while the screen is
        // visible. onPause stops it, and results arrive in onExchangeFinish.
        if (Settings.use_docs()) Exchanger.startTimerDownload(getContext(),
                new DataSet[]{
                        DB.getInstance().getDataset("templ_lines"),
                        DB.getInstance().getDataset("templ_docs"),
                        DB.getInstance().getDataset("products"),
                        DB.getInstance().getDataset("barcodes")
                }, this);
    }

    @Override
    public void onPause() {
        if (Settings.use_docs()) Exchanger.stopTimerDownload();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_doc_choice, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity.getInstance().setKeyListener(this);
        if (Settings.add_docs()){
            MainActivity.getInstance().setMenuListener(this, new MainActivity.BottomMenuItem[]{
                    MainActivity.BottomMenuItem.BACK,
                    MainActivity.BottomMenuItem.FIND,
                    MainActivity.BottomMenuItem.SYNC});
        } else {
            MainActivity.getInstance().setMenuListener(this, new MainActivity.BottomMenuItem[]{
                    MainActivity.BottomMenuItem.BACK,
                    MainActivity.BottomMenuItem.SYNC});
        }
        // The SYNC item is added in both menu layouts, so it can be positioned here whatever
        // add_docs is.
        MainActivity.getInstance().setBottomMenuItemPosition(MainActivity.BottomMenuItem.SYNC, 1, true);
        dsTd= DB.getTDocs();
        dsDc= DB.getDocs();
        // Template documents are merged into Docs before the first filter is applied, so they show
        // in the list at once.
        dsDc.copyTempDocs(dsTd);
        dsDc.setFilter("checked <> 1", null);

        rv = view.findViewById(R.id.rv_doc_list);
        rv.setHasFixedSize(true);
        mAdapter = new DocsCursorAdapter(rv, dsDc, R.layout.docs_item, false);
        rv.setAdapter(mAdapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        typeBtns[0]= getActivity().findViewById(R.id.tbInventory);
        typeBtns[0].setOnClickListener((b)->{
            cur_type= 0;
            updateTypeBtns();
        });
        typeBtns[1]= getActivity().findViewById(R.id.tbIncomes);
        typeBtns[1].setOnClickListener((b)->{
            cur_type= 1;
            updateTypeBtns();
        });
        typeBtns[2]= getActivity().findViewById(R.id.tbOutcomes);
        typeBtns[2].setOnClickListener((b)-> {
            cur_type= 2;
            updateTypeBtns();
        });
        // Needs all three buttons and mAdapter, so it must come after they are assigned.
        updateTypeBtns();
        mAdapter.setOnItemEventListener(new RVCursorAdapter.ItemEventListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The clicked row's view holder item id is passed to FirstFragment as the document
                // id.
                FirstFragment.setDocId(rv.findViewHolderForAdapterPosition(position).getItemId());
                FirstFragment.setCheckDocMode(true);
                NavHostFragment.findNavController(DocChoiceFragment.this).
                        navigate(R.id.action_docChoiceFragment_to_FirstFragment);
            }

            @Override
            public void onItemLongClick(int position, View v) {

            }

            @Override
            public void onMove() {

            }

            @Override
            public void onSwiped(int position) {

            }
        });
    }

    @Override
    public void onKeyUp(int keyCode, int key) {

    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem menuItem) {
        switch (menuItem){
            case BACK:
                back();
                break;
            case FIND:
                addNewDoc();
                break;
            case SYNC:
                syncData();
                break;
        }
    }

    @Override
    public void onExchangeFinish(String info) {
        // copyTempDocs returns true when something was copied. Only then is the list refreshed and
        // a notice shown.
        if (dsDc.copyTempDocs(dsTd)) {
            mAdapter.notifyDataSetChanged();
            MainActivity.getInstance().runOnUiThread(
                    ()-> Toast.makeText(getContext(), "Получены новые данные", Toast.LENGTH_SHORT).show()
            );
        }

    }

    @Override
    public void onExchangeError(String s) {
        // Errors are reported as a toast posted to the UI thread through the activity.
        MainActivity.getInstance().runOnUiThread(
                ()-> Toast.makeText(MainActivity.getInstance(), "Ошибка при обмене: "+s, Toast.LENGTH_SHORT).show()
        );
    }

    @Override
    public void onExchangeStart() {

    }

    @Override
    public void onExchangeLogMessage(String s) {

    }
}
