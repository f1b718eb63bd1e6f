/*
 * Builds a stand, a list of items with quantities, on a tablet screen. Category buttons fill a
 * grid of items, and tapping an item adds it to the static `standItemMap` and redraws one
 * `StandRowView` per entry in `tl`. Quantities typed into the rows exist only in the views until
 * `updateStandItemMapValues` copies them into the map, so that call comes before each redraw,
 * remove, save or navigation. Saving checks that every entry has a quantity, stores the map
 * through the dao, clears it and sends the new stand id from a background thread. Ids that cannot
 * be sent are added to `App.getFailedStandId()`.
 */
package com.solnebex.activities.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.adapter.CarteImageAdapter;
import com.solnebex.entity.CategoryEntity;
import com.solnebex.entity.ItemEntity;
import com.solnebex.entity.StandItemEntity;
import com.solnebex.network.ApiHelper;
import com.solnebex.util.SchemeHelper;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;
import com.solnebex.view.CategoryButton;
import com.solnebex.view.StandRowView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandActivity extends FrameworkActivity {

    private static final String TAG = "StandActivity";

    /**
     * Static, so the entered items outlive this activity instance and are redrawn by `initViews`
     * when the screen is opened again. It is created lazily on the first item tap. `LinkedHashMap`
     * keeps rows in the order items were first added; putting an existing key again keeps its
     * position.
     */
    private static Map<Integer, StandItemEntity> standItemMap;

    @BindView(R.id.logged_user)
    TextView loggedUser;

    @BindView(R.id.button_header_save)
    Button buttonSave;

    @BindView(R.id.carte)
    GridView carteView;

    @BindView(R.id.version_id)
    TextView versionId;

    @BindView(R.id.client_name)
    TextView clientName;

    @BindView(R.id.button_tables)
    Button mButtonTables;

    @BindView(R.id.standview_row_layout)
    TableLayout tl;

    @BindView(R.id.carte_name)
    TextView carteName;

    /**
     * Replaced with a new adapter on every category load.
     */
    private CarteImageAdapter carteAdapter;

    /**
     * Cache filled by `getCategories`; it is reloaded whenever it is null or empty.
     */
    private List<CategoryEntity> categoryList;

    /**
     * One listener shared by every row's remove button; the clicked view's tag tells which item to
     * drop.
     */
    private View.OnClickListener srvButtonRemoveOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleSrvButtonRemoveClick(v);
        }
    };

    private View.OnClickListener categoryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleCategoryButtonClick(v);
        }
    };


    /**
     * `ButterKnife.bind` must come before `handleShopAir` and `initViews`, because both use the
     * bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stand_layout);
        ButterKnife.bind(this);

        handleShopAir();
        initViews();
        createMenu();
        showUserAuthWindow();
    }

    /**
     * Hides three header buttons and pins the save button to the right edge. The cast requires the
     * save button's parent to be a `RelativeLayout`; otherwise it throws `ClassCastException`.
     */
    private void createMenu() {
        List<Integer> viewsToHide = new ArrayList<Integer>();

        viewsToHide.add(R.id.button_goods);
        viewsToHide.add(R.id.button_pay);
        viewsToHide.add(R.id.button_menu);

        for (Integer resId : viewsToHide) {
            View view = findViewById(resId);
            view.setVisibility(View.GONE);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonSave.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonSave.setLayoutParams(layoutParams);

    }

    @Override
    protected void onDestroy() {
        // The drawable tree is released when the screen is destroyed.
        unbindDrawables(findViewById(R.id.stand_layout));
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initViews() {
        // Minimum screen size for 5 column view is 8.0
        if (getScreenSize() < 8.0) {
            carteView.setNumColumns(4);
        } else {
            carteView.setNumColumns(5);
        }
        // A placeholder with no list; `loadItemsOfCategory` below builds the adapter that the grid
        // actually uses.
        carteAdapter = new CarteImageAdapter(null);

        versionId.setText(getVersionName());
        clientName.setText(getClientNameForHeader());


        loggedUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(getApplicationContext(), UserLoginActivity.class);
                // The login screen's result comes back in `onActivityResult`, which refreshes the
                // shown user name.
                startActivityForResult(i, ACTIVITY_RESULT_USER_LOGIN);
            }
        });


        loggedUser.setText(getLoggedUser());

        mButtonTables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleTablesClick();

            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleButtonSave();
            }
        });

        createCategoryScroll();

        // Shows the category with the lowest id first. A failure is only logged, so the screen
        // still opens with an empty grid.
        try {
            loadItemsOfCategory(dao.getMinCategoryId());
        } catch (Exception e) {
            crashlyticsLog(TAG, "loadItemsOfCategory", e);
        }

        // Redraws entries left in the static map by an earlier visit to this screen.
        if (standItemMap != null) {
            drawStandList();
        }
    }

    /**
     * Refreshes the name for the login request whatever the result code, so a cancelled login just
     * shows the same user again.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == ACTIVITY_RESULT_USER_LOGIN) {
            refreshLoggedUser();
        }
    }

    private void refreshLoggedUser() {
        loggedUser.setText(getLoggedUser());
    }

    /**
     * Adds one `CategoryButton` per category, with 30 px of right padding as spacing; all share
     * `categoryOnClickListener`.
     */
    private void createCategoryScroll() {
        LinearLayout layout = findViewById(R.id.horizontal_layout);

        for (CategoryEntity cat : getCategories()) {
            CategoryButton button = new CategoryButton(this, null, cat, categoryOnClickListener);
            button.setPadding(0, 0, 30, 0);
            layout.addView(button);
        }
    }

    /**
     * Reads the item id from the tapped view's tag: the text after '@', cut at the first 'x'. For
     * example, tag "item@12x3" gives "12x3", then "12", so item 12. A tag without '@' throws
     * inside the try, is logged, and nothing is added.
     */
    private void handleCarteItemClick(View v) {

        try {
            String itemId = String.valueOf(v.getTag()).split("@")[1];

            String[] itemSplit = itemId.split("x");
            int pureItemId = Util.toInt(itemSplit[0]);

            addItemToStandItemMap(pureItemId);
        } catch (Exception e) {
            crashlyticsLog(TAG, "handleCarteItemClick", e);
        }
    }

    /**
     * An item already in the map keeps its entity and typed quantity; only a new item gets a fresh
     * entity with its item loaded from the dao and the device id. Typed quantities are copied from
     * the rows before `drawStandList` discards them. The new row's amount field then gets focus.
     * Any failure is rethrown wrapped, and the caller logs it.
     */
    private void addItemToStandItemMap(int itemId) throws Exception {
        try {
            // init
            if (null == standItemMap) {
                standItemMap = new LinkedHashMap<Integer, StandItemEntity>();
            }


            StandItemEntity standItemEntity = standItemMap.get(itemId);
            if (null == standItemEntity) {
                standItemEntity = new StandItemEntity();

                standItemEntity.setItemId(itemId);
                standItemEntity.setItem(dao.getItem(itemId, 1.0));
                standItemEntity.setDeviceId(App.getDeviceId_2());
            }

            standItemMap.put(itemId, standItemEntity);

            updateStandItemMapValues();
            drawStandList();

            showSoftKeyboard(itemId);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Requires `standItemMap` to be non-null, which every caller ensures. Each row is tagged
     * "tableRow@" plus the item id.
     */
    private void drawStandList() {
        // empty out prev. tablerows
        tl.removeAllViews();

        for (Map.Entry<Integer, StandItemEntity> stei : standItemMap.entrySet()) {
            StandItemEntity standItemEntity = stei.getValue();

            // construct row and set tags
            StandRowView tableRow = new StandRowView(this, null, standItemEntity, srvButtonRemoveOnClickListener);
            tableRow.setTag("tableRow@" + standItemEntity.getItemId());

            tl.addView(tableRow);
        }
    }

    /**
     * Expects a tag of the form prefix@itemId, for example "...@7", which removes item 7. Typed
     * quantities are saved first, so the remaining rows keep their values after the redraw.
     */
    private void handleSrvButtonRemoveClick(View v) {

        String[] ids = String.valueOf(v.getTag()).split("@");
        if (null != ids && ids.length > 1) {
            updateStandItemMapValues();

            String itemId = ids[1];
            standItemMap.remove(Integer.valueOf(itemId));

            drawStandList();

            hideSoftKeyboard();
        }
    }

    /**
     * Finds the row whose item id text equals `itemId`, focuses its amount field and asks the
     * keyboard to show. Item id text that is not numeric makes `Integer.valueOf` throw.
     */
    private void showSoftKeyboard(int itemId) {
        for (int i = 0; i < tl.getChildCount(); i++) {

            View view = tl.getChildAt(i);
            if (view instanceof StandRowView) {
                StandRowView srv = (StandRowView) view;
                int srvId = Integer.valueOf(srv.getSrvItemId().getText().toString());
                if (srvId == itemId) {
                    srv.getSrvItemAmount().requestFocus();


                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(srv.getSrvItemAmount(), InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    }

    /**
     * The focused view supplies the window token; with nothing focused, nothing happens.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void handleCategoryButtonClick(View v) {
        int categoryId = Util.toInt(v.getTag().toString().split("@")[1]);
        loadItemsOfCategory(categoryId);
    }

    /**
     * If no cached category has this id, `carteName` keeps its previous text. The item click
     * listener is attached to each new adapter.
     */
    private void loadItemsOfCategory(int categoryId) {
        carteAdapter = new CarteImageAdapter(getCarteList(categoryId));
        carteView.setAdapter(carteAdapter);

        // get category name
        for (CategoryEntity category : getCategories()) {
            if (category.getId() == categoryId) {
                carteName.setText(category.getName());
                break;
            }
        }

        carteAdapter.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleCarteItemClick(v);
            }
        });
    }

    /**
     * An empty result from the dao is not kept as a final answer; it is fetched again on the next
     * call.
     */
    private List<CategoryEntity> getCategories() {
        if (null == categoryList || categoryList.size() == 0) {
            categoryList = dao.loadStandCategories();
        }

        return categoryList;
    }

    private List<ItemEntity> getCarteList(int catId) {
        return dao.loadItems(catId, true);
    }

    /**
     * `saveStand` clears the map only after the dao save succeeds. A map that is still non-empty
     * afterwards therefore means the save failed, so the error dialog shows and the screen stays
     * open.
     */
    private void handleButtonSave() {
        updateStandItemMapValues();

        if (validateSave()) {
            saveStand();
            if (!standItemMap.isEmpty()) {
                showAlertDialog(getResources().getString(R.string.error_saving_stand), this);
                return;
            }
            ToastUtils.show(getResources().getString(R.string.successful_save));
            hideSoftKeyboard();
            openTableMapActivity();
        } else {
            showAlertDialog(getResources().getString(R.string.error_saving_stand), this);
        }
    }

    /**
     * Fails on a null or empty map, or on any entry without a quantity. Blank amount fields are
     * skipped when copying, so a newly added row left blank fails here.
     */
    private boolean validateSave() {
        // null check
        if (null == standItemMap || standItemMap.size() <= 0) {
            return false;
        }

        // check qty
        for (Map.Entry<Integer, StandItemEntity> set : standItemMap.entrySet()) {
            StandItemEntity standItemEntity = set.getValue();
            if (standItemEntity == null || !Util.isSet(standItemEntity.getQuantity())) {
                return false;
            }
        }

        // ok
        return true;
    }

    /**
     * The map and rows are cleared only after `dao.saveStand` returns. If the save throws, the
     * entries stay for another try and no id is sent.
     */
    private void saveStand() {
        try {
            int standId = dao.saveStand(standItemMap, getUser_2().getId(), getDeviceId_2());

            standItemMap.clear();
            tl.removeAllViews();

            sendStandId(standId);

        } catch (Exception e) {
            crashlyticsLog(TAG, "saveStand", e);
        }
    }

    /**
     * Runs on a new thread so the 60 s wait does not block the UI. Any I/O, JSON or other failure
     * is logged and the id is queued in `App.getFailedStandId()`.
     */
    private void sendStandId(final int standId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (isWifiAvaible()) {
                    ApiHelper apiHelper = new ApiHelper();
                    try {
                        // The background thread waits 60 s before sending the id. Without Wi-Fi
                        // nothing is sent and the id is queued as failed.
                        Thread.sleep(60000);
                        JSONObject jsonResponse = apiHelper.sendStandId("http://v3.api.example/" + getClientName() + "/send", standId);
                        if (null != jsonResponse) {
                            Util.toInt(jsonResponse.getString(ApiHelper.JSON_TAGS.SUCCESS.toString()));
                        }

                        Log.d(TAG, "stand sent!");
                    } catch (IOException ex) {
                        crashlyticsLog(TAG, "sendStandId", ex, false);
                        App.getFailedStandId().add(standId);
                    } catch (final JSONException ex) {
                        crashlyticsLog(TAG, "sendStandId", ex, false);
                        App.getFailedStandId().add(standId);
                    } catch (Exception ex) {
                        crashlyticsLog(TAG, "sendStandId", ex, false);
                        App.getFailedStandId().add(standId);
                    }
                } else {
                    App.getFailedStandId().add(standId);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Copies each row's amount into the map entity for that row's item id; for example, a row for
     * item 12 with "2.5" sets quantity 2.5. Blank amounts are skipped and keep the earlier value.
     * Text that is not numeric throws. Every row's id is a key in the map, because rows are drawn
     * from it.
     */
    private void updateStandItemMapValues() {
        if (tl.getChildCount() > 0) {
            for (int i = 0; i < tl.getChildCount(); i++) {
                View view = tl.getChildAt(i);

                if (view instanceof StandRowView) {
                    StandRowView srv = (StandRowView) tl.getChildAt(i);
                    String itemQty = srv.getSrvItemAmount().getText().toString();

                    if (!Util.isSet(itemQty)) continue;

                    Double qty = Double.valueOf(itemQty);
                    int srvItemId = Integer.valueOf(srv.getSrvItemId().getText().toString());

                    StandItemEntity standItemEntity = standItemMap.get(srvItemId);
                    standItemEntity.setQuantity(qty);

                    standItemMap.put(srvItemId, standItemEntity);
                }
            }
        }
    }

    /**
     * Stores typed quantities in the static map before leaving, so they reappear when this screen
     * is opened again.
     */
    private void handleTablesClick() {
        updateStandItemMapValues();
        openTableMapActivity();
    }

    private void openTableMapActivity() {
        startActivity(new Intent(getApplicationContext(), TableMapActivity.class));
    }

    private void handleShopAir() {
        mButtonTables.setText(SchemeHelper.getString(R.string.header_tables));
    }
}
