package kz.dalmelia.databaseutils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of an RVCursorAdapter: its click and long click reach the adapter's ItemEventListener.
 */
public class RVViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private final RVCursorAdapter<?> adapter;

    public RVViewHolder(View itemView, RVCursorAdapter<?> adapter) {
        super(itemView);
        this.adapter = adapter;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (adapter.getItemEventListener() != null)
            adapter.getItemEventListener().onItemClick(getAdapterPosition(), v);
    }

    @Override
    public boolean onLongClick(View v) {
        if (adapter.getItemEventListener() != null)
            adapter.getItemEventListener().onItemLongClick(getAdapterPosition(), v);
        // Unconsumed, so the click follows the long click, as in the older adapters.
        return false;
    }
}
