package com.solnebex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.adapter.OrderRowAdapter;
import com.solnebex.entity.ItemRowEntity;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.util.List;

/**
 * Edits the comment of the order row at the given adapter position of the order taker, as its
 * dialog 2 does: the row's comment is shown, and save stores it on the order item.
 */
public class AddCommentDialogFragment extends DialogFragment {
    private static final String TAG = AddCommentDialogFragment.class.getSimpleName();
    private static final String POSITION = "position";

    /**
     * The position goes into the arguments so that it survives re-creation of the fragment.
     */
    public static AddCommentDialogFragment newInstance(int position) {
        AddCommentDialogFragment fragment = new AddCommentDialogFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The shown row may be a merged copy, so the order's own item is looked up: the same
        // position first, else the first equal item.
        int position = getArguments().getInt(POSITION);
        final List<ItemRowEntity> orderItems = App.getSelectedOrder().getOrderItems();
        ItemRowEntity shownRow = OrderRowAdapter.getDataset().get(position);
        // The match is decided by equals, so when rows repeat, the first equal item is the one
        // edited.
        final ItemRowEntity itemRow = orderItems.get(shownRow.equals(orderItems.get(position)) ? position : orderItems.indexOf(shownRow));

        View dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.add_comment_dialog, null);
        final EditText comment = dialogView.findViewById(R.id.comment_input);
        if (Util.isSet(itemRow.getComment())) {
            comment.setText(itemRow.getComment());
            // The cursor is placed after the existing text so that typing appends to it.
            comment.setSelection(itemRow.getComment().length());
        }

        // Back and outside taps do not dismiss it; only the buttons close the dialog.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity()).setIcon(R.drawable.alert_dialog_icon).setTitle(getResources().getString(R.string.comment)).setView(dialogView).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // The text is set on the order's own item before saving, so that item keeps it
                    // even when the update throws.
                    itemRow.setComment(comment.getText().toString());
                    App.getDao().updateOrderItems(itemRow);
                    // The order rows are refreshed as the order taker does it.
                    RecyclerView orderRow = requireActivity().findViewById(R.id.order_row_layout);
                    OrderRowAdapter orderRowAdapter = (OrderRowAdapter) orderRow.getAdapter();
                    orderRowAdapter.setVisibleButtonRow(-1);
                    // The adapter's shared dataset is reset to the order's own list before the
                    // redraw.
                    OrderRowAdapter.setDataset(orderItems);
                    orderRowAdapter.notifyDataSetChanged();
                    ToastUtils.show(R.string.successful_save);
                } catch (Exception e) {
                    // The positive button has already closed the dialog, so a failed save is shown
                    // in a separate alert.
                    App.handleException(TAG, "addComment - saveButton", e);
                    FrameworkActivity.showAlertDialog(getResources().getString(R.string.houston_we_got_a_problem) + "\n" + e.getMessage(), requireActivity());
                }
            }
        }).setNegativeButton(R.string.cancel, null).create();
    }
}
