package com.dratavel.dratavel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dratavel.c_gaa_learning";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "c_gaa_learning";
    public static final int VERSION_CODE = 262;
    public static final String VERSION_NAME = "6.4.105";
}
