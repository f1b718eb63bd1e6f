/*
 * Shows VAT groups as RecyclerView rows, each with a name, an integer-formatted amount and a
 * currency label. Each row also has a switch label that reads togo or in_place and carries a
 * matching icon. The dataset, the click listener and the to-go flag are static, so every instance
 * and every row share them, and all rows show the same switch state. Clicks on the switch go to a
 * listener supplied from outside.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.entity.VatGroupRowEntity;
import com.solnebex.util.PriceFormatter;

import java.util.List;

public class VatGroupAdapter extends RecyclerView.Adapter<VatGroupAdapter.ViewHolder> {

    private static List<VatGroupRowEntity> mDataset;
    private static View.OnClickListener mOnClickListener;
    private static boolean mVatTogoEnable;
    private Context mContext;
    private boolean mPaymentView;

    public VatGroupAdapter(Context context){
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.vat_group_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final VatGroupRowEntity vatGroup = mDataset.get(position);

        holder.vatName.setText(vatGroup.getVatName());
        holder.vatPrice.setText(PriceFormatter.getIntegerPrice(vatGroup.getVatPrice()));
        holder.vatCurrency.setText(holder.currency);

        Drawable vatSwitcherImage = null;
        // One flag drives every row. True gives the walking icon and the togo text; false gives
        // the chair icon and the in_place text.
        if (mVatTogoEnable){
            vatSwitcherImage = App.getContext().getResources().getDrawable( R.drawable.ic_baseline_directions_walk_24 );
            holder.vatTogoSwitch.setText(R.string.togo);
        } else {
            vatSwitcherImage = App.getContext().getResources().getDrawable( R.drawable.ic_baseline_chair_24 );
            holder.vatTogoSwitch.setText(R.string.in_place);
        }

        // The icon goes on the left of the text; the three nulls leave the other sides empty.
        holder.vatTogoSwitch.setCompoundDrawablesWithIntrinsicBounds(vatSwitcherImage, null, null, null);

        // a sor hatter szine
        holder.container.setBackgroundColor(Color.WHITE);
    }

    @Override
    public int getItemCount() {
        // A null dataset counts as empty, so the list can be attached before setDataset is called.
        return mDataset == null ? 0 : mDataset.size();
    }

    public static List<VatGroupRowEntity> getDataset() {
        return mDataset;
    }

    public static void setDataset(List<VatGroupRowEntity> dataset) {
        VatGroupAdapter.mDataset = dataset;
    }

    /**
     * Must be called before holders are created. Each ViewHolder copies the current listener onto
     * its switch once, in its constructor, so a later call reaches only rows inflated afterwards.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        VatGroupAdapter.mOnClickListener = onClickListener;
    }

    public void setPaymentView(boolean paymentView){
        this.mPaymentView = paymentView;
    }

    public void setVatTogoEnable(boolean vatTogoEnable) {
        VatGroupAdapter.mVatTogoEnable = vatTogoEnable;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        String currency;
        @BindView(R.id.container)
        TableLayout container;
        @BindView(R.id.vat_togo_switch)
        TextView vatTogoSwitch;
        @BindView(R.id.vat_name)
        TextView vatName;
        @BindView(R.id.vat_price)
        TextView vatPrice;
        @BindView(R.id.vat_currency)
        TextView vatCurrency;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);

            vatTogoSwitch.setOnClickListener(mOnClickListener);
        }
    }
}
