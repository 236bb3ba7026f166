/*
 * Lifecycle hooks that activities call on back press, start, resume, pause, stop and destroy, and
 * while setting up their root layout. Every body is empty, so the calls may come in any order or
 * more than once without effect.
 */
package com.welmera.zaman;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The lifecycle hooks the app's activities call. This app adds nothing at these points, so each
 * hook leaves the activity as it is.
 */
public final class ActivityEventHandler {
    private ActivityEventHandler() {
    }

    public static void onBackPressed(final Activity activity) {
    }

    public static void onStart(final Activity activity) {
    }

    public static void onResume(final Activity activity) {
    }

    public static void onPause(final Activity activity) {
    }

    public static void onStop(final Activity activity) {
    }

    public static void onDestroy(final Activity activity) {
    }

    public static void setupRootLayout(final Activity activity, final LinearLayout rootLayout) {
    }
}
