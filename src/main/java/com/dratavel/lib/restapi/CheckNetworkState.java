/*
 * Reports whether a network is available by delegating to Comms.
 */
package com.dratavel.lib.restapi;

import android.content.Context;

import com.dratavel.lib.comms.Comms;

public class CheckNetworkState {

    public static boolean isOnline(Context context) {
        return Comms.isNetworkAvailable(context);
    }
}
