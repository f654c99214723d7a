/*
 * Copies an argument array into a resizable list for request handlers.
 */
package com.dratavel.lib.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestUtils {

    public static List<Object> packArgs(Object[] args) {
        return new ArrayList<Object>(Arrays.asList(args));
    }
}
