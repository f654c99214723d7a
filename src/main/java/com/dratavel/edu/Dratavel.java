/*
 * Handles process-wide start-up and push channel setup. onCreate initialises the OneSignal client,
 * opens the Data store and runs StartActivity's cache, model and profile setup. cleanOldTags
 * rewrites every existing OneSignal tag and can then call preparePushChannels. That method builds
 * channel names from the app prefix, phone id, locale, registration code and the selected
 * categories, groups or v2 tags, and sends them all with value 1. Static fields also carry search
 * request data, the selected refine index and contact details between screens.
 */
package com.dratavel.edu;

import android.app.Application;

import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;
import com.dratavel.search.RequestData;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dratavel extends Application {

    public static String mAppName = "Dratavel";
    public static String KEY_SEND_CONTACTS_STAT = "sendcontacts";
    public static String KEY_FIRSTMENUITEM = "keyfirstmenuitem";
    public static String KEY_COLOUR_SETTINGS = "colour_settings";
    /**
     * Filled by cleanOldTags with every tag key read back from OneSignal, and replaced on each
     * call.
     */
    static Collection<String> mTagsToDelete;
    public static UpdatableActivity gProgressActivity;
    /**
     * Rebuilt from scratch on every preparePushChannels call.
     */
    private static Collection<String> mChannelList;

    private static RequestData mRequestData;
    /**
     * Stays -1 until a screen sets an index.
     */
    private static int mSelectedRefineIdx = -1;
    private static ContactDetails mContactDetails;



    /**
     * OneSignal.getTags delivers its result asynchronously, so all work happens in the handler.
     * Each existing key is sent first with 2 and then with an empty value, and a failed send is
     * logged without stopping the loop. preparePushChannels runs after the loop, even when no tags
     * come back.
     */
    public static void cleanOldTags(final boolean pCallPrepareTagsWhenFinished, final String pCaller) {
        final Logger log = new Logger(mAppName, "cleanTags");
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                if (tags != null) {
                    JSONArray names = tags.names();
                    if (names != null) {
                        mTagsToDelete = new ArrayList<>();
                        for (int i = 0; i < names.length(); i++) {
                            String key = names.optString(i);
                            mTagsToDelete.add(key);
                            try {
                                OneSignal.sendTag(key, "2");
                            } catch (Exception e) {
                                log.error(key + " Exc: " + e.getMessage());
                            }
                            try {
                                OneSignal.sendTag(key, "");
                            } catch (Exception e) {
                                log.error(key + " Exc: " + e.getMessage());
                            }
                        }
                    }
                }
                if (pCallPrepareTagsWhenFinished) {
                    preparePushChannels(pCaller);
                }
            }
        });
    }

    /**
     * Builds the full channel list and sends it as one tag set. For prefix P, phone id 7 and an
     * English language with country GB, the list starts P, P_ED_7, P_lo_en, P_co_GB.
     */
    public static void preparePushChannels(String pCaller) {
        Logger log = new Logger(mAppName, "preparePushChannels");
        String prefix = StartActivity.gAppPrefix;
        mChannelList = new ArrayList<>();
        mChannelList.add(prefix);
        String phoneRef = Data.getString("phoneid");
        // If we have a phoneRef id ..
        if (phoneRef != null && !(phoneRef.equals("0"))) {
            // Also register to a channel specific to this phoneRef
            phoneRef = prefix + "_ED_" + phoneRef;
            mChannelList.add(phoneRef);
        } else {
            log.warn("No phoneId - don't set custom channel");
        }
        phoneRef = prefix + "_lo_" + Locale.getDefault().getLanguage();
        mChannelList.add(phoneRef);
        phoneRef = prefix + "_co_" + Locale.getDefault().getCountry();
        mChannelList.add(phoneRef);

        String regCode = Data.getString("registrationcode");
        if (regCode != null) {
            phoneRef = prefix + "_reg_" + regCode;
            mChannelList.add(phoneRef);
            // The third character of the registration code becomes the user type channel. Code
            // AB3XY adds P_reg_AB3XY and P_regtype_3; codes of two characters or fewer add only
            // the _reg_ channel.
            if (regCode.length() > 2) {
                char defaultUserType = regCode.charAt(2);
                phoneRef = prefix + "_regtype_" + defaultUserType;
                mChannelList.add(phoneRef);
            }
        }

        // Each selected category adds P_<code>. A category that has groups also adds
        // P_<code>_<group> for every selected group name with spaces removed, so group Year 1
        // under code 4 gives P_4_Year1.
        if (!StartActivity.gUseT2Categories) {
            if (StartActivity.gSelectedUsers != null && StartActivity.gSelectedUsers.size() > 0) {
                for (int i = 0; i < StartActivity.gSelectedUsers.size(); i++) {
                    String uName = StartActivity.gSelectedUsers.get(i);
                    int uCode = StartActivity.getCodeForCategory(uName);
                    // Register to prefix_1 or prefix_4 etc
                    phoneRef = prefix + "_" + uCode;
                    mChannelList.add(phoneRef);
                    if (StartActivity.hasGroupsForCategory(uName)) {
                        if (StartActivity.gSelectedGroupNames != null && StartActivity.gSelectedGroupNames.size() > 0) {
                            for (int x = 0; x < StartActivity.gSelectedGroupNames.size(); x++) {
                                String gName = StartActivity.gSelectedGroupNames.get(x);
                                gName = StrUtils.stripChar(gName, ' ');
                                // Register to prefix_1_underone or prefix_4_under4
                                String fullChannelName = prefix + "_" + uCode + "_" + gName;
                                mChannelList.add(fullChannelName);
                            }
                        }
                    }
                }
            }
        } else {
            // Tags v2
            if (StartActivity.gT2SelectedTags == null) {
                // v2 tags are loaded from the persisted tags.ser file only when none are in
                // memory.
                StartActivity.gT2SelectedTags = Persist.loadSelected("tags.ser");
            }
            if (StartActivity.gT2SelectedTags != null && StartActivity.gT2SelectedTags.size() > 0) {
                for (int i = 0; i < StartActivity.gT2SelectedTags.size(); i++) {
                    String channelName = StartActivity.gT2SelectedTags.get(i);
                    String fullChannelName = prefix + "_" + channelName;
                    mChannelList.add(fullChannelName);
                }
            } else {
                log.warn("No T2SelectedTags");
                // With no v2 tags the method returns before sending, so the base, locale and
                // registration channels are not sent either.
                return;
            }
        }
        // Now register with onesignal
        if (mChannelList != null && mChannelList.size() > 0) {
            // Each channel becomes a key with value 1, so a repeated channel name collapses into
            // one key.
            JSONObject jTags = new JSONObject();
            try {
                for (String channel : mChannelList) {
                    jTags.put(channel, "1");
                }
                log.info("sendTags >" + jTags.toString() + "<");
                OneSignal.sendTags(jTags);
            } catch (Exception e) {
                log.error("Tag setup Exc: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            log.warn("No channels to register");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger log = new Logger(mAppName, "onCreate");
        String locale = Locale.getDefault().getLanguage();
        // Utils receives the application context before the other start-up steps run.
        Utils.setContext(this.getApplicationContext());
        log.info("LOCALE >" + locale + "<");

        log.info("---- Init for PUSH Notifications --- ");

        // Received notifications go to NotificationReceiver and are not displayed while the app is
        // in the foreground, and location is not shared with OneSignal.
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new NotificationReceiver())
                .disableGmsMissingPrompt(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .init();
        OneSignal.setLocationShared(false);
        // The Data store is opened before StartActivity's cache, model and profile setup run.
        Data.open(this, "com.modyme.involve");
        StartActivity.initCache();
        StartActivity.gModel = Model.getInstance();
        StartActivity.loadProfileSettings();
    }

    public static void setRequestData(RequestData pRd) {
        mRequestData = pRd;
    }

    public static RequestData getRequestData() {
        return mRequestData;
    }

    public static void setSelectedRefineIndex(int pIdx) {
        mSelectedRefineIdx = pIdx;
    }

    public static int getSelectedRefineIndex() {
        return mSelectedRefineIdx;
    }

    public static void setCurrentContactDetails(ContactDetails pCd) {
        mContactDetails = pCd;
    }

    public static ContactDetails getCurrentContactDetails() {
        return mContactDetails;
    }

}
