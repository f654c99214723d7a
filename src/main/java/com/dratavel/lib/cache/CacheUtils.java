/*
 * Maps server references to absolute URLs and to local cache file pathnames. It also keeps
 * received notifications in memory as a map from id to notification, sorted by ascending id. The
 * store's methods are synchronized on the class, and most of them call initNotifications first, so
 * the saved map is loaded once and every caller shares one instance. A current key records which
 * entry is being viewed; lookups fall back to the newest entry not deleted when that key is unset
 * or gone. Changes reach disk only through saveNotifications or deleteNotifications.
 */
package com.dratavel.lib.cache;

import com.dratavel.edu.Notification;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache pathnames, and the store of received notifications: a map sorted by id with a current
 * entry, saved to the app's files dir and loaded on first use.
 */
public class CacheUtils {
    private static final String mClass = "CacheUtils";
    private static final String NOTIFICATIONS_FILE = "notifications.ser";

    private static TreeMap<Long, Notification> mNotifications;
    // key of the current entry; null means the newest entry that is not deleted
    private static Long mCurrentKey;

    // ------------------------------------------------ Cache paths ------------------------------------------------

    // http, https and app values stay as they are, anything else is joined to the server root
    public static String getFullyQualifiedKey(String ref) {
        if (ref == null) return null;
        if (ref.startsWith("http://") || ref.startsWith("https://") || ref.startsWith("app://")) {
            return ref;
        }
        String root = StartActivity.gServerRoot;
        // Without a server root, a relative reference is returned unchanged. A trailing slash is
        // dropped from the root so the join adds exactly one: root "R/" with "img/a.png" or
        // "/img/a.png" both give "R/img/a.png".
        if (root == null) return ref;
        if (root.endsWith("/")) root = root.substring(0, root.length() - 1);
        if (ref.startsWith("/")) return root + ref;
        return root + "/" + ref;
    }

