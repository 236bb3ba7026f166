/*
 * Decodes a drawable resource in two passes. The first reads only the image size, and the second
 * decodes the pixels at a sample size chosen so neither side exceeds textureMaxWidth or
 * textureMaxHeight. The limits are public statics set from outside, and while they stay 0 the
 * image is decoded at full size.
 */
package com.welmera.zaman;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Loads a background image no larger than the largest texture the device can draw.
 */
public final class BackgroundTextureHelper {
    /** Largest bitmap width and height the canvas draws; 0 while not known yet. */
    public static int textureMaxWidth;
    public static int textureMaxHeight;

    private BackgroundTextureHelper() {
    }

    /**
     * Sets the drawable on the view, decoded at the largest power-of-two reduction that fits the
     * known maximum texture size.
     */
    public static void applyBackground(final ImageView view, final Resources resources, final int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        // For example, take a 4096x2048 image with limits of 2048x2048. 4096/1 exceeds 2048, so
        // sampleSize doubles to 2, and 4096/2 = 2048 no longer exceeds it.
        while ((textureMaxWidth > 0 && options.outWidth / sampleSize > textureMaxWidth)
                || (textureMaxHeight > 0 && options.outHeight / sampleSize > textureMaxHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        view.setImageDrawable(new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, resId, options)));
    }
}
