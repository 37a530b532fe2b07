/*
 * Shows and edits a document header kept in the static fields of Docs.DocDescr, and reports
 * through a read-once static flag whether the user confirmed it. A caller can preload the header
 * with setDocDescr. onViewCreated copies the header into the text fields and checks the radio
 * button that matches doctype, and picking a type reloads the number from the database. doNext
 * writes the fields back and sets the flag before going up the navigation stack, doCancel clears
 * it, and getResult hands the flag to the caller and resets it.
 */
package kz.dalmelia.whmobileassistant;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Date;

import kz.dalmelia.whmobileassistant.db.DB;
import kz.dalmelia.whmobileassistant.db.Docs;

public class NewDocFragment extends Fragment  implements MainActivity.BottomMenuListener, MainActivity.KeyListener {

    /**
     * Outcome of the last visit: true only after doNext, and false after doCancel or once
     * getResult has read it. Being static, it outlives the fragment instance that set it.
     */
    private static  boolean result = false;

    /**
     * Fills the shared header before this screen opens; onViewCreated reads these values back into
     * the form.
     */
    public static void setDocDescr(String docNo, Date docDate, String customer, String comment, int doctype) {
        Docs.DocDescr.docNo = docNo;
        Docs.DocDescr.doctype = doctype;
        Docs.DocDescr.comment = comment;
        Docs.DocDescr.customer = customer;
        Docs.DocDescr.docDate = docDate;
    }

    /**
     * Read-once: after doNext, the first call returns true and every later call returns false
     * until doNext runs again.
     */
    public static boolean getResult() {
        boolean result = NewDocFragment.result;
        NewDocFragment.result = false;
        return result;
    }

    @Override
    public void onKeyUp(int code, int command) {

    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem item) {

    }

    EditText etDocno;
    EditText etDocdate;
    EditText etDocCustomer;
    EditText etDocComment;
    RadioButton rbIncome;
    RadioButton rbOutcome;
    RadioButton rbInventory;

    /**
     * Type codes follow the radio buttons: 0 inventory, 1 income, 2 outcome. With no button
     * checked, the header gets 2.
     */
    void doNext() {
        if (rbInventory.isChecked())
            Docs.DocDescr.doctype = 0;
        else if (rbIncome.isChecked())
            Docs.DocDescr.doctype = 1;
        else Docs.DocDescr.doctype = 2;

        // Only number, customer and comment are copied back; the date field is shown, but docDate
        // keeps its preset value.
        Docs.DocDescr.docNo =  etDocno.getText().toString();
        Docs.DocDescr.customer = this.etDocCustomer.getText().toString();
        Docs.DocDescr.comment = this.etDocComment.getText().toString();
        // Set before navigateUp, so any getResult call from then on sees true.
        result = true;
        NavHostFragment.findNavController(NewDocFragment.this).navigateUp();
    }

    void doCancel() {
        result = false;
        NavHostFragment.findNavController(NewDocFragment.this).navigateUp();
    }

    /**
     * Runs when any of the three type buttons is clicked, and falls back to 0 when none is
     * checked. The number field is overwritten with the database's last number for the new type,
     * discarding whatever was typed.
     */
    void onDocTypeChange() {
        if (rbIncome.isChecked())
            Docs.DocDescr.doctype = 1;
        else if (rbOutcome.isChecked())
            Docs.DocDescr.doctype = 2;
        else Docs.DocDescr.doctype = 0;
        etDocno.setText(DB.getDocs().getLastNo(Docs.DocDescr.doctype));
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
        return inflater.inflate(R.layout.fragment_new_doc, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Takes over the activity's key and bottom-menu callbacks with an empty item list; both
        // handlers here are empty, so keys and menu clicks do nothing on this screen.
        MainActivity.setKeyListener(this);
        MainActivity.setMenuListener(this, new MainActivity.BottomMenuItem[0]);

        Button btnNext = view.findViewById(R.id.btn_doc_next);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNext();
            }
        });

        Button btnCancel = view.findViewById(R.id.btn_doc_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        etDocno = view.findViewById(R.id.et_doc_no);
        // docDate must be non-null here because the date formatter is given it.
        etDocno.setText(Docs.DocDescr.docNo);
        etDocdate = view.findViewById(R.id.et_doc_date);
        etDocdate.setText(DateFormat.format("d MMMM yyyy", Docs.DocDescr.docDate));
        this.etDocCustomer = view.findViewById(R.id.et_doc_customer);
        this.etDocCustomer.setText(Docs.DocDescr.customer);
        this.etDocComment = view.findViewById(R.id.et_doc_comment);
        this.etDocComment.setText(Docs.DocDescr.comment);
        this.rbIncome = view.findViewById(R.id.rb_income);
        this.rbIncome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDocTypeChange();
            }
        });
            // At most one button is checked from the stored doctype; a code outside 0 to 2 leaves
            // all three unchecked.
            if (Docs.DocDescr.doctype == 1)
                this.rbIncome.setChecked(true);
        this.rbOutcome = view.findViewById(R.id.rb_outcome);
        this.rbOutcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDocTypeChange();
            }
        });
        if (Docs.DocDescr.doctype == 2)
            this.rbOutcome.setChecked(true);
        this.rbInventory = view.findViewById(R.id.rb_inventory);
        this.rbInventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDocTypeChange();
            }
        });
        if (Docs.DocDescr.doctype == 0)
            this.rbInventory.setChecked(true);
    }
}
