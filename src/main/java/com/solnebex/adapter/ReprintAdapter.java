/*
 * Lists OrderEntity or BillEntity items as one text line per row, each with a delete button. Rows
 * and buttons are built in code. Both the row and its button forward clicks to one static listener
 * with the adapter position, and the listener tells them apart by the clicked view.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.R;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.interfaces.OnItemClickListener;
import com.solnebex.util.PriceFormatter;

import java.util.List;

/**
 * Rows of the orders or bills whose printing failed: name, date and amount, and a delete button
 * tagged "buttonDelete". A click on the row or on the button reports the row's position; the
 * listener is static, so it is shared by every instance.
 */
public class ReprintAdapter extends RecyclerView.Adapter<ReprintAdapter.ViewHolder> {
    /**
     * Static: once set, it serves every ReprintAdapter and stays after an adapter is discarded.
     */
    private static OnItemClickListener listener;
    private Context mContext;
    /**
     * Untyped so one adapter can show either orders or bills. Each element is checked by type on
     * bind.
     */
    private List<?> mDataset;

    public ReprintAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the listener for all instances at once.
     */
    public static void setOnItemClickListener(OnItemClickListener listener) {
        ReprintAdapter.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The row fills the list's width. The text gets width 0 and weight 1, so it takes whatever
        // the delete button leaves.
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(context);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button buttonDelete = new Button(context);
        buttonDelete.setText(mContext.getString(R.string.delete));
        // Row and button share one handler, so this tag is how the listener tells a delete click
        // from a row click.
        buttonDelete.setTag("buttonDelete");
        row.addView(buttonDelete);
        return new ViewHolder(row, text, buttonDelete);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object entity = mDataset.get(position);
        String name = null;
        String createdAt = null;
        Double amount = null;
        // Only OrderEntity and BillEntity fill the three fields, each through its own getters.
        if (entity instanceof OrderEntity) {
            OrderEntity order = (OrderEntity) entity;
            name = order.getOrderName();
            createdAt = order.getCreatedAt();
            amount = order.getOrderAmount();
        } else if (entity instanceof BillEntity) {
            BillEntity bill = (BillEntity) entity;
            name = bill.getBillName();
            createdAt = bill.getCreatedAt();
            amount = bill.getBillAmount();
        }
        // Joined with three spaces, e.g. name, date and the amount with currency.
        holder.text.setText(name + "   " + createdAt + "   " + PriceFormatter.getIntegerPrice(amount) + " " + mContext.getString(R.string.currency));
    }

    @Override
    public int getItemCount() {
        // An unset list shows no rows.
        return mDataset == null ? 0 : mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;

        public ViewHolder(View v, TextView text, Button buttonDelete) {
            super(v);
            this.text = text;
            // The same handler serves the row and its button; the clicked view is passed through.
            v.setOnClickListener(this);
            buttonDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition gives the position as of the last layout pass, which matches
                // the rows on screen.
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    /**
     * Does not notify the RecyclerView; the caller must refresh it.
     */
    public void setDataset(List<?> dataset) {
        this.mDataset = dataset;
    }
}
