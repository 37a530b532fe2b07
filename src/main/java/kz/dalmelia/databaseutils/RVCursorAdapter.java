/*
 * Shows a DataSet in a RecyclerView, reading it like a cursor. onBindViewHolder and getItemId
 * first move the one shared position with moveToPosition and then read the row there. The subclass
 * binds its fields from that positioned dataset. notifyDataSetChanged reaches the registered
 * observer, which refreshes the current dataset, so swapCursor and deletions show up through the
 * same path. The row whose _id equals animatedId is highlighted when it is bound.
 */
package kz.dalmelia.databaseutils;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import kz.dalmelia.databaseutils.db.DataSet;
import kz.dalmelia.databaseutils.db.IMovableData;

/**
 * RecyclerView adapter over a DataSet: one row per record, bound by the subclass. Item ids are the
 * rows' column 0 (_id). notifyDataSetChanged queries the dataset again, so a deleted or cleared
 * row leaves the list at once. With wmode a row can be swiped away, which reaches onSwiped.
 */
public abstract class RVCursorAdapter<VH extends RVViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Click and long click arrive from RVViewHolder; onSwiped and onMove come only from the touch
     * helper, which exists only in wmode.
     */
    public interface ItemEventListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
        void onSwiped(int position);
        void onMove();
    }

    protected int listId;
    private DataSet dataSet;
    private ItemEventListener listener;
    /**
     * -1 stands for no highlighted row, as long as no record uses _id -1.
     */
    private long animatedId = -1;
    /**
     * ARGB with alpha 0x66, i.e. 102 of 255, about 40 % opaque, so the row's content shows through
     * the mark.
     */
    static final int MARK_COLOR = 0x6640C4FF;

    public RVCursorAdapter(RecyclerView rv, DataSet dataSet, int layoutId, boolean wmode) {
        this.dataSet = dataSet;
        this.listId = layoutId;
        // This has to come before registerAdapterDataObserver below, because RecyclerView.Adapter
        // throws IllegalStateException when stable ids are changed while an observer is
        // registered.
        setHasStableIds(true);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // This reads the field rather than the constructor argument, so after swapCursor
                // the new dataset is refreshed. onChanged fires for notifyDataSetChanged, not for
                // item-range notifications.
                RVCursorAdapter.this.dataSet.refresh();
            }
        });
        if (wmode) {
            // The drag flags are 0, so rows cannot be dragged; a swipe to either side counts.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    if (listener != null) listener.onMove();
                    // Returning false means the adapter never reorders rows; the listener is only
                    // told.
                    return false;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    // Nothing is removed here, and the listener has to delete the record and
                    // notify. getAdapterPosition can be NO_POSITION (-1) if the data changed after
                    // the swipe began.
                    if (listener != null) listener.onSwiped(viewHolder.getAdapterPosition());
                }
            }).attachToRecyclerView(rv);
        }
    }

    public abstract void onBindViewHolder(VH holder, IMovableData data);

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Positioning comes first because the subclass reads whichever row the dataset is on.
        dataSet.moveToPosition(position);
        onBindViewHolder(holder, dataSet);
        // Column 0 is the _id. The else branch clears the mark because holders are recycled;
        // without it, a reused view would keep the colour of the row it showed before.
        if (dataSet.getLong(0) == animatedId) {
            Animation anim = AnimationUtils.loadAnimation(holder.itemView.getContext(), android.R.anim.fade_in);
            // The fade-in waits 200 ms before it starts.
            anim.setStartOffset(200);
            holder.itemView.startAnimation(anim);
            holder.itemView.setBackgroundColor(MARK_COLOR);
        } else holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        // After swapCursor this counts the new dataset.
        return dataSet.getCount();
    }

    @Override
    public long getItemId(int position) {
        // This moves the same shared position that binding uses, so a read here and a bind must
        // not interleave.
        dataSet.moveToPosition(position);
        return dataSet.getLong(0);
    }

    public void swapCursor(DataSet dataSet) {
        // The old dataset is not closed here; the notify makes the observer refresh the new one.
        this.dataSet = dataSet;
        notifyDataSetChanged();
    }

    public void setOnItemEventListener(ItemEventListener listener) {
        this.listener = listener;
    }

    ItemEventListener getItemEventListener() {
        return listener;
    }

    /**
     * The row position of the record with this id, or -1 when the list does not hold it.
     */
    public int getPosition(long id) {
        // Ids map to row positions; an id that is absent looks up null, and the method then
        // answers -1.
        HashMap<Long, Integer> positions = dataSet.getPositionsArray();
        Integer position = positions.get(id);
        return position == null ? -1 : position;
    }

    public void setAnimatedId(long id) {
        // This takes effect at the next bind only. For example, setAnimatedId(42) followed by
        // notifyDataSetChanged redraws the row with _id 42, which fades in after 200 ms with
        // MARK_COLOR.
        this.animatedId = id;
    }
}
