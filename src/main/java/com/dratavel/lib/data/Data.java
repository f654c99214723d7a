package com.dratavel.lib.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dratavel.lib.diag.Logger;

/**
 * Static key/value store over the SharedPreferences file named in open(), which must be called
 * before any other method.
 */
public class Data {
    private static final String mClass = "Data";
    private static SharedPreferences mPrefs;

    public static void open(Context context, String storeName) {
        Logger logger = new Logger(mClass, "open");
        logger.info("store >" + storeName + "<");
        mPrefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    // null when the key is absent
    public static String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public static void writeString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    // -1 when the key is absent
    public static int getInt(String key) {
        return mPrefs.getInt(key, -1);
    }

    public static void writeInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    // the bytes are stored as a Base64 string
    public static void writeByteBuf(String key, byte[] buffer, int offset, int length) {
        writeString(key, Base64.encodeToString(buffer, offset, length, Base64.NO_WRAP));
    }
}
