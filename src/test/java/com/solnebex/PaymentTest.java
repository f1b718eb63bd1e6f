/*
 * Robolectric tests of the payment screen. They cover cash, bank card and split payments,
 * sub-bills, and item and guest-card discounts. They also cover paying from a regular guest's card
 * balance, the service charge with VAT groups and the QR dialog, and the VAT of a discounted
 * weighed row. Most tests install a tablet, open the table map and build a PaymentActivity with
 * order or orderIntent, which tap a free desk, pick items on the order screen and press Pay. Tests
 * press keys with key, read the display and check the newest bills row with lastBill. key, texts
 * and password idle the main looper first, since the screens post their updates.
 */
package com.solnebex;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnebex.activities.RegularGuestAuthActivity;
import com.solnebex.activities.tablet.BillPaymentsDialogActivity;
import com.solnebex.activities.tablet.OrderTakerActivity;
import com.solnebex.activities.tablet.PaymentActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.entity.GuestEntity;
import com.solnebex.entity.KeypadButton;
import com.solnebex.util.Util;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PaymentTest {

    /**
     * Stops the maps' refresh timers after each test, so they queue nothing into the next one.
     */
    @After
    public void leaveMaps() {
        Tablet.leaveMaps();
    }

    @Test
    public void cashAndBankCardPayTheWholeOrder() throws Exception {
        // Items 1 and 2 make 1 180; typing 5000 replaces the display, and ENTER records the typed
        // amount with payment type 14.
        PaymentActivity cash = order(Tablet.tableMap(Tablet.install("pay-1"), "1111").get(), 1, 2);
        assertEquals("1 180", display(cash));
        key(cash, KeypadButton.FIVE, KeypadButton.ZERO, KeypadButton.ZERO, KeypadButton.ZERO);
        assertEquals("5 000", display(cash));
        key(cash, KeypadButton.ENTER);
        assertEquals(Arrays.asList("14", "5000"), lastBill("payment_type_id, paid_amount"));
        // Paying starts the table map again, and the next order starts from that map.
        TableMapActivity map = Tablet.next(cash, TableMapActivity.class).get();

        // Item 3 alone is 450; the bank key fills the display with that amount, and ENTER records
        // type 15.
        PaymentActivity bank = order(map, 3);
        key(bank, KeypadButton.BANK);
        assertEquals("450", display(bank));
        key(bank, KeypadButton.ENTER);
        assertEquals(Arrays.asList("15", "450"), lastBill("payment_type_id, paid_amount"));
        map = Tablet.next(bank, TableMapActivity.class).get();

        // Both orders are finished, so no open order of this device sits on a desk, and the stored
        // SQL contains the bills insert.
        assertEquals("0", App.getDao().simpleLoadString("SELECT COUNT(*) FROM orders WHERE finished_at IS NULL AND device_id = 'pay-1' AND desk_id IS NOT NULL"));
        assertTrue(String.valueOf(App.getDao().getSqlStoreContent(true)).contains("INSERT INTO bills"));
        // The wait ends once the last bill's printed flag is no longer N.
        Tablet.waitFor(() -> !lastBill("printed").contains("N"));
        // The desk of the last bill is found on the map by its desk@ tag and must show as free
        // again.
        String desk = App.getDao().simpleLoadString("SELECT o.desk_id FROM orders o, bills b WHERE o.id = b.order_id AND o.device_id = b.order_device_id ORDER BY b.rowid DESC LIMIT 1");
        assertTrue(isFreeDesk(map.getWindow().getDecorView().findViewWithTag("desk@" + desk)));
    }

    @Test
    public void billingsSplitTheOrderIntoSubBills() throws Exception {
        PaymentActivity p = order(Tablet.tableMap(Tablet.install("pay-2"), "1111").get(), 1, 2);
        // Between the two BILLINGS presses the first row is picked and its minus pressed, which
        // leaves sub-bill 1 of 490 beside the sum button.
        key(p, KeypadButton.BILLINGS);
        RecyclerView rows = p.findViewById(R.id.activity_order_taker_order_row);
        rows.getChildAt(0).findViewById(R.id.item_name).performClick();
        rows.getChildAt(0).findViewById(R.id.button_minus).performClick();
        key(p, KeypadButton.BILLINGS);
        ViewGroup bills = p.findViewById(R.id.mBillingsButtonRow);
        // The buttons are rebuilt asynchronously, so the check waits for exactly two: the sum and
        // sub-bill 1.
        Tablet.waitFor(() -> bills.getChildCount() == 2);
        assertEquals(Arrays.asList(p.getString(R.string.sum), p.getString(R.string.billings) + " 1\n490 " + p.getString(R.string.currency)), texts(bills));
        assertEquals("490", display(p));

        // The sum button shows the rest, 1 180 − 490 = 690, and the sub-bill button shows 490
        // again.
        bills.getChildAt(0).performClick();
        assertEquals("690", display(p));
        bills.getChildAt(1).performClick();
        assertEquals("490", display(p));
        // Paying the sub-bill records billings Y and keeps the screen open with 690 left; paying
        // that records N and returns to the map.
        key(p, KeypadButton.ENTER);
        assertEquals(Arrays.asList("Y", "490"), lastBill("billings, paid_amount"));
        assertEquals(null, shadowOf(p).getNextStartedActivity());

        assertEquals("690", display(p));
        key(p, KeypadButton.ENTER);
        assertEquals(Arrays.asList("N", "690"), lastBill("billings, paid_amount"));
        Tablet.next(p, TableMapActivity.class);
    }

    @Test
    public void otherPaymentSplitsTheBillOverPaymentKinds() throws Exception {
        PaymentActivity p = order(Tablet.tableMap(Tablet.install("pay-3"), "1111").get(), 1, 2);
        // OTHER shows the split panel with the whole 1 180 in the other field, which is cleared
        // below.
        key(p, KeypadButton.OTHER);
        assertEquals(View.VISIBLE, p.findViewById(R.id.billPaymentsDialog).getVisibility());
        assertEquals("1 180 Ft", Tablet.text(p, R.id.bill_amount_value));
        assertEquals("1 180", Tablet.text(p, R.id.other_input));
        Tablet.type(p, R.id.other_input, "");
        Tablet.type(p, R.id.cash_input, "1000");
        Tablet.type(p, R.id.bank_card_input, "500");
        // Inputs are shown with a space per thousand; 1 000 + 500 = 1 500 covers 1 180, leaving 0
        // due and 320 over.
        assertEquals("1 000", Tablet.text(p, R.id.cash_input));
        assertEquals("0 Ft", Tablet.text(p, R.id.remain_amount_value));
        assertEquals("320 Ft", Tablet.text(p, R.id.over_payment_value));
        // Saving brings the keypad back with 1 500 on it; the bill gets type 16, and its two
        // bill_payments rows keep 1000 as type 14 and 500 as type 15, in insert order.
        p.findViewById(R.id.button_save).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.keypadLayout).getVisibility());
        assertEquals("1 500", display(p));
        key(p, KeypadButton.ENTER);
        assertEquals(Arrays.asList("16", "1500"), lastBill("payment_type_id, paid_amount"));
        assertEquals(Arrays.asList("14", "1000", "15", "500"), App.getDao().simpleLoadSingleRow(
                "SELECT a.payment_type_id, a.amount, b.payment_type_id, b.amount FROM bill_payments a, bill_payments b"
                        + " WHERE a.rowid < b.rowid AND b.bill_id = a.bill_id AND b.bill_device_id = a.bill_device_id"
                        + " AND a.bill_id = (SELECT id FROM bills ORDER BY rowid DESC LIMIT 1) AND a.bill_device_id = 'pay-3'"));
        Tablet.next(p, TableMapActivity.class);
    }

    @Test
    public void billPaymentsPopupHandsTheSplitToPayment() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("pay-4"), "1111").get();
        // The popup runs on its own with a 1 200 bill; 1 000 + 500 leaves 0 due and 300 over, and
        // saving keeps two entries in App and passes 1 500 on as billPaymentsPayingAmount.
        Intent intent = new Intent(map, BillPaymentsDialogActivity.class).putExtra("billAmountIntentValue", 1200d).putExtra("billPayments", true);
        BillPaymentsDialogActivity d = Robolectric.buildActivity(BillPaymentsDialogActivity.class, intent).setup().get();
        assertEquals("1 200 Ft", Tablet.text(d, R.id.bill_amount_value));
        Tablet.type(d, R.id.cash_input, "1000");
        Tablet.type(d, R.id.bank_card_input, "500");
        assertEquals("0 Ft", Tablet.text(d, R.id.remain_amount_value));
        assertEquals("300 Ft", Tablet.text(d, R.id.over_payment_value));
        d.findViewById(R.id.button_save).performClick();
        assertEquals(2, App.getBillPaymentsEntityList().size());
        assertEquals(1500d, shadowOf(d).getNextStartedActivity().getDoubleExtra("billPaymentsPayingAmount", 0), 0);
    }

    @Test
    public void discountsNeedTheBossPasswordOrAGuestCard() throws Exception {
        // NFC hardware is reported so that the payment screen can take the guest card below.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        TableMapActivity map = Tablet.tableMap(Tablet.install("pay-5"), "2222").get();
        guestWithCard("Anna", 20, 0, CARD);
        ActivityController<PaymentActivity> pay = Robolectric.buildActivity(PaymentActivity.class, orderIntent(map, 1, 2)).setup();
        PaymentActivity p = pay.get();

        // ITEM_DISCOUNT asks for a password: 9999 is refused with a toast and leaves the key
        // unselected, while 1111 is accepted.
        key(p, KeypadButton.ITEM_DISCOUNT);
        password("9999");
        assertEquals(p.getString(R.string.password_not_correct), ShadowToast.getTextOfLatestToast());
        assertFalse(p.findViewById(R.id.mKeypadGrid).findViewWithTag(KeypadButton.ITEM_DISCOUNT).isSelected());
        key(p, KeypadButton.ITEM_DISCOUNT);
        password("1111");
        RecyclerView rows = p.findViewById(R.id.activity_order_taker_order_row);
        // A 50 % discount on the first row takes 245 off, so 1 180 − 245 = 935, which makes that
        // row 490.
        rows.getChildAt(0).findViewById(R.id.item_name).performClick();
        key(p, KeypadButton.FIVE, KeypadButton.ZERO, KeypadButton.ENTER);
        assertEquals("935", display(p));

        // DISCOUNT then takes a guest card: Anna's card brings the display to 795, and the stored
        // rows keep 50 on item 1 and her 20 on item 2.
        key(p, KeypadButton.DISCOUNT);
        pay.newIntent(Tablet.card(CARD));
        assertEquals("795", display(p));
        key(p, KeypadButton.ENTER);
        assertEquals(Arrays.asList("795"), lastBill("paid_amount"));
        assertEquals(Arrays.asList("50", "20"), App.getDao().simpleLoadSingleRow("SELECT a.discount, b.discount FROM order_items a, order_items b"
                + " WHERE a.item_id = 1 AND b.item_id = 2 AND a.bill_id = b.bill_id AND a.bill_device_id = 'pay-5' AND b.bill_device_id = 'pay-5'"));
    }

    @Test
    public void regularGuestPaysFromTheCardBalance() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        TableMapActivity map = Tablet.tableMap(Tablet.install("pay-6"), "1111").get();
        // Bela's card holds 500 and no discount; Anna's holds 1 100 with 10 %.
        guestWithCard("Bela", 0, 500, POOR_CARD);
        GuestEntity anna = guestWithCard("Anna", 10, 1100, RICH_CARD);
        ActivityController<PaymentActivity> pay = Robolectric.buildActivity(PaymentActivity.class, orderIntent(map, 1, 2)).setup();
        PaymentActivity p = pay.get();
        key(p, KeypadButton.REGULAR_CUSTOMER);
        // REGULAR_CUSTOMER starts the card screen for a result, and the payment screen is paused
        // while that screen is driven.
        pay.pause();
        ShadowActivity.IntentForResult request = shadowOf(p).getNextStartedActivityForResult();
        ActivityController<RegularGuestAuthActivity> auth = Robolectric.buildActivity(RegularGuestAuthActivity.class, request.intent).setup();
        RegularGuestAuthActivity a = auth.get();

        auth.newIntent(Tablet.card(POOR_CARD));
        assertEquals("Bela", Tablet.text(a, R.id.guest_name));
        assertEquals("500 Ft", Tablet.text(a, R.id.balance));
        // With Bela's 500 the OK button stays disabled; Anna's card replaces him on the same
        // screen, and OK is then pressed.
        assertFalse(a.findViewById(R.id.button_ok).isEnabled());
        auth.newIntent(Tablet.card(RICH_CARD));
        assertEquals("Anna", Tablet.text(a, R.id.guest_name));
        assertEquals("1 100 Ft", Tablet.text(a, R.id.balance));
        a.findViewById(R.id.button_ok).performClick();
        assertTrue(a.isFinishing());

        // The card screen's result is delivered to the payment screen before its resume, which
        // then shows 1 060; paying leaves 1 100 − 1 060 = 40 on Anna's balance.
        shadowOf(p).receiveResult(request.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        pay.resume();
        assertEquals("1 060", display(p));
        key(p, KeypadButton.ENTER);
        assertEquals(Arrays.asList("1060"), lastBill("paid_amount"));
        assertEquals(40d, App.getDao().getGuestBalance(anna.getId(), anna.getDeviceId()), 0);
        Tablet.next(p, TableMapActivity.class);
    }

    @Test
    public void serviceChargeVatGroupsAndQrCode() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("pay-7"), "1111").get();
        // The back office's service-charge category (status 4) with its 10 % item, and the switch on.
        App.getDao().executeSql("INSERT OR REPLACE INTO categories (id, name, visible, status, sort) VALUES (90, 'Service', 'N', 4, 9)");
        App.getDao().executeSql("INSERT OR REPLACE INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, visible, sort)"
                + " VALUES (90, 'Service charge', 90, 0, 10, 27, 27, 'N', 'N', 6, 'Y', 1)");
        autoServiceCharge("Y");
        // Turns on the QR image in the session preferences, for the dialog checked after paying.
        App.getSession().getPref().edit().putBoolean("displayQrCodeImageEnabled", true).commit();
        // The finally block turns the switch off again for later tests, even when an assertion
        // fails.
        try {
            serviceChargeVatGroupsAndQrCode(order(map, 1, 6));
        } finally {
            autoServiceCharge("N");
        }
    }

    @Test
    public void vatGroupsFollowTheDiscountedRowPrice() throws Exception {
        TableMapActivity map = Tablet.tableMap(Tablet.install("pay-8"), "2222").get();
        // The water is weighed (quantity type 4); its row of 5 has the free-price type's id as quantity.
        App.getDao().executeSql("UPDATE items SET quantity_id = 4 WHERE id = 3");
        // The items map is reloaded so that the order screen sees the changed quantity type.
        App.refreshItemsMap();
        Tablet.find(map.findViewById(R.id.tablemap_playground), PaymentTest::isFreeDesk).performClick();
        OrderTakerActivity ot = Tablet.next(map, OrderTakerActivity.class).get();
        GridView carte = ot.findViewById(R.id.carte);
        // The check waits for all five items of the shown category, then taps the third one's
        // image.
        Tablet.waitFor(() -> carte.getChildCount() == 5);
        carte.getChildAt(2).findViewById(R.id.item_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText quantity = ((RecyclerView) ot.findViewById(R.id.order_row_layout)).getChildAt(0).findViewById(R.id.quantity);
        // A quantity of 5, confirmed with DONE, makes 5 × 450 = 2 250.
        quantity.setText("5");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ot.findViewById(R.id.button_pay).performClick();
        PaymentActivity p = Tablet.next(ot, PaymentActivity.class).get();
        assertEquals("2 250", display(p));

        // A 50 % item discount halves the row to 1 125, and the single in-place 27 % group shows
        // the discounted amount.
        key(p, KeypadButton.ITEM_DISCOUNT);
        password("1111");
        ((RecyclerView) p.findViewById(R.id.activity_order_taker_order_row)).getChildAt(0).findViewById(R.id.item_name).performClick();
        key(p, KeypadButton.FIVE, KeypadButton.ZERO, KeypadButton.ENTER);
        assertEquals("1 125", display(p));
        assertEquals(Arrays.asList(p.getString(R.string.in_place), "27%", "1 125", "Ft"), texts(p.findViewById(R.id.mVatGroup)));
    }

    /**
     * Items 1 and 6 with the 10 % service charge: the row shows 298, the display 3 280, and the
     * groups 2 739 at 5 % and 539 at 27 %, 3 278 together.
     */
    private static void serviceChargeVatGroupsAndQrCode(PaymentActivity p) throws Exception {
        String inPlace = p.getString(R.string.in_place);
        assertEquals("3 280", display(p));
        assertTrue(texts(p.findViewById(R.id.activity_order_taker_order_row)).containsAll(Arrays.asList(p.getString(R.string.service_charge), "%", "298")));
        assertEquals(Arrays.asList(inPlace, "5%", "2 739", "Ft", inPlace, "27%", "539", "Ft"), texts(p.findViewById(R.id.mVatGroup)));
        // SERVICE_CHARGE toggles the charge: off gives 2 980, and on again gives 3 280.
        key(p, KeypadButton.SERVICE_CHARGE);
        assertEquals("2 980", display(p));
        key(p, KeypadButton.SERVICE_CHARGE);
        assertEquals("3 280", display(p));

        // Idling lays out the group rows before the first row's switch is clicked; take-away puts
        // everything in one 27 % group of 3 278, and the bill is saved with togo Y.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) p.findViewById(R.id.mVatGroup)).getChildAt(0).findViewById(R.id.vat_togo_switch).performClick();
        assertEquals(Arrays.asList(p.getString(R.string.togo), "27%", "3 278", "Ft"), texts(p.findViewById(R.id.mVatGroup)));
        key(p, KeypadButton.ENTER);
        assertEquals(Arrays.asList("3280", "Y"), lastBill("paid_amount, togo"));

        // After paying, the QR dialog shows an image 250 pixels wide, and the map starts only
        // after the dialog's positive button is pressed.
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals(250, ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imageview)).getDrawable()).getBitmap().getWidth());
        assertEquals(null, shadowOf(p).getNextStartedActivity());
        qr.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Tablet.next(p, TableMapActivity.class);
    }

    /** Sets the back office's switch and refreshes as the sync does (the database outlives a test in this JVM). */
    private static void autoServiceCharge(String value) throws Exception {
        // Writes the value into environment_prop, then reloads the print settings and the
        // automatic service-charge rows from the database.
        App.getDao().executeSql("UPDATE environment_prop SET value = '" + value + "' WHERE env_key = 'printer.auto.add.service.charge'");
        App.refreshPrintEntity();
        App.refreshAutoServiceChargeItemRowEntities();
    }

    /**
     * Card UIDs for Tablet.card; POOR_CARD and RICH_CARD differ only in their last byte, so each
     * scan finds its own guest.
     */
    private static final byte[] CARD = {4, 90, 91, 92};
    private static final byte[] POOR_CARD = {4, 1, 2, 3};
    private static final byte[] RICH_CARD = {4, 1, 2, 4};

    /** A regular guest with a card, as the back office gives it (discount, top-up). */
    private static GuestEntity guestWithCard(String name, int discount, double topUp, byte[] card) throws Exception {
        // Saves a regular guest on this device, stores the card serial and links it to the guest,
        // then sets the discount and inserts one topUp transaction whose device id is the guest's
        // with office- in front.
        GuestEntity guest = new GuestEntity();
        guest.setName(name);
        guest.setDeviceId(App.getDeviceId_2());
        guest.setRegular("Y");
        guest.setId(App.getDao().saveGuest(guest));
        App.getDao().saveCard(Util.bytesToGarconSerial(card));
        App.getDao().saveCardToGuest(guest, Util.bytesToGarconSerial(card));
        App.getDao().executeSql("UPDATE guests SET discount = " + discount + " WHERE id = " + guest.getId() + " AND device_id = '" + guest.getDeviceId() + "'");
        App.getDao().executeSql("INSERT INTO guests_transactions (id, device_id, guest_id, guest_device_id, amount) VALUES (" + guest.getId() + ", 'office-" + guest.getDeviceId() + "', "
                + guest.getId() + ", '" + guest.getDeviceId() + "', " + topUp + ")");
        return guest;
    }

    /** Accepts the discount password dialog (8) with the password. */
    private static void password(String password) {
        // The password dialog is the latest one shown; accepting it runs the check, and idling
        // runs the work the check posts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.delete_save_item_password_input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles, then collects the texts under the view, in order, through Tablet.texts.
     */
    private static List<String> texts(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        Tablet.texts(v, out);
        return out;
    }

    /** Opens a free desk on the table map, taps the items (ids, by their demo category) and presses Pay. */
    private static PaymentActivity order(TableMapActivity map, int... items) throws Exception {
        return Robolectric.buildActivity(PaymentActivity.class, orderIntent(map, items)).setup().get();
    }

    private static Intent orderIntent(TableMapActivity map, int... items) throws Exception {
        // Taps the first free desk found, which starts the order screen.
        Tablet.find(map.findViewById(R.id.tablemap_playground), PaymentTest::isFreeDesk).performClick();
        OrderTakerActivity ot = Tablet.next(map, OrderTakerActivity.class).get();
        GridView carte = ot.findViewById(R.id.carte);
        RecyclerView categories = ot.findViewById(R.id.recycler_view_adapter);
        // Loaders run in parallel and the last one sets the carte: each tap waits for the carte before it.
        Tablet.waitFor(() -> carte.getAdapter() != null);
        for (int item : items) {
            // Item buttons are tagged itemText@ with the id and an x, so the x keeps item 1 from
            // matching item 10.
            Predicate<View> button = v -> v instanceof ImageButton && String.valueOf(v.getTag()).startsWith("itemText@" + item + "x");
            Tablet.waitFor(() -> categories.getChildCount() == 3);
            // The adapter shown before the tap is kept, so the wait ends only on a new carte that
            // holds the item.
            ListAdapter shown = carte.getAdapter();
            // Items map to categories by id: 1 to 5 to the first, 6 to 8 to the second, the rest
            // to the third; item 6, for example, opens the second.
            Tablet.find(categories.getChildAt(item <= 5 ? 0 : item <= 8 ? 1 : 2), View::hasOnClickListeners).performClick();
            Tablet.waitFor(() -> carte.getAdapter() != shown && Tablet.find(carte, button) != null);
            Tablet.find(carte, button).performClick();
        }
        ot.findViewById(R.id.button_pay).performClick();
        Intent intent = shadowOf(ot).getNextStartedActivity();
        // Pay must start the payment screen, and its intent is returned so the caller can build
        // that screen.
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A desk without open money shows only its name. */
    private static boolean isFreeDesk(View v) {
        // A free desk is a button tagged desk@ whose text equals its hint.
        return v instanceof Button && String.valueOf(v.getTag()).startsWith("desk@") && ((Button) v).getText().toString().equals(String.valueOf(((Button) v).getHint()));
    }

    private static String display(PaymentActivity p) {
        // Amounts appear with a space per thousand, as in 1 180.
        return ((TextView) p.findViewById(R.id.mDisplayInput)).getText().toString();
    }

    private static List<String> lastBill(String columns) {
        // Reads the given columns of the newest bill by rowid; a failing query is rethrown as an
        // AssertionError, so callers such as the wait condition handle no checked exception.
        try {
            return App.getDao().simpleLoadSingleRow("SELECT " + columns + " FROM bills ORDER BY rowid DESC LIMIT 1");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void key(PaymentActivity p, KeypadButton... keys) {
        for (KeypadButton key : keys) {
            // Each press idles first, so the keypad has handled the previous key before the next
            // tagged button is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            p.findViewById(R.id.mKeypadGrid).findViewWithTag(key).performClick();
        }
    }
}
