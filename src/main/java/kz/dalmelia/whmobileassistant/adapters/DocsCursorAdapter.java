/*
 * Binds document header rows to item views inflated from the adapter's listId: number with its
 * check state, type title, date, line count, comment and customer. Any view missing from the
 * layout is skipped. Each holder registers itself as its row's click and long-click listener, so
 * row taps go to the holder.
 */
package kz.dalmelia.whmobileassistant.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.RVViewHolder;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.IMovableData;
import kz.dalmelia.whmobileassistant.R;
import kz.dalmelia.whmobileassistant.db.DB;

public class DocsCursorAdapter extends RVCursorAdapter<DocsCursorAdapter.DocsViewHolder> {

	public DocsCursorAdapter(RecyclerView rv, DataSet dataset, int layoutId, boolean wmode) {
		super(rv, dataset, layoutId, wmode);
	}

	@NonNull
	@Override
	public DocsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(listId, parent, false);
		return new DocsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DocsViewHolder holder, IMovableData data) {
		if (holder.tvNo != null) {
			// The number is shown on a CheckBox whose checked state comes from the "checked"
			// column, which defaults to false when the column is absent.
			holder.tvNo.setText("№" + data.getString("doc_no", ""));
			holder.tvNo.setChecked(data.getBoolean("checked", false));
		}
		if (holder.tvType != null) {
			// The stored doc_type int is turned into a display title by DB.getDoctypeTitle.
			holder.tvType.setText(DB.getDoctypeTitle(data.getInt("doc_type")));
		}
		if (holder.tvDate != null) {
			holder.tvDate.setText(data.getDate("doc_date"));
		}
		if (holder.tvLines != null) {
			holder.tvLines.setText(data.getString("doc_lines", ""));
		}
		if (holder.tvComment != null) {
			holder.tvComment.setText(data.getString("comment", ""));
		}
		if (holder.tvCustomer != null) {
			holder.tvCustomer.setText(data.getString("customer", ""));
		}
	}

	class DocsViewHolder extends RVViewHolder {
		final CheckBox tvNo;
		final TextView tvType;
		final TextView tvDate;
		final TextView tvLines;
		final TextView tvComment;
		final TextView tvCustomer;

		DocsViewHolder(View v) {
			super(v, DocsCursorAdapter.this);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			tvNo = v.findViewById(R.id.tv_no);
			tvType = v.findViewById(R.id.tv_type);
			tvDate = v.findViewById(R.id.tv_date);
			tvLines = v.findViewById(R.id.tv_lines);
			tvComment = v.findViewById(R.id.tv_comment);
			tvCustomer = v.findViewById(R.id.tv_customer);
		}
	}
}
