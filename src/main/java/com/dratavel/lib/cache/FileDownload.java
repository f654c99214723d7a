/*
 * Runs one download on a background thread and reports to a Callback on the main thread.
 * initialize must be called before execute: it sets the listener, and the size used when the
 * server sends no length. Without it, no events are delivered. Bytes are written to the temporary
 * file first, and only a complete transfer is renamed onto the cache pathname, so that pathname
 * never holds a partial download from this task.
 */
package com.dratavel.lib.cache;

import android.os.AsyncTask;

import com.dratavel.edu.Callback;
import com.dratavel.lib.diag.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET of params[0] into the cache pathname params[1], through the temporary pathname
 * params[2] (or the cache pathname plus ".part" when none is given), renamed when complete. The
 * listener gets, on the main thread, progress 0..99, then 100 or -1, always with the cache
 * pathname as reference.
 */
class FileDownload extends AsyncTask<String, Integer, Integer> {
    private static final String mClass = "FileDownload";
    private Callback mListener;
    private long mExpectedSize;
    private String mCachePath;

    public void initialize(Callback listener, long expectedSize) {
        mListener = listener;
        mExpectedSize = expectedSize;
    }

    @Override
    protected Integer doInBackground(String... params) {
        Logger logger = new Logger(mClass, "doInBackground");
        mCachePath = params[1];
        // The temporary path is fixed here so every error path below can delete it.
        String tempPath = (params.length > 2 && params[2] != null) ? params[2] : mCachePath + ".part";
        File tempFile = new File(tempPath);
        String url = CacheUtils.getFullyQualifiedKey(params[0]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            // Any status other than 200 fails before the temporary file is opened.
            if (status != HttpURLConnection.HTTP_OK) {
                logger.error("HTTP " + status + " for >" + url + "<");
                return -1;
            }
            long length = connection.getContentLength();
            // getContentLength returns -1 when the length is unknown, and the caller's expected
            // size is used instead. If that is also 0, progress stays 0 until completion.
            if (length <= 0) length = mExpectedSize;

            long total = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int lastProgress = -1;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) break;
                    out.write(buffer, 0, count);
                    total += count;
                    // Progress is capped at 99 so that 100 comes only from a successful rename:
                    // 500 of 1000 bytes gives 50, and a server sending more than its stated length
                    // still gives 99. Only changes are published, so there are at most 100
                    // main-thread callbacks.
                    int progress = (length > 0) ? (int) Math.min(99, total * 100 / length) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publishProgress(progress);
                    }
                }
            }
            if (isCancelled()) {
                tempFile.delete();
                return -1;
            }

            File cacheFile = new File(mCachePath);
            // The old cached copy is removed first so the rename can take its place.
            cacheFile.delete();
            if (!tempFile.renameTo(cacheFile)) {
                logger.error("Failed to rename >" + tempPath + "< to >" + mCachePath + "<");
                tempFile.delete();
                return -1;
            }
            logger.info(">" + url + "< " + total + " bytes into >" + mCachePath + "<");
            return 100;
        } catch (Exception exc) {
            logger.error(">" + url + "< Exc: " + exc.getMessage());
            tempFile.delete();
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null) mListener.eventReceived(values[0], mCachePath);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mListener != null) mListener.eventReceived(result, mCachePath);
    }
}
