package com.dratavel.lib.utils;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A large attribute spooled to a buffer file: the open stream over the file and its length.
 */
public class LargeFileStreamWrapper {
    private FileInputStream mInputStream;
    private int mFileSize;
    private String mFilePath;
    private byte[] mTinyIconData;

    public LargeFileStreamWrapper(FileInputStream in, int length) {
        mInputStream = in;
        mFileSize = length;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setTinyIconData(byte[] tinyIconData) {
        mTinyIconData = tinyIconData;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }
}
