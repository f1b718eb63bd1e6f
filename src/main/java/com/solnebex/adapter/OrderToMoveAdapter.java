/*
 * Lists order items in a BaseAdapter so the user can tick the ones to move and, for rows whose
 * quantity is above 1, enter an amount. Choices are not kept in the views. The checkbox state and
 * the entered amount are written back onto each ItemRowEntity through setAdapterChecked and
 * setAdapterItemToMoveCount, so they survive view recycling and can be read afterwards from
 * getItemList. A stored count of -1 or below means no amount has been saved yet, and the full
 * quantity is shown instead.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.solnebex.R;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.entity.QUANTITY_TYPE_ENUM;

import java.util.List;

public class OrderToMoveAdapter extends BaseAdapter {

    private List<ItemRowEntity> itemList;

    public OrderToMoveAdapter(List<ItemRowEntity> itemList) {
        this.itemList = itemList;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Views are recycled. Only a fresh view is inflated and gets its holder stored as its tag;
        // a reused view brings back the holder it was given earlier.
        if (view == null) {
            // inflate a new view and setup the view holder for future use
            viewHolder = new ViewHolder();
            view = ((LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.order_to_move_item_adapter_layout,
                    parent, false);

            viewHolder.checkBoxItem = (CheckBox) view.findViewById(R.id.checkbox_item);
            viewHolder.itemAmount = (EditText) view.findViewById(R.id.item_amount);

            view.setTag(viewHolder);
        } else {
            // view already defined, retrieve view holder
            viewHolder = (ViewHolder) view.getTag();
        }

        final ItemRowEntity orderItemEntity = itemList.get(position);

        // set the label for this checkbox based on our
        // list of items
        viewHolder.checkBoxItem.setTag(position + "@" + orderItemEntity.getItem().getId());
        viewHolder.checkBoxItem.setText(orderItemEntity.getItem().getName());
        // The listener is replaced before setChecked runs at the end. Restoring the checked state
        // of a recycled view therefore writes to this row's entity, not to the row the view showed
        // before.
        viewHolder.checkBoxItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                compoundButton.getTag().toString().split("@");
                // checkbox allapotanak az adapterbe kell mentenunk
                orderItemEntity.setAdapterChecked(compoundButton.isChecked());
            }
        });

        viewHolder.itemAmount.setTag(position + "@" + orderItemEntity.getItem().getId());

        // tobb darabos tetel eseten a mozgatando mennyiseg megadhato
        if (orderItemEntity.getQuantity() > 1) {
            viewHolder.itemAmount.setVisibility(View.VISIBLE);

            // MERLEGES rows show their amount but cannot edit it.
            if (orderItemEntity.getItem().getQuantityId() == QUANTITY_TYPE_ENUM.MERLEGES.getId()) {
                viewHolder.itemAmount.setEnabled(false);
            } else {
                viewHolder.itemAmount.setEnabled(true);
            }

            if (orderItemEntity.getAdapterItemToMoveCount() > -1) {
                viewHolder.itemAmount.setText(String.valueOf(orderItemEntity.getAdapterItemToMoveCount()));
            } else {
                viewHolder.itemAmount.setText(String.valueOf(orderItemEntity.getQuantity()));
            }

            // The amount is saved only when the field loses focus. An empty field leaves the
            // stored count unchanged, so the row keeps showing the full quantity or the last saved
            // value.
            viewHolder.itemAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        String value = ((EditText) view).getText().toString();
                        if (value != null && value.length() > 0) {
                            orderItemEntity.setAdapterItemToMoveCount(Integer.parseInt(value));
                        }
                    }
                }
            });
        } else {
            viewHolder.itemAmount.setVisibility(View.GONE);
        }


        // checkbox allapotanak beallitasa az adapter alapjan
        viewHolder.checkBoxItem.setChecked(orderItemEntity.isAdapterChecked());

        return view;
    }

    static class ViewHolder {
        public CheckBox checkBoxItem;
        public EditText itemAmount;
    }

    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public List<ItemRowEntity> getItemList() {
        return itemList;
    }
}
