/*
 * Pairs with ActionBarHelper.handleOptionsItem, which shows dialog 0. The OK button has a null
 * listener, so pressing it only dismisses the dialog.
 */
package com.welmera.zaman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the dialog of id 0, the About box: the app's name, a short text and OK.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    public static Dialog create(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
