/*
 * Shows what the data layer holds in its SQL store, as one of two lists: dirty entries or
 * not-dirty entries. Each button press clears the container and fills it again from
 * `dao.getSqlStoreContent`, one text view per entry. The header buttons this screen does not use
 * are hidden. The tables button opens `TableMapActivity`, and that button is hidden too when the
 * selected order was opened as a fast sell.
 */
package com.solnebex.activities.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;

import java.util.ArrayList;
import java.util.List;

public class SqlStoreViewerActivity extends FrameworkActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sql_store_viewer_layout);

        // Must run after `setContentView`, since `findViewById` only finds views in the inflated
        // layout; any listed id missing from `sql_store_viewer_layout` yields null and
        // `setVisibility` throws.
        createMenu();

        ((Button) findViewById(R.id.button_tables)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        handleButtonTablesClick();
                    }
                });
        ((Button) findViewById(R.id.button_dirty)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        loadDirty();
                    }
                });
        ((Button) findViewById(R.id.button_not_dirty)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        loadNotDirty();
                    }
                });
    }

    /**
     * Collects header button ids in a list and sets each to `GONE`, so a view stays hidden even
     * though it remains in the layout.
     */
    private void createMenu() {
        List<Integer> viewsToHide = new ArrayList<Integer>();

        viewsToHide.add(R.id.button_menu);
        viewsToHide.add(R.id.button_goods);
        viewsToHide.add(R.id.button_header_save);
        viewsToHide.add(R.id.button_pay);
        viewsToHide.add(R.id.button_pay);
        // Compares the stored open type with the enum ordinal, so this test depends on the
        // declaration order of the `OPEN_TYPE` constants; `App.getSelectedOrder()` must be
        // non-null when this screen opens.
        if (App.getSelectedOrder().getOpenType().intValue() == OPEN_TYPE.FAST_SELL.ordinal()) {
            viewsToHide.add(R.id.button_tables);
        }

        for (Integer resId : viewsToHide) {
            View view = findViewById(resId);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Passing true asks the dao for the dirty entries; `removeAllViews` first makes a repeated
     * click replace the list instead of appending to it.
     */
    private void loadDirty() {
        LinearLayout tableLayout = findViewById(R.id.sql_store_viewer_container);
        tableLayout.removeAllViews();
        List<String> res = dao.getSqlStoreContent(true);
        View textView = getTextView("----------------- DIRTY -------------------");
        tableLayout.addView(textView);

        // Every entry gets its own text view followed by a newline view as a spacer; an empty
        // result leaves only the header line.
        for (String notDirty : res) {
            View tdView = getTextView(notDirty);
            tableLayout.addView(tdView);
            View tdView1 = getTextView("\n");
            tableLayout.addView(tdView1);
        }
    }

    /**
     * Same layout as `loadDirty`, but passing false lists the entries that are not dirty.
     */
    private void loadNotDirty() {
        LinearLayout tableLayout = findViewById(R.id.sql_store_viewer_container);
        tableLayout.removeAllViews();
        List<String> res = dao.getSqlStoreContent(false);

        View textView = getTextView("---------------- NOT DIRTY -----------------");
        tableLayout.addView(textView);

        for (String notDirty : res) {
            View tdView = getTextView(notDirty);
            tableLayout.addView(tdView);
            View tdView1 = getTextView("\n");
            tableLayout.addView(tdView1);
        }
    }

    /**
     * Builds one full-width, wrap-height, left-aligned text view at size 18 (scaled pixels, the
     * `setTextSize` default unit). `TableRow.LayoutParams` extends `LinearLayout.LayoutParams`, so
     * the `LinearLayout` container accepts them.
     */
    private TextView getTextView(final String s) {

        final TableRow.LayoutParams rowParam =
                new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView rView = new TextView(this);

        rView.setLayoutParams(rowParam);
        rView.setTextSize(18);
        rView.setGravity(Gravity.LEFT);
        rView.setText(s);
        return rView;
    }

    private void handleButtonTablesClick() {
        loadTableMapActivity();
    }

    /**
     * Starts the table map on top of this activity; this one is not finished, so Back returns
     * here.
     */
    private void loadTableMapActivity() {
        startActivity(new Intent(getApplicationContext(), TableMapActivity.class));
    }
}
