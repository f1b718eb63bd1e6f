package com.solnebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solnebex.activities.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: what a tablet gives the app (an ANDROID_ID, a connected Wi-Fi
 * network), then the launcher activity that the manifest names. Test classes using it carry
 * {@code @LazyApplication(LazyLoad.ON)}, so the real App is created here, after the ANDROID_ID.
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
    public static Activity install(String androidId) throws Exception {
        backend();
        Activity form = launch(boot(androidId));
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

    public static Context boot(String androidId) {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId);
        Context app = RuntimeEnvironment.getApplication();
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
