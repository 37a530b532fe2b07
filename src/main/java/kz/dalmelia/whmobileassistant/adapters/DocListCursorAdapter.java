/*
 * Binds rows of a DataSet, such as document lines or products, to item views inflated from the
 * adapter's listId. Each view is looked up by id and filled only if the inflated layout has it, so
 * layouts that hold only some of the views can share this adapter. What the checkbox, barcode
 * field and plan amount show depends on Settings.show_plan and Settings.use_addresses.
 */
package kz.dalmelia.whmobileassistant.adapters;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.CommonUtils;
import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.RVViewHolder;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.IMovableData;
import kz.dalmelia.whmobileassistant.R;
import kz.dalmelia.whmobileassistant.Settings;

public class DocListCursorAdapter extends RVCursorAdapter<DocListCursorAdapter.DocLineViewHolder>
{
	public DocListCursorAdapter(RecyclerView rv, DataSet dataset, int layoutId, boolean wmode) {
		super(rv, dataset, layoutId, wmode);
	}

	@NonNull
	@Override
	public DocLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(listId, parent, false);
		return new DocLineViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DocLineViewHolder holder, IMovableData data) {
		if (holder.tvProductCode != null) {
			holder.tvProductCode.setText(data.getString("art", ""));
		}
		// With plan display on, a row is checked when amount equals amount_plan; for example, a
		// plan of 5 with an amount of 5 is checked, and with an amount of 3 it is not. With plan
		// display off, any amount above 0 checks the row.
		if (holder.cbProduct != null) {
			if (Settings.show_plan()) {
				holder.cbProduct.setChecked(data.getInt("amount_plan") == data.getInt("amount"));
			} else {
				holder.cbProduct.setChecked(data.getInt("amount") > 0);
			}
		}
		if (holder.tvProductName != null) {
			holder.tvProductName.setText(data.getString("name", ""));
		}
		if (holder.tvBarcode != null) {
			// The barcode slot shows the storage address instead when addresses are in use.
			if (Settings.use_addresses())
				holder.tvBarcode.setText(data.getString("address", ""));
			else
				holder.tvBarcode.setText(data.getString("barcode", ""));
		}
		if (holder.tvPrice != null) {
			holder.tvPrice.setText("Ц:" + data.getString("price", ""));
		}
		if (holder.tvAmount != null) {
			// Amounts are read as ints and passed through Settings.floatValue before being shown.
			holder.tvAmount.setText(String.valueOf(Settings.floatValue(data.getInt("amount"))));
		}
		if (holder.tvAmountPlan != null) {
			if (Settings.show_plan()) {
				holder.tvAmountPlan.setText(String.valueOf(Settings.floatValue(data.getInt("amount_plan"))));
			} else {
				holder.tvAmountPlan.setText("");
			}
		}
		if (holder.tvUnit != null) {
			holder.tvUnit.setText(data.getString("unit", ""));
		}
		if (holder.tvComment != null) {
			holder.tvComment.setText(data.getString("comment", ""));
		}
	}

	/**
	 * findViewById returns null for ids the inflated layout lacks, which is why onBindViewHolder
	 * checks each field.
	 */
	class DocLineViewHolder extends RVViewHolder {
		final CheckBox cbProduct;
		final TextView tvPrice;
		final TextView tvProductCode;
		final TextView tvProductName;
		final TextView tvBarcode;
		final TextView tvAmount;
		final TextView tvAmountPlan;
		final TextView tvUnit;
		final TextView tvComment;

		DocLineViewHolder(View v) {
			super(v, DocListCursorAdapter.this);
			cbProduct = v.findViewById(R.id.cb_product);
			tvPrice = v.findViewById(R.id.tv_price);
			tvProductCode = v.findViewById(R.id.tv_code);
			tvProductName = v.findViewById(R.id.tv_product_name);
			tvBarcode = v.findViewById(R.id.tv_barcode);
			tvAmount = v.findViewById(R.id.tv_amount);
			tvAmountPlan = v.findViewById(R.id.tv_amount_plan);
			tvUnit = v.findViewById(R.id.tv_unit);
			tvComment = v.findViewById(R.id.tv_comment);
			// tvPrice and tvAmountPlan are not in this array.
			CommonUtils.setInterfaceDim(new TextView[] {cbProduct, tvProductName, tvProductCode, tvBarcode, tvAmount, tvUnit, tvComment},
					Settings.interfaceDim());
			// Multiplies the product name's pixel text size by interfaceDim; for example, 20px at
			// 1.5 becomes 30px.
			tvProductName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(float)(tvProductName.getTextSize()*Settings.interfaceDim()));
		}
	}
}
