package com.solnebex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnebex.activities.LoginActivity;
import com.solnebex.activities.tablet.TableMapActivity;
import com.solnebex.db.SolneBexDBHelper;
import com.solnebex.printer.WtPrinterExecutor;
import com.solnebex.printer.WtPrinterQueue;
import com.solnebex.printer.WtSam4sPrinterQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: what a tablet gives the app (an ANDROID_ID, a connected Wi-Fi
 * network, a landscape tablet screen and the platform's toasts and dialogs, set in
 * robolectric.properties), then the launcher activity that the manifest names. Test classes using it
 * carry {@code @LazyApplication(LazyLoad.ON)}, so the real App is created here, after the ANDROID_ID.
 */
public class Tablet {
    /**
     * One server per JVM, shared by all tests.
     */
    private static BackendServer backend;
    /** The table maps that next() and open() opened in this test. */
    private static final List<ActivityController<?>> maps = new ArrayList<>();

    /** The backend stand-in on the proxy port the build points the app at (pom: surefire). */
    public static synchronized void backend() throws IOException {
        if (backend == null) {
            try {
                // The port is the http.proxyPort system property, or 18080 if it is not set.
                backend = new BackendServer(Integer.getInteger("http.proxyPort", 18080));
                backend.start();
            } catch (BindException e) {
                // Already started by this JVM's other sandbox.
            }
        }
    }

    /**
     * Installs the backend's demo client from the registration form, as a user would, and returns
     * the LoginActivity that the install opens.
     */
    public static Activity install(String androidId, String... features) throws Exception {
        return installClient("demo", androidId, features);
    }

    /** install for another client account of the backend (SyncTest's, so the rows its tablets push stay in their own relay log). */
    public static Activity installClient(String client, String androidId, String... features) throws Exception {
        backend();
        // The password is always "demo" and the device name is "tab-" plus the id, e.g.
        // "tab-wifi-1".
        return register(launch(boot(androidId, features)), client, "demo", "tab-" + androidId);
    }

    /** Fills the registration form and presses login; returns the LoginActivity the install opens. */
    public static Activity register(Activity form, String client, String password, String deviceName) throws Exception {
        ((EditText) form.findViewById(R.id.client_name)).setText(client);
        ((EditText) form.findViewById(R.id.client_password)).setText(password);
        ((EditText) form.findViewById(R.id.device_name)).setText(deviceName);
        form.findViewById(R.id.button_login).performClick();
        // The install runs in the background. This waits up to 30 s for the next screen.
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        // Any other screen means the install did not succeed. The message carries that screen's
        // intent.
        if (!LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("install ended in " + next);
        }
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Types the staff code on the LoginActivity and presses ENTER: the table map that opens. */
    public static ActivityController<TableMapActivity> tableMap(Activity login, String code) {
        ((EditText) login.findViewById(R.id.login_input)).setText(code);
        enter(login);
        return next(login, TableMapActivity.class);
    }

    public static void enter(Activity activity) {
        // onKeyUp is called directly, and then the looper idles so that work posted by the key
        // runs.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that from has started, which must be of the type, set up. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The screen started with the intent; a table map is kept for leaveMaps(). */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        if (type == TableMapActivity.class) {
            maps.add(screen);
        }
        return screen;
    }

