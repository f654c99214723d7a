// Stand-in for the OneSignal 3.x push service SDK: keeps the tags in memory and hands pushes to the app's handler.
package com.onesignal;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal
{
    public enum OSInFocusDisplayOption { None }

    public interface NotificationReceivedHandler
    {
        void notificationReceived(OSNotification notification);
    }

    public interface GetTagsHandler
    {
        void tagsAvailable(JSONObject tags);
    }

    private static final JSONObject             mTags = new JSONObject();
    private static NotificationReceivedHandler  mReceivedHandler;

    public static class Builder
    {
        private NotificationReceivedHandler mHandler;

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler pHandler)
        {
            mHandler = pHandler;
            return this;
        }

        public Builder disableGmsMissingPrompt(boolean pDisable)
        {
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption pOption)
        {
            return this;
        }

        public void init()
        {
            mReceivedHandler = mHandler;
        }
    }

    public static Builder startInit(Context pContext)
    {
        return new Builder();
    }

    public static void setLocationShared(boolean pShared)
    {
    }

    /**
     * Calls back directly with a copy of the tags kept.
     */
    public static void getTags(GetTagsHandler pHandler)
    {
        JSONObject copy;

        synchronized (mTags)
        {
            try
            {
                copy = new JSONObject(mTags.toString());
            }
            catch (JSONException e)
            {
                copy = new JSONObject();
            }
        }
        pHandler.tagsAvailable(copy);
    }

    /**
     * An empty value deletes the tag.
     */
    public static void sendTag(String pKey, String pValue)
    {
        synchronized (mTags)
        {
            if (pValue == null || pValue.length() == 0)
            {
                mTags.remove(pKey);
            }
            else
            {
                try
                {
                    mTags.put(pKey, pValue);
                }
                catch (JSONException e)
                {
                    // a null key is not stored
                }
            }
        }
    }

    public static void sendTags(JSONObject pTags)
    {
        Iterator<String> keys = pTags.keys();

        while (keys.hasNext())
        {
            String key = keys.next();
            sendTag(key, pTags.optString(key));
        }
    }

    /**
     * Delivers a received push to the handler set at init, on the caller's thread.
     */
    public static void receive(OSNotification pNotification)
    {
        if (mReceivedHandler != null)
        {
            mReceivedHandler.notificationReceived(pNotification);
        }
    }
}
