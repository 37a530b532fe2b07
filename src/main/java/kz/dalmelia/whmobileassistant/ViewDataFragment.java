/*
 * Shows a product list from a shared static DataSet in a RecyclerView. The user can filter it by
 * typing, jump to a product by scanning its barcode, and in selection mode pick one row whose id
 * is handed back to the caller. Callers must call setDataset and setListId before the view is
 * created, because onViewCreated reads both at once. After navigating up, the caller reads the
 * picked id once through getResult. The scanner runs between onResume and onPause and is also
 * stopped on back or on selection; the bottom menu's BACK and SEARCH arrive through onMenuClick.
 */
package kz.dalmelia.whmobileassistant;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import kz.dalmelia.whmobileassistant.db.DB;

public class ViewDataFragment extends Fragment
		implements ScanService.ScanListener, MainActivity.BottomMenuListener, MainActivity.KeyListener {

	/**
	 * Static so a caller can set it before this fragment exists; every instance shares it, along
	 * with selectionMode and listId.
	 */
	private static DataSet dataset;
	private static boolean selectionMode;
	private static int listId;
	/**
	 * A value of -1 means nothing was picked. It is set by a row click in selection mode and
	 * cleared by getResult and by onViewCreated.
	 */
	private static long result = -1L;
	DocListCursorAdapter mAdapter;
	EditText edSearch;
	InputMethodManager imm;
	ImageButton btnSearch;
	private RecyclerView rv;
	ScanService scanner;
	private boolean scannerStarted = false;
	WrapContentLinearLayoutManager llm;

	static void setListId(int listId) {
		ViewDataFragment.listId = listId;
	}

	static void setDataset(DataSet dataset, boolean selectionMode) {
		ViewDataFragment.dataset = dataset;
		ViewDataFragment.selectionMode = selectionMode;
	}

	/**
	 * Hands out the picked id only once and then resets it, so after picking id 42 the first call
	 * returns 42 and the next returns -1.
	 */
	static long getResult() {
		long res = result;
		result = -1L;
		return res;
	}

	/**
	 * When on, focuses the field and selects its text so that new typing replaces the old query,
	 * then asks for the soft keyboard. imm must already be assigned, which onViewCreated does
	 * before its first call here.
	 */
	public void setSearchOn(boolean on) {
		if (on) {
			btnSearch.setVisibility(View.VISIBLE);
			edSearch.setVisibility(View.VISIBLE);
			edSearch.requestFocus();
			edSearch.selectAll();
			imm.showSoftInput(edSearch, InputMethodManager.SHOW_IMPLICIT);
		} else {
			edSearch.setVisibility(View.GONE);
			btnSearch.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on every keystroke through the TextWatcher. An empty string clears the filter;
	 * otherwise the same substring pattern is bound three times, so "12" matches any row whose
	 * name, barcode or code contains "12".
	 */
	void doSearch(String s) {
		if (s.isEmpty()) {
			dataset.setFilter("", null);
		} else {
			String filter = "p.name like ? or p.barcode like ? or p.code like ?";
			String[] filterValues = new String[] {"%" + s + "%", "%" + s + "%", "%" + s + "%"};
			dataset.setFilter(filter, filterValues);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Stops the scanner first so that scans are no longer delivered to this fragment once it has
	 * left.
	 */
	void back() {
		ScanService.stopScanner(this);
		NavHostFragment.findNavController(ViewDataFragment.this)
				.navigate(R.id.action_viewDataFragment_to_SecondFragment);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only BACK and SEARCH are offered in the bottom menu while this list is shown.
		MainActivity.setMenuListener(this, new MainActivity.BottomMenuItem[] {MainActivity.BottomMenuItem.BACK, MainActivity.BottomMenuItem.SEARCH});
		MainActivity.setKeyListener(this);

		rv = view.findViewById(R.id.rv_view_list);
		rv.setHasFixedSize(true);

		ScanService.setListener(this, MainActivity.getInstance());

		// Clears any filter left on the shared dataset by an earlier visit, so the list starts
		// unfiltered.
		dataset.setFilter("", null);
		mAdapter = new DocListCursorAdapter(rv, dataset, listId, false);
		rv.setAdapter(mAdapter);
		mAdapter.swapCursor(dataset);
		mAdapter.setOnItemEventListener(new RVCursorAdapter.ItemEventListener(){
			@Override
			public void onItemClick(int position, View view) {
				// Outside selection mode a click does nothing. Inside it, the row id is stored,
				// the scanner and keyboard are shut, and navigation goes up so the caller can read
				// getResult.
				if (ViewDataFragment.selectionMode) {
					result = rv.findViewHolderForAdapterPosition(position).getItemId();
					ScanService.stopScanner(ViewDataFragment.this);
					imm.hideSoftInputFromWindow(edSearch.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
					NavHostFragment.findNavController(ViewDataFragment.this).navigateUp();
				}
			}

			@Override
			public void onItemLongClick(int position, View view) {
			}

			@Override
			public void onMove() {
			}

			@Override
			public void onSwiped(int position) {
			}
		});

		rv.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
		mAdapter.notifyDataSetChanged();

		edSearch = getView().findViewById(R.id.et_search);
		edSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doSearch(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnSearch = getView().findViewById(R.id.btn_search);
		btnSearch.setOnClickListener((v) -> {
			doSearch(edSearch.getText().toString());
			setSearchOn(false);
			imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
		});

		// Assigned here, before setSearchOn below needs it; the search button's listener reads it
		// only when clicked.
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Selection mode opens with the search field visible and the keyboard up; otherwise search
		// stays hidden until the SEARCH menu item is used.
		setSearchOn(selectionMode);
		result = -1L;
		getActivity().setTitle("Справочник товаров");

		CommonUtils.setInterfaceDim(getActivity(), Settings.interfaceDim());
	}

	@Override
	public void onScan(String barcode) {
		// The second argument, from Settings, chooses whether the barcode table is consulted. When
		// nothing is found the scan is ignored; otherwise the row is marked for animation and
		// scrolled into view.
		Record rec = DB.getProducts().findByBarcode(barcode, Settings.use_barcode_table());
		if (!rec.isEmpty()) {
			mAdapter.setAnimatedId(rec.getLong("_id"));
			rv.scrollToPosition(mAdapter.getPosition(rec.getLong("_id")));
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScanError(String errorMessage) {
	}

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState
	) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_view_data, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		ScanService.startScanner();
	}

	@Override
	public void onPause() {
		super.onPause();
		ScanService.stopScanner(this);
	}

	@Override
	public void onMenuClick(MainActivity.BottomMenuItem item) {
		switch (item) {
			case BACK:
				back();
				break;
			case SEARCH:
				setSearchOn(true);
				edSearch.requestFocus();
				edSearch.selectAll();
				imm.showSoftInput(edSearch, InputMethodManager.SHOW_IMPLICIT);
				break;
		}
	}

	@Override
	public void onKeyUp(int keyCode, int digit) {}

	class WrapRecycleView extends RecyclerView {
		public WrapRecycleView(@NonNull Context context) {
			super(context);
		}
	}

	/**
	 * A layout manager that logs and swallows an IndexOutOfBoundsException during layout. On any
	 * exception while scrolling it logs, leaves the screen through back(), and reports 0 pixels
	 * scrolled. Predictive item animations are turned off.
	 */
	class WrapContentLinearLayoutManager extends LinearLayoutManager {
		public WrapContentLinearLayoutManager(Context context) {
			super(context);
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			try {
				super.onLayoutChildren(recycler, state);
			} catch (IndexOutOfBoundsException e) {
				Log.e("TAG", "meet a IOOBE in RecyclerView");
			}
		}

		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
			try {
				return super.scrollVerticallyBy(dy, recycler, state);
			} catch (Exception e) {
				Log.e("SCR", "scroll eroro");
				back();
				return 0;
			}
		}

		@Override
		public boolean supportsPredictiveItemAnimations() {
			return false;
		}
	}
}
