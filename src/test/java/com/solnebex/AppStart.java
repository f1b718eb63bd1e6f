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
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        Tablet.backend();
        Activity activity = Tablet.launch(Tablet.boot(System.getProperty("android.id", "tablet-1")));
        File png = new File("target/screens/start.png");
        Tablet.screenshot(activity, png);
        List<String> texts = new ArrayList<>();
        Tablet.texts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + " (" + png + "):");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }
}
