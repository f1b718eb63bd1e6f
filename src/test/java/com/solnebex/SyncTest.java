/*
 * Tests how SQL changes reach tablets: through the sync server's send_sql and get_sql endpoints,
 * and through a peer's socket push. It also checks how connectivity broadcasts and a stale sync
 * time drive SyncService and reinstall. post builds requests as the client does, with a stamp and
 * an MD5 hash; sqlOf decodes the base64 statements of replies. Effects are read through the DAO
 * and polled with Tablet.waitFor, because the service and socket work run on other threads. Live
 * threads are snapshotted before the service starts, and stop later interrupts only the new
 * SqlTimer threads.
 */
package com.solnebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;

import com.solnebex.activities.ClientLoginActivity;
import com.solnebex.activities.FrameworkActivity;
import com.solnebex.activities.LoginActivity;
import com.solnebex.activities.ReinstallActivity;
import com.solnebex.activities.tablet.OrderTakerActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.network.ApiHelper;
import com.solnebex.network.NetworkHelper;
import com.solnebex.network.SimpleSocketClient;
import com.solnebex.services.SyncService;
import com.solnebex.util.NameValuePair;
import com.solnebex.util.SessionManager;
import com.solnebex.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncTest {

    /**
     * Both post calls send to this endpoint, with the tag choosing send_sql or get_sql.
     */
    private static final String SYNC_URL = "http://v3.sync-server.example/sync/send";

    @Test
    public void ordersTravelBetweenTabletsThroughTheServer() throws Exception {
        // Installs client "sync" as device "sync-b", the tablet called B below.
        Activity login = Tablet.installClient("sync", "sync-b");
        // Tablet A has sent its order for desk 2 to the server, as its SendSqlTask does.
        post("sync-a", "send_sql", "INSERT INTO orders  (id, device_id, created_at,  desk_id ) VALUES  (1, 'sync-a', now(), 2 )");

        // Logging in to the map starts SyncService; its intent is taken here and built by hand
        // later.
        ActivityController<TableMapActivity> map = Tablet.tableMap(login, "2222");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        map.get().getWindow().getDecorView().findViewWithTag("desk@1").performClick();
        // The map is paused before the order taker is built from the intent the desk tap queued.
        map.pause();
        OrderTakerActivity orderTaker = Robolectric.buildActivity(OrderTakerActivity.class, shadowOf(map.get()).getNextStartedActivity()).setup().get();
        GridView carte = orderTaker.findViewById(R.id.carte);
        Tablet.waitFor(() -> carte.getAdapter() != null);
        // Builds the first item's view from the adapter itself rather than from a laid-out child,
        // then taps its image.
        carte.getAdapter().getView(0, null, carte).findViewById(R.id.item_image).performClick();
        orderTaker.findViewById(R.id.button_header_save).performClick();

        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // Snapshot taken before the service runs, so stop interrupts only threads the service
        // created.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // create followed by startCommand with flags 0 and start id 1 runs the service as a real
        // start would.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
        try {
            // Waits until A's order from the server is the open one on desk 2 and no orders or
            // order_items insert is left in B's outgoing store. (?s) lets . cross newlines, and a
            // null store reads as "null", which passes.
            Tablet.waitFor(() -> "sync-a".equals(openOrderDevice("2"))
                    && !String.valueOf(App.getDao().getSqlStoreContent(true)).matches("(?s).*INTO (orders|order_items) .*"));
        } finally {
            // In finally, so the timers end even when the wait times out.
            stop(sync, before);
        }
        // B has acknowledged A's order, and the server passes B's order on to the other tablets.
        assertFalse(sqlOf(post("sync-b", "get_sql", null)).contains("'sync-a'"));
        // A third device receives B's order_items insert; [^\n]* keeps the match within one
        // decoded statement, since sqlOf ends each with a newline.
        String forOthers = sqlOf(post("sync-c", "get_sql", null));
        assertTrue(forOthers, forOthers.matches("(?s).*INSERT INTO order_items [^\n]*'sync-b'.*"));
    }

    @Test
    public void wifiComingAndGoingStartsAndStopsSync() throws Exception {
        Tablet.install("wifi-1");
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's default network is connected, so this broadcast starts sync once idle
        // delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.isSyncServiceStarted());
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A null active network means no connection, so the next broadcast must clear the started
        // flag.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.isSyncServiceStarted());
    }

    @Test
    public void staleSyncInMultiClientModeInstallsAgain() throws Exception {
        Activity login = Tablet.installClient("reinstall", "resync-1");
        // Multi-client mode is on (Settings) and nothing was synced for ten minutes; sync.max.delay is 5.
        new SessionManager(login).addSimpleValue("multiClientMode", true);
        // Ten minutes ago is past the five-minute limit.
        long stale = System.currentTimeMillis() - 10 * 60 * 1000;
        App.setLastSyncTime(stale);

        ActivityController<TableMapActivity> map = Tablet.tableMap(login, "2222");
        map.pause();
        // Instead of its usual flow, the paused map has queued ReinstallActivity.
        Intent next = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(ReinstallActivity.class.getName(), next.getComponent().getClassName());
        Activity reinstall = Robolectric.buildActivity(ReinstallActivity.class, next).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Újra regisztrálja az eszközt?\nAz adatok újra betöltődnek.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog starts the client form; peek leaves the intent queued for the line
        // below.
        Tablet.waitFor(() -> shadowOf(reinstall).peekNextStartedActivity() != null);

        // The form logs in by itself with the extras it received, then opens LoginActivity.
        Activity form = Robolectric.buildActivity(ClientLoginActivity.class, shadowOf(reinstall).getNextStartedActivity()).setup().get();
        Tablet.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Sikeres telepítés", ShadowToast.getTextOfLatestToast());
        // The reinstall set a fresh sync time, at least a minute later than the stale one.
        assertTrue(App.getLastSyncTime() > stale + 60 * 1000);
        assertEquals("reinstall", App.getDao().getClientName());
    }

    @Test
    public void pushFromAPeerTabletIsExecuted() throws Exception {
        Tablet.install("socket-b");
        // Tablet A's LocalhostSendSqlTask push of its order for desk 3, built as that task builds it.
        String sql = Util.base64EncodeString("INSERT INTO orders  (id, device_id, created_at,  desk_id ) VALUES  (1, 'socket-a', '2025-03-01 12:00:00', 3 )");
        String stamp = String.valueOf(System.currentTimeMillis());
        JSONObject json = new JSONObject();
        json.put(ApiHelper.JSON_TAGS.TAG.toString(), ApiHelper.FUNCTION_TYPE.SEND_LOCALHOST_SQL);
        json.put(ApiHelper.JSON_TAGS.SQL.toString(), sql);
        json.put(ApiHelper.JSON_TAGS.SQL_ID.toString(), 1);
        json.put(ApiHelper.JSON_TAGS.DEVICE_ID.toString(), "socket-a");
        json.put(ApiHelper.JSON_TAGS.TABLE_NAME.toString(), "ORDERS");
        json.put(ApiHelper.JSON_TAGS.STAMP.toString(), stamp);
        // The hash covers the base64 SQL, then the stamp, then the constant, in the same order
        // post uses.
        json.put(ApiHelper.JSON_TAGS.HASH.toString(), Util.createMD5(sql + stamp + "HASH_SALT_PLACEHOLDER"));
        new SimpleSocketClient("127.0.0.1", json.toString());

        Tablet.waitFor(() -> "socket-a".equals(openOrderDevice("3")));
        // The first incoming-store row holds the sql_id and sending device of the push.
        assertEquals(Arrays.asList("1", "socket-a"), Arrays.asList(App.getDao().getIncomingSqlContent().get(0)));
        // The socket test reaches this tablet's server, and tells of a peer that cannot be reached.
        assertEquals("OK", new NetworkHelper.LocalhostSendSqlTask("127.0.0.1").socketTest());
        assertEquals("HIBA", new NetworkHelper.LocalhostSendSqlTask("tablet-c.invalid").socketTest());
    }

    @Test
    public void cleanupKeepsAPeerTabletsOpenOrderWithTheSameId() throws Exception {
        Tablet.install("clean-a");
        // This tablet's order 7 is finished and its order 8 open; the peer's order 7 is still open.
        App.getDao().executeSql("INSERT INTO orders (id, device_id, finished_at) VALUES (7, 'clean-a', '2025-03-01 12:00:00'), (8, 'clean-a', NULL), (7, 'clean-b', NULL)");
        App.getDao().executeSql("INSERT INTO order_items (id, device_id, order_id, order_device_id) VALUES (2, 'clean-a', 8, 'clean-a'), (1, 'clean-b', 7, 'clean-b')");
        App.getDao().executeSql("INSERT INTO bills (id, device_id, order_id, order_device_id) VALUES (2, 'clean-a', 8, 'clean-a'), (1, 'clean-b', 7, 'clean-b')");

        // What the ping's cleanup runs on a full database.
        App.getDao().clearNotDirtyData("clean-a");
        assertEquals("8 clean-a, 7 clean-b", App.getDao().simpleLoadString("SELECT group_concat(id || ' ' || device_id, ', ') FROM (SELECT * FROM orders WHERE id IN (7, 8) ORDER BY device_id)"));
        // clean-b's order item and bill both survive, giving "1 1".
        assertEquals("1 1", App.getDao().simpleLoadString("SELECT (SELECT COUNT(*) FROM order_items WHERE device_id = 'clean-b') || ' ' || (SELECT COUNT(*) FROM bills WHERE device_id = 'clean-b')"));
    }

    /** The device of the open order on a desk, as the app finds it when the desk is tapped. */
    private static String openOrderDevice(String deskId) {
        try {
            // The TABLE ordinal selects desk orders; checked exceptions become AssertionError so
            // waitFor lambdas can call this.
            return App.getDao().getOrderOpenEntity(FrameworkActivity.OPEN_TYPE.TABLE.ordinal(), deskId, null).getOrderDeviceId();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A request of a tablet to the server, built as its ApiHelper builds it. */
    private static JSONObject post(String deviceId, String tag, String sql) throws Exception {
        String stamp = String.valueOf(System.currentTimeMillis());
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new NameValuePair("tag", tag));
        // With SQL, the hash covers base64 SQL plus stamp plus constant, and sql_id 1 and table
        // ORDERS are added. Without SQL (get_sql), the hash covers stamp plus constant only.
        if (sql != null) {
            parameters.add(new NameValuePair("sql", Util.base64EncodeString(sql)));
            parameters.add(new NameValuePair("hash", Util.createMD5(Util.base64EncodeString(sql) + stamp + "HASH_SALT_PLACEHOLDER")));
            parameters.add(new NameValuePair("sql_id", "1"));
            parameters.add(new NameValuePair("table_name", "ORDERS"));
        } else {
            parameters.add(new NameValuePair("hash", Util.createMD5(stamp + "HASH_SALT_PLACEHOLDER")));
        }
        // stamp and device_id are added in both cases.
        parameters.add(new NameValuePair("stamp", stamp));
        parameters.add(new NameValuePair("device_id", deviceId));
        return NetworkHelper.sendPostRequest(SYNC_URL, parameters);
    }

    /** The decoded statements of a get_sql reply. */
    private static String sqlOf(JSONObject reply) {
        try {
            JSONArray sql = reply.getJSONArray("sql");
            StringBuilder text = new StringBuilder();
            // Each array element is base64; each is decoded and ended with a newline, and an empty
            // array gives "".
            for (int i = 0; i < sql.length(); i++) {
                text.append(Util.base64DecodeString(sql.getString(i))).append('\n');
            }
            return text.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The service's end: its timers cancelled and a pass still running (it waits 333 ms per row) interrupted. */
    private static void stop(ServiceController<SyncService> sync, Set<Thread> before) throws InterruptedException {
        // destroy cancels the service's timers, but a pass already running keeps going.
        sync.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only SqlTimer threads absent from the snapshot are interrupted, and join blocks
            // until each has ended, so none outlives the test.
            if (thread.getName().endsWith("SqlTimer") && !before.contains(thread)) {
                thread.interrupt();
                thread.join();
            }
        }
    }
}
