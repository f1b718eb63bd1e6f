/*
 * Drives the tablet's settings screen under Robolectric. Each test installs a client through
 * Tablet, opens the table map with a PIN and reaches SettingsActivity through menu. It then
 * changes fields and checks what lands in shared preferences, the DAO, toasts, alert dialogs and
 * the next started activity. Saves, list loads, reachability tests and uploads finish off the main
 * thread, so each click is followed by a Tablet.waitFor poll rather than an immediate assert.
 * Tablet.leaveMaps runs after every test.
 */
package com.solnebex;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnebex.activities.ClientLoginActivity;
import com.solnebex.activities.LoginActivity;
import com.solnebex.activities.tablet.OrderTakerActivity;
import com.solnebex.activities.tablet.SettingsActivity;
import com.solnebex.activities.tablet.StandActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.activities.tablet.UserAuthActivity;
import com.solnebex.db.SolneBexDBHelper;
import com.solnebex.entity.OrderEntity;
import com.solnebex.network.NetworkHelper;
import com.solnebex.util.NameValuePair;
import com.solnebex.util.Util;
import com.solnebex.view.StandRowView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void leaveMaps() {
        Tablet.leaveMaps();
    }

    @Test
    public void generalSaveChecksTheDeviceNameWithTheServer() throws Exception {
        // The install name shows up inside the device name, so "settings-general" is read back as
        // "tab-settings-general" below.
        SettingsActivity settings = menu(Tablet.tableMap(Tablet.install("settings-general"), "1111").get());
        EditText name = settings.findViewById(R.id.devicenameValue);
        assertEquals("tab-settings-general", name.getText().toString());
        assertEquals("demo", Tablet.text(settings, R.id.client_nameValue));
        assertEquals("http://office.example/demo/", Tablet.text(settings, R.id.office_urlValue));
        assertEquals(App.getVersionName(), Tablet.text(settings, R.id.versionValue));

        // Registers "Bar tablet" at the server under another device id first, so the save below
        // must be refused with device_name_already_in_use.
        nameTakenByAnotherTablet("Bar tablet");
        name.setText("Bar tablet");
        ((RadioButton) settings.findViewById(R.id.radio_multi_user)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.multi_client_mode)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.online_work)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.show_vat_groups_in_pay)).setChecked(false);
        // The refused save writes nothing, which is proved by reading the old name back from the
        // DAO.
        save(settings, R.string.device_name_already_in_use);
        assertEquals("tab-settings-general", App.getDao().getDeviceName(App.getDeviceId_2()));

        // The check boxes and radio set before the refused save stay on screen, so this accepted
        // save stores them together with the new name.
        name.setText("Terrace tablet");
        save(settings, R.string.successful_save);
        assertEquals("Terrace tablet", App.getDao().getDeviceName(App.getDeviceId_2()));
        SharedPreferences pref = App.getSession().getPref();
        // singleMultiUser holds the view id of the checked radio button, not a flag, so it is
        // compared with R.id.radio_multi_user.
        assertEquals(R.id.radio_multi_user, pref.getInt("singleMultiUser", 0));
        assertTrue(pref.getBoolean("multiClientMode", false));
        assertFalse(pref.getBoolean("showVatGroups", true));
        assertFalse(App.isWorkingOnline());

        // The next screen follows: multi user asks who works, and Settings shows the new name.
        settings.findViewById(R.id.button_tables).performClick();
        // Going back to the tables and into Settings again shows the saved name.
        SettingsActivity again = menu(Tablet.next(settings, TableMapActivity.class).get());
        // The next intent still queued after menu took its own must be UserAuthActivity, the
        // screen multi-user mode opens.
        assertEquals(UserAuthActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Terrace tablet", Tablet.text(again, R.id.devicenameValue));
    }

    @Test
    public void networkTabAddsTestsAndDeletesTablets() throws Exception {
        SettingsActivity settings = menu(Tablet.tableMap(Tablet.install("settings-network"), "1111").get());
        settings.findViewById(R.id.button_network_settings).performClick();
        // The internet check ends asynchronously, so the field is polled until it shows the
        // avaible resource string.
        Tablet.waitFor(() -> settings.getString(R.string.avaible).equals(Tablet.text(settings, R.id.internet_accessValue)));
        assertEquals(settings.getString(R.string.running), Tablet.text(settings, R.id.synchronizationValue));
        assertEquals(App.getDao().getLastStatusDate(), Tablet.text(settings, R.id.last_status_dateValue));
        assertEquals(Util.dateTimeFromEpoch(App.getLastSyncTime()), Tablet.text(settings, R.id.last_sync_timeValue));
        // Threads that earlier tests in this JVM left running may still write records; Refresh shows the counts of its moment.
        Tablet.waitFor(() -> dirtyCountsShown(settings));

        RecyclerView devices = settings.findViewById(R.id.devicelist_view);
        // Both a reachable address and a name that cannot resolve are accepted, because adding a
        // row does no reachability check.
        for (String ip : new String[]{"127.0.0.1", "no-such-tablet.invalid"}) {
            ((EditText) settings.findViewById(R.id.addNewDeviceInput)).setText(ip);
            settings.findViewById(R.id.button_add_new_device).performClick();
        }
        // Both rows must appear before the stored list is compared.
        Tablet.waitFor(() -> devices.getChildCount() == 2);
        // The stored target list keeps the order the rows were added in.
        assertEquals(Arrays.asList("127.0.0.1", "no-such-tablet.invalid"), App.getTargetDevicesId());

        // This JVM's tablets listen on port 6010 of 127.0.0.1; the other name resolves to nothing.
        devices.getChildAt(0).findViewById(R.id.button_device_ip_test).performClick();
        // Each reachability test reports as an alert message; latestAlert gives null until a
        // dialog exists, so the poll keeps waiting rather than failing.
        Tablet.waitFor(() -> settings.getString(R.string.device_available).equals(latestAlert()));
        devices.getChildAt(1).findViewById(R.id.button_device_ip_test).performClick();
        Tablet.waitFor(() -> settings.getString(R.string.device_not_available).equals(latestAlert()));

        devices.getChildAt(0).findViewById(R.id.button_device_ip_delete).performClick();
        Tablet.waitFor(() -> devices.getChildCount() == 1);
        assertEquals(Arrays.asList("no-such-tablet.invalid"), App.getTargetDevicesId());
        assertEquals("no-such-tablet.invalid", ((TextView) devices.getChildAt(0).findViewById(R.id.device_ip)).getText().toString());
    }

    @Test
    public void restartNetworkTurnsWifiOffAndOnThenOpensLogin() throws Exception {
        SettingsActivity settings = menu(Tablet.tableMap(Tablet.install("settings-restart"), "1111").get());
        settings.findViewById(R.id.button_network_settings).performClick();
        WifiManager wifi = (WifiManager) settings.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        settings.findViewById(R.id.button_restart).performClick();
        // The restart turns Wi-Fi off first; the poll catches that state before it is turned back
        // on.
        Tablet.waitFor(() -> !wifi.isWifiEnabled());
        // peek leaves the intent queued. By the time an activity is started, Wi-Fi must be on
        // again, and the intent taken below must be for LoginActivity.
        Tablet.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printersTabSetsTheBillPrinterAndThePrintOptions() throws Exception {
        SettingsActivity settings = menu(Tablet.tableMap(Tablet.install("settings-printers"), "1111").get());
        settings.findViewById(R.id.button_network_settings).performClick();
        ((EditText) settings.findViewById(R.id.addNewDeviceInput)).setText("127.0.0.1");
        settings.findViewById(R.id.button_add_new_device).performClick();
        settings.findViewById(R.id.button_printers_settings).performClick();
        RecyclerView printers = settings.findViewById(R.id.printerslist_view);
        Tablet.waitFor(() -> printers.getChildCount() == 2);
        // The device list keeps its own row while the printers list shows the printers.
        assertEquals(1, ((RecyclerView) settings.findViewById(R.id.devicelist_view)).getAdapter().getItemCount());
        TextView bar = printers.getChildAt(1).findViewById(R.id.device_ip);
        assertEquals("Bar", bar.getText().toString());

        // A long click on the Bar row asks for confirmation. Its positive button makes Bar the
        // bill printer, and idling the main looper lets bill_printer_input update before it is
        // read.
        bar.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bar", Tablet.text(settings, R.id.bill_printer_input));

        ((CheckBox) settings.findViewById(R.id.bill_printer_in_use)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.printing_qr_code)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.radio_printer_type_sam4s)).setChecked(true);
        ((EditText) settings.findViewById(R.id.printed_order_nr_value)).setText("42");
        // save resets toasts and waits for the successful_save text before preferences are read.
        save(settings, R.string.successful_save);
        SharedPreferences pref = App.getSession().getPref();
        assertFalse(pref.getBoolean("billPrinterEnabled", true));
        assertTrue(pref.getBoolean("printQrCodeEnabled", false));
        // Like singleMultiUser, printerType stores the view id of the chosen radio.
        assertEquals(R.id.radio_printer_type_sam4s, pref.getInt("printerType", 0));
        // The typed "42" is stored through the DAO rather than in preferences, and is read back as
        // the int 42.
        assertEquals(42, App.getDao().getPrintedOrderNr());
    }

    @Test
    public void standSavesTheTypedQuantitiesAndAFailedUploadShowsOnTheTableMap() throws Exception {
        ActivityController<TableMapActivity> map = Tablet.tableMap(Tablet.install("settings-stand"), "1111");
        SettingsActivity settings = menu(map.get());
        // The map is paused and stopped before the stand screen is built, as when another activity
        // covers it.
        map.pause().stop();
        settings.findViewById(R.id.button_stand).performClick();
        // StandActivity is built from the intent the stand button queued on the settings screen.
        ActivityController<StandActivity> standScreen = Robolectric.buildActivity(StandActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        StandActivity stand = standScreen.get();
        assertEquals("Drinks", Tablet.text(stand, R.id.carte_name));
        GridView carte = stand.findViewById(R.id.carte);
        // The Drinks carte fills asynchronously, so all five children must exist before the items
        // at positions 1 and 4 are tapped.
        Tablet.waitFor(() -> carte.getChildCount() == 5);
        carte.getChildAt(1).findViewById(R.id.item_image).performClick();
        carte.getChildAt(4).findViewById(R.id.item_image).performClick();
        TableLayout rows = stand.findViewById(R.id.standview_row_layout);
        // Each tapped item adds a StandRowView in tap order, so row 0 belongs to the first tap,
        // Cappuccino.
        assertEquals("Cappuccino", ((StandRowView) rows.getChildAt(0)).getSrvItemName().getText().toString());
        ((StandRowView) rows.getChildAt(0)).getSrvItemAmount().setText("12");
        ((StandRowView) rows.getChildAt(1)).getSrvItemAmount().setText("3.5");
        stand.findViewById(R.id.button_header_save).performClick();
        standScreen.pause().stop();

        assertEquals(stand.getString(R.string.successful_save), ShadowToast.getTextOfLatestToast());
        // Rows come back as "item_id quantity user_id" joined by ", ". The typed "12" reads as
        // 12.0, the two taps became item ids 2 and 5, and both rows carry user 1.
        assertEquals("2 12.0 1, 5 3.5 1", DatabaseUtils.stringForQuery(SolneBexDBHelper.getInstance(App.getContext()).getReadableDatabase(),
                "SELECT group_concat(i.item_id || ' ' || i.quantity || ' ' || s.user_id, ', ') FROM stand_items i JOIN stand s ON s.id = i.stand_id", null));

        // The id goes to the server after 60 s; cutting that wait short fails the upload, which the
        // table map the save opens reports.
        Tablet.next(stand, TableMapActivity.class);
        // The upload thread is interrupted as soon as one is found, cutting short its 60 s wait;
        // the table map opened by the save must then show create_stand_error.
        Tablet.waitFor(SettingsTest::interruptStandUpload);
        Tablet.waitFor(() -> stand.getString(R.string.create_stand_error).equals(latestAlert()));
    }

    @Test
    public void failedOrderTicketIsDeletedFromTheReprintList() throws Exception {
        // No printer answers in this test, so the kitchen ticket of the order fails.
        TableMapActivity map = Tablet.tableMap(Tablet.install("settings-reprint"), "1111").get();
        map.getWindow().getDecorView().findViewWithTag("desk@1").performClick();
        // OrderTakerActivity is built directly from the intent the desk tap queued.
        Activity ot = Robolectric.buildActivity(OrderTakerActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        GridView carte = ot.findViewById(R.id.carte);
        Tablet.waitFor(() -> carte.getChildCount() > 0);
        // The first item is tapped and saved; with no printer the kitchen ticket fails, and the
        // poll waits until the DAO lists it for reprint.
        carte.getChildAt(0).findViewById(R.id.item_image).performClick();
        ot.findViewById(R.id.button_header_save).performClick();
        Tablet.waitFor(() -> !reprintOrders().isEmpty());

        SettingsActivity settings = menu(Tablet.next(ot, TableMapActivity.class).get());
        settings.findViewById(R.id.button_printers_settings).performClick();
        settings.findViewById(R.id.button_reprint_orders).performClick();
        RecyclerView list = settings.findViewById(R.id.reprint_list_view);
        // The reprint list loads asynchronously and must show exactly the one failed ticket.
        Tablet.waitFor(() -> list.getChildCount() == 1);
        // The row's delete button is found by its tag, and the confirmation's positive button
        // removes both the row and the DAO entry.
        list.getChildAt(0).findViewWithTag("buttonDelete").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tablet.waitFor(() -> list.getChildCount() == 0);
        assertTrue(reprintOrders().isEmpty());
    }

    /**
     * Checked DAO exceptions become AssertionError, so callers, including waitFor lambdas, need no
     * exception handling.
     */
    private static List<OrderEntity> reprintOrders() {
        try {
            return App.getDao().getReprintOrderItems();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reinstallOpensTheClientFormWithTheStoredDataToInstallAgain() throws Exception {
        SettingsActivity settings = menu(Tablet.tableMap(Tablet.install("settings-reinstall"), "1111").get());
        settings.findViewById(R.id.button_reinstall).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's work, which starts the client form.
        shadowOf(Looper.getMainLooper()).idle();

        // The form logs in with these by itself (the path ReinstallActivity also takes).
        Intent form = shadowOf(settings).getNextStartedActivity();
        assertEquals(ClientLoginActivity.class.getName(), form.getComponent().getClassName());
        // FORCE_OPEN makes the form open even though a client is installed.
        assertTrue(form.getBooleanExtra(ClientLoginActivity.FORCE_OPEN, false));
        // The three extras, joined by spaces, give the stored client name, password and device
        // name.
        assertEquals("demo demo tab-settings-reinstall", form.getStringExtra(ClientLoginActivity.CLIENT_NAME) + " "
                + form.getStringExtra(ClientLoginActivity.CLIENT_PASSWORD) + " " + form.getStringExtra(ClientLoginActivity.DEVICE_NAME));
    }

    /**
     * Scans every live thread's stack for a frame of a nested or anonymous class of StandActivity,
     * whose names begin with "StandActivity$". It interrupts the first thread found and returns
     * true, or returns false so waitFor tries again.
     */
    private static boolean interruptStandUpload() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(StandActivity.class.getName() + "$")) {
                    thread.getKey().interrupt();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clicks the menu button, then discards queued intents until the SettingsActivity one comes
     * up, and builds that activity with a full setup.
     */
    private static SettingsActivity menu(Activity map) {
        map.findViewById(R.id.button_menu).performClick();
        Intent next;
        do {
            next = shadowOf(map).getNextStartedActivity();
        } while (!SettingsActivity.class.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
    }

    /**
     * Refresh is clicked on every poll, so the counts shown are taken close to the moment the DAO
     * counts are read. Business (true) and system (false) dirty records must both match.
     */
    private static boolean dirtyCountsShown(SettingsActivity settings) {
        settings.findViewById(R.id.button_refresh).performClick();
        try {
            return App.getDao().getNumberOfDirtyRecords(true).toString().equals(Tablet.text(settings, R.id.dirty_business_recordsValue))
                    && App.getDao().getNumberOfDirtyRecords(false).toString().equals(Tablet.text(settings, R.id.dirty_system_recordsValue));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String latestAlert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null until any alert exists, so callers can compare it with equals without a null check.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void save(SettingsActivity settings, int toast) throws InterruptedException {
        // The reset keeps an older toast with the same text from satisfying the wait.
        ShadowToast.reset();
        settings.findViewById(R.id.button_save_settings).performClick();
        String expected = settings.getString(toast);
        Tablet.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Another tablet of the client registers the name at the server first. */
    private static void nameTakenByAnotherTablet(String deviceName) throws Exception {
        // Posts validate_device_name for another device id straight to the server, as that tablet
        // would.
        NetworkHelper.sendPostRequest("http://v3.api.example/demo/send", Arrays.asList(new NameValuePair("tag", "validate_device_name"),
                new NameValuePair("device_name", deviceName), new NameValuePair("device_id", "another-tablet")));
    }
}
