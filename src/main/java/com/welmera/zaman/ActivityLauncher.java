/*
 * Builds an explicit intent by class name inside this app's package and puts the title under
 * EXTRA_TITLE. ActionBarHelper.setupActivityIndex reads that extra back to set the bar's title.
 */
package com.welmera.zaman;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity of this app by its class name, handing it the title to show.
 */
public final class ActivityLauncher {
    static final String EXTRA_TITLE = "com.welmera.zaman.extra.TITLE";

    private ActivityLauncher() {
    }

    public static void launch(final Activity activity, final String className, final String title) {
        final Intent intent = new Intent().setClassName(activity, className);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivity(intent);
    }
}
