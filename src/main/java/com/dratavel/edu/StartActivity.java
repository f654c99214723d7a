/*
 * Holds the app's shared state in static fields and the static helpers that work on it. initCache
 * builds the bitmap cache, the typeface, the skill labels and the RequestManager.
 * loadProfileSettings turns the saved selections into the user-type bit mask. Every request goes
 * through one lazily opened Comms: synchronous ones wait for a matching reply, and the others send
 * and return, leaving the reply to mReplyHandler. That handler stores results in the static fields
 * and starts the next screen. getComms hands the connection handler whatever gRequestManager
 * holds, so initCache should run before the first request.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.BuildConfig;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.comms.CommsStatus;
import com.dratavel.lib.comms.DratavelHandsetEvent;
import com.dratavel.lib.comms.EncodeAndSend;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.request.IRequestHandler;
import com.dratavel.lib.request.RequestManager;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.utils.Utils;
import com.dratavel.search.AdditionalParam;
import com.dratavel.search.Cities;
import com.dratavel.search.CitiesActivity;
import com.dratavel.search.CountriesActivity;
import com.dratavel.search.DetailsActivity;
import com.dratavel.search.FirmsActivity;
import com.dratavel.search.RefineActivity;
import com.dratavel.search.ResultsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The application's static hub: the settings that Model reads from the JSON files, the profile,
 * the shared cache and typeface, the busy indicator, the server requests and the handler of the
 * replies that no screen registers for. Nothing starts it as a screen.
 */
public class StartActivity
{
    private static final String mClass = "StartActivity";
    // How long a synchronous request waits for its reply
    private static final long SYNC_TIMEOUT = 10000L;

    // ----------------------------------------------------- Application objects ---------------------------------------------
    public static Model                         gModel;
    /**
     * ProgressActivity finishes at once while this is null.
     */
    public static MoCache                       gCache;
    /**
     * Bitmap cache whose limit and entry sizes are both counted in kilobytes; see initCache.
     */
    public static LruCache<String, Bitmap>      gMemoryCache;
    public static Typeface                      gLato;
    public static String                        gAppVersion;
    public static int                           gBuildNo;
    public static RequestManager                gRequestManager;

    // ----------------------------------------------------- Server and identity ---------------------------------------------
    public static String gServerName;
    public static int    gServerPortNo;
    public static String gServerRoot;
    public static String gDocsApiUrl;
    public static String gAppPrefix;
    public static String gSchoolCode;
    public static String gSchooldomain;
    public static String gPushAppId;
    public static String gPushClientId;

    // ----------------------------------------------------- Texts -----------------------------------------------------------
    public static String gAppFullName;
    public static String gAppFullName2;
    public static String gAppShortName;
    public static String gAboutUsTitle;
    public static String gAboutUsText;
    public static String gAdminPin;
    public static String gAppFrontBg;
    public static String gAppContactEmail;
    public static String gAppContactPhoneNo;
    public static String gAppAddress1;
    public static String gAppAddress2;
    public static String gAppLatitude;
    public static String gAppLongitude;
    public static String gDisclaimer;
    public static String gProfilePrompt1;
    public static String gLockedProfile;
    public static String gLockedTitle;
    public static String gLockedPrompt;
    public static String gLockedMessage;
    public static String gProfileResetMessage;
    public static String gProfileResetDate;
    public static int    gProfileResetUserTypes;
    public static String gPrivacyPolicy;
    public static String gUpdateBuild;

    // ----------------------------------------------------- Style switches and sizes ----------------------------------------
    public static int     gAppStyle;
    public static int     gShowChoiceStyle;
    public static boolean gShowChoiceSeparatorLine;
    public static boolean gEnableChoiceTinting;
    public static boolean gEnablePushTinting;
    public static boolean gUsePushStyle2;
    public static boolean gShowPushPanelTBLine;
    public static boolean gShowPushPanelFirstRow;
    public static boolean gUseT2Categories;
    public static boolean gUseModel8Contacts;
    public static boolean gDisableAttendanceSubmit;
    public static int     gSplashTime;
    public static int     gPdfViewRowFontSize;