    // <root><namespace>-<prefix>/<md5 of key>-<last path component of key>, folder created
    public static String getCachePathname(String key, String namespace, String prefix) {
        Logger logger = new Logger(mClass, "getCachePathname");
        // A null prefix still leaves the dash, so namespace "img" gives the folder "<cache
        // root>img-".
        File folder = new File(getCacheRoot() + namespace + "-" + (prefix == null ? "" : prefix));
        // A failed mkdirs is only logged; the pathname is still returned, and writing to it will
        // then fail.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            logger.error("Failed to create >" + folder + "<");
        }
        // Hashing the full key means two keys that end in the same file name still get different
        // pathnames.
        return folder.getAbsolutePath() + "/" + md5(key) + "-" + StrUtils.lastPathComponent(key);
    }

    // ends in '/'
    public static String getCacheRoot() {
        return Utils.getContext().getFilesDir().getAbsolutePath() + "/cache/";
    }

    private static String md5(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes each byte unsigned so it prints as exactly two hex
                // digits, for example -1 as "ff". The result is 32 lowercase characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception exc) {
            // MD5 and UTF-8 are always present
            throw new RuntimeException(exc);
        }
    }

    // ------------------------------------------------ Notifications ------------------------------------------------

    // blank, or a dd-MM-yyyy date of today or later
    public static boolean hasCurrentDate(String endDate) {
        Logger logger = new Logger(mClass, "hasCurrentDate");
        if (endDate == null || endDate.trim().length() == 0) return true;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
        // into a later date.
        sdf.setLenient(false);
        Date end;
        try {
            end = sdf.parse(endDate.trim());
        } catch (Exception exc) {
            logger.warn("Bad end date >" + endDate + "<");
            // An unreadable date counts as expired, unlike a blank one.
            return false;
        }
        // Today is truncated to midnight because the parsed end date is midnight of its day.
        // Comparing with the current time instead would treat an end date of today as already
        // past.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return !end.before(today.getTime());
    }

    public static synchronized void initNotifications() {
        if (mNotifications == null) {
            loadNotifications("initNotifications");
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void loadNotifications(String caller) {
        Logger logger = new Logger(mClass, "loadNotifications");
        mCurrentKey = null;
        Object saved = Persist.load(NOTIFICATIONS_FILE);
        // Anything other than a TreeMap, including a null result, starts an empty store; loading
        // also clears the current key.
        mNotifications = (saved instanceof TreeMap) ? (TreeMap<Long, Notification>) saved : new TreeMap<Long, Notification>();
        logger.info(caller + ": " + mNotifications.size() + " notifications");
    }

    public static synchronized void saveNotifications() {
        initNotifications();
        Persist.save(NOTIFICATIONS_FILE, mNotifications);
    }

    public static synchronized void deleteNotifications() {
        mNotifications = new TreeMap<Long, Notification>();
        mCurrentKey = null;
        saveNotifications();
    }

    // null when absent
    public static synchronized Notification getNotification(long id) {
        initNotifications();
        return mNotifications.get(id);
    }

    // a new entry stored under id
    public static synchronized Notification CreateNotification(long id) {
        initNotifications();
        Notification notification = new Notification();
        notification.setId(id);
        // An existing entry with the same id is replaced, not merged.
        mNotifications.put(id, notification);
        return notification;
    }

    public static synchronized void putNotification(long id, Notification notification) {
        initNotifications();
        mNotifications.put(id, notification);
    }

    public static synchronized void resetCurrentToLast() {
        initNotifications();
        // Points at the highest id even if that entry is deleted, unlike the null fallback, which
        // skips deleted entries.
        mCurrentKey = mNotifications.isEmpty() ? null : mNotifications.lastKey();
    }

    public static synchronized Map.Entry<Long, Notification> getNotificationCurrentEntry() {
        initNotifications();
        if (mCurrentKey != null && mNotifications.containsKey(mCurrentKey)) {
            // The key is known to exist, so floorEntry returns exactly that entry.
            return mNotifications.floorEntry(mCurrentKey);
        }
        // When the current key is unset or removed, walk down from the highest id past status-2
        // entries. Ids 5, 7 and 9 with 9 deleted give 7; an empty or fully deleted store gives
        // null.
        Map.Entry<Long, Notification> entry = mNotifications.lastEntry();
        while (entry != null && entry.getValue().getStatus() == 2) {
            entry = mNotifications.lowerEntry(entry.getKey());
        }
        return entry;
    }

    public static synchronized void setNotificationCurrentEntry(Map.Entry<Long, Notification> entry, String caller) {
        Logger logger = new Logger(mClass, "setNotificationCurrentEntry");
        // Only the key is kept, so a later putNotification under the same id is seen by
        // getNotificationCurrentEntry. This method does not load the store.
        mCurrentKey = (entry == null) ? null : entry.getKey();
        logger.info(caller + ": current >" + mCurrentKey + "<");
    }

    // highest id, null when empty
    public static synchronized Map.Entry<Long, Notification> getNotificationLastEntry() {
        initNotifications();
        return mNotifications.lastEntry();
    }

    // next lower id, null at the end
    public static synchronized Map.Entry<Long, Notification> getNotificationLowerEntry(Long key) {
        initNotifications();
        return mNotifications.lowerEntry(key);
    }

    // next higher id, null at the end
    public static synchronized Map.Entry<Long, Notification> getNotificationHigherEntry(Long key) {
        initNotifications();
        return mNotifications.higherEntry(key);
    }

    // entries not deleted (status 2)
    public static synchronized int getNotificationCount() {
        initNotifications();
        return countNotDeleted(mNotifications.values());
    }

    // 0-based index in ascending id order among the entries not deleted
    public static synchronized int getNotificationPosition(Map.Entry<Long, Notification> entry) {
        initNotifications();
        if (entry == null) return 0;
        // Passing false to headMap excludes the entry itself, so this counts the non-deleted
        // entries with lower ids. With ids 3 (deleted), 5 and 8, entry 8 is at position 1.
        return countNotDeleted(mNotifications.headMap(entry.getKey(), false).values());
    }

    private static int countNotDeleted(Iterable<Notification> notifications) {
        int count = 0;
        for (Notification notification : notifications) {
            // Status 2 marks a deleted entry; every other status counts.
            if (notification.getStatus() != 2) count++;
        }
        return count;
    }
}
