/*
 * Answers whether a requested mode string equals the single fixed mode; the context argument plays
 * no part in the answer.
 */
package com.welmera.zaman;

import android.content.Context;

/**
 * Tells which dashboard layout mode the app uses. This app has one, "classic" (the
 * andromo_dashboard_classic_items layouts).
 */
public class LayoutModeHelper {
    private static final String LAYOUT_MODE = "classic";

    public boolean isLayoutMode(final Context context, final String mode) {
        return LAYOUT_MODE.equals(mode);
    }
}