    // ----------------------------------------------------- Colours ---------------------------------------------------------
    public static int gChoiceStyle2Bg1;
    public static int gChoiceStyle2Bg2;
    public static int gChoiceViewTextColour;
    public static int gChoiceViewBackgroundColour;
    public static int gChoiceViewSummaryBackgroundColour;
    public static int gFrontBackgroundColour;
    public static int gFrontViewTextColour;
    public static int gFrontWelcome1TextColour;
    public static int gFrontWelcome2TextColour;
    public static int gFrontWelcome3TextColour;
    public static int gFrontWelcome4TextColour;
    public static int gFrontContinueTextColour;
    public static int gFrontContinueBackgroundColour;
    public static int gLoadingScreenBackgroundColour;
    public static int gMenuButtonTextColour;
    public static int gMenuButtonBGColour;
    public static int gMenuButtonBGColourA;
    public static int gMenuButtonBGColourB;
    public static int gMenuButtonBGColourC;
    public static int gMenuScreenBGColour;
    public static int gMenuButtonBorderColour;
    public static int gNavBarColour;
    public static int gNavBar2Colour;
    public static int gNavBar2ColourA;
    public static int gNavBar2ColourB;
    public static int gNavBar2ColourC;
    public static int gNavBarColourA;
    public static int gNavBarColourB;
    public static int gNavBarColourC;
    public static int gNavBarTextColour;
    public static int gNavBarButtonColour;
    public static int gPdfViewTitleTextColour;
    public static int gPdfViewBackgroundColour;
    public static int gPrivacyButtonColour;
    public static int gPrivacyTextColour;
    public static int gSearchBgColour;
    public static int gSearchTextColour;
    public static int gSearchHintColour;
    public static int gPushTintColour = 0;
    public static int gPushTitleColour = 0;
    public static Integer gDefaultBgColour;

    // ----------------------------------------------------- Menu screen -----------------------------------------------------
    public static Vector<MoMenuItem> gMoMenuItems;
    public static int       gNoOfMenuItems;
    public static boolean[] gLoadModel;
    public static boolean   gFamilyDocsEnabled;
    /**
     * -1 means no first item was chosen. MenuViewActivity reorders only for an index inside the
     * item list.
     */
    public static int       gFirstMenuItem = -1;
    public static boolean   gAllowMenuReorg;
    public static boolean   gUseSearchBar;
    public static String    gSearchHintText;
    public static boolean   gShowContactUsInNavBar;
    public static boolean   gShowLogoOnLeft;
    public static int       gMenuBorderWidth;
    public static int       gMenuBorderVertMargin;
    public static int       gFrontScreenType;
    public static int       gFrontWelcome1FontSize;
    public static int       gFrontWelcome2FontSize;
    public static int       gFrontWelcome3FontSize;
    public static int       gFrontWelcome4FontSize;
    public static String    gAppWelcome;
    public static String    gAppWelcome2;
    public static String    gAppWelcome3;
    public static String    gAppWelcome4;
    public static String    gFrontImage1;
    public static String    gFrontImage2;
    public static String    gFrontImage3;
    public static String    gFrontImage4;
    public static String    gFrontImage5;

    // ----------------------------------------------------- Content built by Model ------------------------------------------
    public static Vector<Category>          gCategories;
    public static Vector<String>            gClassNames;
    public static ArrayList<AbsenceCode>    gSrcAbsenceCodes;
    public static String                    gAttendanceDirections;
    public static Vector<Link>              gAboutUs;
    public static Vector<Link>              gStudentChoices;
    public static Vector<Link>              gNewsletter;
    public static Vector<Link>              gPublications;
    public static Vector<Link>              gBuses;
    public static Vector<Link>              gSupportlinks;
    public static Vector<Link>              gPrayers;
    public static Vector<Link>              gAssist;
    public static Vector<Link>              gModel8;
    public static Vector<Link>              gModel9;
    public static Vector<Link>              gModel10;
    public static Vector<Link>              gModel11;
    public static Vector<Link>              gModel12;
    public static Vector<Link>              gDynamicModel;
    /**
     * Set by MenuViewActivity.openItem just before it starts ChoicesActivity, to hand over the
     * tapped button's list.
     */
    public static Vector<Link>              gCurrentChoicesList;
    public static ArrayList<String>         gNexiaFirms;
    public static ArrayList<String>         gNexiaCities;
    public static ArrayList<String>         gNexiaFirstNames;
    public static ArrayList<String>         gNexiaLastNames;

