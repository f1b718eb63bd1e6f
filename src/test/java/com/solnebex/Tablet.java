package com.solnebex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnebex.activities.LoginActivity;
import com.solnebex.db.SolneBexDBHelper;
import com.solnebex.printer.WtPrinterExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: what a tablet gives the app (an ANDROID_ID, a connected Wi-Fi
 * network, a landscape tablet screen and the platform's toasts and dialogs, set in
 * robolectric.properties), then the launcher activity that the manifest names. Test classes using it
 * carry {@code @LazyApplication(LazyLoad.ON)}, so the real App is created here, after the ANDROID_ID.
 */
public class Tablet {
    private static BackendServer backend;

    /** The backend stand-in on the proxy port the build points the app at (pom: surefire). */
    public static synchronized void backend() throws IOException {
        if (backend == null) {
            try {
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
        backend();
        Activity form = launch(boot(androidId, features));
        ((EditText) form.findViewById(R.id.client_name)).setText("demo");
        ((EditText) form.findViewById(R.id.client_password)).setText("demo");
        ((EditText) form.findViewById(R.id.device_name)).setText("tab-" + androidId);
        form.findViewById(R.id.button_login).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        if (!LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("install ended in " + next);
        }
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
        newProcess();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId);
        Context app = RuntimeEnvironment.getApplication();
        for (String feature : features) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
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
     */
    private static void newProcess() throws Exception {
        try {
            App.stopSimpleSocketServer();
        } catch (NullPointerException noServer) {
        }
        for (Field field : App.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.getType() == WtPrinterExecutor.class) {
                continue;
            }
            field.setAccessible(true);
            if (field.get(null) instanceof Collection) {
                ((Collection<?>) field.get(null)).clear();
            } else if (!field.getType().isPrimitive()) {
                field.set(null, null);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else {
                field.set(null, field.getType() == long.class ? (Object) 0L : (Object) 0);
            }
        }
        Field helper = SolneBexDBHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** On the tablet (targetSdk 28) a text toast has a view, which ToastUtils.showAlert colours. */
    @Implements(Toast.class)
    public static class TabletToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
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
        private final Map<Integer, Dialog> dialogs = new HashMap<>();

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            try {
                Dialog dialog = dialogs.get(id);
                if (dialog == null) {
                    Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                    create.setAccessible(true);
                    dialog = (Dialog) create.invoke(activity, id, args);
                    if (dialog == null) {
                        return false;
                    }
                    dialog.create();
                    dialogs.put(id, dialog);
                }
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
            Dialog dialog = dialogs.remove(id);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /** The visible texts and hints of a view tree, in tree order. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            out.add(text.length() > 0 ? text.toString() : hint != null ? "[" + hint + "]" : "");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
