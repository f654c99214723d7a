package com.dratavel.lib.utils;

public class StrUtils {

    // true for null and ""
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // \" becomes "
    public static String stripEscapedQuotes(String str) {
        if (str == null) return null;
        return str.replace("\\\"", "\"");
    }

    // removes every occurrence of ch, e.g. "under one" with ' ' becomes "underone"
    public static String stripChar(String str, char ch) {
        if (str == null) return null;
        return str.replace(String.valueOf(ch), "");
    }

    // "json/buses.json" becomes "json/buses"; a name without extension stays as it is
    public static String stringByDeletingPathExtension(String path) {
        if (path == null) return null;
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/')) {
            return path.substring(0, dot);
        }
        return path;
    }

    // "json/buses.json" becomes "buses.json"
    public static String lastPathComponent(String path) {
        if (path == null) return null;
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
