/*
 * Forwards each a overload to the matching setter of the ActionBarSherlock provider and adds
 * nothing; Java picks the overload by argument type, String or Intent.
 */
package com.welmera.zaman;

import android.content.Context;
import android.content.Intent;

/**
 * ActionBarSherlock's share action provider, under the names the dashboard calls: a(String) sets
 * the share history file name, a(Intent) the share intent.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
    public ShareActionProvider(final Context context) {
        super(context);
    }

    public void a(final String shareHistoryFileName) {
        this.setShareHistoryFileName(shareHistoryFileName);
    }

    public void a(final Intent shareIntent) {
        this.setShareIntent(shareIntent);
    }
}
