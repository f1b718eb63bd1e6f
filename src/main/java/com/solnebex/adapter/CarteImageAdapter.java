/*
 * Backs an AdapterView with a list of ItemEntity objects. Each cell shows the item's name and an
 * image button. Recycled cells are reused through a RecordHolder stored in the view tag. Every
 * image button shares one click listener. Both views carry a tag string that holds the item's id
 * and outgoing price, so that listener can tell which item was tapped without a position.
 */
package com.solnebex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnebex.R;
import com.solnebex.entity.ItemEntity;
import com.solnebex.util.ImageHandler;

import java.util.List;

public class CarteImageAdapter extends BaseAdapter {

    private View.OnClickListener mOnButtonClick;
    private int pos;

    private List<ItemEntity> itemList;

    public CarteImageAdapter(List<ItemEntity> itemList) {
        this.itemList = itemList;
    }

    public void setOnButtonClickListener(View.OnClickListener onButtonClickListener) {
        this.mOnButtonClick = onButtonClickListener;
    }

    /**
     * Caches the two child views of a cell so recycled cells skip findViewById.
     */
    static class RecordHolder {
        TextView txtTitle;
        ImageButton imageButton;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RecordHolder holder;
        if (convertView == null) {
            convertView = ((LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.image_adapter_layout, parent, false);
            holder = new RecordHolder();
            holder.txtTitle = (TextView) convertView
                    .findViewById(R.id.item_label);
            holder.imageButton = (ImageButton) convertView
                    .findViewById(R.id.item_image);
            convertView.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }

        final ItemEntity bo = itemList.get(position);

        holder.txtTitle.setText(bo.getName());
        // Builds the tag from the id and getPriceOut. For example, id 12 with price 350 gives
        // "itemText@12x350".
        String value = "itemText@" + bo.getId() + "x" + bo.getPriceOut();
        holder.txtTitle.setTag(value);
        holder.imageButton.setTag(value);
        // Any picDirty value other than null or "N" shows the bundled default drawable. Otherwise
        // the image is loaded by the name "items<id>.png", with default_image passed to the
        // loader.
        if (bo.getPicDirty() != null && !bo.getPicDirty().equals("N")) {
            holder.imageButton.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.default_image));
        } else {
            holder.imageButton
                    .setImageBitmap(ImageHandler
                            .getInstance()
                            .getImageBitmap(
                                    "items" + bo.getId() + ".png",
                                    R.drawable.default_image));
        }
        holder.imageButton.setBackgroundResource(R.drawable.photogrid_imagebutton);
        // The listener is set again on every bind, so a listener set later reaches cells as they
        // are rebound.
        holder.imageButton.setOnClickListener(mOnButtonClick);

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as zero items, so the view shows nothing instead of throwing.
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return pos;
    }

    public List<ItemEntity> getItemList() {
        return itemList;
    }
}
