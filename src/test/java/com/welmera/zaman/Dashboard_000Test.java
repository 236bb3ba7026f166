/*
 * Launches Dashboard_000 under Robolectric and checks what a user sees and triggers: the action
 * bar title, the first dashboard item, the background image, item clicks, the share and about menu
 * entries, and the single cache-load request per process. Started activities and services are read
 * from Robolectric shadows, not actually run.
 */
package com.welmera.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.andromo.widget.ScrollableDashboardLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Dashboard_000Test {

    /** Builds the dashboard as the launcher starts it. */
    private static Dashboard_000 launch() {
        // A MAIN intent with the LAUNCHER category, as the home screen sends; setup drives the
        // activity through create, start and resume so its views exist.
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Dashboard_000.class, intent).setup().get();
    }

    private static ScrollableDashboardLayout dashboard(final Dashboard_000 activity) {
        return (ScrollableDashboardLayout) activity.findViewById(R.id.dashboard_layout);
    }

    @Test
    public void opensWithTitleItemAndBackgroundAndLoadsTheCacheOncePerProcess() {
        // Clearing AppInitializer's static initialized flag makes this launch the first in the
        // process, so a LOAD_CACHE start is expected.
        ReflectionHelpers.setStaticField(AppInitializer.class, "initialized", false);
        final Dashboard_000 activity = launch();
        assertEquals("Zaman", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Home", ((TextView) dashboard(activity).getChildAt(0)).getText().toString());
        final ImageView background = (ImageView) activity.findViewById(R.id.background_image);
        assertEquals(32, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());

        final Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), load.getComponent().getClassName());
        assertEquals("com.welmera.zaman.AudioCache.action.LOAD_CACHE", load.getAction());
        // A second launch in the same process must queue no further service start, since the flag
        // is now set.
        launch();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void clickOnItemStartsTheActivityAtItsIndexWithItsTitle() {
        final Dashboard_000 activity = launch();
        // performClick returns true only when a click listener ran; the started activity must be
        // the class at index 0 of activity_000_classes in this package, with the item's title as
        // EXTRA_TITLE.
        assertTrue(dashboard(activity).getChildAt(0).performClick());
        final Intent started = shadowOf(activity).getNextStartedActivity();
        final String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(activity.getPackageName(), started.getComponent().getPackageName());
        assertEquals(classes[0], started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra(ActivityLauncher.EXTRA_TITLE));
    }

    @Test
    public void clickOnViewOutsideTheDashboardStartsNothing() {
        final Dashboard_000 activity = launch();
        // The background image is not a dashboard item, so onClick must start nothing for it.
        activity.onClick(activity.findViewById(R.id.background_image));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuSharesTheAppTextAndAboutShowsDialogZero() {
        // A made-up target resolving text/plain ACTION_SEND, so the share submenu has exactly one
        // entry to list and choose.
        final ResolveInfo target = new ResolveInfo();
        target.nonLocalizedLabel = "Share target";
        target.activityInfo = new ActivityInfo();
        target.activityInfo.name = "org.example.share.ShareActivity";
        target.activityInfo.packageName = "org.example.share";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.share";
        final Dashboard_000 activity = launch();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        // onCreateOptionsMenu is called directly on a framework MenuBuilder, so items can be
        // looked up and performed by id.
        final MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));

        final MenuItem share = menu.findItem(R.id.share);
        assertEquals("Share", share.getTitle().toString());
        // ActionBarSherlock wraps the provider; unwrap shows it is this app's ShareActionProvider.
        assertTrue(((ActionProviderWrapper) share.getActionProvider()).unwrap() instanceof ShareActionProvider);
        // Performing the share item fills its submenu from the package manager; choosing the one
        // target must start ACTION_SEND addressed to that target's package, carrying share_text.
        menu.performIdentifierAction(R.id.share, 0);
        final SubMenu targets = share.getSubMenu();
        assertEquals("Share target", targets.getItem(0).getTitle().toString());
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.share", sent.getComponent().getPackageName());
        assertEquals(activity.getString(R.string.share_text), sent.getStringExtra(Intent.EXTRA_TEXT));

        final MenuItem about = menu.findItem(R.id.about);
        assertEquals("About", about.getTitle().toString());
        // About must show an AlertDialog registered as dialog id 0, titled Zaman, with about_text
        // as its message.
        assertTrue(activity.onOptionsItemSelected(about));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertSame(dialog, shadowOf(activity).getDialogById(0));
        assertEquals("Zaman", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about_text), shadowOf(dialog).getMessage().toString());
    }
}
