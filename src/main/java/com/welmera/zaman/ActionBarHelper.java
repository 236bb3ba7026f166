/*
 * Static helpers the activities call to set up their ActionBarSherlock bar, find their place among
 * a provider's class names and answer the options menu. loadActivityIndex gives the index that
 * setupActivityIndex and restoreActivityIndex select. Selection happens only when the bar uses
 * list navigation and the index is in range, so a -1 from loadActivityIndex changes nothing.
 * handleOptionsItem pairs with DialogFactory, which builds the dialog shown under id 0.
 */
package com.welmera.zaman;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.Arrays;

/**
 * Sets up the ActionBarSherlock action bar of the app's activities and handles the items of
 * R.menu.default_options_menu.
 */
public final class ActionBarHelper {
    private ActionBarHelper() {
    }

    /**
     * Shows the title, and the up arrow on every screen but the home screen. The app has one
     * layout mode, so the classic flag changes nothing.
     */
    public static void setupActionBar(final ActionBar actionBar, final boolean homeScreen, final boolean classicLayout) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(!homeScreen);
    }

    public static void setTitle(final ActionBar actionBar, final String title) {
        actionBar.setTitle(title);
    }

    /**
     * The activity's position in the class names it provides, or -1 when it is not among them.
     */
    public static int loadActivityIndex(final Activity activity) {
        if (!(activity instanceof ClassNamesProvider)) {
            return -1;
        }
        final String[] classNames = ((ClassNamesProvider) activity).getClassNamesArray(activity);
        // The lookup uses the runtime class's fully qualified name. A subclass of a listed
        // activity therefore gives -1, the same as a name that is not listed.
        return Arrays.asList(classNames).indexOf(activity.getClass().getName());
    }

    /**
     * Shows the title the launcher handed the activity, and selects its index.
     */
    public static void setupActivityIndex(final Activity activity, final ActionBar actionBar, final int index) {
        // This is null when the activity was started without ActivityLauncher, and then the bar
        // keeps the title it already had.
        final String title = activity.getIntent().getStringExtra(ActivityLauncher.EXTRA_TITLE);
        if (title != null) {
            actionBar.setTitle(title);
        }
        restoreActivityIndex(actionBar, index);
    }

    /**
     * Selects the index in the bar's navigation list, when there is a bar with a list that holds it.
     */
    public static void restoreActivityIndex(final ActionBar actionBar, final int index) {
        // The null check comes first so the later calls never run on a missing bar. Indexes from
        // -1 up to the item count are all rejected before setSelectedNavigationItem.
        if (actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST
                && index >= 0 && index < actionBar.getNavigationItemCount()) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    /**
     * Shows the About dialog (id 0) for the About item; returns false for any other item.
     */
    public static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
