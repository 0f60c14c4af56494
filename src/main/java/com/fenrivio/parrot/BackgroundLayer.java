/*
 * Draws one background bitmap at the canvas origin as a renderer layer. init decodes the drawable
 * and sets the volatile ready flag, and render draws nothing until that flag is set.
 */
package com.fenrivio.parrot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class BackgroundLayer implements SurfaceRenderer.Layer {

    private Context context = null;
    private Bitmap background = null;
    private volatile boolean ready = false;
    private Rect bounds = null;

    public BackgroundLayer(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        background = BitmapFactory.decodeResource(context.getResources(), R.drawable.background, options);

        // Set last, so a render call that sees the flag also sees the decoded bitmap.
        ready = true;
    }

    @Override
    public void render(Canvas canvas) {
        if (ready)
            canvas.drawBitmap(background, 0, 0, null);
    }
}
