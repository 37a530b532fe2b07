/*
 * A RecyclerView adapter that shows document lines from a DataSet in views inflated from a layout
 * id chosen by the caller. Each holder looks up eight text views. Any view the layout lacks is
 * null and is skipped when binding, so one adapter can serve several layouts. Clicks and long
 * clicks go to a static ClickListener shared by all instances. A row whose first column equals
 * animatedId fades in when it is bound. The adapter starts with no data, and swapCursor supplies
 * it.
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

public class DocListCursorAdapter extends BaseCursorAdapter<DocListCursorAdapter.DocLineViewHolder>
{
    int listId;
    /**
     * Static, so the last setOnItemClickListener call applies to every instance; it needs to be
     * set before the first click.
     */
    private static ClickListener clickListener;
    /**
     * Left at 0 until setAnimatedId is called.
     */
    private long animatedId;

    public void setAnimatedId(long id) { this.animatedId = id; }

    class DocLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        TextView tvProductCode, tvProductName, tvAmount, tvPrice, tvBarcode, tvComment, tvUnit, tvAmountPlan;

        DocLineViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener( this );
            itemView.setOnLongClickListener(this);
            tvPrice = itemView.findViewById(R.id.tv_price);
            tvProductCode = itemView.findViewById(R.id.tv_code);
            tvProductName = itemView.findViewById(R.id.tv_product_name);
            tvBarcode = itemView.findViewById(R.id.tv_barcode);
            tvAmount = itemView.findViewById(R.id.tv_amount);
            tvAmountPlan = itemView.findViewById(R.id.tv_amount_plan);
            tvUnit = itemView.findViewById(R.id.tv_unit);
            tvComment = itemView.findViewById(R.id.tv_comment);
        }

        @Override
        public void onClick( View v )
        {
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) for a row being removed; the
            // value is passed on unchanged.
            clickListener.onItemClick( getAdapterPosition(), v );
        }

        @Override
        public boolean onLongClick(View v)
        {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            // Consumed, so no normal click follows the long press.
            return true;
        }
    }

    public DocListCursorAdapter( int listId )
    {
        super(null);
        this.listId = listId;
    }
    @Override public DocLineViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        // attachToRoot is false because RecyclerView attaches the view itself; the parent is still
        // used for layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(listId, parent, false);
        return new DocLineViewHolder( view );
    }


    @Override public void onBindViewHolder( DocLineViewHolder holder, DataSet cursor )
    {
        // A column with no value shows as an empty string.
        if (holder.tvProductCode != null) holder.tvProductCode.setText(cursor.getString("code",""));
        if (holder.tvProductName != null) holder.tvProductName.setText( cursor.getString("name",""));
        if (holder.tvBarcode != null) holder.tvBarcode.setText(cursor.getString("barcode",""));
        if (holder.tvPrice != null) holder.tvPrice.setText(cursor.getString("price",""));
        if (holder.tvAmount != null) holder.tvAmount.setText(cursor.getString("amount",""));
        if (holder.tvAmountPlan != null) holder.tvAmountPlan.setText(cursor.getString("amount_plan",""));
        if (holder.tvUnit != null) holder.tvUnit.setText(cursor.getString("unit",""));
        if (holder.tvComment != null) holder.tvComment.setText(cursor.getString("comment",""));

        // Column 0 holds the row id compared with animatedId. Each bind of that row, including a
        // rebind after scrolling, replays the fade.
        if (cursor.getLong(0) == animatedId) setAnimation(holder.itemView, 1);
    }

    private void setAnimation( View viewToAnimate, int position )
    {
        Animation anim = AnimationUtils.loadAnimation(viewToAnimate.getContext(), android.R.anim.fade_in);
        // The delay is position times 200 ms, so the fixed 1 passed above gives 200 ms.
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
        DocListCursorAdapter.clickListener = clickListener;
    }

    public interface ClickListener
    {
        void onItemClick( int position, View v );
        void onItemLongClick(int position, View v);
    }


}
