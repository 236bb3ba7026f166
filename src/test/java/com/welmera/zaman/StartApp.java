/*
 * Starts the app the way a launcher would, under Robolectric with native graphics, then reports
 * what the first screen shows. It resolves the package's MAIN/LAUNCHER activity and drives it
 * through setup. It then prints the activity class, the action bar title, each dashboard child and
 * each options-menu title. Last, it renders the decor view into a PNG, which works only because
 * setup has already laid the window out.
 */
package com.welmera.zaman;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, its host here: launches the manifest's MAIN/LAUNCHER activity
 * as a launcher does, prints what the screen shows and writes a picture of it to target/screen.png.
 * Not a test: surefire's default includes leave it out; run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // An empty result makes get(0) throw; if several activities match, only the first is used.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup runs the lifecycle through resume and makes the window visible, so the decor view
        // has a real size below.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        System.out.println("Launched: " + type.getName());
        if (activity instanceof SherlockActivity && ((SherlockActivity) activity).getSupportActionBar() != null) {
            System.out.println("Action bar title: " + ((SherlockActivity) activity).getSupportActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        // Null when the content has no view with this id; the loop condition then skips printing.
        ViewGroup dashboard = (ViewGroup) activity.findViewById(R.id.dashboard_layout);
        for (int i = 0; dashboard != null && i < dashboard.getChildCount(); i++) {
            View item = dashboard.getChildAt(i);
            // Children that are not TextViews are printed through their toString.
            System.out.println("Dashboard item " + i + ": " + (item instanceof TextView ? ((TextView) item).getText() : item));
        }
        MenuBuilder menu = new MenuBuilder(activity);
        // onPrepareOptionsMenu is not called and visibility is not checked, so items hidden there
        // are still listed.
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }

        // createBitmap throws if either size is zero, which happens when the view was never laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
    }
}
