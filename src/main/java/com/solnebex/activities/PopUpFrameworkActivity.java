package com.solnebex.activities;

/**
 * Common superclass of the dialog-styled pop-up screens; they need nothing beyond FrameworkActivity,
 * and their dialog theme is set in the manifest.
 */
public class PopUpFrameworkActivity extends FrameworkActivity {
}
