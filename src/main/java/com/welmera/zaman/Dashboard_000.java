/*
 * Shows a grid of dashboard items and starts the activity configured for whichever item is tapped,
 * by looking up the item's position in the parallel resource arrays activity_000_titles and
 * activity_000_classes. onCreate inflates the layout, picks the action bar setup based on
 * isHomeScreen, and applies the background image, with a texture-size limit that depends on the
 * platform version. onCreateOptionsMenu adds the share item ahead of the default menu. Each
 * lifecycle callback forwards to ActivityEventHandler. onDestroy then walks the view tree so
 * drawables and child views are released.
 */
package com.welmera.zaman;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.andromo.widget.ScrollableDashboardLayout;

import junit.framework.Assert;

/**
 * Dashboard activity
 * Layout = dashboard items, each launching a configured activity
 *
 * Enables the Share menu option
 *
 * With/without background image
 * With/without Action bar
 */
public class Dashboard_000 extends SherlockActivity implements View.OnClickListener, ClassNamesProvider {
    /**
     * Created once in the static initializer and shared by every instance; it is only consulted
     * when the action bar is set up for a screen that is not the home screen.
     */
    private static LayoutModeHelper layoutModeHelper;
    private ImageView backgroundImageView;
    private boolean enableRootLayout;
    /**
     * A value of -1 means no index has been loaded yet; onCreate replaces it with
     * ActionBarHelper.loadActivityIndex only in the non-home branch.
     */
    int activityIndex;
    /**
     * Private and only set in the constructor, so every branch guarded by !isHomeScreen is skipped
     * as this class stands.
     */
    private boolean isHomeScreen;
    private boolean reservedFlag;
    private boolean showShareMenu;
    static {
        layoutModeHelper = new LayoutModeHelper();
    }
    
    public Dashboard_000() {
        super();
        this.activityIndex = -1;
        this.isHomeScreen = true;
        this.reservedFlag = true; //not used as yet
        this.enableRootLayout = true;
        this.showShareMenu = true;
    }
    
    /**
     * Keeps the drawable's proportions for a target width, for example intrinsic 400x300 at width
     * 1080 gives 300 * 1080 / 400 = 810. The float division truncates toward zero when cast back
     * to int.
     */
    private int getMaintainAspectHeight(final Drawable drawable, final int width) {
        final float intrinsicWidth = drawable.getIntrinsicWidth();
        return (int)((float) drawable.getIntrinsicHeight() * width / intrinsicWidth);
    }
    
    /**
     * The mirror of getMaintainAspectHeight, for example intrinsic 400x300 at height 600 gives 400
     * * 600 / 300 = 800.
     */
    private int getMaintainAspectWidth(final Drawable drawable, final int height) {
        return (int)((float) drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight());
    }
    
    /**
     * Rescales one bitmap layer to fill the screen in the direction its gravity asks for. Both
     * FILL bits of an axis must be set for that axis to count, and horizontal fill wins when both
     * axes are set.
     */
    private void restoreLayerAspectRatio(final LayerDrawable layer, final int id) {
        final BitmapDrawable drawable = (BitmapDrawable) layer.findDrawableByLayerId(id);
        final int gravity = drawable.getGravity();
        final boolean widthGravityEnabled = (gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL;
        final boolean heightGravityEnabled = (gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL;
        if (widthGravityEnabled) {
            final DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int width = metrics.widthPixels;
            final int height = this.getMaintainAspectHeight(drawable, width);
            this.setLayerBitmapScaled(layer, id, drawable.getBitmap(), width, height, gravity);
        }
        else if (heightGravityEnabled) {
            final DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The vertical case fits the bitmap into the display height minus the action bar
            // height. With no action bar, the layer is left unscaled.
            final ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                final int actionBarHeight = actionBar.getHeight();
                final int height = metrics.heightPixels - actionBarHeight;
                final int width = this.getMaintainAspectWidth(drawable, height);
                this.setLayerBitmapScaled(layer, id, drawable.getBitmap(), width, height, gravity);
            }
        }
    }
    
    /**
     * Builds a filtered, scaled copy of the bitmap and swaps it into the layer under the same id,
     * carrying the old gravity over so placement is unchanged. If no bitmap comes back, the layer
     * keeps its old drawable.
     */
    private void setLayerBitmapScaled(final LayerDrawable layer, final int id, final Bitmap bitmap, final int width, final int height, final int gravity) {
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaledBitmap != null) {
            final Drawable newLayer = new BitmapDrawable(this.getResources(), scaledBitmap);
            ((BitmapDrawable) newLayer).setGravity(gravity);
            layer.setDrawableByLayerId(id, newLayer);
        }
    }
    
