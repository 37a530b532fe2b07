/*
 * Form for entering a new product, saved through DB.getProducts().addProduct. Six fields are kept
 * in edits in the fixed order barcode, code, name, unit, price, comment, and save reads them by
 * those indexes. Enter from the activity's key listener, or a newline typed into a field, moves
 * focus to the next field; moving past the last field saves and navigates back. The bottom menu
 * offers BACK, which leaves without saving, and SAVE. The soft keyboard follows focus through
 * onResume, onPause and the save path.
 */
package kz.dalmelia.whmobileassistant;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.List;

import kz.dalmelia.whmobileassistant.db.DB;

public class AddProductFragment extends Fragment implements MainActivity.BottomMenuListener, MainActivity.KeyListener{
    /**
     * Filled in onViewCreated; its order must match the indexes used in save and focusNext.
     */
    private List<EditText> edits;
    /**
     * Set in onViewCreated before the first showSoftKeyboard call, and used by both keyboard
     * helpers.
     */
    private InputMethodManager imm;

    private void cancel() {
        NavHostFragment.findNavController(AddProductFragment.this).navigate(R.id.action_AddProductFragment_to_FirstFragment);
    }

    private void save() {
        String barcode = edits.get(0).getText().toString();
        String code = edits.get(1).getText().toString();
        String name = edits.get(2).getText().toString();
        String unit = edits.get(3).getText().toString();
        int price = 0;
        String comment = edits.get(5).getText().toString();

        try{
            // price stays 0 when the field is not a whole number.
            price = Integer.parseInt(edits.get(4).getText().toString());
        } catch (NumberFormatException ignored) {}

        // Price is passed before unit, an order that differs from the form's field order.
        DB.getProducts().addProduct(barcode, code, name, price, unit, comment, Settings.use_barcode_table());
    }

    private void saveAndExit() {
        save();
        // The keyboard is hidden only when focus is one of the form's fields, since hiding needs
        // that view's window token.
        if (edits.contains(getActivity().getCurrentFocus()))    hideSoftKeyboard(getActivity().getCurrentFocus());
        NavHostFragment.findNavController(AddProductFragment.this).navigate(R.id.action_AddProductFragment_to_FirstFragment);
    }

    public void focusNext() {
        if (getActivity().getCurrentFocus() instanceof EditText) {
            // On the name field (index 2) focus moves to unit (3); on comment (5) the check below
            // is true and the form is saved. A focused EditText outside edits gives -1, so focus
            // goes to the barcode field.
            int next = edits.indexOf(getActivity().getCurrentFocus());
            if (next >= edits.size() - 1) {
                saveAndExit();
            } else edits.get(next + 1).requestFocus();
        }
    }

    @Override
    public void onPause() {
        if (edits.contains(getActivity().getCurrentFocus()))    {
            hideSoftKeyboard(getActivity().getCurrentFocus());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Text is reselected on return, so typing replaces the old value.
        if (edits.contains(getActivity().getCurrentFocus()))    {
            EditText edit = (EditText) getActivity().getCurrentFocus();
            edit.selectAll();
            showSoftKeyboard(edit);
        }
        super.onResume();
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
        return inflater.inflate(R.layout.fragment_add_product, container, false);
    }

    void showSoftKeyboard(View view) {
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    void hideSoftKeyboard(View view) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edits = new ArrayList<EditText>();
        edits.add(getActivity().findViewById(R.id.ed_barcode));
        edits.add(getActivity().findViewById(R.id.ed_code));
        edits.add(getActivity().findViewById(R.id.ed_name));
        edits.add(getActivity().findViewById(R.id.ed_unit));
        edits.add(getActivity().findViewById(R.id.ed_price));
        edits.add(getActivity().findViewById(R.id.ed_comment));

        // Barcode and code are both prefilled with the value from MainActivity.getLastBC().
        edits.get(0).setText(MainActivity.getLastBC());
        edits.get(1).setText(MainActivity.getLastBC());
        edits.get(3).setText("шт");
        edits.get(4).setText("0");
        edits.get(5).setText("");

        edits.get(2).setText("Введите наименование");
        // The 20-character placeholder is fully selected, so the first keystroke replaces it.
        edits.get(2).setSelection(0,20);
        edits.get(2).requestFocus();
        EditTextWatcher watcher = new EditTextWatcher();
        EditFocusChangeListener focusListener = new EditFocusChangeListener();
        // One watcher and one focus listener are shared by all six fields; both act on whichever
        // view is given to them or currently has focus.
        for(EditText edit : edits)   {
            edit.addTextChangedListener(watcher);
            edit.setOnFocusChangeListener(focusListener);
        }

        MainActivity.setMenuListener(this,
                new MainActivity.BottomMenuItem[] {MainActivity.BottomMenuItem.BACK, MainActivity.BottomMenuItem.SAVE});
        MainActivity.setKeyListener(this);
        // This must come before showSoftKeyboard below, which uses imm.
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        showSoftKeyboard(edits.get(2));
        getActivity().setTitle("Добавление товара");
    }

    @Override
    public void onMenuClick(MainActivity.BottomMenuItem item) {
        switch (item) {
            case BACK: cancel(); break;
            case SAVE: saveAndExit(); break;
        }
    }

    @Override
    public void onKeyUp(int keyCode, int digit) {
        // Only Enter is handled; digit is ignored.
        if (keyCode == KeyEvent.KEYCODE_ENTER) focusNext();
    }

    class EditFocusChangeListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View view, boolean focus) {
            EditText editText = (EditText) view;
            // Runs both when the field gains focus and when it loses it, selecting all of its text
            // each time.
            editText.setSelection(0, editText.getText().toString().length());
        }
    }

    class EditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // A trailing newline is stripped and focus moves on; for example "123\n" becomes
            // "123". The setText call runs this method again, but the new text no longer ends in a
            // newline, so it does not repeat.
            if (charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == '\n') {
                if (charSequence.length() > 1) {
                    CharSequence stripped = charSequence.subSequence(0, charSequence.length() - 1);
                    ((EditText) getActivity().getCurrentFocus()).setText(stripped);
                } else ((EditText) getActivity().getCurrentFocus()).setText("");
                focusNext();
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

}