    /** For a test's @After: the table maps pause, so their refresh timers post nothing into the next test's start. */
    public static void leaveMaps() {
        for (ActivityController<?> map : maps) {
            map.pause();
        }
        maps.clear();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 30 s. Each round idles the main looper and then sleeps 20 ms, so background
        // threads get time and their posts run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** features: the tablet's hardware beyond the default (e.g. FEATURE_NFC), there before the first screen. */
    public static Context boot(String androidId, String... features) throws Exception {
        // The reset has to come first. The ANDROID_ID is then set before getApplication(), which
        // creates App under LazyApplication, so App sees this id.
        newProcess();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId);
        Context app = RuntimeEnvironment.getApplication();
        for (String feature : features) {
            // Features are set before any activity exists, so the first screen already sees them.
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is active by default. A test that needs no network sets this
        // to null afterwards.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return app;
    }

    public static Activity launch(Context app) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Robolectric keeps the app's static fields from test to test, where a tablet starts a new
     * process: App's fields go back to their first values (its DAO and database helper would carry
     * the last test's database into this one), and the last test's socket server frees port 6010.
     * A print job of the last test that is still running ends first, as it would read App's fields.
     */
    private static void newProcess() throws Exception {
        maps.clear();
        // Waits up to 30 s for each queue until mPrinterReady is TRUE, meaning no job is running.
        // After the timeout it goes on anyway.
        for (Class<?> queue : new Class<?>[]{WtPrinterQueue.class, WtSam4sPrinterQueue.class}) {
            Field ready = queue.getDeclaredField("mPrinterReady");
            ready.setAccessible(true);
            long end = System.currentTimeMillis() + 30000;
            while (!Boolean.TRUE.equals(ready.get(null)) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
        try {
            // A NullPointerException here is taken to mean that no server was running, and it is
            // ignored.
            App.stopSimpleSocketServer();
        } catch (NullPointerException noServer) {
        }
        for (Field field : App.class.getDeclaredFields()) {
            // Instance fields, final fields and the WtPrinterExecutor field keep their values.
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.getType() == WtPrinterExecutor.class) {
                continue;
            }
            field.setAccessible(true);
            // Collections are emptied in place, so the field keeps the same object.
            if (field.get(null) instanceof Collection) {
                ((Collection<?>) field.get(null)).clear();
            } else if (!field.getType().isPrimitive()) {
                field.set(null, null);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else {
                // 0L for long fields. A boxed int 0 for the other primitive fields, which fits
                // int, float and double fields by widening.
                field.set(null, field.getType() == long.class ? (Object) 0L : (Object) 0);
            }
        }
        Field helper = SolneBexDBHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        // Without this, the DB helper of the last test, and its database, would be used again.
        helper.set(null, null);
    }

    /** On the tablet (targetSdk 28) a text toast has a view, which ToastUtils.showAlert colours. */
    @Implements(Toast.class)
    public static class TabletToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            // A plain TextView, so the toast has a view to colour.
            toast.setView(new TextView(context));
            return toast;
        }
    }

    /**
     * Activity.showDialog as the platform runs it: a new dialog is created (onCreate) before
     * onPrepareDialog, and each show prepares it again. Robolectric's own shadow prepares a new
     * dialog before its onCreate, when an AlertDialog's views do not exist yet.
     */
    @Implements(Activity.class)
    public static class PlatformShowDialog extends ShadowActivity {
        @RealObject
        private Activity activity;
        /**
         * Dialogs by id for this one activity, kept between shows like the platform's managed
         * dialogs.
         */
        private final Map<Integer, Dialog> dialogs = new HashMap<>();

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            try {
                Dialog dialog = dialogs.get(id);
                if (dialog == null) {
                    // onCreateDialog is protected, so it is called through reflection.
                    Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                    create.setAccessible(true);
                    dialog = (Dialog) create.invoke(activity, id, args);
                    // Null means the activity has no dialog for this id. Nothing is stored and
                    // nothing is shown.
                    if (dialog == null) {
                        return false;
                    }
                    // create() runs the dialog's onCreate, so an AlertDialog's views exist before
                    // onPrepareDialog touches them.
                    dialog.create();
                    dialogs.put(id, dialog);
                }
                // Runs on every show, for a new dialog and for a reused one alike.
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                prepare.invoke(activity, id, dialog, args);
                dialog.show();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return true;
        }

        @Implementation
        protected void dismissDialog(int id) {
            if (!dialogs.containsKey(id)) {
                throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
            }
            dialogs.get(id).dismiss();
        }

        @Implementation
        protected void removeDialog(int id) {
            // Removing the dialog means the next showDialog for this id creates it again.
            Dialog dialog = dialogs.remove(id);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /** The visible texts and hints of a view tree, in tree order. */
    public static void texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Empty text falls back to the hint in brackets, e.g. "[Name]", and with no hint to an
            // empty string.
            out.add(text.length() > 0 ? text.toString() : hint != null ? "[" + hint + "]" : "");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Depth-first, checking a parent before its children. Returns the first match, or null.
     */
    public static View find(View view, Predicate<View> p) {
        if (p.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the text into the field and presses Done, as the soft keyboard does (Robolectric keeps the focus apart). */
    public static void type(Activity activity, int id, String text) {
        EditText input = activity.findViewById(id);
        // Focus is set both on the view and on the shadow activity, because Robolectric keeps the
        // two apart.
        input.requestFocus();
        shadowOf(activity).setCurrentFocus(input);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A card held to the tablet, as foreground dispatch hands it to the screen. */
    public static Intent card(byte[] uid) {
        Bundle nfcA = new Bundle();
        // The NfcA extras, sak and atqa, that the mock tag carries for its single technology.
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Tag tag = Tag.createMockTag(uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** A statement queued in sql_store for the sync, sent already or not: the whole sql, or (whole false) one that starts with it. */
    public static void assertQueued(String sql, boolean whole) {
        // The getSqlStoreContent(false) list is added to the true list, so both are searched.
        List<String> queued = App.getDao().getSqlStoreContent(true);
        queued.addAll(App.getDao().getSqlStoreContent(false));
        for (String statement : queued) {
            if (whole ? statement.equals(sql) : statement.startsWith(sql)) {
                return;
            }
        }
        throw new AssertionError(sql + " not in " + queued);
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
