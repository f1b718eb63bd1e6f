/*
 * Shows a list of IP address strings in a RecyclerView. Each row has the IP text plus "test" and
 * "delete" buttons, and two adapter flags decide whether those buttons are visible. A tap on
 * either button sends the button's name ("deviceIpTest" or "deviceIpDelete") and the row's IP to
 * the click listener. A long press on the IP text sends the row's position and IP to the
 * long-click listener. setDataset only swaps the list reference and does not notify the
 * RecyclerView, so the caller has to trigger a refresh.
 */
package com.solnebex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.solnebex.R;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
    /**
     * Both listeners are static, so every adapter instance shares them, and the last setter wins.
     */
    private List<String> mDataset;
    /**
     * Both flags default to visible. They are read only when a row is bound, so a change affects
     * rows bound after it.
     */
    private boolean buttonTestVisible = true;
    private boolean buttonDeleteVisible = true;

    private static OnItemClickListener listener;
    private static OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(String viewName, String ip);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick(int position, String ip);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        DeviceListAdapter.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        DeviceListAdapter.longClickListener = longClickListener;
    }

    public DeviceListAdapter() {
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_adapter_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final String ip = mDataset.get(position);
        holder.deviceIp.setText(ip);
        holder.deviceIpTest.setVisibility(isButtonTestVisible() ? View.VISIBLE : View.GONE);
        // The delete button's visibility follows buttonDeleteVisible.
        holder.deviceIpDelete.setVisibility(buttonDeleteVisible ? View.VISIBLE : View.GONE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset == null ? 0 : mDataset.size();
    }

    /**
     * The holder is a non-static inner class so its listeners can read the adapter's current
     * mDataset.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        TextView deviceIp;
        Button deviceIpTest;
        Button deviceIpDelete;

        public ViewHolder(View v) {
            super(v);
            // The generated binding has to fill the fields before the listeners below are attached
            // to them.
            ButterKnife.bind(this, v);

            deviceIp.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        // getLayoutPosition is read when the click happens, not when the row was
                        // bound, so the reported IP follows the row's current place in the list.
                        longClickListener.onItemLongClick(getLayoutPosition(), mDataset.get(getLayoutPosition()));
                    }
                    // Returns false, so the long click is reported as not consumed.
                    return false;
                }
            });

            deviceIpTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick("deviceIpTest", mDataset.get(getLayoutPosition()));
                    }
                }
            });

            deviceIpDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick("deviceIpDelete", mDataset.get(getLayoutPosition()));
                    }
                }
            });
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getDataset() {
        return mDataset;
    }

    public void setDataset(List<String> mDataset) {
        this.mDataset = mDataset;
    }

    public void setButtonDeleteVisible(boolean buttonDeleteVisible) {
        this.buttonDeleteVisible = buttonDeleteVisible;
    }

    public boolean isButtonTestVisible() {
        return buttonTestVisible;
    }

    public void setButtonTestVisible(boolean buttonTestVisible) {
        this.buttonTestVisible = buttonTestVisible;
    }
}
