package com.solnebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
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
    private ActivityController<TableMapActivity> map;

    /** The map's refresh timers stop with it, so they queue no tasks into the next test. */
    @After
    public void leaveMap() {
        if (map != null) {
            map.pause();
        }
    }

    /** The tablet's first regular guest: the popup opens with no saved guest to pick. */
    @Test
    public void regularGuestIsSavedAndTheirOrderOpens() throws Exception {
        map = tableMap("guest-regular");
        for (GuestEntity saved : App.getDao().getGuests(TableMapActivity.GUEST_LIST_TYPE.UNPAID_BILLS.ordinal())) {
            App.getDao().deleteGuest(saved.getId(), saved.getDeviceId());
        }
        AddGuestActivity add = plus(map, R.id.bv_button_unpaid_bills, AddGuestActivity.class).get();
        type(add, R.id.guest_name_input, "Anna");
        type(add, R.id.guest_email_input, "anna@example.com");
        type(add, R.id.guest_phone_input, "+3612345");
        click(add, R.id.button_guest_save);

        OrderTakerActivity order = orderTaker(add, OPEN_TYPE.UNPAID_BILLS);
        assertEquals("Anna*", ((TextView) order.findViewById(R.id.order_name)).getText().toString());
        GuestEntity guest = App.getSelectedOrder().getGuest();
        assertEquals("Y", guest.getRegular());
        assertEquals("anna@example.com", guest.getEmail());
        assertEquals("+3612345", guest.getPhone());
    }

    @Test
    public void guestToAssignNeedsOnlyAName() throws Exception {
        map = tableMap("guest-assign");
        AddGuestActivity add = plus(map, R.id.bv_button_assign_to_guest, AddGuestActivity.class).get();
        type(add, R.id.guest_name_input, "Bence");
        click(add, R.id.button_guest_save);

        OrderTakerActivity order = orderTaker(add, OPEN_TYPE.ASSIGN_TO_GUEST);
        assertEquals("Bence", ((TextView) order.findViewById(R.id.order_name)).getText().toString());
        assertEquals("N", App.getSelectedOrder().getGuest().getRegular());
    }

    /** Dialog 5 links a scanned card to the picked guest; the card then finds the guest. */
    @Test
    @SuppressWarnings("unchecked")
    public void cardIsLinkedToThePickedGuestAndFindsThem() throws Exception {
        map = tableMap("guest-card");
        GuestEntity dora = new GuestEntity();
        dora.setName("Dora*");
        dora.setEmail("dora@example.com");
        dora.setPhone("+3612345");
        dora.setRegular("Y");
        dora.setDeviceId(App.getDeviceId_2());
        int doraId = App.getDao().saveGuest(dora);

        ActivityController<AddGuestActivity> pick = plus(map, R.id.bv_button_unpaid_bills, AddGuestActivity.class);
        Spinner spinner = pick.get().findViewById(R.id.guest_spinner);
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition("Dora*"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+3612345", text(pick.get(), R.id.guest_phone_input));
        pick.newIntent(card(new byte[]{0x04, 0x1A, 0x2B, 0x3C}));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pick.get().getString(R.string.want_to_save_card_to_guest), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pick.get().isFinishing());

        ActivityController<AddGuestActivity> scan = plus(map, R.id.bv_button_unpaid_bills, AddGuestActivity.class);
        scan.newIntent(card(new byte[]{0x04, 0x1A, 0x2B, 0x3C}));
        assertEquals("Dora*", text(scan.get(), R.id.guest_name_input));
        assertTrue(((CheckBox) scan.get().findViewById(R.id.regular_guest_card)).isChecked());
        // The guest's own card again: the form is left as the waiter has changed it.
        type(scan.get(), R.id.guest_phone_input, "+3699999");
        scan.newIntent(card(new byte[]{0x04, 0x1A, 0x2B, 0x3C}));
        assertEquals("+3699999", text(scan.get(), R.id.guest_phone_input));

        click(scan.get(), R.id.button_guest_open_bill);
        orderTaker(scan.get(), OPEN_TYPE.UNPAID_BILLS);
        assertEquals(doraId, App.getSelectedOrder().getGuestId().intValue());
    }

    @Test
    public void deliveryGuestIsSavedWithAddressAndTheirOrderOpens() throws Exception {
        map = tableMap("guest-delivery");
        DeliveryActivity delivery = plus(map, R.id.bv_button_delivery, DeliveryActivity.class).get();
        type(delivery, R.id.guest_name_input, "Cecil");
        type(delivery, R.id.guest_phone_input, "+3655555");
        type(delivery, R.id.guest_zip_input, "1011");
        type(delivery, R.id.guest_city_input, "Budapest");
        type(delivery, R.id.guest_address_input, "Fo utca 1");
        type(delivery, R.id.guest_comment_input, "kapucsengo 3");
        click(delivery, R.id.button_guest_save);

        orderTaker(delivery, OPEN_TYPE.DELIVERY);
        GuestEntity guest = App.getSelectedOrder().getGuest();
        assertEquals("Cecil", guest.getName());
        assertEquals("D", guest.getRegular());
        assertEquals("+3655555", guest.getPhone());
        GuestsAddressEntity address = guest.getGuestsAddressEntity();
        assertEquals("1011 Budapest, Fo utca 1", address.getConcatenatedAddress());
        assertEquals("kapucsengo 3", address.getComment());
    }

    @Test
    public void deleteGuestDeletesTheGivenGuest() throws Exception {
        map = tableMap("guest-delete");
        GuestEntity elek = new GuestEntity();
        elek.setName("Elek");
        elek.setRegular("N");
        elek.setDeviceId(App.getDeviceId_2());
        int elekId = App.getDao().saveGuest(elek);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteGuestActivity.class);
        intent.putExtra("openEntityId", elekId);
        intent.putExtra("openEntityDeviceId", App.getDeviceId_2());
        DeleteGuestActivity delete = Robolectric.buildActivity(DeleteGuestActivity.class, intent).setup().get();
        assertEquals("Elek", text(delete, R.id.guest_name));
        click(delete, R.id.button_guest_delete);

        assertEquals(delete.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(delete.isFinishing());
        for (GuestEntity guest : App.getDao().getGuests(TableMapActivity.GUEST_LIST_TYPE.ASSING_TO_GUEST.ordinal())) {
            assertFalse("Elek".equals(guest.getName()));
        }
    }

    private static ActivityController<TableMapActivity> tableMap(String androidId) throws Exception {
        Activity login = Tablet.install(androidId);
        ((EditText) login.findViewById(R.id.login_input)).setText("1111");
        login.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        return Robolectric.buildActivity(TableMapActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Back on the table map, a menu button and then "+": the screen that opens. */
    private static <T extends Activity> ActivityController<T> plus(ActivityController<TableMapActivity> map, int menu, Class<T> screen) {
        map.pause().resume();
        map.get().findViewById(menu).performClick();
        click(map.get(), R.id.button_plus);
        Intent next = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** The order screen that the popup started, for the guest of the given kind. */
    private static OrderTakerActivity orderTaker(Activity popup, OPEN_TYPE openType) {
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(OrderTakerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(openType.ordinal(), next.getIntExtra("openType", -1));
        assertEquals(App.getSelectedOrder().getGuestId().intValue(), next.getIntExtra("openEntityId", -1));
        return Robolectric.buildActivity(OrderTakerActivity.class, next).setup().get();
    }

    /** A card held to the tablet, as foreground dispatch hands it to the screen. */
    static Intent card(byte[] uid) {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Tag tag = Tag.createMockTag(uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
