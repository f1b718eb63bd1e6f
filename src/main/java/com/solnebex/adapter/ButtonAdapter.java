/*
 * Feeds a horizontal list of buttons from one list of entities: bills or customers. Each bind
 * decides the label, tag and background from the entity's type, then attaches the same click and
 * long-click listeners to every button. Callers must call setDataset, and for customers
 * setOpenType, before the list binds. setDataset does not refresh the view by itself.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.entity.BaseCustomerEntity;
import com.solnebex.entity.BaseEntity;
import com.solnebex.entity.BillEntity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.Util;

import java.util.List;

/**
 * A row of buttons, one per entity. Guests and users (table map) are tagged
 * "<open type>@<id>[@<device id>]" and show their name and the money on their open orders, coloured
 * as the desks are. Bills (payment) are tagged "bill@<id>@<device id>"; the first one, without an
 * id, stands for the whole order and is labelled with the sum text.
 */
public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ViewHolder> {
    /**
     * Used for string resources: the currency, billings and sum labels.
     */
    private Context mContext;
    /**
     * Read on each bind and not copied, so changes to the list show only after the RecyclerView is
     * told.
     */
    private List<? extends BaseEntity> mDataset;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;
    /**
     * Prefix of each customer tag. It must be set before a customer binds, since name() is called
     * on it without a null check.
     */
    private FrameworkActivity.OPEN_TYPE mOpenType;
    /**
     * Copied into each bill that has an id, right before that bill's amount is read for its label.
     */
    private boolean mServiceChargeActive;

    public ButtonAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The button is built in code: its width wraps the label and its height fills the row.
        Button button = new Button(parent.getContext());
        button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        button.setTextColor(Color.BLACK);
        return new ViewHolder(button);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Button button = (Button) holder.itemView;
        BaseEntity entity = mDataset.get(position);
        String currency = " " + mContext.getString(R.string.currency);
        // Visibility and background are reset on every bind, because a recycled button may still
        // be hidden or coloured from an earlier entity.
        button.setVisibility(View.VISIBLE);
        button.setBackgroundResource(R.drawable.button_rounded);
        if (entity instanceof BillEntity) {
            BillEntity bill = (BillEntity) entity;
            button.setTag("bill@" + bill.getId() + "@" + bill.getDeviceId());
            // Only a bill with an id gets a numbered label. Numbering uses the adapter position,
            // so with the sum button at 0 the first real bill is number 1.
            if (Util.isSet(bill.getId())) {
                bill.setServiceChargeActive(mServiceChargeActive);
                button.setText(mContext.getString(R.string.billings) + " " + position + "\n" + PriceFormatter.getIntegerPrice(bill.getBillAmount()) + currency);
            } else {
                button.setText(mContext.getString(R.string.sum));
            }
        } else {
            // Every non-bill entity is cast to a customer; any other type would throw here.
            BaseCustomerEntity customer = (BaseCustomerEntity) entity;
            String tag = mOpenType.name() + "@" + customer.getId();
            if (customer instanceof GuestEntity) {
                // Users get a two-part tag; guests add their device id as a third part.
                tag += "@" + ((GuestEntity) customer).getDeviceId();
            }
            button.setTag(tag);
            String text = customer.getName();
            // For example, amounts [1200.0, 800.0] add up to 2000 and, having two entries, show
            // yellow. One entry shows red. A null or empty list keeps the plain background and
            // adds no amount line.
            List<Double> moneyOnList = customer.getMoneyOnList();
            if (moneyOnList != null && moneyOnList.size() > 0) {
                double moneyOn = 0;
                for (Double money : moneyOnList) {
                    moneyOn += money;
                }
                text += "\n" + PriceFormatter.getIntegerPrice(moneyOn) + currency;
                button.setBackgroundResource(moneyOnList.size() > 1 ? R.drawable.button_rounded_yellow : R.drawable.button_rounded_red);
            }
            button.setText(text);
            // The guest list holds one blank guest when there is none; it gets no button.
            if (!Util.isSet(customer.getId())) {
                button.setVisibility(View.GONE);
            }
        }
        // All buttons share these listeners, which tell the buttons apart by their tags.
        button.setOnClickListener(mOnClickListener);
        button.setOnLongClickListener(mOnLongClickListener);
    }

    @Override
    public int getItemCount() {
        // An unset list shows no buttons.
        return mDataset == null ? 0 : mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Does not notify the RecyclerView; the caller must refresh it after a new list.
     */
    public void setDataset(List<? extends BaseEntity> dataset) {
        this.mDataset = dataset;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.mOnLongClickListener = onLongClickListener;
    }

    public FrameworkActivity.OPEN_TYPE getOpenType() {
        return mOpenType;
    }

    public void setOpenType(FrameworkActivity.OPEN_TYPE openType) {
        this.mOpenType = openType;
    }

    public void setServiceChargeActive(boolean serviceChargeActive) {
        this.mServiceChargeActive = serviceChargeActive;
    }
}