    // ----------------------------------------------------- Profile and push tags -------------------------------------------
    public static int                   gUserTypes;
    /**
     * Category names saved in the profile. getT1UserTypes ORs their codes into the mask.
     */
    public static List<String>          gSelectedUsers;
    public static List<String>          gSelectedGroupNames;
    public static List<String>          gT2SelectedTags;
    public static Vector<T2Category>    gT2Categories;
    public static String                gT2Filter;
    public static List<Tag>             gAllTags;
    public static List<Tag>             gFilteredTags;
    public static List<String>          gSavedTags;

    // ----------------------------------------------------- Messages and registration ---------------------------------------
    public static boolean gSendEnabled;
    public static int     gResultCode;
    public static String  gResultMessage;
    public static String  gDescription;
    public static String  gUserCode;

    // ----------------------------------------------------- Family documents ------------------------------------------------
    public static String    gDocLogin;
    public static String    gDocAddr1;
    public static String    gDocQuestion;
    public static long      gStudentId;
    public static long      gHouseholdId;
    public static boolean   gShowOTK;
    public static List<Doc> gDocs;
    public static byte[]    gDocPdfData;

    // ----------------------------------------------------- Directory search ------------------------------------------------
    public static ArrayList<String>             gCountries;
    public static List<Cities>                  gCities;
    public static ArrayList<ContactDetails>     gFirms;
    public static List<AdditionalParam>         gRefineList;
    public static String                        gSelectedCountry;
    public static String                        gSelectedCity;
    public static ContactDetails                gSelectedFirm;
    public static ContactDetails                gContactDetails;
    public static String[]                      mSKILLS;

    /**
     * The one shared connection. The first getComms call creates it, and later calls return the
     * same object.
     */
    private static Comms            mComms;
    /**
     * At most one busy dialog at a time. working refuses a second one while this one shows.
     */
    private static ProgressDialog   mWorkingDialog;
    /**
     * Main-thread handler, created on the first getHandler call.
     */
    private static Handler          mHandler;

