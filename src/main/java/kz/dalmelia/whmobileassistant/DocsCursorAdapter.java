/*
 * A RecyclerView adapter that shows document headers from a DataSet in views inflated from a
 * layout id given by the caller. Text views the layout lacks are null and are skipped. The
 * document type number is turned into a title by DB. Clicks go to a static ClickListener shared by
 * every instance. A row whose first column matches animatedId fades in on bind.
 */
package kz.dalmelia.whmobileassistant;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kz.dalmelia.databaseutils.BaseCursorAdapter;
import kz.dalmelia.databaseutils.DataSet;

public class DocsCursorAdapter extends BaseCursorAdapter<DocsCursorAdapter.DocsViewHolder>
{
    int listId;
    /**
     * Static, so a listener set through any instance serves all instances.
     */
    private static ClickListener clickListener;
    private long animatedId;

    public void setAnimatedId(long id) { this.animatedId = id; }

    class DocsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        TextView tvNo, tvType, tvDate, tvLines, tvComment;

        DocsViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener( this );
            itemView.setOnLongClickListener(this);
            tvNo = itemView.findViewById(R.id.tv_no);
            tvType = itemView.findViewById(R.id.tv_type);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvLines = itemView.findViewById(R.id.tv_lines);
            tvComment = itemView.findViewById(R.id.tv_comment);
        }

        @Override
        public void onClick( View v )
        {
            // Passes the holder's current adapter position, which can be -1 while the row is being
            // removed.
            clickListener.onItemClick( getAdapterPosition(), v );
        }

        @Override
        public boolean onLongClick(View v)
        {
            // Consumed, so onItemClick does not follow onItemLongClick.
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    public DocsCursorAdapter( int listId )
    {
        super(null);
        this.listId = listId;
    }
    @Override public DocsViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(listId, parent, false);
        return new DocsViewHolder( view );
    }


    @Override public void onBindViewHolder( DocsViewHolder holder, DataSet cursor )
    {
        // For example, a doc_no of 15 is shown as "№15"; a missing number shows only "№".
        if (holder.tvNo != null) holder.tvNo.setText("№" + cursor.getString("doc_no",""));
        // The doc_type integer is mapped to display text by DB.getDoctypeTitle.
        if (holder.tvType != null) holder.tvType.setText(DB.getDoctypeTitle(cursor.getInt("doc_type")));
        if (holder.tvDate != null) holder.tvDate.setText(cursor.getDate("doc_date"));
        if (holder.tvLines != null) holder.tvLines.setText(cursor.getString("doc_lines",""));
        if (holder.tvComment != null) holder.tvComment.setText(cursor.getString("comment",""));
        // Column 0 holds the row id. The matching row fades in after a 200 ms delay each time it
        // is bound.
        if (cursor.getLong(0) == animatedId) setAnimation(holder.itemView, 1);
    }

    private void setAnimation( View viewToAnimate, int position )
    {
        Animation anim = AnimationUtils.loadAnimation(viewToAnimate.getContext(), android.R.anim.fade_in);
        anim.setStartOffset((position) * 200);
        viewToAnimate.startAnimation(anim);
    }

    @Override
    public void swapCursor(DataSet newCursor)
    {
        super.swapCursor(newCursor);
    }

    public void setOnItemClickListener( ClickListener clickListener )
    {
        // Replaces the listener for all adapters of this class, not just this one.
        DocsCursorAdapter.clickListener = clickListener;
    }

    public  interface ClickListener
    {
        void onItemClick( int position, View v );
        void onItemLongClick(int position, View v);
    }


}
