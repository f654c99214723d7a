package com.dratavel.lib.utils;

import android.graphics.Bitmap;

public class ScalingUtilities {

    public enum ScalingLogic {
        // scale to fit inside the box, keeping the aspect ratio
        FIT
    }

    // null when there is nothing to scale
    public static Bitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (source == null || dstWidth <= 0 || dstHeight <= 0) return null;
        float scale = Math.min((float) dstWidth / source.getWidth(), (float) dstHeight / source.getHeight());
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
