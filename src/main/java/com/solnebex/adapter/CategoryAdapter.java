package com.solnebex.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.entity.CategoryEntity;
import com.solnebex.interfaces.OnItemClickListener;
import com.solnebex.view.CategoryButton;

import java.util.List;

/**
 * The category row of the order taker: one CategoryButton (name and image) per category. A click on
 * the image reports the category's position in the dataset.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private List<CategoryEntity> mDataset;
    private OnItemClickListener mItemOnClickListener;

    public CategoryAdapter() {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row starts as an empty FrameLayout, and its button is added at bind time.
        return new ViewHolder(new FrameLayout(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A CategoryButton is filled only when it is built, so each bind builds a new one.
        FrameLayout container = (FrameLayout) holder.itemView;
        // Clears the previous button so a recycled row never holds two.
        container.removeAllViews();
        CategoryButton button = new CategoryButton(container.getContext(), null, mDataset.get(position), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemOnClickListener != null) {
                    // The position is read at click time, not bind time, so it follows moves made
                    // since the bind. Without a listener, clicks are dropped.
                    mItemOnClickListener.onItemClick(v, holder.getLayoutPosition());
                }
            }
        });
        // The same gap between the buttons as in the stand screen's category row.
        button.setPadding(0, 0, 30, 0);
        container.addView(button);
    }

    @Override
    public int getItemCount() {
        // No dataset yet counts as empty.
        return mDataset == null ? 0 : mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    public void setItemOnClickListener(OnItemClickListener itemOnClickListener) {
        this.mItemOnClickListener = itemOnClickListener;
    }

    public List<CategoryEntity> getDataset() {
        return mDataset;
    }

    /**
     * The list is held, not copied. After changing it, callers must notify the adapter.
     */
    public void setDataset(List<CategoryEntity> dataset) {
        this.mDataset = dataset;
    }
}
