package com.dratavel.lib.utils;

/**
 * Splits the last component of a path into file name and extension.
 */
public class Filename {
    private String mFullPath;
    private char mPathSeparator;
    private char mExtensionSeparator;

    public Filename(String fullPath, char pathSeparator, char extensionSeparator) {
        mFullPath = fullPath;
        mPathSeparator = pathSeparator;
        mExtensionSeparator = extensionSeparator;
    }

    // "a/b/c.pdf" gives "c"
    public String filename() {
        String last = lastComponent();
        int dot = last.lastIndexOf(mExtensionSeparator);
        return (dot == -1) ? last : last.substring(0, dot);
    }

    // "a/b/c.pdf" gives "pdf", "" when there is no extension
    public String extension() {
        String last = lastComponent();
        int dot = last.lastIndexOf(mExtensionSeparator);
        return (dot == -1) ? "" : last.substring(dot + 1);
    }

    private String lastComponent() {
        return mFullPath.substring(mFullPath.lastIndexOf(mPathSeparator) + 1);
    }
}
