/*
 * Gives other apps read-only access, through openFile, to files in the app's cache directory.
 * Every other provider operation does nothing and returns null or zero.
 */
package com.dratavel.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dratavel.lib.diag.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://com.dratavel.search.cachedfileprovider/<file> from the cache dir, for the vCard
 * that DetailsActivity shares.
 */
public class CachedFileProvider extends ContentProvider {
    private static final String mClass = "CachedFileProvider";

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true tells the system that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Logger logger = new Logger(mClass, "openFile");
        // Only the last path segment of the URI is used, so the name always resolves directly
        // under the cache directory.
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        logger.info("file >" + file.getAbsolutePath() + "<");
        // The requested mode is ignored and the descriptor is always read-only. A missing file
        // makes open throw FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
