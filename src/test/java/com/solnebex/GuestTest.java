/*
 * Robolectric tests that drive the guest screens from the table map, as a waiter would. Each test
 * installs a tablet under its own name and opens the map through Tablet.tableMap. Most tests then
 * reach a form through a menu button and "+", fill it, save, and check both the OrderTakerActivity
 * intent and the selected order's guest. The helpers plus, pick and orderTaker keep that path in
 * one place. Guests are also created and checked directly through App.getDao().
 */
package com.solnebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnebex.activities.FrameworkActivity.OPEN_TYPE;
import com.solnebex.activities.tablet.AddGuestActivity;
import com.solnebex.activities.tablet.DeleteGuestActivity;
import com.solnebex.activities.tablet.DeliveryActivity;
import com.solnebex.activities.tablet.OrderTakerActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.GuestsAddressEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GuestTest {
    /**
     * The table map controller each test drives; plus pauses and resumes it before every popup.
     */
    private ActivityController<TableMapActivity> map;

    /** The maps' refresh timers stop with them, so they queue no tasks into the next test. */
    @After
    public void leaveMap() {
        // JUnit runs this after every test, whether it passed or failed.
        Tablet.leaveMaps();
    }

    /** The tablet's first regular guest: the popup opens with no saved guest to pick. */
    @Test
    public void regularGuestIsSavedAndTheirOrderOpens() throws Exception {
        map = Tablet.tableMap(Tablet.install("guest-regular"), "1111");
        // Deletes every guest the DAO lists for the unpaid-bills type, so the picker is empty when
        // the form opens.
        for (GuestEntity saved : App.getDao().getGuests(TableMapActivity.GUEST_LIST_TYPE.UNPAID_BILLS.ordinal())) {
            App.getDao().deleteGuest(saved.getId(), saved.getDeviceId());
        }
        // plus returns the controller, and get() gives the AddGuestActivity it built.
        AddGuestActivity add = plus(map, R.id.bv_button_unpaid_bills, AddGuestActivity.class).get();
        Tablet.type(add, R.id.guest_name_input, "Anna");
        Tablet.type(add, R.id.guest_email_input, "anna@example.com");
        Tablet.type(add, R.id.guest_phone_input, "+3612345");
        // Saving starts the order screen; orderTaker reads the intent that was started instead of
        // waiting for the screen.
        Tablet.click(add, R.id.button_guest_save);

        OrderTakerActivity order = orderTaker(add, OPEN_TYPE.UNPAID_BILLS);
        // The typed "Anna" comes back as "Anna*", the star the unpaid-bills form gives a regular
        // guest's name.
        assertEquals("Anna*", ((TextView) order.findViewById(R.id.order_name)).getText().toString());
        GuestEntity guest = App.getSelectedOrder().getGuest();
        // The form stores the guest as regular "Y", with the email and phone as typed.
        assertEquals("Y", guest.getRegular());
        assertEquals("anna@example.com", guest.getEmail());
        assertEquals("+3612345", guest.getPhone());
    }

    @Test
    public void guestToAssignNeedsOnlyAName() throws Exception {
        // Only the name is typed below, yet saving still opens an assign-to-guest order.
        map = Tablet.tableMap(Tablet.install("guest-assign"), "1111");
        AddGuestActivity add = plus(map, R.id.bv_button_assign_to_guest, AddGuestActivity.class).get();
        Tablet.type(add, R.id.guest_name_input, "Bence");
        Tablet.click(add, R.id.button_guest_save);

        OrderTakerActivity order = orderTaker(add, OPEN_TYPE.ASSIGN_TO_GUEST);
        // No star is added here: an assign-to-guest name is kept as typed, and the guest is stored
        // as "N".
        assertEquals("Bence", ((TextView) order.findViewById(R.id.order_name)).getText().toString());
        assertEquals("N", App.getSelectedOrder().getGuest().getRegular());
    }

    @Test
    public void pickedRegularGuestIsSavedWithTheChanges() throws Exception {
        map = Tablet.tableMap(Tablet.install("guest-update"), "1111");
        // Stored directly through the DAO with the star already in the name, as the form would
        // store it.
        saveRegularGuest("Eva*");

        AddGuestActivity add = plus(map, R.id.bv_button_unpaid_bills, AddGuestActivity.class).get();
        // Picking loads the saved guest into the form; only the phone is then overwritten.
        pick(add, "Eva*");
        Tablet.type(add, R.id.guest_phone_input, "+3677777");
        Tablet.click(add, R.id.button_guest_save);

        orderTaker(add, OPEN_TYPE.UNPAID_BILLS);
        // The name is unchanged and the new phone is saved on the picked guest.
        assertEquals("Eva*", App.getSelectedOrder().getGuest().getName());
        assertEquals("+3677777", App.getSelectedOrder().getGuest().getPhone());
    }

    /** Dialog 5 links a scanned card to the picked guest; the card then finds the guest. */
    @Test
    public void cardIsLinkedToThePickedGuestAndFindsThem() throws Exception {
        map = Tablet.tableMap(Tablet.install("guest-card"), "1111");
        // The returned id is compared with the order's guest id at the end of the test.
        int doraId = saveRegularGuest("Dora*");

        ActivityController<AddGuestActivity> pick = plus(map, R.id.bv_button_unpaid_bills, AddGuestActivity.class);
        pick(pick.get(), "Dora*");
        // The phone set by saveRegularGuest shows that picking loaded the guest into the form.
        assertEquals("+3612345", Tablet.text(pick.get(), R.id.guest_phone_input));
        // newIntent delivers a card intent that Tablet.card builds from these four UID bytes, as a
        // scan would.
        pick.newIntent(Tablet.card(new byte[]{0x04, 0x1A, 0x2B, 0x3C}));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first scan of this card, with a guest picked, asks whether to save the card to that
        // guest.
        assertEquals(pick.get().getString(R.string.want_to_save_card_to_guest), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pick.get().isFinishing());

        // A new popup with no guest picked; scanning the same UID must now fill in Dora's data.
        ActivityController<AddGuestActivity> scan = plus(map, R.id.bv_button_unpaid_bills, AddGuestActivity.class);
        scan.newIntent(Tablet.card(new byte[]{0x04, 0x1A, 0x2B, 0x3C}));
        assertEquals("Dora*", Tablet.text(scan.get(), R.id.guest_name_input));
        // The regular-guest-card box is checked once the card is found.
        assertTrue(((CheckBox) scan.get().findViewById(R.id.regular_guest_card)).isChecked());
        // The guest's own card again: the form is left as the waiter has changed it.
        Tablet.type(scan.get(), R.id.guest_phone_input, "+3699999");
        scan.newIntent(Tablet.card(new byte[]{0x04, 0x1A, 0x2B, 0x3C}));
        assertEquals("+3699999", Tablet.text(scan.get(), R.id.guest_phone_input));

        // Opening the bill instead of saving also starts the unpaid-bills order for the guest
        // found by card.
        Tablet.click(scan.get(), R.id.button_guest_open_bill);
        orderTaker(scan.get(), OPEN_TYPE.UNPAID_BILLS);
        // The order belongs to the guest saved at the start, found through the card alone.
        assertEquals(doraId, App.getSelectedOrder().getGuestId().intValue());
    }

    @Test
    public void deliveryGuestIsSavedWithAddressAndTheirOrderOpens() throws Exception {
        map = Tablet.tableMap(Tablet.install("guest-delivery"), "1111");
        // The delivery menu's "+" opens DeliveryActivity, not AddGuestActivity.
        DeliveryActivity delivery = plus(map, R.id.bv_button_delivery, DeliveryActivity.class).get();
        Tablet.type(delivery, R.id.guest_name_input, "Cecil");
        Tablet.type(delivery, R.id.guest_phone_input, "+3655555");
        Tablet.type(delivery, R.id.guest_zip_input, "1011");
        Tablet.type(delivery, R.id.guest_city_input, "Budapest");
        Tablet.type(delivery, R.id.guest_address_input, "Fo utca 1");
        Tablet.type(delivery, R.id.guest_comment_input, "kapucsengo 3");
        Tablet.click(delivery, R.id.button_guest_save);

        orderTaker(delivery, OPEN_TYPE.DELIVERY);
        GuestEntity guest = App.getSelectedOrder().getGuest();
        assertEquals("Cecil", guest.getName());
        // A delivery guest is stored as "D" and carries an address entity.
        assertEquals("D", guest.getRegular());
        assertEquals("+3655555", guest.getPhone());
        GuestsAddressEntity address = guest.getGuestsAddressEntity();
        // The zip and city are joined by a space, and the street follows after a comma.
        assertEquals("1011 Budapest, Fo utca 1", address.getConcatenatedAddress());
        assertEquals("kapucsengo 3", address.getComment());
    }

    @Test
    public void deleteGuestDeletesTheGivenGuest() throws Exception {
        map = Tablet.tableMap(Tablet.install("guest-delete"), "1111");
        // Built in code with only a name, kind "N" and this tablet's device id, then saved to
        // obtain its id.
        GuestEntity elek = new GuestEntity();
        elek.setName("Elek");
        elek.setRegular("N");
        elek.setDeviceId(App.getDeviceId_2());
        int elekId = App.getDao().saveGuest(elek);

        // DeleteGuestActivity is started directly with the guest's id and device id as extras,
        // without going through the map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteGuestActivity.class);
        intent.putExtra("openEntityId", elekId);
        intent.putExtra("openEntityDeviceId", App.getDeviceId_2());
        DeleteGuestActivity delete = Robolectric.buildActivity(DeleteGuestActivity.class, intent).setup().get();
        assertEquals("Elek", Tablet.text(delete, R.id.guest_name));
        Tablet.click(delete, R.id.button_guest_delete);

        // The toast and finishing show the screen acted; the loop below confirms the guest is gone
        // from the store.
        assertEquals(delete.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(delete.isFinishing());
        // No assign-to-guest guest named Elek may remain; an empty list passes as well.
        for (GuestEntity guest : App.getDao().getGuests(TableMapActivity.GUEST_LIST_TYPE.ASSING_TO_GUEST.ordinal())) {
            assertFalse("Elek".equals(guest.getName()));
        }
    }

    /** Back on the table map, a menu button and then "+": the screen that opens. */
    private static <T extends Activity> ActivityController<T> plus(ActivityController<TableMapActivity> map, int menu, Class<T> screen) {
        // Pausing and resuming replays a return to the map, so each call starts from a resumed map
        // even after an earlier popup.
        map.pause().resume();
        map.get().findViewById(menu).performClick();
        Tablet.click(map.get(), R.id.button_plus);
        return Tablet.next(map.get(), screen);
    }

    /** A regular guest as the unpaid-bills form stores them (the name with its star); returns the id. */
    private static int saveRegularGuest(String name) throws Exception {
        GuestEntity guest = new GuestEntity();
        guest.setName(name);
        guest.setEmail(name.replace("*", "").toLowerCase() + "@example.com");
        guest.setPhone("+3612345");
        guest.setRegular("Y");
        guest.setDeviceId(App.getDeviceId_2());
        // saveGuest returns the new row's id, which the card test compares at its end.
        return App.getDao().saveGuest(guest);
    }

    /** Picks the guest by name in the form's spinner. */
    @SuppressWarnings("unchecked")
    private static void pick(AddGuestActivity add, String name) {
        Spinner spinner = add.findViewById(R.id.guest_spinner);
        // getPosition looks up the exact entry text, and the saved names include the star, so
        // callers pass "Eva*".
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(name));
        // Idling lets the spinner's selection handling fill the form before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The order screen that the popup started, for the guest of the given kind. */
    private static OrderTakerActivity orderTaker(Activity popup, OPEN_TYPE openType) {
        // Takes the intent the popup started; if none was started this is null and the next line
        // throws.
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(OrderTakerActivity.class.getName(), next.getComponent().getClassName());
        // openType carries the OPEN_TYPE ordinal; the -1 default makes a missing extra fail the
        // check.
        assertEquals(openType.ordinal(), next.getIntExtra("openType", -1));
        // The selected order must already hold a guest id, and the intent must name that same
        // guest.
        assertEquals(App.getSelectedOrder().getGuestId().intValue(), next.getIntExtra("openEntityId", -1));
        // The order screen is built from that very intent, so it opens with the extras the popup
        // sent.
        return Robolectric.buildActivity(OrderTakerActivity.class, next).setup().get();
    }
}
