package com.solnebex;

import android.app.Activity;

import com.solnebex.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallTest {

    @Test
    public void installFillsTablesAndOpensLogin() throws Exception {
        Activity login = Tablet.install("install-1");

        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("demo", App.getDao().getClientName());
        assertTrue(App.getDao().checkInit());
    }
}
