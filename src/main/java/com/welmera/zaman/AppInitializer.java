/*
 * A static flag guards start-up so that the LOAD_CACHE intent reaches AudioCacheService once per
 * process, however many activities call init.
 */
package com.welmera.zaman;

import android.app.Activity;
import android.content.Intent;

/**
 * The app's start-up, run once per process: starts AudioCacheService loading the cache saved
 * earlier.
 */
public final class AppInitializer {
    /**
     * This lives only as long as the process, so a new process sends LOAD_CACHE again.
     */
    private static boolean initialized;

    private AppInitializer() {
    }

    public static void init(final Activity activity) {
        if (initialized) {
            return;
        }
        initialized = true;
        final Intent intent = new Intent(activity, AudioCacheService.class);
        intent.setAction("com.welmera.zaman.AudioCache.action.LOAD_CACHE");
        activity.startService(intent);
    }
}