    //-------------------------------------------------------------------------------------------------------------------------
    public static void initCache()
    {
        new Logger(mClass, "initCache");
        // Model fills these slots once, when it is first created
        if (gLoadModel == null)
            gLoadModel = new boolean[12];
        // A quarter of the heap for bitmaps, measured in kilobytes
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);
        // sizeOf reports kilobytes to match the limit's unit. For example, a 256 MB heap gives
        // 262144 / 4 = 65536 KB, and a 1000×1000 ARGB bitmap of 4,000,000 bytes counts as 3906.
        gMemoryCache = new LruCache<String, Bitmap>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
                return bitmap.getByteCount() / 1024;
            }
        };
        // gLato holds the platform sans-serif face. The font helpers do nothing until it is set.
        gLato = Typeface.create("sans-serif", Typeface.NORMAL);
        gAppVersion = BuildConfig.VERSION_NAME;
        gBuildNo = BuildConfig.VERSION_CODE;
        // mReplyHandler is a static final field initialised when the class loads, so it already
        // exists when this runs.
        gRequestManager = new RequestManager(mReplyHandler);

        // Skill labels in the order of SearchActivity.IDS; ContactDetails names a contact's expertise with them
        int[] skills = {R.string.contact_partner, R.string.all, R.string.audit_accounting, R.string.taxation,
                R.string.corporate_finance, R.string.management_consultancy, R.string.corporate_recovery_insolvency,
                R.string.legal, R.string.litigation_support, R.string.wealth_management, R.string.investment_management,
                R.string.fiduciary, R.string.pension, R.string.banking, R.string.group_internal_functions};
        // One string per resource id, read through the application context, so the labels follow
        // the device language.
        mSKILLS = new String[skills.length];
        for (int i = 0; i < skills.length; i++)
            mSKILLS[i] = Utils.getContext().getString(skills[i]);
    }   // initCache

    //-------------------------------------------------------------------------------------------------------------------------
    public static void loadProfileSettings()
    {
        Logger logger = new Logger(mClass, "loadProfileSettings");

        // getT1UserTypes, getT2UserTypes and requestNotifications each treat a null list as
        // nothing saved.
        gSelectedUsers = Persist.loadSelected("users.ser");
        gSelectedGroupNames = Persist.loadSelected("groups.ser");
        gT2SelectedTags = Persist.loadSelected("tags.ser");
        // gUseT2Categories must already hold the setting's value, or the mask is built from the
        // wrong list.
        gUserTypes = gUseT2Categories ? getT2UserTypes() : getT1UserTypes();
        logger.info("UserTypes " + gUserTypes);
    }   // loadProfileSettings

    //-------------------------------------------------------------------------------------------------------------------------
    // OR of the codes of the saved categories
    public static int getT1UserTypes()
    {
        int userTypes = 0;

        if (gSelectedUsers != null)
        {
            for (String name : gSelectedUsers)
            {
                // A name with no matching category adds 0. For example, codes "1" and "4" give 5,
                // and a repeated name changes nothing because OR is idempotent.
                userTypes |= getCodeForCategory(name);
            }
        }
        return (userTypes);
    }   // getT1UserTypes

    //-------------------------------------------------------------------------------------------------------------------------
    // OR of the category codes that the saved tags start with ("<code>" or "<code>_<group>")
    public static int getT2UserTypes()
    {
        int userTypes = 0;

        if (gT2SelectedTags != null)
        {
            for (String tag : gT2SelectedTags)
            {
                // For example, "8_A" gives "8" and "4" stays "4", so the mask is 12.
                int end = tag.indexOf('_');
                userTypes |= getInt(end < 0 ? tag : tag.substring(0, end), "getT2UserTypes");
            }
        }
        return (userTypes);
    }   // getT2UserTypes

    //-------------------------------------------------------------------------------------------------------------------------
    public static String getT2Filter()
    {
        return (gT2Filter);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    public static int getCodeForCategory(String pCategoryName)
    {
        if (gCategories != null)
        {
            for (Category category : gCategories)
            {
                // The first exact, case-sensitive match wins. An unknown name, or no categories
                // loaded, yields 0, which adds no bit.
                if (category.getCategoryName().equals(pCategoryName))
                    return (getInt(category.getCode(), "getCodeForCategory"));
            }
        }
        return (0);
    }   // getCodeForCategory

    //-------------------------------------------------------------------------------------------------------------------------
    public static boolean hasGroupsForCategory(String pCategoryName)
    {
        if (gCategories != null)
        {
            for (Category category : gCategories)
            {
                // An unknown name, or no categories loaded, answers false.
                if (category.getCategoryName().equals(pCategoryName))
                    return (category.hasGroups());
            }
        }
        return (false);
    }   // hasGroupsForCategory

    //-------------------------------------------------------------------------------------------------------------------------
    public static int getInt(String pValue, String pCaller)
    {
        try
        {
            // Trims first, so " 4 " parses. Null, blank or non-numeric text and values beyond the
            // int range are logged with the caller's name and return 0, the same as a real 0.
            return (Integer.parseInt(pValue.trim()));
        }
        catch (Exception e)
        {
            new Logger(mClass, "getInt").error(pCaller + " failed to parse >" + pValue + "<");
            return (0);
        }
    }   // getInt

    // ----------------------------------------------------- Fonts -----------------------------------------------------------
    public static void setDefaultFont(TextView pView)
    {
        // Both font helpers ignore a null view and do nothing before initCache has set gLato.
        if (pView != null && gLato != null)
            pView.setTypeface(gLato);
    }

    public static void setDefaultBoldFont(TextView pView)
    {
        if (pView != null && gLato != null)
            pView.setTypeface(gLato, Typeface.BOLD);
    }

    // The title view of a toolbar is the child TextView that shows its title
    public static void applyFontForToolbarTitle(Toolbar pToolbar, Typeface pTypeface)
    {
        for (int i = 0; pToolbar != null && pTypeface != null && i < pToolbar.getChildCount(); i++)
        {
            View view = pToolbar.getChildAt(i);

            // Every child TextView whose text equals the title gets the typeface. A null toolbar
            // or typeface ends the loop before its first pass.
            if (view instanceof TextView && TextUtils.equals(((TextView) view).getText(), pToolbar.getTitle()))
                ((TextView) view).setTypeface(pTypeface);
        }
    }   // applyFontForToolbarTitle

    // ----------------------------------------------------- Busy indicator --------------------------------------------------
    public static boolean working(Context pContext, String pLabel, DialogInterface.OnCancelListener pListener)
    {
        new Logger(mClass, "working", pLabel);

        // Returns false without attaching pListener while a dialog already shows. The caller's
        // cancel listener is then not called for that wait.
        if (mWorkingDialog != null && mWorkingDialog.isShowing())
            return (false);

        mWorkingDialog = new ProgressDialog(pContext);
        mWorkingDialog.setMessage(pContext.getString(R.string.loading));
        // Cancelable, so pressing back calls pListener, which lets a caller abandon the wait.
        mWorkingDialog.setCancelable(true);
        mWorkingDialog.setOnCancelListener(pListener);
        mWorkingDialog.show();
        return (true);
    }   // working

    public static void workFinished()
    {
        if (mWorkingDialog != null)
        {
            try
            {
                // dismiss can throw once the owning activity's window has gone. The failure is
                // logged and the reference is still cleared.
                mWorkingDialog.dismiss();
            }
            catch (Exception e)
            {
                new Logger(mClass, "workFinished").warn("Exc: " + e.getMessage());
            }
            // Cleared in every case, so the next working call can show a new dialog.
            mWorkingDialog = null;
        }
    }   // workFinished

    // ----------------------------------------------------- Connection ------------------------------------------------------
    public static Comms getComms(String pCaller)
    {
        // Uses the application context and no callback. A callback only takes effect on the call
        // that creates the connection.
        return (getComms(Utils.getContext(), pCaller, null));
    }

    /**
     * Opens the one connection on first use (logging on, and registering the reply events that
     * CommsHandlerImpl decodes), opens it again after a failure, and returns it.
     */
    public static synchronized Comms getComms(Context pContext, String pCaller, Callback pCallback)
    {
        Logger logger = new Logger(mClass, "getComms", pCaller);

        // The method is synchronized, so two threads cannot each build a connection here.
        if (mComms == null)
        {
            CommsHandlerImpl handler = new CommsHandlerImpl();

            mComms = new Comms(gServerName, gServerPortNo, handler);
            // The handler gets the connection, the manager and the callback before open is called.
            handler.setComms(mComms);
            handler.setRequestManager(gRequestManager);
            handler.setCallBack(pCallback);

            // Each pair is a reply event id and the id it is registered under. The directory
            // replies go to 700 to 713, while the message, notify and T2 category replies keep
            // their own ids.
            int[][] events = {{CommsManager.CM_NEXIA_MATCHES_RES, 700}, {CommsManager.CM_NEXIA_CONTACT_RES, 702},
                    {CommsManager.CM_NEXIA_ADDITIONAL_PARAM_RES, 704}, {CommsManager.CM_NEXIA_COUNTRIES_RES, 707},
                    {CommsManager.CM_NEXIA_CITIES_RES, 708}, {CommsManager.CM_NEXIA_FIRMS_RES, 709},
                    {CommsManager.CM_NEXIA_PARTNERS_RES, 710}, {CommsManager.CM_NEXIA_STATS_RES, 711},
                    {CommsManager.CM_NEXIA_NEAREST_RES, 712}, {CommsManager.CM_NEXIA_STATE_RES, 713},
                    {CommsManager.CM_EDU_MSGS_RES, CommsManager.CM_EDU_MSGS_RES},
                    {CommsManager.CM_EDU_NOTIFY_RES, CommsManager.CM_EDU_NOTIFY_RES},
                    {CommsManager.CM_GET_T2_CATEGORIES_RES, CommsManager.CM_GET_T2_CATEGORIES_RES}};

            // All listeners are registered before open is called.
            for (int[] event : events)
                mComms.listenForEvent(event[0], event[1]);

            mComms.open(null, null, Comms.ST_COMMS_OPENED, Comms.ST_COMMS_NOTOPENED);
        }
        else if (CommsStatus.get() == CommsStatus.UNAVAILABLE)
        {
            logger.warn("Connection unavailable - open again");
            mComms.open(null, null, Comms.ST_COMMS_OPENED, Comms.ST_COMMS_NOTOPENED);
        }
        return (mComms);
    }   // getComms

    public static void closeComms(String pCaller, String pReason)
    {
        new Logger(mClass, "closeComms", pCaller + " " + pReason);
        // Comms.close is static and leaves mComms set. A later getComms reopens only if the status
        // then reads UNAVAILABLE.
        Comms.close();
    }

    // Sends the current event and returns the reply with the given id, or null
    private static DratavelHandsetEvent sendSync(Comms pComms, int pReplyId)
    {
        // Blocks the calling thread for up to SYNC_TIMEOUT, 10 seconds.
        DratavelHandsetEvent reply = pComms.sendSync(SYNC_TIMEOUT);

        // A timeout and a reply of another type both yield null, which every caller treats as
        // failure.
        return ((reply != null && reply.getEventId() == pReplyId) ? reply : null);
    }

    // ----------------------------------------------------- Requests --------------------------------------------------------
    public static boolean requestLogin(String pUser, String pPassword, int pAuthType)
    {
        Logger logger = new Logger(mClass, "requestLogin");
        Comms comms = getComms("requestLogin");

        comms.createEvent(CommsManager.CM_EDU_AUTHENTICATE_REQ);
        comms.addParam(pUser);
        comms.addParam(pPassword);
        comms.addParam(pAuthType);
        DratavelHandsetEvent reply = sendSync(comms, CommsManager.CM_EDU_AUTHENTICATE_RES);

        // Succeeds only when the reply's first attribute is 1. A missing reply counts as a failed
        // login.
        boolean ok = reply != null && ((Integer) reply.getAttributeAt(0)) == 1;
        // Only for auth type 5 are attributes 1 and 2 read, into gDescription and gUserCode.
        if (ok && pAuthType == 5)
        {
            gDescription = (String) reply.getAttributeAt(1);
            gUserCode = (String) reply.getAttributeAt(2);
        }
        logger.info("AuthType " + pAuthType + " ok " + ok);
        return (ok);
    }   // requestLogin

    public static boolean requestT2Login(String pPassword, long pCategoryCode)
    {
        Comms comms = getComms("requestT2Login");

        comms.createEvent(CommsManager.CM_AUTH_T2_CATEGORIES_REQ);
        comms.addParam(pPassword);
        comms.addParam(pCategoryCode);
        DratavelHandsetEvent reply = sendSync(comms, CommsManager.CM_AUTH_T2_CATEGORIES_RES);

        // Same rule as requestLogin: a missing reply or a first attribute other than 1 gives
        // false.
        return (reply != null && ((Integer) reply.getAttributeAt(0)) == 1);
    }   // requestT2Login

    public static void requestT2Categories(String pRef)
    {
        Comms comms = getComms(pRef);

        comms.createEvent(CommsManager.CM_GET_T2_CATEGORIES_REQ);
        comms.addParam(gSchoolCode);
        // pRef is sent to the server and also names the caller for getComms. MenuViewActivity
        // passes "Profile".
        comms.addParam(pRef);
        // Does not wait. The reply comes back as a CM_GET_T2_CATEGORIES_RES event, which getComms
        // registered.
        comms.send();
    }   // requestT2Categories

    public static String requestCalendar(String pCalendarId)
    {
        Comms comms = getComms("requestCalendar");

        comms.createEvent(CommsManager.CM_EDU_GET_GCAL_REQ);
        comms.addParam(pCalendarId);
        DratavelHandsetEvent reply = sendSync(comms, CommsManager.CM_EDU_GET_GCAL_RES);

        // null on a timeout or a reply of another type.
        return (reply != null ? (String) reply.getAttributeAt(0) : null);
    }   // requestCalendar

    public static void requestAssistance(String pWho, String pWhat, String pSender)
    {
        Comms comms = getComms("requestAssistance");

        comms.createEvent(CommsManager.CM_EDU_ASSIST_REQ);
        comms.addParam(gSchoolCode);
        comms.addParam(pWho);
        comms.addParam(pWhat);
        comms.addParam(pSender);
        comms.send();
    }   // requestAssistance

    /**
     * Asks for this user's current messages: the T1 user types and groups, or under T2 the saved
     * push tags.
     */
    public static void requestNotifications(String pCaller, int pBuildNo)
    {
        new Logger(mClass, "requestNotifications", pCaller);
        Comms comms = getComms(pCaller);
        String phoneId = Data.getString("phoneid");
        List<String> groups = gUseT2Categories ? gT2SelectedTags : gSelectedGroupNames;

        comms.createEvent(CommsManager.CM_EDU_MSGS_REQ);
        comms.addParam(gSchoolCode);
        // Sends an empty string, not null, when no phone id is stored.
        comms.addParam(phoneId != null ? phoneId : "");
        // Under T2 the mask is sent as 0 and the tags carry the audience. Under T1 the mask is
        // recomputed from the saved names, not read from gUserTypes.
        comms.addParam(gUseT2Categories ? 0 : getT1UserTypes());
        // Joined with commas, so ["A", "B"] becomes "A,B". A null list sends an empty string.
        comms.addParam(groups != null ? TextUtils.join(",", groups) : "");
        comms.addParam(pBuildNo);
        comms.send();
    }   // requestNotifications

    public static void reqSendPush(String pTitle, String pMessage, long pUserTypes, List<String> pGroups)
    {
        Comms comms = getComms("reqSendPush");

        comms.createEvent(CommsManager.CM_EDU_NOTIFY_REQ);
        comms.addParam(gSchoolCode);
        comms.addParam(pTitle);
        comms.addParam(pMessage);
        comms.addParam(pUserTypes);
        // Groups are joined the same way as in requestNotifications, and a null list sends an
        // empty string.
        comms.addParam(pGroups != null ? TextUtils.join(",", pGroups) : "");
        comms.send();
    }   // reqSendPush

    public static void reqRegisterDetails(String pRegCode, String pEmail, String pFirstName, String pLastName, String pContactNo)
    {
        // Passed to EncodeAndSend by position: registration code, email, first name, last name,
        // contact number.
        new EncodeAndSend().execute(pRegCode, pEmail, pFirstName, pLastName, pContactNo);
    }

    public static void requestNearestSearch(double pLatitude, double pLongitude)
    {
        Comms comms = getComms("requestNearestSearch");

        comms.createEvent(CommsManager.CM_NEXIA_NEAREST_REQ);
        // Narrowed to float, which keeps about seven significant digits, so 51.5073509 is sent as
        // roughly 51.50735.
        comms.addParam((float) pLatitude);
        comms.addParam((float) pLongitude);
        comms.send();
    }   // requestNearestSearch

    public static void requestStateSearch(String pState)
    {
        Comms comms = getComms("requestStateSearch");

        comms.createEvent(CommsManager.CM_NEXIA_STATE_REQ);
        comms.addParam(pState);
        comms.send();
    }   // requestStateSearch

    public static void requestCountries()
    {
        Comms comms = getComms("requestCountries");

        comms.createEvent(CommsManager.CM_NEXIA_COUNTRIES_REQ);
        comms.send();
    }   // requestCountries

    // ----------------------------------------------------- Replies ---------------------------------------------------------
    public static Handler getHandler()
    {
        // Built on the main looper, so a message sent from any thread is handled on the main
        // thread.
        if (mHandler == null)
        {
            mHandler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message pMsg)
                {
                    // Message 6 is what case 152 posts after storing gContactDetails, so the
                    // details screen receives the stored contact.
                    if (pMsg.what == 6)
                        showScreen(DetailsActivity.class, "com.mobiun.nexia.userdetail", gContactDetails);
                }
            };
        }
        return (mHandler);
    }   // getHandler

    private static void showScreen(Class<?> pScreen, String pExtraKey, java.io.Serializable pExtra)
    {
        Intent intent = new Intent(Utils.getContext(), pScreen);

        // NEW_TASK is needed because the application context, not an activity, starts the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null key starts the screen with no extra. Those screens read their data from static
        // fields set just before.
        if (pExtraKey != null)
            intent.putExtra(pExtraKey, pExtra);
        Utils.getContext().startActivity(intent);
    }   // showScreen

    /**
     * Handles the replies that no screen registers for; RequestManager calls it on the main
     * thread.
     */
    private static final IRequestHandler mReplyHandler = new IRequestHandler()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void handleRequest(int pRequestId, List<Object> pArgs)
        {
            Logger logger = new Logger(mClass, "handleRequest");
            logger.info("RequestId " + pRequestId);

            // Each case reads pArgs by position and casts. The types must match what the request
            // manager put there, or a ClassCastException ends the handling.
            switch (pRequestId)
            {
                case 152:
                    // Stored first, then shown through the main-thread handler as message 6 rather
                    // than started here.
                    gContactDetails = (ContactDetails) pArgs.get(0);
                    getHandler().sendEmptyMessage(6);
                    break;
                case 154:
                    showScreen(ResultsActivity.class, "com.mobiun.nexia.resultls", (ArrayList<ContactDetails>) pArgs.get(0));
                    break;
                case 155:
                    // Cases that pass no extra set a static field first, and the started screen
                    // reads it.
                    gRefineList = (List<AdditionalParam>) pArgs.get(0);
                    showScreen(RefineActivity.class, null, null);
                    break;
                case 156:
                    showScreen(CountriesActivity.class, "com.mobiun.nexia.countries", (ArrayList<String>) pArgs.get(0));
                    break;
                case 157:
                    gCities = (List<Cities>) pArgs.get(0);
                    // The second argument is the country the cities belong to.
                    gSelectedCountry = (String) pArgs.get(1);
                    showScreen(CitiesActivity.class, null, null);
                    break;
                case 158:
                    // No screen opens here, so the busy dialog is closed before the toast.
                    workFinished();
                    Toast.makeText(Utils.getContext(), R.string.nomatches, Toast.LENGTH_LONG).show();
                    break;
                case 159:
                    gFirms = (ArrayList<ContactDetails>) pArgs.get(0);
                    showScreen(FirmsActivity.class, null, null);
                    break;
                case 160:
                    // The menu listens for this broadcast, as for a received push
                    Utils.getContext().sendBroadcast(new Intent("com.dratavel." + gSchoolCode));
                    break;
                case 161:
                    showScreen(ProfileViewActivity.class, null, null);
                    break;
                default:
                    // 100 connection opened, 101 lost or not opened, 103 login error
                    logger.info("No action for " + pRequestId);
            }
        }
    };
}
