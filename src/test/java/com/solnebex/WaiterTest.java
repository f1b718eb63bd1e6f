/*
 * Robolectric tests walk the tablet's waiter screens through the Tablet helper. Each test installs
 * a fixture under its own name, logs in with a staff code to reach the table map, then clicks
 * views and checks toasts, started intents, the session state held in App and rows read back
 * through App.getDao(). next() moves forward by taking the activity the previous screen started,
 * and open() builds a screen directly. The selected order, users and DAO live in App and carry
 * across screens, so results are read from those as well as from views. idle() drains the main
 * looper before views filled by posted work are read.
 */
package com.solnebex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.activities.tablet.DeliveryActivity;
import com.solnebex.activities.tablet.OrderTakerActivity;
import com.solnebex.activities.tablet.OrderToMoveActivity;
import com.solnebex.activities.tablet.PaymentActivity;
import com.solnebex.activities.tablet.SqlStoreViewerActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.activities.tablet.UserAuthActivity;
import com.solnebex.activities.tablet.UserLoginActivity;
import com.solnebex.entity.OrderEntity;
import com.solnebex.entity.OrderOpenEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The waiter's day from the start: staff login, the table map and taking orders. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WaiterTest {

    /** The table maps' refresh timers stop with them, so they run nothing into the next test. */
    @After
    public void leaveScreens() {
        // JUnit runs this after every test, even one that throws, so a failed test also leaves no
        // map running.
        Tablet.leaveMaps();
    }

    @Test
    public void staffCodeWithEnterOpensTableMap() throws Exception {
        // Every test in this class passes a different name to install.
        Activity login = Tablet.install("waiter-login");

        ((EditText) login.findViewById(R.id.login_input)).setText("9999");
        // A wrong code must keep the login screen: the password error toast and no started
        // activity.
        Tablet.enter(login);
        assertEquals(login.getString(R.string.password_not_correct), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so null here means the wrong code
        // started nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.login_input)).setText("2222");
        Tablet.enter(login);
        // next() takes the intent the login started, so the right code must have launched the
        // table map, whose header then names Waiter.
        TableMapActivity map = next(login, TableMapActivity.class);
        assertEquals(login.getString(R.string.logged_in) + ": Waiter", ((TextView) map.findViewById(R.id.logged_user)).getText().toString());
    }

    @Test
    public void headerSwitchesUserAndMultiUserModeAsksPasswordBeforeOrder() throws Exception {
        // tableMap logs in with 2222, which the first test shows is Waiter's code.
        TableMapActivity map = Tablet.tableMap(Tablet.install("waiter-user"), "2222").get();

        map.findViewById(R.id.logged_user).performClick();
        // The intent is only peeked here so next() can still consume it, and it is kept to hand
        // the result back to the map later.
        Intent request = shadowOf(map).peekNextStartedActivityForResult().intent;
        UserLoginActivity userLogin = next(map, UserLoginActivity.class);
        Spinner spinner = userLogin.findViewById(R.id.user_spinner);
        // Exactly two users are offered in the spinner.
        assertEquals(2, spinner.getCount());
        // At position 0 the code 0000 is rejected with the user-name error, while 1111 is accepted
        // and the header then reads Boss.
        spinner.setSelection(0);
        ((EditText) userLogin.findViewById(R.id.user_login_password_input)).setText("0000");
        userLogin.findViewById(R.id.button_user_login_login).performClick();
        // The toast is read only after the queued main-looper work has run.
        idle();
        assertEquals(map.getString(R.string.user_name_not_correct), ShadowToast.getTextOfLatestToast());
        ((EditText) userLogin.findViewById(R.id.user_login_password_input)).setText("1111");
        userLogin.findViewById(R.id.button_user_login_login).performClick();
        assertTrue(userLogin.isFinishing());
        // Robolectric does not return results by itself, so RESULT_OK is fed back to the map with
        // the saved request, and only then does the header change.
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(map.getString(R.string.logged_in) + ": Boss", ((TextView) map.findViewById(R.id.logged_user)).getText().toString());

        // The session stores the multi-user radio button id under this key, and from then on
        // opening a desk asks for a password before the order can be paid.
        App.getSession().addSimpleValue("singleMultiUser", R.id.radio_multi_user);
        desk(map, 0).performClick();
        OrderTakerActivity order = next(map, OrderTakerActivity.class);
        request = shadowOf(order).peekNextStartedActivityForResult().intent;
        UserAuthActivity auth = next(order, UserAuthActivity.class);
        // Pay stays disabled while the password screen is open.
        assertFalse(order.findViewById(R.id.button_pay).isEnabled());
        ((EditText) auth.findViewById(R.id.password_input)).setText("0000");
        Tablet.enter(auth);
        // A wrong code shows the password toast and keeps the auth screen open.
        assertEquals(map.getString(R.string.password_not_correct), ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());
        ((EditText) auth.findViewById(R.id.password_input)).setText("2222");
        Tablet.enter(auth);
        assertTrue(auth.isFinishing());
        // Again the result must be returned by hand before the order screen reacts to it.
        shadowOf(order).receiveResult(request, Activity.RESULT_OK, null);
        // The accepted 2222 puts Waiter in the second user slot, and only after that is pay
        // enabled.
        assertEquals("Waiter", App.getUser_2().getName());
        assertTrue(order.findViewById(R.id.button_pay).isEnabled());
    }

    @Test
    public void tableMapShowsDesksMovesThemAndOpensTheRows() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("waiter-map"), "2222").get();
        // The network status is filled in later, so waitFor polls until the text is no longer
        // empty.
        Tablet.waitFor(() -> ((TextView) map.findViewById(R.id.header_network_status)).length() > 0);
        assertEquals("ONLINE", ((TextView) map.findViewById(R.id.header_network_status)).getText().toString());
        // Desks are the playground's children in order, so index 4 is T5, placed at 200, 200.
        View t5 = desk(map, 4);
        assertEquals("T5", ((TextView) t5).getText().toString());
        assertEquals(200, ((RelativeLayout.LayoutParams) t5.getLayoutParams()).leftMargin);
        assertEquals(200, ((RelativeLayout.LayoutParams) t5.getLayoutParams()).topMargin);

        // Edit mode: drag T5 by 100, 50 and save its position with the toggle off.
        map.findViewById(R.id.button_toggle).performClick();
        // Down at 250, 250 and move to 350, 300 give a drag of 100, 50, so T5 should end at 200 +
        // 100 = 300 left and 200 + 50 = 250 top.
        touch(t5, MotionEvent.ACTION_DOWN, 250, 250);
        touch(t5, MotionEvent.ACTION_MOVE, 350, 300);
        // Turning the toggle off is what saves the position.
        map.findViewById(R.id.button_toggle).performClick();
        // A fresh map must read the saved margins back, which shows they were stored and not just
        // moved on screen.
        TableMapActivity again = open(TableMapActivity.class, null);
        assertEquals(300, ((RelativeLayout.LayoutParams) desk(again, 4).getLayoutParams()).leftMargin);
        assertEquals(250, ((RelativeLayout.LayoutParams) desk(again, 4).getLayoutParams()).topMargin);

        // A long click on T1 starts the move screen with its open order id 1.
        desk(again, 0).performLongClick();
        Intent move = shadowOf(again).getNextStartedActivity();
        assertEquals(OrderToMoveActivity.class.getName(), move.getComponent().getClassName());
        assertEquals(1, move.getIntExtra("openEntityId", 0));

        // The staff bill lists the open orders as rows, and idle lets the adapter bind them before
        // the first row is read.
        again.findViewById(R.id.bv_button_staff_bill).performClick();
        RecyclerView row = again.findViewById(R.id.recycler_view_adapter);
        idle();
        assertEquals("Boss", ((TextView) row.getChildAt(0)).getText().toString());
        // Clicking a row makes its order the selected one and opens the order taker.
        row.getChildAt(0).performClick();
        assertEquals("Boss", App.getSelectedOrder().getOrderName());
        next(again, OrderTakerActivity.class);

        TableMapActivity third = open(TableMapActivity.class, null);
        // Delivery mode followed by plus starts the delivery screen.
        third.findViewById(R.id.bv_button_delivery).performClick();
        third.findViewById(R.id.button_plus).performClick();
        assertEquals(DeliveryActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        // Fast sell selects an order named by the fast_sell string and opens the order taker.
        third.findViewById(R.id.bv_button_fast_sell).performClick();
        assertEquals(third.getString(R.string.fast_sell), App.getSelectedOrder().getOrderName());
        next(third, OrderTakerActivity.class);
    }

    @Test
    public void orderTakerAddsRowsSavesQueuesAndPrints() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("waiter-order"), "2222").get();
        // The kitchen printer is off: nothing listens on port 1.
        App.getDao().executeSql("UPDATE printers SET ip = '127.0.0.1:1' WHERE id = 1");
        // App keeps printer lookups in memory, so they are rebuilt after the SQL change or the old
        // address would still be used.
        App.refreshCategoryPrinterIpMap();
        App.refreshPrinterIpNameMap();
        desk(map, 0).performClick();
        OrderTakerActivity order = next(map, OrderTakerActivity.class);
        RecyclerView categories = order.findViewById(R.id.recycler_view_adapter);
        GridView carte = order.findViewById(R.id.carte);
        // The carte fills in the background, so the test waits for its five items before counting
        // the three categories.
        Tablet.waitFor(() -> carte.getChildCount() == 5);
        assertEquals(3, categories.getChildCount());
        ImageButton image = carte.getChildAt(0).findViewById(R.id.item_image);
        // One pixel of the first item's image is compared, which requires the image to be decoded
        // into a BitmapDrawable.
        assertEquals(0xFFE08030, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));

        categories.getChildAt(1).findViewById(R.id.item_image).performClick();
        // Switching category finishes in the background, so the test waits for the new carte name
        // and then drains the looper so the grid shows the new items.
        Tablet.waitFor(() -> "Main dishes".equals(((TextView) order.findViewById(R.id.carte_name)).getText().toString()));
        idle();
        carte.getChildAt(0).findViewById(R.id.item_image).performClick();
        carte.getChildAt(1).findViewById(R.id.item_image).performClick();
        RecyclerView rows = order.findViewById(R.id.order_row_layout);
        idle();
        assertEquals(2, rows.getChildCount());
        // The two items total 5 980.
        assertEquals("5 980", ((TextView) order.findViewById(R.id.order_amount)).getText().toString());
        // Each row is clicked by its name, and the looper drained, before its plus or minus is
        // pressed.
        rows.getChildAt(0).findViewById(R.id.item_name).performClick();
        idle();
        rows.getChildAt(0).findViewById(R.id.button_plus).performClick();
        idle();
        // Plus on row 0 adds 2 490, which is row 0's unit price: 5 980 + 2 490 = 8 470.
        assertEquals("8 470", ((TextView) order.findViewById(R.id.order_amount)).getText().toString());
        rows.getChildAt(1).findViewById(R.id.item_name).performClick();
        idle();
        rows.getChildAt(1).findViewById(R.id.button_minus).performClick();
        idle();
        // Minus on row 1 takes off 3 490, the rest of the first total: 8 470 − 3 490 = 4 980.
        assertEquals("4 980", ((TextView) order.findViewById(R.id.order_amount)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.button_comment).performClick();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment_input)).setText("no onion");
        // The positive button stores the comment on row 0, and reopening the dialog must show it
        // again.
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("no onion", ((TextView) rows.getChildAt(0).findViewById(R.id.comment)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.button_comment).performClick();
        AlertDialog reopened = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("no onion", ((EditText) reopened.findViewById(R.id.comment_input)).getText().toString());
        // The negative button closes the dialog and leaves the comment as it is.
        reopened.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The order is captured before saving because saving leaves this screen.
        OrderEntity taken = App.getSelectedOrder();
        order.findViewById(R.id.button_header_save).performClick();
        TableMapActivity back = next(order, TableMapActivity.class);
        // Saved orders are looked up by the order's id and device id, through openEntity.
        OrderEntity saved = App.getDao().getOrderEntity(openEntity(taken));
        assertEquals(Integer.valueOf(1), saved.getDeskId());
        assertEquals(2, saved.getOrderItems().size());
        assertEquals("no onion", saved.getOrderItems().get(0).getComment());
        // getSqlStoreContent(true) gives the dirty statements, and the saved order's insert must
        // carry the comment with the 'N' print flag.
        String store = App.getDao().getSqlStoreContent(true).toString();
        assertTrue(store.contains("INSERT INTO orders"));
        assertTrue(store.contains("'no onion', 'N'"));
        // The printer warning arrives later, as a dialog that replaces the closed comment dialog,
        // and must name the Kitchen printer.
        Tablet.waitFor(() -> ShadowDialog.getLatestDialog() != reopened);
        assertTrue(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .startsWith(back.getString(R.string.not_reachable_printers_msg) + "\nKitchen"));
        // After the failed print the first row's flag reads E, not the N it was inserted with.
        assertEquals("E", App.getDao().getOrderEntity(openEntity(saved)).getOrderItems().get(0).getPrinted());
        // The desk label updates later to the table name and total, and a table with an order
        // turns red while T2 keeps the plain background.
        Tablet.waitFor(() -> ((TextView) desk(back, 0)).getText().toString().equals("T1\n4 980 Ft"));
        assertEquals(R.drawable.button_rounded_red, shadowOf(desk(back, 0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.button_rounded, shadowOf(desk(back, 1).getBackground()).getCreatedFromResId());
    }

    @Test
    public void deletingSavedRowNeedsBossPasswordAndPayOpensPayment() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("waiter-delete"), "2222").get();
        // Desk index 1, T2, starts empty, so this order is new.
        desk(map, 1).performClick();
        OrderTakerActivity order = next(map, OrderTakerActivity.class);
        GridView carte = order.findViewById(R.id.carte);
        Tablet.waitFor(() -> carte.getChildCount() == 5);
        carte.getChildAt(0).findViewById(R.id.item_image).performClick();
        carte.getChildAt(1).findViewById(R.id.item_image).performClick();
        OrderEntity taken = App.getSelectedOrder();
        order.findViewById(R.id.button_header_save).performClick();
        // Saving returns to a new map, which replaces the old reference.
        map = next(order, TableMapActivity.class);

        desk(map, 1).performClick();
        order = next(map, OrderTakerActivity.class);
        GridView drinks = order.findViewById(R.id.carte);
        Tablet.waitFor(() -> drinks.getChildCount() == 5);
        RecyclerView rows = order.findViewById(R.id.order_row_layout);
        rows.getChildAt(0).findViewById(R.id.item_name).performClick();
        idle();
        rows.getChildAt(0).findViewById(R.id.button_minus).performClick();
        // Minus on a row that is already saved opens a delete dialog with a visible password field
        // instead of removing the row.
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = delete.findViewById(R.id.delete_save_item_password_input);
        assertEquals(View.VISIBLE, password.getVisibility());
        password.setText("2222");
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Waiter's 2222 is refused and both stored rows remain.
        assertEquals(order.getString(R.string.password_not_correct), ShadowToast.getTextOfLatestToast());
        assertEquals(2, App.getDao().getOrderEntity(openEntity(taken)).getOrderItems().size());
        rows.getChildAt(0).findViewById(R.id.button_minus).performClick();
        password.setText("1111");
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Boss's 1111 deletes the row from the store and from the list.
        assertEquals(order.getString(R.string.item_deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(1, App.getDao().getOrderEntity(openEntity(taken)).getOrderItems().size());
        assertEquals(1, rows.getChildCount());

        // Pay saves the new row first.
        drinks.getChildAt(2).findViewById(R.id.item_image).performClick();
        // Pay first saves the row just added, so the selected order and the stored order both hold
        // two rows when the payment screen starts.
        order.findViewById(R.id.button_pay).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, App.getSelectedOrder().getOrderItems().size());
        assertEquals(2, App.getDao().getOrderEntity(openEntity(taken)).getOrderItems().size());
    }

    @Test
    public void scannerWeighedQuantityAndFreePrice() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("waiter-scan"), "2222").get();
        // Drinks become a scanned category (status 3) with a barcode on the cola, the water is
        // weighed (quantity type 4) and the beer has a free price (type 5).
        App.getDao().executeSql("UPDATE categories SET status = 3 WHERE id = 1");
        App.getDao().executeSql("UPDATE items SET barcode = '5990001' WHERE id = 4");
        App.getDao().executeSql("UPDATE items SET quantity_id = 4 WHERE id = 3");
        App.getDao().executeSql("UPDATE items SET quantity_id = 5 WHERE id = 5");
        // The category list and item map are cached in App, so they are rebuilt after the SQL
        // changes.
        App.refreshCategoriesList();
        App.refreshItemsMap();
        desk(map, 2).performClick();
        OrderTakerActivity order = next(map, OrderTakerActivity.class);
        GridView carte = order.findViewById(R.id.carte);
        Tablet.waitFor(() -> carte.getChildCount() == 5);

        // The keys type 5990001 and then Enter, as a scanner would, matching the barcode set on
        // the cola, so the cola becomes the first row.
        for (int key : new int[]{KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            order.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        idle();
        assertEquals("Cola 0.33 l", App.getSelectedOrder().getOrderItems().get(0).getItem().getName());

        carte.getChildAt(2).findViewById(R.id.item_image).performClick();
        carte.getChildAt(4).findViewById(R.id.item_image).performClick();
        RecyclerView rows = order.findViewById(R.id.order_row_layout);
        idle();
        EditText quantity = rows.getChildAt(1).findViewById(R.id.quantity);
        assertTrue(quantity.isEnabled());
        // A decimal weight is not a whole quantity: the row keeps its quantity and the screen stays.
        Integer weighed = App.getSelectedOrder().getOrderItems().get(1).getQuantity();
        // Done on the field applies the typed value.
        quantity.setText("1.5");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(weighed, App.getSelectedOrder().getOrderItems().get(1).getQuantity());
        // A whole number is accepted for the weighed row.
        quantity.setText("3");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        EditText price = rows.getChildAt(2).findViewById(R.id.price);
        assertTrue(price.isEnabled());
        // The free price is typed with the space separator used in the totals shown.
        price.setText("1 500");
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // The total includes the 1 500 price typed for the beer.
        assertEquals("3 440", ((TextView) order.findViewById(R.id.order_amount)).getText().toString());
    }

    @Test
    public void sqlStoreViewerListsDirtyAndNotDirtyStatements() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("waiter-store"), "2222").get();
        desk(map, 0).performClick();
        OrderTakerActivity order = next(map, OrderTakerActivity.class);
        // The viewer is opened with an explicit intent from the order screen.
        SqlStoreViewerActivity viewer = open(SqlStoreViewerActivity.class, new Intent(order, SqlStoreViewerActivity.class));
        LinearLayout list = viewer.findViewById(R.id.sql_store_viewer_container);
        // The start of the log statement written when Waiter logged in.
        String login = "INSERT INTO client_log (name, description, created_at, sync_at, device_id, user_id) VALUES ('INFO','LoginActivity\n Waiter bejelentkezett !'";
        List<String> lines = new ArrayList<>();
        // Other threads in this JVM may still write statements, so the list is shown again until it
        // holds every dirty statement.
        Tablet.waitFor(() -> {
            viewer.findViewById(R.id.button_dirty).performClick();
            lines.clear();
            Tablet.texts(list, lines);
            // Each dirty statement gives two lines, plus one header line, so ten statements would
            // give 21 lines.
            return lines.size() == 2 * App.getDao().getSqlStoreContent(true).size() + 1;
        });
        assertEquals("----------------- DIRTY -------------------", lines.get(0));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith(login)));

        // Nothing is synced yet (the service is not run here: it would send this tablet to the demo
        // account that the other tests install).
        viewer.findViewById(R.id.button_not_dirty).performClick();
        lines.clear();
        Tablet.texts(list, lines);
        // Only the header is listed, since nothing has been marked as synced.
        assertEquals(Collections.singletonList("---------------- NOT DIRTY -----------------"), lines);
        // The tables button must lead back to the map.
        viewer.findViewById(R.id.button_tables).performClick();
        next(viewer, TableMapActivity.class);
    }

    /**
     * Builds the lookup key that getOrderEntity takes, filled with only the order id and device
     * id.
     */
    private static OrderOpenEntity openEntity(OrderEntity order) {
        OrderOpenEntity open = new OrderOpenEntity();
        open.setOrderId(order.getId());
        open.setOrderDeviceId(order.getDeviceId());
        return open;
    }

    private static void touch(View view, int action, float x, float y) {
        // Both event times and the meta state are zero, so only the action and position change
        // between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static View desk(TableMapActivity map, int index) {
        // Index 0 is T1, the first desk the map adds.
        return ((ViewGroup) map.findViewById(R.id.tablemap_playground)).getChildAt(index);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI updates are done before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Returns the activity that from started, unwrapped from what Tablet.next returns.
        return Tablet.next(from, type).get();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Passes the intent as given, null included, and returns the activity that Tablet.open
        // builds.
        return Tablet.open(type, intent).get();
    }
}
