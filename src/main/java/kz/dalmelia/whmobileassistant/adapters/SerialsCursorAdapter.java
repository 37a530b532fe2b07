/*
 * Lists serial numbers, one per row, each shown with an "s/n: " prefix in a single TextView
 * inflated from the adapter's listId. The row is skipped if its layout has no such view. Each
 * holder registers itself for clicks and long clicks on its whole row.
 */
package kz.dalmelia.whmobileassistant.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.RVCursorAdapter;
import kz.dalmelia.databaseutils.RVViewHolder;
import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.IMovableData;
import kz.dalmelia.whmobileassistant.R;

public class SerialsCursorAdapter extends RVCursorAdapter<SerialsCursorAdapter.SerialsViewHolder> {

	public SerialsCursorAdapter(RecyclerView rv, DataSet dataset, int layoutId, boolean wmode) {
		super(rv, dataset, layoutId, wmode);
	}

	@NonNull
	@Override
	public SerialsCursorAdapter.SerialsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(listId, parent, false);
		return new SerialsCursorAdapter.SerialsViewHolder(view);
	}

	@Override
	public void onBindViewHolder(SerialsCursorAdapter.SerialsViewHolder holder, IMovableData data) {
		if (holder.tvSerial!= null) {
			holder.tvSerial.setText("s/n: " + data.getString("serial", ""));
		}
	}

	class SerialsViewHolder extends RVViewHolder {
		final TextView tvSerial;

		SerialsViewHolder(View v) {
			super(v, SerialsCursorAdapter.this);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			tvSerial = v.findViewById(R.id.tv_serial);
		}
	}
}
