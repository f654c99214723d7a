package com.dratavel.edu;

/**
 * Where a file is looked for first: the cache copy, or the shipped assets only.
 */
public enum SearchOrder {
    CHECKCACHEFIRST,
    LOADFROMASSETS
}
