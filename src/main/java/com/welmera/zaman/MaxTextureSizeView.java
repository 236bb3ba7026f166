/*
 * Copies the canvas's largest drawable bitmap width and height into static fields of
 * BackgroundTextureHelper on the first draw only, so those limits exist only once this view has
 * been attached and drawn.
 */
package com.welmera.zaman;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * An invisible probe: on its first draw it stores the canvas's maximum bitmap size in
 * BackgroundTextureHelper. It draws nothing.
 */
public class MaxTextureSizeView extends View {
    private boolean probed;

    public MaxTextureSizeView(final Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (!this.probed) {
            // The flag is set first, so later draws skip the writes and the first canvas's limits
            // stay.
            this.probed = true;
            BackgroundTextureHelper.textureMaxWidth = canvas.getMaximumBitmapWidth();
            BackgroundTextureHelper.textureMaxHeight = canvas.getMaximumBitmapHeight();
        }
    }
}
