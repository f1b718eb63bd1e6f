/*
 * Checks that a freshly booted tablet with no client opens on the registration form. Tablet boots
 * the device with an ANDROID_ID and launches the manifest's launcher activity. The test then
 * asserts the screen's class, its three text fields and an enabled login button.
 */
package com.solnebex;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.solnebex.activities.ClientLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {

    @Test
    public void startWithoutClientShowsRegistrationForm() throws Exception {
        // Unlike Tablet.install, this starts no backend and fills in no form, so nothing is
        // registered before the first screen.
        Activity activity = Tablet.launch(Tablet.boot("tablet-1"));

        assertEquals(ClientLoginActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.client_name) instanceof EditText);
        assertTrue(activity.findViewById(R.id.client_password) instanceof EditText);
        assertTrue(activity.findViewById(R.id.device_name) instanceof EditText);
        // The button must already be enabled while the fields are still empty.
        assertTrue(((Button) activity.findViewById(R.id.button_login)).isEnabled());
    }
}
