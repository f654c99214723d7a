package com.dratavel.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dratavel.lib.diag.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Utils {
    private static final String mClass = "Utils";
    private static Context mContext;

    /**
     * Folder for the comms buffer files, ending in '/'. Created under the app's cache dir by
     * setContext.
     */
    public static String BUFFER_FOLDER;

    public static void setContext(Context context) {
        Logger logger = new Logger(mClass, "setContext");
        mContext = context;
        File folder = new File(context.getCacheDir(), "buffers");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.error("Failed to create >" + folder + "<");
        }
        BUFFER_FOLDER = folder.getAbsolutePath() + "/";
    }

    public static Context getContext() {
        return mContext;
    }

    // thumbnail of the image file within maxPx a side, null when it is not an image
    public static byte[] getScaledIconData(String filePath, int maxPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = sampleSizeFor(options, maxPx);
        options.inJustDecodeBounds = false;
        return toIconData(BitmapFactory.decodeFile(filePath, options), maxPx);
    }

    // thumbnail of the image bytes within maxPx a side, null when they are not an image
    public static byte[] getScaledIconData(byte[] image, int maxPx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        options.inSampleSize = sampleSizeFor(options, maxPx);
        options.inJustDecodeBounds = false;
        return toIconData(BitmapFactory.decodeByteArray(image, 0, image.length, options), maxPx);
    }

    // largest power of two that keeps the decoded image at least maxPx a side
    private static int sampleSizeFor(BitmapFactory.Options options, int maxPx) {
        int sample = 1;
        while ((options.outWidth / (sample * 2) >= maxPx) && (options.outHeight / (sample * 2) >= maxPx)) {
            sample *= 2;
        }
        return sample;
    }

    // PNG when the bitmap has transparency, JPEG otherwise
    private static byte[] toIconData(Bitmap bitmap, int maxPx) {
        Logger logger = new Logger(mClass, "toIconData");
        if (bitmap == null) {
            logger.warn("not an image");
            return null;
        }
        Bitmap icon = bitmap;
        if (bitmap.getWidth() > maxPx || bitmap.getHeight() > maxPx) {
            icon = ScalingUtilities.createScaledBitmap(bitmap, maxPx, maxPx, ScalingUtilities.ScalingLogic.FIT);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean done;
        if (icon.hasAlpha()) {
            done = icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            done = icon.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        if (!done) {
            logger.error("compress failed");
            return null;
        }
        return out.toByteArray();
    }

    public static void deleteFile(String path) {
        Logger logger = new Logger(mClass, "deleteFile");
        if (path == null) return;
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            logger.warn("Failed to delete >" + path + "<");
        }
    }

    // true for null and ""
    public static boolean isEmptyString(String str) {
        return StrUtils.isEmpty(str);
    }
}
