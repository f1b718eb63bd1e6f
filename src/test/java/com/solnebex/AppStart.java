package com.solnebex;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in Robolectric as a tablet would (README: "Start"): the real App and the
 * launcher activity, then writes target/screens/start.png and prints the texts on the screen.
 * With -Dclient=... (and -Dpassword, -Ddevice) it then registers the tablet from that first screen,
 * as a user would, and shows the screen the install opens (target/screens/installed.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The backend comes up before the app boots and makes its first requests.
        Tablet.backend();
        Activity activity = Tablet.launch(Tablet.boot(System.getProperty("android.id", "tablet-1")));
        show(activity, new File("target/screens/start.png"));
        // Registration runs only when -Dclient is given; the password defaults to empty and the
        // device name to tablet-1.
        if (System.getProperty("client") != null) {
            show(Tablet.register(activity, System.getProperty("client"), System.getProperty("password", ""),
                    System.getProperty("device", "tablet-1")), new File("target/screens/installed.png"));
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        Tablet.screenshot(activity, png);
        List<String> texts = new ArrayList<>();
        // The texts are collected from the decor view, so every text in the activity's window is
        // listed.
        Tablet.texts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + png + "):");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }
}
