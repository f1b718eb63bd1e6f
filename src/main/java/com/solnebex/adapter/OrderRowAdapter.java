/*
 * Fills the rows of an order list in a RecyclerView, one ItemRowEntity per row, and passes row
 * clicks and edits on to listeners supplied from outside. The dataset and the click and editor
 * listeners are static, so every OrderRowAdapter instance and every ViewHolder share them. The
 * payment-view flag, the row whose button bar is open, the discount-marked positions and the
 * service charge price belong to one instance. onBindViewHolder reads all of these each time a row
 * is bound, so a change made through a setter shows up the next time that row is bound.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.R;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;
import com.solnebex.interfaces.OnItemClickListener;
import com.solnebex.util.PriceFormatter;
import com.solnebex.util.Util;

import java.util.ArrayList;
import java.util.List;

public class OrderRowAdapter
        extends RecyclerView.Adapter<OrderRowAdapter.ViewHolder> {

    /**
     * Read by position in onBindViewHolder; a null list gives zero rows through getItemCount.
     */
    private static List<ItemRowEntity> mDataset;
    private static TextView.OnEditorActionListener mOnEditorActionListener;
    private static OnItemClickListener mItemNameOnClickListener;
    private Context mContext;

    private static OnItemClickListener mButtonMinusOnClickListener;
    private static OnItemClickListener mButtonPlusOnClickListener;
    private static OnItemClickListener mButtonCommentOnClickListener;

    /**
     * The default of -1 matches no position, so no button bar is open until setVisibleButtonRow
     * picks a row.
     */
    private boolean mCommentButtonVisible = true;
    private int mVisibleButtonRow = -1;
    /**
     * Holds positions, not item ids. Callers edit it directly through its getter. Every bind first
     * resets the row to white, so a recycled row does not keep the red from the row it showed
     * before.
     */
    private List<Integer> mItemDiscountSelectedArrayButtonRow = new ArrayList<>();
    private boolean mPaymentView;
    private Double mAutoServiceChargePrice;

    /**
     * Tag prefixes: a bound field carries e.g. "price:4" or "quantity:4", naming both the field
     * and the row.
     */
    public static final String PRICE_TAG = "price";
    public static final String QUANTITY_TAG = "quantity";

    public void setItemNameOnClickListener(OnItemClickListener itemOnClickListener) {
        OrderRowAdapter.mItemNameOnClickListener = itemOnClickListener;
    }

    public void setButtonMinusOnClickListener(OnItemClickListener buttonMinusOnClickListener) {
        OrderRowAdapter.mButtonMinusOnClickListener = buttonMinusOnClickListener;
    }

    public void setButtonPlusOnClickListener(OnItemClickListener buttonPlusOnClickListener) {
        OrderRowAdapter.mButtonPlusOnClickListener = buttonPlusOnClickListener;
    }

    public void setButtonCommentOnClickListener(OnItemClickListener buttonCommentOnClickListener) {
        OrderRowAdapter.mButtonCommentOnClickListener = buttonCommentOnClickListener;
    }

    public OrderRowAdapter(Context context) {
        mContext = context;
    }

    /**
     * Static, so it replaces the editor listener for every adapter instance. It reaches only
     * fields bound after this call.
     */
    public static void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        OrderRowAdapter.mOnEditorActionListener = onEditorActionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_row_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ItemRowEntity itemOrder = mDataset.get(position);

        // item adatok
        holder.itemName.setText(itemOrder.getItem().getName());
        Double itemPrice = null;

        // szabadaras eseten az egysegar az ar es a mennyiseg hanyadosa
        if (itemOrder.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SZABADARAS.getId()) {
            itemPrice = itemOrder.getPrice();
            // Example: price 1500 and quantity 3 give a unit price of 500. If price or quantity is
            // null, or quantity is not above zero, the total price itself is shown.
            if (itemOrder.getPrice() != null
                    && itemOrder.getQuantity() != null
                    && itemOrder.getQuantity() > 0) {
                itemPrice = itemOrder.getPrice() / itemOrder.getQuantity();
            }
            holder.itemPrice.setText(String.valueOf(PriceFormatter.getIntegerPrice(itemPrice)));
        } else if (itemOrder.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
            // MERLEGES rows show the item's priceOut with two decimals. This is the only branch
            // that keeps fractions.
            itemPrice = itemOrder.getItem().getPriceOut();
            holder.itemPrice.setText(String.valueOf(PriceFormatter.getTwoFractionPrice(itemPrice)));
        } else if (itemOrder.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
            itemPrice = itemOrder.getItem().getPriceOut();
            holder.itemPrice.setText(String.valueOf(PriceFormatter.getIntegerPrice(itemPrice)));
        } else {
            // Other quantity types use the row's getItemPrice, not getItem().getPriceOut() as the
            // two branches above do.
            itemPrice = itemOrder.getItemPrice();
            holder.itemPrice.setText(String.valueOf(PriceFormatter.getIntegerPrice(itemPrice)));
        }

        // servicecharge % vagy currency
        if (mPaymentView
                && itemOrder.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
            holder.itemPriceCurrency.setText("%");
            // In the payment view a service charge row shows the value from
            // setAutoServiceChargePrice next to a % sign, instead of the row's own price.
            holder.price.setText(String.valueOf(PriceFormatter.getIntegerPrice(mAutoServiceChargePrice)));
        } else {
            holder.itemPriceCurrency.setText(holder.currency);
            holder.price.setText(String.valueOf(PriceFormatter.getIntegerPrice(itemOrder.getPrice())));
        }

        // The tag is rewritten on every bind because a recycled holder may now show a different
        // position.
        holder.price.setTag(PRICE_TAG + ":" + position);
        // szabadaras elem eseten atirhato az ar
        if (!mPaymentView
                && itemOrder.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.SZABADARAS.getId()) {
            // Editable only outside the payment view. IME_ACTION_DONE makes the keyboard's action
            // key report DONE to the shared editor listener.
            holder.price.setEnabled(true);
            holder.price.setImeOptions(EditorInfo.IME_ACTION_DONE);
            holder.price.setOnEditorActionListener(mOnEditorActionListener);

            // A zero price is blanked so the user types into an empty field rather than after a 0.
            if (holder.price.getText().toString().equals("0")) {
                holder.price.setText(null);
            }
            // ha az utolso elem akkor fokuszt kap
            if (position == getItemCount() - 1) {
                holder.price.requestFocus();
            }
        } else {
            holder.price.setEnabled(false);
            holder.price.setBackgroundColor(Color.TRANSPARENT);
        }
        // A trailing * marks rows with a positive discount, so such a row's currency label gets
        // the currency string followed by "*".
        holder.priceCurrency.setText(holder.currency
                + (itemOrder.getDiscount() > 0 ? "*" : ""));

        // INVISIBLE rather than GONE keeps the space of billingsQuantity, so the row layout does
        // not shift between rows that have billings and rows that do not.
        if (mPaymentView && itemOrder.getBillingQuantity() > 0) {
            holder.billingsQuantity.setVisibility(View.VISIBLE);
            holder.billingsQuantity.setText(itemOrder.getBillingQuantity() + "");
        } else {
            holder.billingsQuantity.setVisibility(View.INVISIBLE);
        }

        // Uses the same tag scheme as price, so the two editable fields of one row carry different
        // tags.
        holder.quantity.setTag(QUANTITY_TAG + ":" + position);
        holder.quantity.setText(itemOrder.getQuantity() + "");
        // merleges elem eseten atirhato a mennyiseg
        if (!mPaymentView
                && itemOrder.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
            // a mennyiseg atirhato
            holder.quantity.setOnEditorActionListener(mOnEditorActionListener);
            holder.quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
            holder.quantity.setEnabled(true);

            // As with price, a 0 is cleared from an editable MERLEGES quantity.
            if (holder.quantity.getText().toString().equals("0")) {
                holder.quantity.setText(null);
            }

            // ha az utolso elem akkor fokuszt kap
            if (position == getItemCount() - 1) {
                holder.quantity.requestFocus();
            }
        } else {
            // a mennyiseg nem atirhato
            holder.quantity.setEnabled(false);
            // a mennyiseg hatter atlatszova teteszi
            holder.quantity.setBackgroundColor(Color.TRANSPARENT);
        }

        // comment ha van
        if (Util.isSet(itemOrder.getComment())) {
            holder.commentRow.setVisibility(View.VISIBLE);
            holder.comment.setText(itemOrder.getComment());
        } else {
            holder.commentRow.setVisibility(View.GONE);
        }

        // comment button beallitasa
        if (mCommentButtonVisible) {
            // Set once for the whole adapter by setCommentButtonVisible, so it applies to every
            // row alike.
            holder.buttonComment.setVisibility(View.VISIBLE);
        } else {
            holder.buttonComment.setVisibility(View.GONE);
        }

        // a gombsor elrejtese
        holder.buttonRow.setVisibility(View.GONE);
        // ha az adapternek az az aktiv sora
        if (mVisibleButtonRow == position
                && itemOrder.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
            // a gombokat lathatova teszi
            holder.buttonRow.setVisibility(View.VISIBLE);
            // The bar was reset to GONE just above because holders are reused. Here, in the
            // payment view, plus is enabled only while billing quantity is above zero and minus
            // only while quantity is above zero. For example, quantity 0 with billing 2 leaves
            // only plus usable.
            if (mPaymentView) {
                holder.buttonPlus.setEnabled(itemOrder.getBillingQuantity() > 0);
                holder.buttonMinus.setEnabled(itemOrder.getQuantity() > 0);
            }
        }

        // a sor hatter szine
        holder.container.setBackgroundColor(Color.WHITE);
        // ha az adapternek az elem kedvezmenyezett
        if (mItemDiscountSelectedArrayButtonRow.contains(position) && itemOrder.getItem().getQuantityId() != QUANTITY_TYPE_ENUM.SERVICE_CHARGE.getId()) {
            // a hatter piros lesz
            holder.container.setBackgroundColor(Color.RED);
        }
    }

    @Override
    public int getItemCount() {
        // A null dataset counts as empty, so the adapter can be attached before setDataset is
        // called.
        return mDataset == null ? 0 : mDataset.size();
    }

    public static List<ItemRowEntity> getDataset() {
        return mDataset;
    }

    /**
     * The new list is shared by all instances. As usual for a RecyclerView, the adapter still has
     * to be notified before visible rows change.
     */
    public static void setDataset(List<ItemRowEntity> dataset) {
        OrderRowAdapter.mDataset = dataset;
    }

    public int getVisibleButtonRow() {
        return mVisibleButtonRow;
    }

    public void setVisibleButtonRow(int visibleButtonRow) {
        this.mVisibleButtonRow = visibleButtonRow;
    }

    /**
     * Returns the live list, so additions and removals take effect on the next bind.
     */
    public List<Integer> getItemDiscountSelectedArrayButtonRow() {
        return mItemDiscountSelectedArrayButtonRow;
    }

    public void setCommentButtonVisible(boolean commentButtonVisible) {
        this.mCommentButtonVisible = commentButtonVisible;
    }

    public void setPaymentView(boolean paymentView) {
        this.mPaymentView = paymentView;
    }

    public void setAutoServiceChargePrice(Double autoServiceChargePrice) {
        this.mAutoServiceChargePrice = autoServiceChargePrice;
    }

    /**
     * Holds one row's views. The constructor wires the click handlers once, and each handler reads
     * the static listener at click time, so a listener set after the holder exists still receives
     * clicks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        String currency;

        @BindView(R.id.container)
        TableLayout container;
        @BindView(R.id.item_name)
        TextView itemName;
        @BindView(R.id.item_price)
        TextView itemPrice;
        @BindView(R.id.item_price_currency)
        TextView itemPriceCurrency;
        @BindView(R.id.quantity)
        EditText quantity;
        @BindView(R.id.price)
        EditText price;
        @BindView(R.id.price_currency)
        TextView priceCurrency;
        @BindView(R.id.billings_quantity)
        TextView billingsQuantity;
        @BindView(R.id.comment_row)
        TableRow commentRow;
        @BindView(R.id.comment)
        TextView comment;
        @BindView(R.id.button_row)
        TableRow buttonRow;
        @BindView(R.id.button_minus)
        Button buttonMinus;
        @BindView(R.id.button_comment)
        Button buttonComment;
        @BindView(R.id.button_plus)
        Button buttonPlus;

        public ViewHolder(View v) {
            super(v);
            // Runs the generated ViewBinding, which sets the views and currency before the
            // handlers below are attached. A missing id throws here.
            ButterKnife.bind(this, v);

            // neve
            itemName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemNameOnClickListener != null) {
                        // The listener receives the whole row view, not the clicked view, together
                        // with the row's current layout position from getLayoutPosition.
                        mItemNameOnClickListener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });

            // csokkento gomb
            buttonMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mButtonMinusOnClickListener != null) {
                        mButtonMinusOnClickListener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });

            // megjegyzes gomb
            buttonComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mButtonCommentOnClickListener != null) {
                        mButtonCommentOnClickListener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });

            // noveles gomb
            buttonPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mButtonPlusOnClickListener != null) {
                        mButtonPlusOnClickListener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });

            //alapbol a comment nem lathato
            commentRow.setVisibility(View.GONE);
        }
    }
}
