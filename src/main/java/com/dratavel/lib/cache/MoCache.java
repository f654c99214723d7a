package com.dratavel.lib.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.dratavel.edu.Callback;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.SearchOrder;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Filename;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

// singleton
public class MoCache  implements Callback {
    private static MoCache cache;
    private static String mClass = "Cache";
    // cache pathnames already queued for download
    HashSet mRequestedSet = new HashSet();
    FileDownload mDownload;
    Callback mListener;
    private String mWaitRef;
    private long mWaitTime;
    private Object mWaitLock;

    /**
     * mFQFN holds the fully qualified key and mCFN the cache pathname. mScale is recorded for
     * bitmap requests and is 0 otherwise.
     */
    class DownloadReq {
        String mFQFN;
        String mCFN;
        int mScale;

        public DownloadReq(String fqfn, String pn) {
            mFQFN = fqfn;
            mCFN = pn;
            mScale = 0;
        }
        public DownloadReq(String fqfn, String pn, int scale) {
            mFQFN = fqfn;
            mCFN = pn;
            mScale = scale;
        }


    }
    /**
     * Static, so the queue and in-flight count are shared by every MoCache instance, while
     * mRequestedSet is per instance.
     */
    private static Queue<DownloadReq> mDownloadQueue = new ArrayDeque<DownloadReq>();
    private static AtomicInteger mDownloadsInProcess = new AtomicInteger(0);

    AssetManager mAssetManager;

    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * A weak reference keeps a pending load from holding a discarded view. A null target still
         * loads and caches the bitmap.
         */
        private final WeakReference<ImageView> imageViewReference;
        private int height=0;
        private int width=0;
        private String name;
        private Bitmap mBitmap;
        private int scale;

        public BitmapLoadTask(ImageView target, int heightPx, int widthPx, int scale) {
            if (target == null) {
                imageViewReference = null;
            } else {
                imageViewReference = new WeakReference<ImageView>(target);
            }
            height = heightPx;
            width = widthPx;
            this.scale = scale;
            mBitmap = null;
        }

        // Async load of Bitmap
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            Logger lg = new Logger("BM_Load", "doInBG");
            // The name is kept for onPostExecute, which uses it as the memory-cache key. The cache
            // is tried first, and the asset lookup uses the name itself.
            name = params[0];
            String cname = getFQCachePath(name);

