/*
 * Collects a quantity for a scanned document line and writes it to the database. Every scan enters
 * through onScan(String). Address barcodes change the current cell. Weight barcodes resolve a
 * product and a weight, then go on to onScan(long). In serial mode, unknown codes become serial
 * numbers. Any other code is looked up as a document line, and in fast mode the line is created.
 * Before each new lookup, the pending amount of the previous line is committed through
 * commitChanges, so record, product, editing, operation and weightMode carry state from one call
 * to the next. updateView either shows the panel with an amount preview or hides it and opens a
 * dialog. Enter or OK then commits the amount and notifies the UpdateListener.
 */
package kz.dalmelia.whmobileassistant;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.MarkBarcode;
import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.Record;
import kz.dalmelia.whmobileassistant.adapters.SerialsCursorAdapter;
import kz.dalmelia.whmobileassistant.db.Barcodes;
import kz.dalmelia.whmobileassistant.db.DB;
import kz.dalmelia.whmobileassistant.db.DocLines;

/**
 * Acts as the hardware key listener registered with MainActivity, the Enter handler for both edit
 * fields, the focus highlighter, the swipe handler for the serial list and the DocLines product
 * callback, all at once.
 */
public class AmountFragment extends Fragment implements  MainActivity.KeyListener, View.OnKeyListener, View.OnFocusChangeListener, RVCursorAdapter.ItemEventListener, DocLines.SetProductRec {

        /**
         * Assigned in the constructor, so the static setCurrentAddress always reaches the most
         * recently constructed fragment.
         */
        static AmountFragment instance;
        /**
         * PLUS adds the entered amount to the line and MINUS subtracts it, both in the preview and
         * in plusAmount.
         */
        public enum Operation {PLUS, MINUS}
        Operation operation;
        /**
         * An empty record here means the scanned code matched no product; setProduct() relies on
         * this by copying an empty line record into it.
         */
        private Record product;
        /**
         * The document line being edited; an empty record means the lookup failed and makes
         * commitChanges and updateResultAmount do nothing.
         */
        private Record record;
        FirstFragment owner;
        /**
         * Set true after every lookup and cleared by commitChanges only when the record is
         * non-empty, so the next scan commits the previous line before replacing it.
         */
        private boolean editing = false;
        /**
         * Becomes true at the end of onViewCreated; updateView ignores calls until then because
         * the views it writes are not bound yet.
         */
        private boolean viewed;
        /**
         * Mirrors the visibility of center_frame so show and hide only touch the container when
         * its state actually changes.
         */
        private boolean visible;
        /**
         * Static, so the last scanned cell survives across scans and lines and is applied to each
         * newly found line.
         */
        static String currentAddress;
        private UpdateListener listener;
        EditText  edit ,editComment ;
        TextView tvOper;
        EditText resEdit;
        /**
         * A value of -2 turns on the comment field, see useComment.
         */
        private final int docType ;
        public interface UpdateListener {
            void onUpdate() ;
        }
        /**
         * When true, scanned codes that match no product are stored as serial numbers of the
         * current line instead of being looked up.
         */
        boolean serialMode=false;
        /**
         * Set for one scan by a weight barcode; the weight then replaces the typed amount both in
         * the preview and when the line is committed.
         */
        boolean weightMode=false;
        int weight=0;

        DataSet dsSerials;
        RecyclerView rv ;
        SerialsCursorAdapter mAdapter;

        /**
         * Stores itself in the static instance so address scans can update this fragment without
         * holding a reference to it.
         */
        AmountFragment(int docType,FirstFragment owner) {
            super();
            this.docType = docType;
            this.owner=owner;
            instance=this;
        }
        boolean useComment(){
            return (docType == -2);
        }

       public void setProduct(Record product){
            this.product=product;
        }
        public void setUpdateListener(UpdateListener listener) {this.listener = listener;}

        /**
         * Called for address barcodes: remembers the cell and shows it in a toast, then refreshes
         * the open fragment without writing the address to the database.
         */
        public static void setCurrentAddress(String address){
            currentAddress=address;
            Toast.makeText(MainActivity.getInstance(), "Ячейка:"+address, Toast.LENGTH_LONG).show();
            if (AmountFragment.instance!=null){
                AmountFragment.instance.setAddress(false); //not commit to base
            }
        }
        /**
         * For a non-empty line that is being edited, DocLines.setAddress decides which address is
         * kept, and its return value replaces currentAddress; commit is passed through to that
         * call. The barcode label then shows the cell as "@:" plus the address.
         */
        public void setAddress(boolean commit){
           if (editing && !record.isEmpty() )
                currentAddress= DB.getDocLines().setAddress(record.getInt("_id"),currentAddress,commit);
            if (getActivity()!=null){
                TextView view = getActivity().findViewById(R.id.tvr_barcode);
                if (Settings.use_addresses())
                    view.setText("@:"+currentAddress);
            }
        }

