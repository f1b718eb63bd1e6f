/*
 * Robolectric tests of installing a tablet. A successful install stores the client and ends on the
 * login screen. A taken device name or a wrong password stores nothing on a fresh tablet, and the
 * same wrong password leaves an installed tablet's data alone. Each attempt goes through login,
 * which fills the client login form, clicks the button and blocks until the toast that reports the
 * outcome appears. Tablet supplies installing, booting and launching.
 */
package com.solnebex;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.solnebex.activities.ClientLoginActivity;
import com.solnebex.activities.LoginActivity;
import com.solnebex.network.NetworkHelper;
import com.solnebex.util.NameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallTest {

    @Test
    public void installFillsTablesAndOpensLogin() throws Exception {
        // Tablet.install returns the activity shown once installing ends: it must be the login
        // screen, with the client name demo stored and checkInit true.
        Activity login = Tablet.install("install-1");

        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("demo", App.getDao().getClientName());
        assertTrue(App.getDao().checkInit());
    }

    @Test
    public void takenDeviceNameOrWrongPasswordInstallsNothing() throws Exception {
        Tablet.backend();
        // Another tablet of the client has registered the name "tab-front".
        NetworkHelper.sendPostRequest("http://v3.service-host.example/demo/send", Arrays.asList(new NameValuePair("tag", "validate_device_name"),
                new NameValuePair("device_name", "tab-front"), new NameValuePair("device_id", "install-other")));
        // The tablet is booted and launched but not installed, so nothing is stored before the two
        // failing attempts.
        Activity form = Tablet.launch(Tablet.boot("install-2"));

        // The first attempt pairs the right password with the name registered above; the second
        // pairs a wrong password with a free name.
        login(form, "demo", "tab-front");
        assertEquals("Sikertelen telepítés.\n\nEz az eszköznév már foglalt.", ShadowToast.getTextOfLatestToast());
        login(form, "wrong", "tab-install-2");
        assertEquals("Sikertelen telepítés.\nSikertelen bejelentkezés.\nHibás ügyfélnév vagy jelszó.", ShadowToast.getTextOfLatestToast());

        // Neither attempt may leave the form: no activity is started, no client exists and the
        // stored client name stays empty.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(App.getDao().checkClientExist());
        assertEquals("", App.getDao().getClientName());
    }

    @Test
    public void wrongPasswordOnAnInstalledTabletKeepsItsData() throws Exception {
        Tablet.install("install-3");
        // The client login screen is opened with FORCE_OPEN true over the installed data; the
        // failed attempt must leave demo and checkInit as the install set them.
        Activity form = Robolectric.buildActivity(ClientLoginActivity.class, new Intent().putExtra(ClientLoginActivity.FORCE_OPEN, true)).setup().get();

        login(form, "wrong", "tab-install-3");
        assertEquals("Sikertelen telepítés.\nSikertelen bejelentkezés.\nHibás ügyfélnév vagy jelszó.", ShadowToast.getTextOfLatestToast());
        assertEquals("demo", App.getDao().getClientName());
        assertTrue(App.getDao().checkInit());
    }

    /**
     * Always uses client demo; only the password and device name vary between calls.
     */
    private static void login(Activity form, String password, String deviceName) throws Exception {
        ((EditText) form.findViewById(R.id.client_name)).setText("demo");
        ((EditText) form.findViewById(R.id.client_password)).setText(password);
        ((EditText) form.findViewById(R.id.device_name)).setText(deviceName);
        // Clearing the toasts first makes the wait end on the toast of this click; without it, the
        // second call in a test would return at once on the earlier toast.
        ShadowToast.reset();
        form.findViewById(R.id.button_login).performClick();
        Tablet.waitFor(() -> ShadowToast.getLatestToast() != null);
    }
}