    /**
     * Recurses depth-first: children are released before removeAllViews detaches them. The
     * background image view is only cleared on the first call, because the field is set to null
     * afterwards.
     */
    private void unbindDrawables(final View view) {
        if (this.backgroundImageView != null) {
            this.backgroundImageView.setImageDrawable(null);
            this.backgroundImageView.setBackgroundDrawable(null);
            this.backgroundImageView = null;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            final int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; ++i) {
                this.unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
    /**
     * Returns the same array that onClick indexes, so an item's position maps to the same class
     * name here.
     */
    @Override
    public String[] getClassNamesArray(final Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    public int getClassNamesArrayResId() {
        return R.array.activity_000_classes;
    }
    
    @Override
    public void onBackPressed() {
        // The handler runs before the default back behaviour, which may finish the activity.
        ActivityEventHandler.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final ViewParent parent = view.getParent();
            // Only taps on direct children of a dashboard layout are handled. The position is then
            // read from the layout with id dashboard_layout, and it selects both a title and a
            // class from arrays that line up by index.
            if (parent instanceof ScrollableDashboardLayout) {
                final Resources resources = this.getResources();
                final String[] sTitles = resources.getStringArray(R.array.activity_000_titles);
                final String[] sClasses = resources.getStringArray(R.array.activity_000_classes);
                final ScrollableDashboardLayout layout = (ScrollableDashboardLayout) this.findViewById(R.id.dashboard_layout);
                final int nIndex = layout.indexOfChild(view);
                // junit's Assert throws AssertionFailedError whenever the condition is false,
                // independent of Java's assert setting, so a layout with more items than class
                // names fails here.
                Assert.assertTrue("Calculated item position too large for number of items in activity_classes array.", nIndex < sClasses.length);
                final String titleActivity = sTitles[nIndex];
                if (nIndex < sClasses.length) {
                    ActivityLauncher.launch(this, sClasses[nIndex], titleActivity);
                }
            }
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dashboard_000_layout);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.classic);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.andromo_dashboard_classic_items_000);
            // The inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The custom slide transition is only applied on API 10 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (this.isHomeScreen) {
                ActionBarHelper.setupActionBar(actionBar, true, false);
                ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
                actionBar.setHomeButtonEnabled(false);
            }
            else {
                if (this.activityIndex == -1) {
                    this.activityIndex = ActionBarHelper.loadActivityIndex(this);
                }
                // Passes whether the helper reports the "classic" layout mode, as the last setup
                // argument.
                ActionBarHelper.setupActionBar(actionBar, false, Dashboard_000.layoutModeHelper.isLayoutMode(this, "classic"));
                ActionBarHelper.setupActivityIndex(this, actionBar, this.activityIndex);
            }
        }
        this.backgroundImageView = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImageView != null) {
            boolean useMaxTextureSize = false;
            // On Ice Cream Sandwich and later, the sizing view is added only while either static
            // texture dimension is still zero or less. Once both are positive, later creations
            // skip it. Older versions use a fixed 1024x1024 limit instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (BackgroundTextureHelper.textureMaxWidth > 0 && BackgroundTextureHelper.textureMaxHeight > 0) {
                    useMaxTextureSize = true;
                }
                if (!useMaxTextureSize) {
                    final ViewGroup vg = (ViewGroup) this.findViewById(android.R.id.content);
                    if (vg != null) {
                        vg.addView(new MaxTextureSizeView(this));
                    }
                }
            }
            else {
                BackgroundTextureHelper.textureMaxWidth = 1024;
                BackgroundTextureHelper.textureMaxHeight = 1024;
            }
            // This runs only when the layout contains background_image, after the texture limits
            // above have been set.
            BackgroundTextureHelper.applyBackground(this.backgroundImageView, this.getResources(), R.drawable.dashboard_000_background_image);
        }
        if (this.enableRootLayout) {
            ActivityEventHandler.setupRootLayout(this, (LinearLayout) this.findViewById(R.id.RootView));
        }
        AppInitializer.init(this);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 0 is the only dialog built here. Any other id goes to the superclass, whose Activity
        // default returns null.
        Dialog dialog = null;
        switch (id) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getSupportMenuInflater();
        // The share menu is inflated before the default menu so its items come first. The history
        // file name and the intent from ShareIntentFactory are handed to the provider only when
        // both the item and its provider exist.
        if (this.showShareMenu) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.a("share_history.xml");
                    shareActionProvider.a(ShareIntentFactory.create(this));
                }
            }
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        // The handler runs before the superclass teardown. The drawables are unbound afterwards,
        // starting from RootView.
        ActivityEventHandler.onDestroy(this);
        super.onDestroy();
        View root = this.findViewById(R.id.RootView);
        this.unbindDrawables(root);
        System.gc();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // A true result from the helper means the item was consumed, and the superclass is not
        // asked.
        if (ActionBarHelper.handleOptionsItem(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        // Pause, back and destroy notify the handler before calling the superclass. Start, resume
        // and stop call the superclass first.
        ActivityEventHandler.onPause(this);
        super.onPause();
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ActivityEventHandler.onResume(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // This restores the index loaded in onCreate, so it depends on onCreate having run the
        // same non-home branch.
        if (!this.isHomeScreen) {
            ActionBarHelper.restoreActivityIndex(this.getSupportActionBar(), this.activityIndex);
        }
        ActivityEventHandler.onStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ActivityEventHandler.onStop(this);
    }
}
