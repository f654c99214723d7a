package com.dratavel.edu;

/**
 * A screen that follows a download: progress 0 to 99, 100 when done (ref is the cache pathname),
 * below 0 on failure.
 */
public interface UpdatableActivity {
    void updateActivity(int progress, String ref);
}