            if (existInCache(cname)) {
                bmp = loadBitmapFromCache(cname, height, width, scale);
            } else if (existInAssets(name)) {
                bmp = loadBitmapFromAssets(name, height, width, scale);
            }
            if (bmp == null) lg.warn("Failed to find " + params[0] + " in cache or assets");
            return bmp;
        }

        // display the bitmap on the UI thread
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Logger lg = new Logger("BitmapLoadTask", "onPostExecute");

            if (bitmap != null) {
                addBitmapToMemoryCache(name, bitmap);

                if (imageViewReference != null) {
                    final ImageView imageView = imageViewReference.get();
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        lg.warn(name + " Failed to get imageView");
                    }
                } else {
                    lg.error(name + " ImageView is null");
                }
            } else {
                lg.warn (name + " not found");
            }
            mBitmap = bitmap;
        }

        // rely on object thread setting bitmap thru onPostExecute
        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    /**
     * Creation is lazy and unsynchronized. Utils.getContext() must be set before the first call,
     * as the constructor reads the assets from it.
     */
    public static MoCache getInstance() {
        if (cache == null) {
            cache = new MoCache();
        }
        return cache;
    }

    public MoCache() {
        mAssetManager = Utils.getContext().getAssets();
    }

    // listener for callers
    @Override
    public void eventReceived(int eventID, String eventReason) {
        Logger lg = new Logger (mClass, "eventRcv");
        if (Dratavel.gProgressActivity != null) {
            Dratavel.gProgressActivity.updateActivity(eventID, eventReason);
        }
        if (mListener != null) {
            // negative event ID indicates a termination event, progress entring 0 - 99
            if ((eventID < 0) || (eventID > 99)) {
                // Progress 0-99 only drives the progress activity. Terminal events go to the
                // single, last-set listener, and then the progress activity is dropped so it is
                // not updated again.
                mListener.eventReceived(eventID, eventReason);
                Dratavel.gProgressActivity = null;
            }
        }
        // Only a failure (negative ID) or completion (100) frees a download slot and starts the
        // next queued request. The counter is never taken below zero. IDs above 100 reach the
        // listener but keep the slot.
        if ((eventID <0) || (eventID == 100)) {
            // kick a download/poll loop for a Sync method call
            if (mDownloadsInProcess.get() > 0) {
                mDownloadsInProcess.decrementAndGet();
            }
            // The pathname may be queued again once its download has ended.
            mRequestedSet.remove(eventReason);
            downloadPoll();
            // Waiters are matched by cache pathname, so a download must report that pathname as
            // eventReason for the match to succeed.
            notifyReplyReceived(eventReason);
        }
    }

    // fully qualified cache filename of a file reference
    public String getFQCachePath(String fqfn) {
        return CacheUtils.getCachePathname(CacheUtils.getFullyQualifiedKey(fqfn), "dratavel", null);
    }

    // is there a regular file at the cache pathname
    boolean existInCache(String pathname) {
        Logger lg = new Logger (mClass, "exists");
        File file = new File(pathname);
        // A directory at the pathname counts as absent.
        if (file.exists() && file.isFile()) {
            return true;
        }
        return false;
    }

    // accepts either a cache pathname or a file reference
    public boolean inCache(String fqfn) {
        String cpathname = fqfn;
        // A pathname already under the cache root is used as is, so it is not mapped twice.
        if (!cpathname.startsWith(CacheUtils.getCacheRoot())) cpathname = getFQCachePath(fqfn);
        return (existInCache(cpathname));

    }

    // deliver a file from cache, network download or assets to the listener
    public boolean requestFile(String fqfn, Callback listener, long size) {
        boolean res = true;
        Logger lg = new Logger (mClass, "requestFile");
        lg.info("Filename >"+fqfn+"< expectedSize "+size);
        String key = CacheUtils.getFullyQualifiedKey(fqfn);
        String cfn = CacheUtils.getCachePathname(key, "dratavel", null );
        String tfn = CacheUtils.getCachePathname(key, "dratavel", "tmp-");

        // One listener field serves all requests. Each call replaces the previous listener,
        // including the one that terminal download events are forwarded to.
        mListener = listener;
        File ifile = new File(cfn);

        // If its in cache, just pass it "up"
        if (ifile.exists() && ifile.isFile()) {
            lg.info ("EXISTS: "+cfn);
            if (listener != null) {
                listener.eventReceived(100, cfn);
            } else {
                lg.error("No Listener for >"+fqfn+"<");
            }
        } else {

            // Prefer network
            if (Comms.isNetworkAvailable(Utils.getContext())) {
                mDownload = new FileDownload();
                mDownload.initialize(this, size);
                if (mDownload != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The download gets the temporary pathname tfn as well as cfn. Its
                        // completion arrives through eventReceived on this object.
                        mDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fqfn, cfn, tfn);
                    } else {
                        mDownload.execute(fqfn, cfn, tfn);
                    }
                } else {
                    lg.error("mDownLoad is null");
                }
            } else {
                // The offline fallback looks up assets by the reference's filename and extension
                // only.
                String afn = new Filename(fqfn, '/', '.').filename()+"."+new Filename(fqfn, '/', '.').extension();
                lg.warn("No network coverage to retrieve, try assets for >" + fqfn+ "< last >"+afn);
                if (existInAssets(afn)) {
                    lg.info("Try for version in assets >"+afn+"<");
                    // The asset copy lands under the "assets" namespace, so the listener gets that
                    // pathname, not cfn; a failed copy is reported as -1.
                    String efn = copyFileFromAssetsToCache(afn);
                    if (listener != null) {
                        listener.eventReceived(efn != null ? 100 : -1, efn);
                    } else {
                        lg.error("No Listener for >"+fqfn+"<");
                    }
                } else {
                    // Returns false only when offline with no asset. Every other path returns
                    // true, even if the download later fails.
                    res = false;
                }
            }
        }
        return res;
    }

    // is the document in the cache
    public boolean docExists(String fqfn) {
        Logger lg = new Logger (mClass, "docExists");
        File ifile;
        boolean res = false;

        String key = CacheUtils.getFullyQualifiedKey(fqfn);
        String cfn = CacheUtils.getCachePathname(key, "dratavel", null );
        ifile = new File(cfn);
        long len = -1;

        // If its in cache, just return true
        if (ifile.exists()) {
            res = true;
            len = ifile.length();
        }
        lg.info ("FN >"+fqfn+"< cfn >"+cfn+"< Exists: "+res + " len "+len);
        return res;
    }

    // write bytes to the cache, returns the cache pathname
    public String saveToCache(byte[] bstr, String fqfn) {
        String cfn = null;
        Logger lg = new Logger (mClass, "saveFile");
        lg.info("Filename >"+fqfn+"< expectedSize "+bstr.length);

        // An empty array writes nothing and returns null. Otherwise the file is overwritten, and
        // its pathname is returned; a failed write removes the file and returns null.
        if (bstr.length > 0) {
            String key = CacheUtils.getFullyQualifiedKey(fqfn);
            cfn = CacheUtils.getCachePathname(key, "dratavel", null );
            lg.info("cfn >"+cfn+"<");
            try (OutputStream out = new FileOutputStream(cfn)) {
                out.write(bstr, 0, bstr.length);
                out.flush();
            } catch (Exception exc) {
                lg.error("Failed to save to >"+cfn+"< exc: "+exc.getMessage());
                new File(cfn).delete();
                cfn = null;
            }
        }
        return cfn;
    }

    // cancel the current download
    public void cancelDownload() {
        Logger lg = new Logger (mClass, "cancelDownload");
        lg.warn("called");
        // Only the download started by requestFile is held here; queued downloads are not
        // cancelled.
        if (mDownload != null) {
            mDownload.cancel(true);
            mDownload = null;
        }
    }



    private static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        Logger lg = new Logger (mClass, "addBitmapToMemoryCache");
        if (key == null) {
            lg.error("NULL key");
            return;
        }
        if (bitmap == null) {
            lg.error("NULL bitmap ");
            return;
        }
        String cfn = CacheUtils.getFullyQualifiedKey(key);

        // The first bitmap stored under a key is kept, and a later one for the same key does not
        // replace it. Keys are normalised with getFullyQualifiedKey on both store and lookup.
        if (getBitmapFromMemCache(cfn) == null) {
            StartActivity.gMemoryCache.put(cfn, bitmap);

        }

    }

    // not synced, not checked for exists
    private static Bitmap getBitmapFromMemCache(String fqfn) {
        Bitmap bitMap;
        Logger lg = new Logger (mClass, "getBitmapFromMemoryCache");
        // An empty or null key returns null without touching the cache.
        if (StrUtils.isEmpty(fqfn)) {lg.warn("empty key"); return null;}

        String cfn = CacheUtils.getFullyQualifiedKey(fqfn);
        if (StartActivity.gMemoryCache != null) {
            bitMap = StartActivity.gMemoryCache.get(cfn);
        } else {
            lg.error("MemoryCache is null");
            bitMap = null;
        }
        return bitMap;
    }

    // delete cached files, keeping .json and .ser files
    public void clearCache() {
        Logger lg = new Logger(mClass, "clearCache");
        lg.warn("called");
        Context ctx = Utils.getContext();
        if (ctx == null) {lg.error("Context not set"); return;}
        // fileList gives the names of the app's private files. Each name is mapped through
        // getFQCachePath before deleting, and failures are only logged.
        String[] fl = ctx.fileList();

        if ((fl != null) && (fl.length > 0)) {

            for (int ii = 0; ii < fl.length; ii++) {
                lg.info(ii+" >"+fl[ii]+"<");
                if (!(fl[ii].endsWith(".json")) && !(fl[ii].endsWith(".ser"))) {
                    String cpn = getFQCachePath(fl[ii]);
                    File fd = new File(cpn);
                    lg.info (ii+" >"+cpn+"< deleting ... of file size "+ fd.getTotalSpace());
                    if (fd.delete()) {
                        lg.info (ii+" >"+cpn+"< deleted");
                    } else {
                        lg.error("Failed to delete >"+cpn+"<");
                    }

                }
            }
        } else {
            lg.info ("no files to clear");
        }

    }

    public void clearMemoryCache () {
        Logger lg = new Logger(mClass, "clearMemoryCache");
        lg.info("Called");
        if (StartActivity.gMemoryCache != null) {
            StartActivity.gMemoryCache.evictAll();
        }
    }

    public void clearMemoryCacheOf (String filename) {
        Logger lg = new Logger(mClass, "clearMemoryCacheOf");
        if (filename == null) {return;}
        String key = CacheUtils.getFullyQualifiedKey(filename);

        lg.info("Remove >"+filename+"< Key >"+key+"< from MemCache");
        if (StartActivity.gMemoryCache != null) {
            StartActivity.gMemoryCache.remove(key);
        }
    }

    private static int calculateInSampleSize(
        BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;   // 1 no scaling, 2 /2, 4 /4, 8 /8

        // Example: a 1000x600 image asked to fit 200x200 gives a height ratio of 3 and a width
        // ratio of 5. For a wide image the height ratio is taken, here the smaller one, so the
        // decoded height stays at or above the request. An image within bounds gives 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = width > height ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    private Bitmap loadBitmapFromAssets(String name, int reqH, int reqW, int sampleSize) {
        Logger lg = new Logger(mClass, "loadBitmapFromAssets");
        Bitmap bit;
        if (name == null) {
            lg.error("Null filename");
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions. It uses up the stream, so the asset is opened
        // again for the real decode.
        options.inJustDecodeBounds = true;
        InputStream istr;
        try {
            istr = mAssetManager.open(name);
            BitmapFactory.decodeStream(istr, null, options);
            istr.close();
        } catch (Exception exc) {
            lg.error("Failed to probe Asset "+name+" Exc: "+exc.getMessage());
            return null;
        }

        int sysSampleSize = calculateInSampleSize(options, reqW, reqH);
        // A sampleSize of -1 asks for the computed ratio plus one, so a computed 3 decodes at 4.
        // Any other value is used as given.
        if (sampleSize != -1) {
            options.inSampleSize = sampleSize;
        } else options.inSampleSize = sysSampleSize+1;

        options.inJustDecodeBounds = false;
        // We need to try again ...
        try {
            istr = mAssetManager.open(name);
            bit = BitmapFactory.decodeStream(istr, null, options);
            istr.close();
        } catch (Exception exc) {
            lg.error ("Failed to open Asset "+name); bit = null;
        }
        return bit;
    }

    private Bitmap loadBitmapFromCache(String name, int reqH, int reqW, int sampleSize) {
        Logger lg = new Logger(mClass, "loadBitmapFromCache");
        Bitmap bit;
        FileInputStream istr;
        File fn = new File(name);

        if (name == null) {
            lg.error("Null filename");
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            istr = new FileInputStream(fn);
            BitmapFactory.decodeStream(istr, null, options);
            istr.close();
        } catch (Exception exc) {
            lg.error("Failed to probe Cache "+name+" Exc: "+exc.getMessage());
            return null;
        }

        // The caller's scale is used as given, and no ratio is computed from reqH or reqW.
        // BitmapFactory treats values of 1 or less, including -1, as 1.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // We need to try again ...

        try {
            istr = new FileInputStream(fn);
            bit = BitmapFactory.decodeStream(istr, null, options);
            istr.close();
        } catch (Exception exc) {
            lg.error ("Failed to open cache "+name);
            bit = null;
        }
        return bit;
    }

    public void asyncGetBitmap(ImageView iv, String name, int height, int width, int scale) {
        Logger lg = new Logger (mClass, "asyncGetBitMap");
        // A memory hit is set directly on the caller's thread; otherwise the task sets the view
        // later.
        Bitmap bitmap = getBitmapFromMemCache(name);
        if (bitmap != null) {   // The cache has it, assign directly
            if (iv != null) {
                iv.setImageBitmap(bitmap);
            } else lg.error (name+" in Cache - no imageview");
        } else { // has to be loaded from disk if present there
            BitmapLoadTask task = new BitmapLoadTask(iv, height, width, scale);
            task.execute(name);
            // no return path, onPostExecute assigns image
            // when it exists. Addressed by real imageView ref
        }
    }

    // Gets Bitmap of 'name' and returns it. Adds it to mem cache.
    public Bitmap syncGetBitmapByName(ImageView iv, String name, int height, int width, int scale) {
        Logger lg = new Logger (mClass, "syncGetBitmapByName");
        Bitmap bitmap = getBitmapFromMemCache(name);

        if (bitmap == null) {
            BitmapLoadTask task = new BitmapLoadTask(iv, height, width, scale);
            task.execute(name);
            // get waits for the background load; onPostExecute still sets the view later.
            try {
                bitmap = task.get();
            } catch (Exception exc) {
                lg.error("Exc: "+exc.getMessage());
            }

            if (bitmap != null) { // the background load set the result
                addBitmapToMemoryCache(name, bitmap);
            } else lg.warn("bitmap for " + name + " is null");

        }
        return bitmap;
    }

    public Bitmap syncGetBitmap(String name, int height, int width, int scale) {
        Logger lg = new Logger (mClass, "syncGetBitMap");
        Bitmap bitmap = getBitmapFromMemCache(name);

        // The order is memory, disk cache, then assets, all on the caller's thread. Each hit is
        // put in the memory cache.
        if ((bitmap == null) && inCache(name)) {
            String path = getFQCachePath(name);
            bitmap = loadBitmapFromCache(path, height, width, scale);
            if (bitmap != null) {
                addBitmapToMemoryCache(name, bitmap);
            }
        }

        if (bitmap == null) {
            bitmap = loadBitmapFromAssets(name, height, width, scale);
            if (bitmap != null) {
                addBitmapToMemoryCache(name, bitmap);
            } else lg.error(name + " is not in assets");
        }
        return bitmap;
    }

    String loadFileFromAssets(String fqfn) {
        Logger lg = new Logger(mClass, "loadFileFromAssets");
        StringBuilder sb = null;
        String line = null;
        try (InputStream inps = mAssetManager.open(fqfn)) {
            // At this point the file is a Stream
            sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inps, "UTF-8"));

            // Lines are rejoined with '\n', so CRLF becomes LF and a trailing newline is always
            // added. A missing asset gives null; a failure partway gives the text read so far.
            line = reader.readLine();
            while (line != null) {
                sb.append(line);
                sb.append('\n');
                line = reader.readLine();
            }
        } catch (Exception exc) {
            lg.warn ("LoadAssets Exc : "+exc.getMessage());
        }
        if (sb != null) {
            return sb.toString();
        }
        return null;
    }

    public void notifyReplyReceived(String fname) {
        Logger lg = new Logger (mClass, "notifyReplyReceived");
        if (mWaitLock != null) {
            synchronized (mWaitLock) {  // acquire lock
                // see if you need to wake the sleeper
                if ((mWaitRef != null) && mWaitRef.equals(fname)) {
                    lg.warn("wait NOTIFY  "+fname+" took "+(new Date().getTime()-mWaitTime)+" ms ");
                    mWaitRef = null;
                    mWaitLock.notifyAll();
                } else {
                    lg.info("no Waitref for "+fname);
                }
            }
        }
    }

    public void waitForLoadToCache(String fqfn, boolean force, long size, String altfq, Callback listener) {
        Logger lg = new Logger (mClass, "waitForLoadToCache");
        // The lock is created lazily on the first wait. mWaitRef holds a single cache pathname, so
        // a second wait replaces the first. mWaitTime only feeds the log in notifyReplyReceived.
        if (mWaitLock == null) {
            mWaitLock = new Object();
        }
        String cfn = mWaitRef = getFQCachePath(fqfn);
        mWaitTime = new Date().getTime();
        lg.info("Wait for load of >"+cfn+"< on >"+Thread.currentThread().getName()+"<");
        synchronized (mWaitLock) {
            try {
                // loadToCache queues the request and returns; the wait lasts while it is queued or
                // downloading. The download ends on the main thread, so this must be called from
                // another one. Exceptions are logged and swallowed.
                loadToCache(fqfn, force, size, altfq, listener);
                while (cfn.equals(mWaitRef) && mRequestedSet.contains(cfn)) {
                    mWaitLock.wait();
                }
            } catch (Exception exc) {
                lg.info("Exc: "+exc.getMessage());
            }
        }
        lg.info("returning");
    }

    String copyFileFromAssetsToCache(String afn) {
        // The path is keyed by the asset name itself, not getFullyQualifiedKey. An existing file
        // is overwritten, and the pathname is returned, or null when the copy failed.
        String cfn = CacheUtils.getCachePathname(afn, "assets", null);
        Logger lg = new Logger(mClass, "copyFileFromAssetsToCache");

        String res = cfn;
        File cfc = new File(cfn);
        try (InputStream inps = mAssetManager.open(afn); OutputStream outs = new FileOutputStream(cfc)) {
            // At this point the file is a Stream
            byte[] buff = new byte[1024];
            int bytes = -1;
            while ((bytes = inps.read(buff)) != -1) {
                outs.write(buff, 0, bytes);
            }
        } catch (Exception exc) {
            lg.warn("CopyAssets Exc : " + exc.getMessage());
            res = null;
        }
        return res;
    }

    public String loadFile(String pathname) {
        Logger lg= new Logger(mClass, "loadFile");
        StringBuilder sb = null;
        String line;
        File fp = new File(pathname);
        try (FileInputStream istr = new FileInputStream(fp)) {
            sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(istr, "UTF-8"));
            line = reader.readLine();
            while (line != null) {
                sb.append(line);
                sb.append('\n');
                line = reader.readLine();
            }
        } catch (Exception exc) {
            lg.error ("Exc: "+exc.getMessage());
        }
        // A missing or unreadable file gives null; a failure partway returns the lines read so
        // far.
        if (sb != null) return sb.toString(); else lg.warn("Null String");
        return null;
    }

    // queue a download into the cache unless it is already there
    public void loadToCache(String fqfn, boolean force, long size, String altfq, Callback listener) {
        Logger lg = new Logger (mClass, "loadToCache");
        mListener = listener;
        String cfn = getFQCachePath(fqfn);
        // Leave the file in the cache and do not overide with the assets version
        if (!force) {
            // already in cache
            if (existInCache(cfn)) return;
            // there is an asset version it would not be over written anyway
            if (altfq != null && existInAssets (altfq)) {
                return;
            }
            lg.warn (altfq+" not in cache or assets");
        }

        // Requests are deduplicated by cache pathname, even with force. eventReceived removes the
        // entry when the download ends, so each pathname is queued at most once at a time.
        if (mRequestedSet.contains(cfn)) {
            return;
        }
        mRequestedSet.add(cfn);


        // Fire and forget as it is now
        String key = CacheUtils.getFullyQualifiedKey(fqfn);
        // add to action queue
        DownloadReq req = new DownloadReq(key, cfn);
        mDownloadQueue.add(req);
        downloadPoll();
    }

    // queue a bitmap download into the cache unless it is already there
    public void loadBmpToCache(String fqfn, boolean force, long size, String altfq, Callback listener, int scale) {
        Logger lg = new Logger (mClass, "loadBmpToCache");
        mListener = listener;
        String cfn = getFQCachePath(fqfn);
        if (!force) {
            // already in cache
            if (existInCache(cfn)) return;
            // there is an asset version it would not be over written anyway
            if (altfq != null) if (existInAssets (altfq)) return;
        } else {
            lg.warn("Overwrite cached >"+fqfn+"<, if any");
        }

        if (mRequestedSet.contains(cfn)) {
            return;
        }
        mRequestedSet.add(cfn);

        // Fire and forget as it is now
        String key = CacheUtils.getFullyQualifiedKey(fqfn);
        // add to action queue
        DownloadReq req = new DownloadReq(key, cfn, scale);
        mDownloadQueue.add(req);
        downloadPoll();
    }

    // start the next queued download if a slot is free
    void downloadPoll() {
        Logger lg = new Logger (mClass, "downloadPoll");
        // limit parallel downloads for lower SDK
        int max = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 2 : 1;

        if (mDownloadsInProcess.get() < max) {
            DownloadReq req = mDownloadQueue.poll();
            if (req != null) { // queue not empty
                // Queued downloads are detached from the progress activity.
                Dratavel.gProgressActivity = null;
                FileDownload download = new FileDownload();
                download.initialize(this, 10000000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Queued downloads pass no temporary pathname, unlike requestFile.
                    download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req.mFQFN, req.mCFN);
                } else {
                    download.execute(req.mFQFN, req.mCFN);
                }
            }
        }
    }

    boolean existInAssets(String fqfn) {
        Logger lg = new Logger (mClass, "existsInAssets");
        InputStream inps;
        boolean res;
        res = false;

        try {
            // Presence is probed by opening. IOException means absent; any other exception is
            // logged and also reads as absent.
            inps = mAssetManager.open(fqfn);
            res = true;
            inps.close();
        } catch (IOException exc) {
            // not in assets
        }  catch (Exception exc) {
            lg.error ("Exc: "+exc.getMessage());
        }

        return res;
    }

    /**
     * Get file contents as a string from cache or assets
     */
    public String getFileAsString(String fqfn, SearchOrder ord) {
        Logger lg = new Logger (mClass, "getFileAsStr");

        if (ord == SearchOrder.CHECKCACHEFIRST) {
            String cfn = getFQCachePath(fqfn);
            if (inCache(cfn)) return loadFile(cfn);
        }

        // Without CHECKCACHEFIRST only assets are read. A cache hit whose read fails returns null
        // without falling back to assets.
        String astr = loadFileFromAssets(fqfn);
        if (astr == null) lg.warn (fqfn+" not in cache or assets");
        return astr;
    }

}
