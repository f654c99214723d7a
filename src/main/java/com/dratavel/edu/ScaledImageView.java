/*
 * Image view whose three constructors all go through init, so views inflated from layouts and
 * views built in code both scale the bitmap to fit, centred, with its aspect ratio kept.
 */
package com.dratavel.edu;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that scales its bitmap to fit the view, keeping the aspect ratio.
 */
public class ScaledImageView extends AppCompatImageView {

    public ScaledImageView(Context context) {
        super(context);
        init();
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        // Lets the view's bounds follow the scaled image's proportions instead of keeping the
        // empty bands.
        setAdjustViewBounds(true);
    }
}
