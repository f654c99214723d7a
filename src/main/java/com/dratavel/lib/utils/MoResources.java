package com.dratavel.lib.utils;

import android.content.Context;

public class MoResources {

    // text of the string resource with that name, or the name itself when there is none
    public static String getStringResourceByName(String name) {
        if (StrUtils.isEmpty(name)) return name;
        Context context = Utils.getContext();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (resId == 0) return name;
        return context.getString(resId);
    }

    public static String getString(int resId) {
        return Utils.getContext().getString(resId);
    }
}
