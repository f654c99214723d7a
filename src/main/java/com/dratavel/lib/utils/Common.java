/*
 * Static helpers that parse a hex colour and read or write strings by key through Data.
 */
package com.dratavel.lib.utils;

import android.graphics.Color;

import com.dratavel.lib.data.Data;

public class Common {
	
	private static final String 	mClass = "Common";
	
	public static int toRGB(String hex, String name) {
        // Only seven-character strings such as "#1A2B3C" are parsed; null or any other length
        // returns 0.
        if( null != hex && hex.length() == 7) {
            return Color.parseColor(hex);
        } else {
            return 0;
        }
    }
	
	public static String loadStringUsingKey(String key) {
		return Data.getString(key);
    }
	
	public static void saveStringUsingKey(String key, String value) {
		Data.writeString(key, value);
	}
}
