/*
 * Robolectric tests of moving orders between tables. In the first test a whole order goes from
 * desk 1 to desk 3. In the second, one item of a delivery order goes to desk 2 as a new order
 * there. Each test opens the table map and takes an order through takeOrder. It then long-presses
 * the order to open the move screen, picks a table with select and saves. The database is checked
 * through getOrderIdDeviceId and items. An order is identified by its id and device id, held as a
 * two-string list.
 */
package com.solnebex;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.activities.tablet.DeliveryActivity;
import com.solnebex.activities.tablet.OrderTakerActivity;
import com.solnebex.activities.tablet.OrderToMoveActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.entity.OrderOpenEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OrderToMoveTest {
    /**
     * Set by each test to the map it opens, so leaveMaps can stop it afterwards.
     */
    private ActivityController<TableMapActivity> map;

    /** The maps' refresh timers stop with them, so they queue no tasks into the next test. */
    @After
    public void leaveMap() {
        Tablet.leaveMaps();
    }

    @Test
    public void wholeOrderMovesToAnotherTable() throws Exception {
        map = Tablet.tableMap(Tablet.install("move-table"), "1111");
        ViewGroup desks = map.get().findViewById(R.id.tablemap_playground);
        // Tapping the first desk starts the order screen that takeOrder builds; the check below
        // shows this desk has desk_id 1.
        desks.getChildAt(0).performClick();
        List<String> order = takeOrder(map.get(), 0, 1);
        assertEquals(order, App.getDao().getOrderIdDeviceId("desk_id", 1, null));

        // A long press on the desk that has an order starts the move screen.
        desks.getChildAt(0).performLongClick();
        OrderToMoveActivity move = Tablet.next(map.get(), OrderToMoveActivity.class).get();
        select(move, R.id.table_spinner, "T3");
        Tablet.click(move, R.id.button_order_to_move_save);

        assertEquals(TableMapActivity.class.getName(), shadowOf(move).getNextStartedActivity().getComponent().getClassName());
        // Saving starts the map again; desk 1 then has no order, and desk 3 holds the same id and
        // device pair with both items.
        assertTrue(App.getDao().getOrderIdDeviceId("desk_id", 1, null).isEmpty());
        assertEquals(order, App.getDao().getOrderIdDeviceId("desk_id", 3, null));
        assertEquals(2, items(order).size());
        Tablet.assertQueued("UPDATE orders SET desk_id = 3 , guest_device_id = null , updated_at = ", false);
    }

    /** A delivery guest's order, long-pressed on the map: one chosen item goes to a table. */
    @Test
    public void chosenItemsOfADeliveryOrderMoveToATable() throws Exception {
        map = Tablet.tableMap(Tablet.install("move-items"), "1111");
        // The delivery tab's plus button starts the guest form, and saving the guest starts the
        // order screen, so takeOrder reads the intent started by the delivery activity.
        map.get().findViewById(R.id.bv_button_delivery).performClick();
        map.get().findViewById(R.id.button_plus).performClick();
        DeliveryActivity delivery = Robolectric.buildActivity(DeliveryActivity.class, shadowOf(map.get()).getNextStartedActivity()).setup().get();
        ((EditText) delivery.findViewById(R.id.guest_name_input)).setText("Cecil");
        ((EditText) delivery.findViewById(R.id.guest_address_input)).setText("Fo utca 1");
        Tablet.click(delivery, R.id.button_guest_save);
        List<String> source = takeOrder(delivery, 0, 1);

        // The map is paused and resumed before its delivery tab is opened again to list the new
        // order.
        map.pause().resume();
        map.get().findViewById(R.id.bv_button_delivery).performClick();
        RecyclerView row = map.get().findViewById(R.id.recycler_view_adapter);
        // Idling the main looper lets the RecyclerView lay out its rows before the first one is
        // long-pressed.
        shadowOf(Looper.getMainLooper()).idle();
        row.getChildAt(0).performLongClick();
        OrderToMoveActivity move = Tablet.next(map.get(), OrderToMoveActivity.class).get();
        // Choosing to move items shows the item list; only the first item is checked.
        Tablet.click(move, R.id.button_item_to_move);
        ListView itemList = move.findViewById(R.id.item_to_move);
        assertEquals(View.VISIBLE, itemList.getVisibility());
        ((CheckBox) itemList.getChildAt(0).findViewById(R.id.checkbox_item)).setChecked(true);
        select(move, R.id.table_spinner, "T2");
        Tablet.click(move, R.id.button_order_to_move_save);

        // The target is the order now on desk 2: each side keeps one of the two items, the new
        // order is inserted for desk 2 and the moved item's order_id is set to its id.
        List<String> target = App.getDao().getOrderIdDeviceId("desk_id", 2, null);
        assertEquals(1, items(source).size());
        assertEquals(1, items(target).size());
        Tablet.assertQueued("INSERT INTO orders (id, desk_id, created_at, device_id) VALUES (" + target.get(0) + ", 2,", false);
        Tablet.assertQueued("UPDATE order_items SET order_id = " + target.get(0), false);
    }

    /** The order screen that the caller opened: the carte items at these places, saved. */
    private static List<String> takeOrder(Activity caller, int... carteItems) throws Exception {
        // The caller has just started the order screen, and it is built from that started intent.
        OrderTakerActivity taker = Robolectric.buildActivity(OrderTakerActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        GridView carte = taker.findViewById(R.id.carte);
        // The carte fills asynchronously, so the clicks wait until the grid has an adapter and
        // children.
        Tablet.waitFor(() -> carte.getAdapter() != null && carte.getChildCount() > 0);
        for (int item : carteItems) {
            carte.getChildAt(item).findViewById(R.id.item_image).performClick();
        }
        Tablet.click(taker, R.id.button_header_save);
        // Returns the selected order's id and device id in the shape getOrderIdDeviceId returns,
        // so the two compare with equals.
        return List.of(String.valueOf(App.getSelectedOrder().getId()), App.getSelectedOrder().getDeviceId());
    }

    @SuppressWarnings("unchecked")
    private static void select(Activity activity, int spinnerId, String entry) {
        // Looks the entry up by its item text; when several match, the last position wins.
        Spinner spinner = activity.findViewById(spinnerId);
        int position = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) {
                position = i;
            }
        }
        // Idling runs the work that the selection posts, before the caller clicks save.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads the items of the order with this id and device id through an OrderOpenEntity key.
     */
    private static List<?> items(List<String> order) throws Exception {
        OrderOpenEntity open = new OrderOpenEntity();
        open.setOrderId(Integer.valueOf(order.get(0)));
        open.setOrderDeviceId(order.get(1));
        return App.getDao().getOrderEntity(open).getOrderItems();
    }
}