        /**
         * Needs initSerials to have run first, because it refreshes mAdapter after storing the
         * serial for the line's document and product.
         */
        public void addSerial(String SN){
            DB.getDocSerials().addSerial(SN,record.getInt("doc"),record.getInt("product"),true);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Checks the scan in a fixed order: address, then weight barcode, then serial mode, then
         * an ordinary barcode. Address scans return early after updating the view.
         */
        public boolean onScan(String result){
            boolean onlyBarcodeTable=Settings.use_barcode_table();
            weightMode=false;
            if (Settings.use_addresses() && Barcodes.isAddress(result)){
                setCurrentAddress(result);//set address
                if (record!=null) updateView(true);
                return true;
            }
            // Example: for a 13-character code "2212345012349" that starts with the weight prefix,
            // characters 2–6 give the product code "12345" and characters 7–11 give the weight
            // "01234", which is 1234. The last character is not read.
            if (Settings.use_weight_BC() && result.indexOf(Settings.weight_prefix())==0 && result.length()==13) {//weight barcode
                String bc = result.substring(2,7);
                String s_weight = result.substring(7,12);
                //search for product
                // The pending amount of the previous line is committed first, with its own product
                // and before weightMode is set.
                if (editing) commitChanges();
                product = DB.getProducts().findByBarcode(bc,onlyBarcodeTable );
                // If no product matches, the scan falls through and is handled as a serial or an
                // ordinary barcode.
                if (!product.isEmpty()) {
                    weight=Integer.parseInt(s_weight);
                    weightMode=true;
                    // weightMode is already true here, so onScan(long) looks up the line with the
                    // weight overload.
                    onScan(product.getInt("_id"));
                    return true;
                }
            }
            // A code that matches no product is added as a serial, and the line is reloaded. A
            // code that does match a product ends serial mode and is processed again, this time
            // taking the ordinary barcode branch.
            if (serialMode){//add serial here
                product=DB.getProducts().findByBarcode(result,onlyBarcodeTable);
                if (product.isEmpty()){
                    addSerial(result);
                    onScan(record.getInt("product"));//set focus here
                }
                else {
                    serialMode=false;
                    onScan(result);
                }


            }
            else{
                if (editing)
                    {
                        commitChanges();
                    }
                // For a code that is not simple, only the barcode part extracted by MarkBarcode is
                // used for the lookup and stored as the last barcode.
                MarkBarcode  bcode = new   MarkBarcode(result);
                if (!bcode.isSimple()) {
                    result=bcode.getBarcode();
                }
                // Stored so the "not found" dialogs in updateView can show the code that was
                // scanned.
                MainActivity.setLastBC(result);
                // When add_doc_lines is on, the lookup may add a missing line. This fragment is
                // passed as the SetProductRec callback.
                record = DB.getDocLines().findByBarcode(result,onlyBarcodeTable,Settings.add_doc_lines(),this);
                editing = true;
                // In fast mode, an unknown barcode creates a product and its document line at
                // once, so the scan never reaches the not-found dialogs.
                if(FirstFragment.getFastMode() && record.isEmpty()){
                    product = DB.getProducts().addFastProduct(result,onlyBarcodeTable);
                    record = DB.getDocLines().findByProduct(product.getLong("_id"),true,this);
                }
                else if (!record.isEmpty() && Settings.use_serials())    checkSerials();
                // A remembered cell is written to the new line immediately, with commit set to
                // true.
                if (Settings.use_addresses() && currentAddress!=null) setAddress(true);

            }
            updateView(true);
            return true;
        }
        /**
         * Commits any pending line first. It then loads or creates the line for the product,
         * passing the weight when the scan was a weight barcode, and shows it.
         */
        public void onScan(long product_id){
            if (editing)  {
                    commitChanges();
                }
            if (this.weightMode)
                this.record = DB.getDocLines().findByProduct(product_id,true,weight,this);
            else
                this.record = DB.getDocLines().findByProduct(product_id,true,this);
            editing = true;
            if (Settings.use_addresses() && currentAddress!=null) setAddress(true);
            updateView(true);
        }
        /**
         * Commits the serial count as the line amount, releases the hardware keys and ends serial
         * mode before hiding the panel.
         */
        public void onSerialsOk(){
            commitChanges();
            MainActivity.setKeyListener(null);
            serialMode=false;
            hide();
        }
        /**
         * On a document with comments, the first Enter in the amount field moves to the comment
         * and selects its text. The next Enter commits the amount, releases the hardware keys and
         * hides the panel.
         */
        void keyClick(){
            if (useComment() && edit.hasFocus()){
                editComment.requestFocus();
                if(editComment.getText().toString().length()>0)
                     editComment.setSelection(0,editComment.getText().toString().length());
            }
            else{
                commitChanges();
                MainActivity.setKeyListener(null);
                this.hide();
            }
        }
        /**
         * Lines with has_serial equal to 1 switch to serial entry; for other lines the serial
         * section is hidden.
         */
        void checkSerials(){
            if (record.getInt("has_serial")==1){
                 initSerials();
            }
            else {
                if (getActivity()!=null)
                    getActivity().findViewById(R.id.llSerials).setVisibility(View.GONE);
            }
        }


        /**
         * Sets operation to MINUS and then calls changeOperation(false), which flips it
         * unconditionally, so every shown line starts in PLUS mode with "+" displayed.
         */
        public void show(){
            if (!visible){
                getActivity().findViewById(R.id.center_frame).setVisibility(View.VISIBLE);
                visible=true;
            }
            Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            this.getView().startAnimation(animation);
            operation=Operation.MINUS;
            changeOperation(false);
            edit.requestFocus();
        }
        /**
         * Only hides the container; the line stays loaded and editing is unchanged.
         */
        public void hide(){
            if (visible){
                getActivity().findViewById(R.id.center_frame).setVisibility(View.GONE);
                visible=false;
            }
        }
        public boolean visible(){
            return visible;
        }
        /**
         * Removes every view from center_frame, including this fragment's own layout.
         */
        public void dispose(){
            FrameLayout container = getActivity().findViewById(R.id.center_frame);
            container.removeAllViews();
        }
        /**
         * The panel is hidden and emptied before navigating to the add-product screen.
         */
        protected void addNewProduct(){
            hide();// hide the fragment
            this.dispose();
            //open new product
            NavHostFragment.findNavController(this).navigate(R.id.action_FirstFragment_to_AddProductFragment);
        }

        /**
         * Hands over to the owning list screen; the meaning of the true argument is defined by
         * FirstFragment.find.
         */
        protected void linkBarcode(){
            owner.find(true);
        }


        /**
         * Does nothing until onViewCreated has set viewed. For an empty line, the panel is hidden
         * and one dialog is chosen. If the product is known but lines cannot be added, it reports
         * the product as missing from the document. Otherwise it offers to add a product if
         * add_products is set, offers to link the barcode if link_barcodes is set, and finally
         * just reports the barcode as not found.
         */
        protected void updateView(boolean vibrate){
            if (viewed) {
                if (record.isEmpty()) {//empty record
                    hide();
                   MainActivity.vibrate(MainActivity.VibrateType.VT_ERROR);

                    if (!product.isEmpty() && !Settings.add_doc_lines()){
                        new AlertDialog.Builder(getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Товар отсутсвует в документе!")
                                .setMessage("Товар " + product.getString("name") + " отсутствует в документе! ")
                                .setPositiveButton("ОК", (dialog, which) -> {
                                    hide();
                                })
                                .show();

                    }
                    else if (Settings.add_products()){
                        new AlertDialog.Builder(getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Штрихкод не найден!")
                                .setMessage("Добавить новый товар с штрихкодом " + MainActivity.getLastBC().trim()+"?")
                                .setPositiveButton("Да", (dialog, which) -> {
                                    this.addNewProduct();
                                })
                                .setNegativeButton("Нет", (dialog, which) -> {
                                    hide();
                                })
                                .show();
                    }
                    else if (Settings.link_barcodes()){
                        new AlertDialog.Builder(getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Штрихкод не найден!")
                                .setMessage("Назначить штрихкод к товару из списка? " + MainActivity.getLastBC().trim()+"?")
                                .setPositiveButton("Да", (dialog, which) -> {
                                    this.linkBarcode();
                                })
                                .setNegativeButton("Нет", (dialog, which) -> {
                                    hide();
                                })
                                .show();
                    }
                    else {
                        new AlertDialog.Builder(getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Штрихкод не найден!")
                                .setMessage("Штрихкод " + MainActivity.getLastBC().trim()+" не найден! ")
                                .setPositiveButton("ОК", (dialog, which) -> {
                                    hide();
                                })
                                .show();
                    }
                }
                else {
                    TextView pn = getActivity().findViewById(R.id.tvr_product_name);
                    // Names longer than 45 characters are cut to their first 45.
                    if (record.getString("name").length() > 45) pn.setText(record.getString("name").substring(0, 45));
                    else pn.setText(record.getString("name"));
                    TextView bc_view = getActivity().findViewById(R.id.tvr_barcode);
                    // With addresses in use, the barcode label shows the line's cell instead of
                    // its barcode.
                    if (Settings.use_addresses())
                        bc_view.setText("@:" + record.getString("address"));
                    else bc_view.setText(record.getString("barcode"));
                    TextView tv_unit = getActivity().findViewById(R.id.tv_unit);
                    tv_unit.setText(product.getString("unit"));
                    TextView price = getActivity().findViewById(R.id.tvr_price);
                    price.setText("Цена:" + record.getString("price"));

                    TextView tvr_amount = getActivity().findViewById(R.id.tvr_amount);

                    tvr_amount.setText(String.valueOf(Settings.floatValue(record.getInt("amount"))));

                    if (Settings.use_docs() || Settings.show_plan()){
                        // The amount turns red while it differs from the plan. It turns green when
                        // they match, and vibrates on success only if vibrate is set.
                        if (record.getInt("amount") != record.getInt("amount_plan")) {
                            tvr_amount.setBackground(getResources().getDrawable(R.color.light_red));
                        } else {
                            tvr_amount.setBackground(getResources().getDrawable(R.color.light_green));
                            if (vibrate) {
                                MainActivity.vibrate(MainActivity.VibrateType.VT_SUCCESS);
                            }
                        }
                        TextView tvr_amount_plan = getActivity().findViewById(R.id.tvr_amount_plan);
                        tvr_amount_plan.setText(String.valueOf(Settings.floatValue(record.getInt("amount_plan"))));
                    }

                    // Prefills the amount with the weight or "1" and selects the first character,
                    // so the first typed digit replaces that character.
                    if (weightMode)   edit.setText(String.valueOf(weight));
                    else  edit.setText("1");
                    edit.setSelection(0, 1);
                    edit.requestFocus();
                    getActivity().findViewById(R.id.llComment).setVisibility(this.useComment()?View.VISIBLE:View.GONE);
                    // show() resets the operation to PLUS before the preview is computed.
                    this.show();
                    updateResultAmount();
                }
            }
        }

        /**
         * With reverse false the sign always flips, as show() needs. With reverse true, which is
         * the user's toggle, it flips only when use_minus is enabled.
         */
        void changeOperation(boolean reverse){
            if (!reverse || Settings.use_minus()){
                if (operation==Operation.PLUS) operation=Operation.MINUS;
                else operation=Operation.PLUS;
                tvOper.setText(operation==Operation.PLUS? "+":"-");
            }
        }
        /**
         * Computes the new amount without saving it: the stored amount plus or minus the entered
         * factor times the product's coef. Example: stored amount 10, coef 1, typed 3 gives 13
         * with PLUS. With MINUS and typed 15, it gives 0, because the result never goes below
         * zero. In serial mode it shows the serial count instead.
         */
        protected void updateResultAmount(){
            if (!record.isEmpty()) {
                if (serialMode){
                    this.resEdit.setText(String.valueOf(DB.getDocSerials().getSNCount(record.getInt("doc"),record.getInt("product"))));
                }
                else {
                    int coef=product.getInt("coef",1);
                    // the typed amount replaces this default when it parses
                    int factor=weightMode? this.weight:1;
                    try {
                        if (Settings.use_decimals()) {
                            // A lone "." is turned into "0." with the cursor after it, so a
                            // decimal can still be typed.
                            if (String.valueOf(edit.getText()).trim().compareTo(".") == 0) {
                                edit.setText("0.");
                                edit.setSelection(2,2);
                            }
                            // With decimals on, the typed value is scaled by decCoef and rounded;
                            // for example, "2.5" with decCoef 100 gives 250.
                            factor = (int) Math.round(Double.parseDouble(String.valueOf(edit.getText()).trim()) * Settings.decCoef);
                        } else factor = Integer.parseInt(String.valueOf(edit.getText()).trim());
                    } catch (NumberFormatException e) {
                        // On unparsable input the field is reset to "1", but factor keeps its
                        // default (the weight or 1) for this preview.
                        edit.setText("1");
                        edit.setSelection(0, 1);
                    }
                    if (operation == Operation.PLUS) {
                        resEdit.setText(String.valueOf(Settings.floatValue(record.getInt("amount") + factor * coef)));
                    } else {
                        resEdit.setText(String.valueOf(Settings.floatValue(record.getInt("amount") >= factor * coef ? record.getInt("amount") - factor * coef : 0)));
                    }
                }
            }
        }



        /**
         * Does nothing for an empty line. Serial lines get their amount set to the number of
         * stored serials. Other lines add or subtract the amount times coef through plusAmount
         * using the current operation. Example: a weight of 1234 with coef 1 passes 1234.
         * Afterwards the field is set to "0", the listener is notified and editing ends; the
         * listener must already be set.
         */
        protected void commitChanges(){
            if (!record.isEmpty()) {
                if (Settings.use_serials() && record.getInt("has_serial")==1){
                    DB.getDocLines().setAmount(record.getInt("_id"),DB.getDocSerials().getSNCount(record.getInt("doc"),record.getInt("product")));
                }
                else {

                    int amount;
                    int coef=1;
                    if (product != null && !product.isEmpty())coef = product.getInt("coef",1);
                    if (weightMode) amount=weight;
                    else {
                        try {
                        if (Settings.use_decimals()){
                            // Here a lone "." commits as 1, whereas the preview turns it into
                            // "0.".
                            if (String.valueOf(edit.getText()).trim().compareTo(".")==0){
                                edit.setText("1");
                               }
                            amount = (int) Math.round(Double.parseDouble(String.valueOf(edit.getText()).trim()) * Settings.decCoef);
                        }
                        else amount = Integer.parseInt(String.valueOf(edit.getText()).trim());
                        } catch (NumberFormatException e) {
                            edit.setText("1");
                            edit.setSelection(0, 1);
                            // Unparsable input commits as an amount of 1.
                            amount=1;
                        }
                    }
                    DB.getDocLines().plusAmount(record.getInt("_id"), amount*coef, operation);
                }
                edit.setText("0");
                listener.onUpdate();
                editing = false;
            }
        }

        /**
         * Filters the serial dataset to the current line's document and product and binds it to
         * the list. Swipes go to onSwiped. The method then turns serial mode on and routes the
         * serials OK button to onSerialsOk.
         */
        void initSerials(){
            // serials initiating

            dsSerials =  DB.getDocSerials();
            dsSerials.setFilter("ds.doc =? and ds.product =?",new String[]{record.getString("doc"),record.getString("product")});
            rv = getActivity().findViewById(R.id.rv_serials);

            rv.setHasFixedSize(true);
            mAdapter =  new SerialsCursorAdapter(rv, dsSerials,R.layout.serials_item, true);
            mAdapter.setOnItemEventListener(this);
            rv.setAdapter(mAdapter);
            rv.setLayoutManager(new LinearLayoutManager(getContext()));
            serialMode=true;
            getActivity().findViewById(R.id.btn_serials_ok).setOnClickListener((e)->onSerialsOk());
        }
        void initKeyboard(EditText edit){
            // When a selection exists, the digit replaces the whole text rather than only the
            // selection; otherwise it is appended. Either way the preview is recomputed.
            View.OnClickListener listener=(e)-> {
                if (edit.getSelectionStart() != edit.getSelectionEnd())
                    edit.setText(((Button) e).getText());
                else
                    edit.setText(edit.getText().toString() + ((Button) e).getText());
                updateResultAmount();
            };
            View.OnClickListener entListener=(e)->keyClick();


            getActivity().findViewById(R.id.btn0).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn1).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn2).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn3).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn4).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn5).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn6).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn7).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn8).setOnClickListener(listener);
            getActivity().findViewById(R.id.btn9).setOnClickListener(listener);
            getActivity().findViewById(R.id.btnDot).setOnClickListener(listener);
            getActivity().findViewById(R.id.btnEnt).setOnClickListener(entListener);
            getActivity().findViewById(R.id.btnEnt1).setOnClickListener(entListener);
            // Sets the field to "0" and selects all of it, so the next digit replaces it.
            getActivity().findViewById(R.id.btnClear).setOnClickListener((e)->{
                edit.setText("0");edit.selectAll();
                updateResultAmount();});
            // Removes the last character; an empty field leaves nothing to remove.
            getActivity().findViewById(R.id.btnDel).setOnClickListener((e)->{
                String s = edit.getText().toString();
                if (s.length() > 0)
                    edit.setText(s.substring(0, s.length() - 1));
                updateResultAmount();
            });
            // Uses the user toggle path, so the sign only changes when use_minus is enabled.
            getActivity().findViewById(R.id.btnPM).setOnClickListener((e)->{
                changeOperation(true);
                updateResultAmount();
            });
        }
        /**
         * Reloads the product from the line's product id. For an empty line, product becomes that
         * empty record, so later isEmpty checks on product hold.
         */
        void setProduct(){
            if (!record.isEmpty())
               product = DB.getProducts().findRecord("_id = ?",new String[]{record.getString("product")});
            else
               product =  record;
        }
        @Override
        public void onItemClick(int position, View v) {
        }

        @Override
        public void onItemLongClick(int position, View v) {

        }

        /**
         * Deletes the swiped serial by its item id. It then reloads the line by its _id so it is
         * current, refreshes the product and redraws the list and the panel.
         */
        @Override
        public void onSwiped(int position) {
            long id =rv.findViewHolderForAdapterPosition(position).getItemId();
            DB.getDocSerials().deleteSN(id,record.getInt("doc"),record.getInt("product"));
            record = DB.getDocLines().findRecord("t._id = ?", new String[]{String.valueOf(record.getLong("_id"))});
            setProduct();
            mAdapter.notifyDataSetChanged();
            updateView(true);
        }

        @Override
        public void onMove() {

        }
        /**
         * Colours whichever of the two fields has focus differently from the one that does not.
         */
        @Override
        public void onFocusChange(View view, boolean b) {
            ((EditText) view).setBackgroundColor(b ? getResources().getColor(R.color.light_blue_A200): getResources().getColor(R.color.design_default_color_secondary));
        }
        @Override
        public void onKeyUp(int keyCode, int digit) {
                switch (keyCode) {
                    // Both 1017 and KEYCODE_MINUS flip the sign, subject to use_minus.
                    case 1017:
                        changeOperation(true);
                        break;
                    case KeyEvent.KEYCODE_MINUS:
                        changeOperation(true);
                        break;
                    default:
                        // Any other key refreshes the preview after it has changed the field.
                        updateResultAmount();
                        break;
                }
        }
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Only Enter on key release is consumed; returning false lets every other key reach the
        // field.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            keyClick();
            return true;
        }
        return false;
    }
    @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState
        ) {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_amount, container, false);
        }
        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Views are looked up in the activity rather than in this fragment's own view.
            getActivity().findViewById(R.id.btn_ok).setOnClickListener((e)->keyClick());
            resEdit = getActivity().findViewById(R.id.et_result);
            resEdit.setEnabled(false);
            edit = getActivity().findViewById(R.id.et_amount);
            edit.setShowSoftInputOnFocus(false);// hide screen keyboard
            edit.setOnKeyListener(this);
            edit.setOnFocusChangeListener(this);

            if (Settings.use_decimals()) {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // With decimals on, every amount is handled as an integer in hundredths from here
                // on, because the preview and commitChanges multiply by decCoef.
                Settings.decCoef=100;
            }
            editComment = getActivity().findViewById(R.id.et_comment);
            editComment.setShowSoftInputOnFocus(false);// hide screen keyboard
            editComment.setOnKeyListener(this);
            editComment.setOnFocusChangeListener(this);

            // Hardware key events reach onKeyUp from here until keyClick or onSerialsOk clear the
            // listener.
            MainActivity.setKeyListener(this);
            tvOper=getActivity().findViewById(R.id.operaion);
            if (!Settings.use_screen_keyboard())
                getActivity().findViewById(R.id.keyboard).setVisibility(View.GONE);
            else initKeyboard(edit);

            // Covers a line that was scanned before the view existed: its serial section is set up
            // now.
            if (record!=null && !record.isEmpty() && Settings.use_serials() )
                checkSerials();
            else
                getActivity().findViewById(R.id.llSerials).setVisibility(View.GONE);
            viewed = true;

            // A line loaded before the view existed is shown now without vibration. Otherwise
            // visible is first set true so that hide() actually hides center_frame.
            if (record!=null)   updateView(false);
            else  {
                visible = true;
                this.hide();
            }
        }

    }
