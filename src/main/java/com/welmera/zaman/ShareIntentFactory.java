/*
 * Returns a new ACTION_SEND intent on every call, typed text/plain, whose EXTRA_TEXT is share_text
 * resolved from the activity's resources and so follows its current locale.
 */
package com.welmera.zaman;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent the Share menu sends: plain text with the app's share text.
 */
public final class ShareIntentFactory {
    private ShareIntentFactory() {
    }

    public static Intent create(final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        return intent;
    }
}
