/*
 * Loads the app's JSON configuration and content files through a shared MoCache and publishes the
 * results as static fields on StartActivity. The singleton constructor applies defaults.json
 * first, then categories, class names, assistance and model8. The first loadClassNames call runs
 * checkForUpdates, which reads updates.json and, for each listed file, either downloads it or
 * re-parses the local copy through applyModel. Cache loads started with this object as callback
 * finish in eventReceived, which turns the reference into a model name and calls applyModel.
 * Version strings are persisted per file through Common and kept for the session in
 * mLoadedVersions, so files already parsed at a listed version are skipped.
 */
package com.dratavel.edu;

import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.StrUtils;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public
class Model implements Callback
{
    /**
     * Scaling factor passed to MoCache.loadBmpToCache when processKey pre-fetches a menu icon
     * bitmap.
     */
    public static int     BITMAP_SCALING=2;

    /**
     * Set true by the constructor and cleared by applyUpdates once it receives a non-null
     * updates.json string.
     */
    static boolean mOffLine;
    /**
     * Singleton created on the first getInstance call; its constructor does all of the initial
     * loading.
     */
    static         Model     mInstance;
    /**
     * Highest defaults.json Version applied so far; loadAppDefaults returns early for any file
     * whose Version is not greater than this, and processLetterV also writes it when the "Version"
     * key is processed.
     */
    public static int mDefaultsVersion;
    /**
     * Holds the numeric Version of the last parsed categories.json.
     */
    public static int mProfileVersion;
    /**
     * Holds the numeric Version of the last parsed srcsettings.json.
     */
    public static int mSrcSettingsVersion;

    /**
     * Version returned by loadFrom for prayers.json; loadPrayers copies it into mModel7Version as
     * well.
     */
    public static int  mPrayersVersion;
    /**
     * Version of the last assistance.json parsed by loadAssistance.
     */
    public static int mAssistanceVersion;
    /**
     * Version returned by the most recent loadDynamicModel call, and also that call's return
     * value.
     */
    public static int mDynamicVersion;

    /**
     * Per-file versions filled by the loaders below: 1 aboutus, 2 studentchoices, 3 newsletters, 4
     * publications, 5 buses, 6 supportlinks, 7 prayers, 8 to 12 model8.json to model12.json; each
     * stays 0 until its loader runs, and a loader sets it to 0 when its file is missing.
     */
    public static int mModel1Version;
    public static int mModel2Version;
    public static int mModel3Version;
    public static int mModel4Version;
    public static int mModel5Version;
    public static int mModel6Version;
    public static int mModel7Version;
    public static int mModel8Version;
    public static int mModel9Version;
    public static int mModel10Version;
    public static int mModel11Version;
    public static int mModel12Version;

    /**
     * Tag passed as the class name to every Logger this class creates.
     */
    static
    String    mClass="Model";

    /**
     * Counts loadClassNames calls that ran checkForUpdates; once it reaches 1 no later call
     * repeats the update check, which stops the chain from starting again when classnames.json is
     * reloaded after a download.
     */
    int mLoadAttempts;

    /**
     * Maps a file key to the version string parsed in this session; applyUpdates treats an exact
     * match as already loaded. The key forms differ by loader: "defaults.json", the last path
     * component in loadFrom, the caller's reference in loadFromString, and the full path such as
     * "json/firms.json" in loadJsonArray.
     */
    HashMap<String,String> mLoadedVersions;
    /**
     * Default splash duration, used by processLetterS when "SplashTime" is blank, unparseable or
     * exactly -1.
     */
    private static final int SPLASH_TIME_OUT = 1000;

    /**
     * Returns the singleton and builds it on the first call, so that call also performs every load
     * in the constructor.
     */
    public static Model
    getInstance()
    {
        Logger L=new Logger(mClass, "getInstance");

        if(mInstance==null)
        {
            L.info("MODEL CREATED");
            mInstance=new Model();
        }
        return(mInstance);
    }


    /**
     * Loads defaults first so that menu Type values can set the StartActivity.gLoadModel flags
     * before loadAssistance reads them. Instance field initializers, including mCache, run before
     * this body, so mCache is ready here even though it is declared further down.
     */
    private
    Model()
    {
        Logger          L=new Logger(mClass, mClass);

        mLoadAttempts=0;
        mOffLine=true;

        mLoadedVersions=new HashMap<String, String>();


        L.info("++++++  START LOAD DEFAULT DATA ++++");

        // mDefaultsVersion is still 0 here, so any defaults.json with a numeric Version above 0 is
        // applied.
        loadAppDefaults(SearchOrder.LOADFROMASSETS);

        // A true result means the file was already cached and is parsed now; a false result may
        // have started a download whose completion reaches applyModel("categories") through
        // eventReceived.
        if(isAvailableOrLoad("json/categories.json"))
        {
            loadCategories(SearchOrder.CHECKCACHEFIRST);
        }

        if(isAvailableOrLoad("json/classnames.json"))
        {
            loadClassNames(SearchOrder.CHECKCACHEFIRST);
        }

        // These calls parse whatever getFileAsString finds, whatever isAvailableOrLoad returned.
        // The first loadClassNames call in this constructor also runs checkForUpdates, because
        // mLoadAttempts is still 0.
        loadCategories(SearchOrder.CHECKCACHEFIRST);
        loadClassNames(SearchOrder.CHECKCACHEFIRST);

        // Loads only when gLoadModel[6] is true, which processKey sets for a menu item of Type 16
        // (16 - 10 = 6).
        loadAssistance();

        // loadModel8 checks no gLoadModel flag, so model8.json is always parsed when present.
        loadModel8();

        L.info("++++++  END LOAD DEFAULT DATA ++++");

    }

    /**
     * Returns the cache state from before any load. When the file is missing and the network is
     * up, it starts a load with this object as callback and still returns false, so the caller
     * parses nothing now and the later eventReceived applies the file.
     */
    boolean
    isAvailableOrLoad(final String  pFile)
    {
        Logger       L=new Logger(mClass, "isAvailableOrLoad");

        boolean  result=mCache.inCache(pFile);

        if(!result)
        {
            if(Comms.isNetworkAvailable(Utils.getContext()))
            {
                mCache.loadToCache(pFile, true, 0, null, this);
            }
        }

        return(result);
    }

    /**
     * Shared cache used for every read and most loads; checkCurrency and applyUpdates create
     * separate MoCache instances for the downloads they start.
     */
    private
    MoCache     mCache=MoCache.getInstance();

    /**
     * When online, requests defaults.json and, unless T2 categories are in use, categories.json
     * and classnames.json through a separate MoCache with this object as callback; pUseClassNames
     * selects waitForLoadToCache for classnames. When offline, it reapplies defaults only if a
     * cached copy exists. It then re-parses any cached categories and class names and finally
     * requests updates.json.
     */
    public
    void
    checkCurrency(boolean pUseClassNames)
    {

        MoCache      cache=new MoCache();

        if(Comms.isNetworkAvailable(Utils.getContext()))
        {
            cache.loadToCache("json/defaults.json", true, 0, null, this);

            // gUseT2Categories is set by processLetterU from "UseT2Categories" or "UseCatStyle2",
            // so defaults must have been applied for this check to take effect.
            if(!StartActivity.gUseT2Categories)
            {
                cache.loadToCache("json/categories.json", true, 0, null, this);

                if(pUseClassNames)
                {
                    cache.waitForLoadToCache("json/classnames.json", true, 0, null, this);
                }
                else
                {
                    cache.loadToCache("json/classnames.json", true, 0, null, this);
                }
            }
        }
        else
        {
            // loadAppDefaults still returns early unless the cached Version is greater than
            // mDefaultsVersion.
            if(mCache.inCache("json/defaults.json"))
            {
                loadAppDefaults(SearchOrder.CHECKCACHEFIRST);
            }
        }

        // The same isAvailableOrLoad pattern as the constructor: a file not yet cached is parsed
        // later through eventReceived, not here.
        if(!StartActivity.gUseT2Categories)
        {
            if(isAvailableOrLoad("json/categories.json"))
            {
                loadCategories(SearchOrder.CHECKCACHEFIRST);
            }

            if(isAvailableOrLoad("json/classnames.json"))
            {
                loadClassNames(SearchOrder.CHECKCACHEFIRST);
            }
        }

        // Requested last, after the cached files above have been applied.
        if(Comms.isNetworkAvailable(Utils.getContext()))
        {
            cache.loadToCache("json/updates.json", true, 0, null, this);
        }
    }


    /**
     * Maps a model name, which is a file name without its extension, to the loader that parses it.
     * The names "settings" and "cache" are accepted and ignored, "scenes" only logs, and the four
     * name lists are stored as ArrayLists on StartActivity. An unknown name only logs a warning.
     */
    void applyModel(final String pRef, boolean pBackground)
    {
        Logger         L=new Logger(mClass, "applyModel");

        if(pRef.equals("prayers"))
        {
            loadPrayers();
        }
        else if(pRef.equals("updates"))
        {
            // Re-reads updates.json and runs applyUpdates again, which may start further
            // downloads.
            checkForUpdates();
        }
        else if(pRef.equals("settings"))
        {
            // ignored
        }
        else if(pRef.equals("scenes"))
        {
            L.warn("disabled loadScenes");
        }
        else if(pRef.equals("cache"))
        {
            // ignored
        }
        else if(pRef.equals("aboutus"))
        {
            loadAboutUs();
        }
        else if(pRef.equals("defaults"))
        {
            L.info("=== Reapply defaults ===");
            // This has an effect only when the stored defaults.json has a higher Version than the
            // one already applied.
            loadAppDefaults(SearchOrder.CHECKCACHEFIRST);
        }
        else if(pRef.equals("buses"))
        {
            loadBuses();
        }
        else if(pRef.equals("studentchoices"))
        {
            loadStudentChoices();
        }
        else if(pRef.equals("supportlinks"))
        {
            loadSupportLinks();
        }
        else if(pRef.equals("classnames"))
        {
            loadClassNames(SearchOrder.CHECKCACHEFIRST);
        }
        else if(pRef.equals("categories"))
        {
            loadCategories(SearchOrder.CHECKCACHEFIRST);
        }
        else if(pRef.equals("srcsettings"))
        {
            loadSrcSettings(SearchOrder.CHECKCACHEFIRST);
        }
        else if(pRef.equals("publications"))
        {
            loadPublications();
        }
        else if(pRef.equals("newsletters"))
        {
            loadNewsletter();
        }
        else if(pRef.equals("model8"))
        {
            loadModel8();
        }
        else if(pRef.equals("model9"))
        {
            loadModel9();
        }
        else if(pRef.equals("model10"))
        {
            loadModel10();
        }
        else if(pRef.equals("model11"))
        {
            loadModel11();
        }
        else if(pRef.equals("model12"))
        {
            loadModel12();
        }
        else if(pRef.equals("assistance"))
        {
            loadAssistance();
        }
        else if(pRef.equals("firms"))
        {
            // loadJsonArray returns null when the file is missing, unparseable or has no usable
            // entries, so these StartActivity lists can become null.
            StartActivity.gNexiaFirms=loadJsonArray("json/firms.json", "firms");
        }
        else if(pRef.equals("cities"))
        {
            StartActivity.gNexiaCities=loadJsonArray("json/cities.json", "cities");
        }
        else if(pRef.equals("firstnames"))
        {
            StartActivity.gNexiaFirstNames=loadJsonArray("json/firstnames.json", "firstnames");
        }
        else if(pRef.equals("lastnames"))
        {
            StartActivity.gNexiaLastNames=loadJsonArray("json/lastnames.json", "lastnames");
        }
        else
        {
            L.warn("unexpected model >"+pRef+"<");
        }
    }

    /**
     * Reads updates.json cache-first; when no copy is found applyUpdates receives null and reloads
     * every model from its local file.
     */
    private
    void
    checkForUpdates()
    {
        Logger    L=new Logger(mClass, "checkForUpdates");

        String  json=mCache.getFileAsString("json/updates.json", SearchOrder.CHECKCACHEFIRST);

        applyUpdates(json);
    }

    /**
     * Handles menu keys shaped like "key<number><Attr>". For "key3Title" the digit at index 3
     * gives "3", the attribute is "Title" and mbIdx is 2. For "key12Icon", a '1' followed by
     * another digit gives "12", attribute "Icon" and mbIdx 11. For "key1Icon" the next character
     * is not a digit, so the number is "1". Only a leading 1 can take a second digit.
     */
    private
    void
    processKey(final String pN, final String pV)
    {
        Logger         L=new Logger(mClass, "processKey");
        String         attrName=null;

        // The first menu key creates 16 empty items; later keys and later defaults reloads update
        // these same objects in place.
        if(StartActivity.gMoMenuItems==null)
        {
            StartActivity.gMoMenuItems=new Vector<>();

            for(int i=0;i<16;++i)
            {
                MoMenuItem   mb=new MoMenuItem();
                StartActivity.gMoMenuItems.add(mb);
            }
        }

        StringBuffer  sb=new StringBuffer();

        // key1Icon -- or key12Icon

        int     index=3;

        char  c=pN.charAt(3);

        sb.append(c);
        ++index;

        if(c=='1' && Character.isDigit(pN.charAt(4)))
        {
            sb.append(pN.charAt(4));
            ++index;
        }

        attrName=pN.substring(index);

        // get Idx
        int           mbIdx=-1;
        try
        {
            String      temp=sb.toString();

            // Turns the one-based key number into a zero-based index; on a parse failure mbIdx
            // stays -1.
            mbIdx=Integer.parseInt(temp)-1;
        }
        catch(Exception e)
        {
            L.error("Parse Exc"+e.getMessage());
        }

        int    attrType=-1;

        if(attrName.equals("Icon"))
        {
            attrType=0;  // button.Icon

            if(pV!=null)
            {
                // Pre-fetches the icon bitmap into the cache, using the value as both URL and
                // reference and passing no callback, before the name is stored on the item.
                mCache.loadBmpToCache(pV, false, 0, pV, null,  BITMAP_SCALING);
            }

        }
        else if(attrName.equals("Title"))
        {
            attrType=1;

        }
        else if(attrName.equals("Type"))
        {
            attrType=2;
        }
        else if(attrName.equals("IsDoubleSize"))
        {
            attrType=3;
        }
        else if(attrName.equals("Url"))
        {
            attrType=4;
        }
        else if(attrName.equals("LineAbove"))
        {
            attrType=5;
        }
        else if(attrName.equals("LineBelow"))
        {
            attrType=6;
        }
        else if(attrName.equals("FillButton"))
        {
            attrType=7;
        }
        else if(attrName.equals("LineRight"))
        {
            attrType=8;
        }
        else
        {
            // An unknown attribute leaves attrType at -1, so after the index check the switch
            // falls to default and nothing is stored.
            L.error("Unexpected AttrType >"+attrType+"< for >"+pN+"<");
        }

        int    noOfItems=StartActivity.gMoMenuItems.size();

        // Indices at or beyond the 16 items, such as "key17Title" giving 16, are logged and
        // dropped.
        if(noOfItems==0 || mbIdx>=noOfItems)
        {
            L.error("Unexpected menuItem "+mbIdx);
            return;
        }

        MoMenuItem   mb=StartActivity.gMoMenuItems.elementAt(mbIdx);


        switch(attrType)
        {
            case 0:
            {
                mb.setIconName(pV);
                break;
            }

            case 1:
            {
                mb.setTitle(pV);
                break;
            }

            // A Type of 40 also turns on StartActivity.gFamilyDocsEnabled. A Type from 10 to 21
            // also enables loader flag Type minus 10: for example 14 sets gLoadModel[4], which
            // loadBuses checks. An unparseable Type leaves the item's type unchanged.
            case 2:
            {
                int     buttonType;

                try
                {
                    buttonType=Integer.parseInt(pV);

                }
                catch(Exception e)
                {
                    buttonType=-1;
                    L.error("Exc: Failed to parse >"+pV+"<");
                }

                if(buttonType==40)
                {
                    L.info("Enable Family Docs");
                    StartActivity.gFamilyDocsEnabled=true;
                }

                if(buttonType!=-1)
                {
                    mb.setItemType(buttonType);
                    // realType is only used inside the range check below, so a Type such as 5 that
                    // gives a negative index never reaches the array.
                    int     realType=buttonType-10;
                    if(buttonType>=10 && buttonType<=21)
                    {
                        StartActivity.gLoadModel[realType]=true;
                    }
                }
                break;
            }

            case 3:
            {
                // These flags are matched case-insensitively and are only ever set to true, so a
                // later "false" from a reloaded defaults file does not clear a flag set earlier on
                // the same item.
                if(pV.equalsIgnoreCase("true"))
                {
                    mb.setDouble(true);
                }
                break;
            }

            case 4:
            {
                mb.setUrl(pV);
                break;
            }

            case 5:
            {
                if(pV.equalsIgnoreCase("true"))
                {
                    mb.setLineAbove(true);
                }
                break;
            }

            case 6:
            {
                if(pV.equalsIgnoreCase("true"))
                {
                    mb.setLineBelow(true);
                }
                break;
            }

            case 7:
            {
                if(pV.equalsIgnoreCase("true"))
                {
                    mb.setFillButton(true);
                }
                break;
            }

            case 8:
            {
                if(pV.equalsIgnoreCase("true"))
                {
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Like the other processLetter handlers, it matches full key names case-sensitively and only
     * logs a warning for an unknown key. Only "assist…" and "AllowMenuReorg…" are matched by
     * prefix; "assist…" keys are accepted and store nothing.
     */
    private
    void
    processLetterA(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterA");

        if(pN.equals("aboutustitle"))
        {
            StartActivity.gAboutUsTitle=pV;
        }
        else if(pN.equals("adminpin"))
        {
            StartActivity.gAdminPin=pV;
        }
        else if(pN.equals("appfrontbg"))
        {
            StartActivity.gAppFrontBg=pV;
        }
        else if(pN.equals("appStyle"))
        {
            // An empty, unparseable or -1 value selects style 0.
            StartActivity.gAppStyle=getIntFrom(pV, 0);
            L.info("AppStyle "+StartActivity.gAppStyle);
        }
        else if(pN.equals("aboutustext"))
        {
            StartActivity.gAboutUsText =pV;
        }
        else if(pN.startsWith("assist"))
        {
        }
        else if(pN.startsWith("AllowMenuReorg"))
        {
            StartActivity.gAllowMenuReorg=getBooleanFrom(pV);
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Reached for any key whose first letter is 'c' or 'C'; colour strings are converted with
     * Common.toRGB, which also receives the key name.
     */
    private
    void
    processLetterC(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterC");

        if(pN.equals("contactemail"))
        {
            StartActivity.gAppContactEmail=pV;
        }
        else if(pN.equals("ChoiceStyle2Bg1"))
        {
            StartActivity.gChoiceStyle2Bg1=Common.toRGB(pV, pN);
        }
        else if(pN.equals("ChoiceStyle2Bg2"))
        {
            StartActivity.gChoiceStyle2Bg2=Common.toRGB(pV, pN);
        }
        else if(pN.equals("choiceViewTextColour"))
        {
            StartActivity.gChoiceViewTextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("choiceViewBackgroundColour"))
        {
            StartActivity.gChoiceViewBackgroundColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("choiceViewSummaryBackgroundColour"))
        {
            StartActivity.gChoiceViewSummaryBackgroundColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("contactno"))
        {
            StartActivity.gAppContactPhoneNo=pV;
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * "DisableScenes" is accepted and stores nothing, which keeps it out of the unexpected-name
     * warning.
     */
    private
    void
    processLetterD(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterD");

        if(pN.equals("disclaimer"))
        {
            StartActivity.gDisclaimer=pV;
        }
        else if(pN.equals("DisableScenes"))
        {

        }
        else if(pN.equals("DefaultBgColour"))
        {
            StartActivity.gDefaultBgColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("DisableAttendanceSubmit"))
        {
            // getBooleanFrom accepts only the exact lower-case "true"; any other value, "TRUE"
            // included, gives false.
            StartActivity.gDisableAttendanceSubmit=getBooleanFrom(pV);
        }
        else if(pN.equals("docsapiurl"))
        {
            StartActivity.gDocsApiUrl=pV;
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * "EnableIconTinting" sets gEnableChoiceTinting, so the key and the field names differ.
     */
    private
    void
    processLetterE(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterE");
        if(pN.equals("EnablePushTinting"))
        {
            StartActivity.gEnablePushTinting=getBooleanFrom(pV);
        }
        else if(pN.equals("EnableIconTinting"))
        {
            StartActivity.gEnableChoiceTinting=getBooleanFrom(pV);
        }
        else if(pN.equals("enableCacheManagement"))
        {
            // not used
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Front-screen text colours, names, font sizes and image names. Font sizes fall back to 12 and
     * the screen type to 0 when the value is blank, unparseable or -1. Image values are stored as
     * given and are not passed through prepare.
     */
    private
    void
    processLetterF(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterF");

        if(pN.equals("frontViewBackgroundColour"))
        {
            StartActivity.gFrontBackgroundColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("frontViewTextColour"))
        {
            StartActivity.gFrontViewTextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("frontWelcome1TextColour"))
        {
            StartActivity.gFrontWelcome1TextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("frontWelcome2TextColour"))
        {
            StartActivity.gFrontWelcome2TextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("frontWelcome3TextColour"))
        {
            StartActivity.gFrontWelcome3TextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("frontWelcome4TextColour"))
        {
            StartActivity.gFrontWelcome4TextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("frontContinueTextColour"))
        {
            StartActivity.gFrontContinueTextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("frontContinueBackgroundColour"))
        {
            StartActivity.gFrontContinueBackgroundColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("fullname"))
        {
            StartActivity.gAppFullName=pV;
        }
        else if(pN.equals("fullname2"))
        {
            StartActivity.gAppFullName2=pV;
        }
        else if(pN.equals("frontWelcome1FontSize"))
        {
            StartActivity.gFrontWelcome1FontSize=getIntFrom(pV, 12);
        }
        else if(pN.equals("frontWelcome2FontSize"))
        {
            StartActivity.gFrontWelcome2FontSize=getIntFrom(pV, 12);
        }
        else if(pN.equals("frontWelcome3FontSize"))
        {
            StartActivity.gFrontWelcome3FontSize=getIntFrom(pV, 12);
        }
        else if(pN.equals("frontWelcome4FontSize"))
        {
            StartActivity.gFrontWelcome4FontSize=getIntFrom(pV, 12);
        }
        else if(pN.equals("frontscreentype"))
        {
            StartActivity.gFrontScreenType=getIntFrom(pV, 0);
        }
        else if(pN.equals("FrontImage1"))
        {
            StartActivity.gFrontImage1=pV;
        }
        else if(pN.equals("FrontImage2"))
        {
            StartActivity.gFrontImage2=pV;
        }
        else if(pN.equals("FrontImage3"))
        {
            StartActivity.gFrontImage3=pV;
        }
        else if(pN.equals("FrontImage4"))
        {
            StartActivity.gFrontImage4=pV;
        }
        else if(pN.equals("FrontImage5"))
        {
            StartActivity.gFrontImage5=pV;
        }

        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Locked-profile prompt texts and the loading-screen background colour.
     */
    private
    void
    processLetterL(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterL");

        if(pN.equals("LockedProfile"))
        {
            StartActivity.gLockedProfile=pV;
            L.info("Lockedprofile >"+StartActivity.gLockedProfile+"<");
        }
        else if(pN.equals("LockedTitle"))
        {
            StartActivity.gLockedTitle=pV;
        }
        else if(pN.equals("LockedMessage"))
        {
            StartActivity.gLockedMessage=pV;
        }
        else if(pN.equals("loadingScreenBackgroundColour"))
        {
            StartActivity.gLoadingScreenBackgroundColour=Common.toRGB(pV, pN);

        }
        else if(pN.equals("LockedPrompt"))
        {
            StartActivity.gLockedPrompt=pV;
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Menu colours and sizes; the border margin and width fall back to 4 when the value is blank,
     * unparseable or -1.
     */
    private
    void
    processLetterM(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterM");

        if(pN.equals("menuButtonTextColour"))
        {
            StartActivity.gMenuButtonTextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("menuBarColour"))
        {
            // ignored
        }
        else if(pN.equals("menuButtonBackgroundColourA"))
        {
            StartActivity.gMenuButtonBGColourA=Common.toRGB(pV, pN);
        }
        else if(pN.equals("menuButtonBackgroundColourC"))
        {
            StartActivity.gMenuButtonBGColourC=Common.toRGB(pV, pN);
        }
        else if(pN.equals("menuButtonBackgroundColourB"))
        {
            StartActivity.gMenuButtonBGColourB=Common.toRGB(pV, pN);
        }
        else if(pN.equals("menuBorderVertMargin"))
        {
           StartActivity.gMenuBorderVertMargin=getIntFrom(pV, 4);
        }
        else if(pN.equals("menuScreenBgColour"))
        {
           StartActivity.gMenuScreenBGColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("menuButtonBorderColour"))
        {
           StartActivity.gMenuButtonBorderColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("menuButtonBackgroundColour"))
        {
           StartActivity.gMenuButtonBGColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("menuButtonTextFontSizeScaling"))
        {
            // ignored
        }
        else if(pN.equals("menuBorderWidth"))
        {
            StartActivity.gMenuBorderWidth=getIntFrom(pV, 4);
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Navigation bar colours; the plain and "2" variants each take optional A, B and C forms.
     * Several notification and push keys are accepted and ignored.
     */
    private
    void
    processLetterN(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterN");
        if(pN.equals("navBarColour"))
        {
            StartActivity.gNavBarColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("navBar2Colour"))
        {
            StartActivity.gNavBar2Colour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("navBar2ColourA"))
        {
            StartActivity.gNavBar2ColourA=Common.toRGB(pV, pN);
        }
        else if(pN.equals("navBarColourA"))
        {
            StartActivity.gNavBarColourA=Common.toRGB(pV, pN);
        }
        else if(pN.equals("navBar2ColourB"))
        {
            StartActivity.gNavBar2ColourB=Common.toRGB(pV, pN);
        }
        else if(pN.equals("navBarColourB"))
        {
            StartActivity.gNavBarColourB=Common.toRGB(pV, pN);
        }
        else if(pN.equals("navBar2ColourC"))
        {
            StartActivity.gNavBar2ColourC=Common.toRGB(pV, pN);

        }
        else if(pN.equals("navBarColourC"))
        {
            StartActivity.gNavBarColourC=Common.toRGB(pV, pN);
        }
        else if(pN.equals("notificationBorderColour"))
        {
            // not used
        }
        else if(pN.equals("notificationBackgroundColour"))
        {
            // not used
        }
        else if(pN.equals("newpushappid"))
        {
            // not used
        }
        else if(pN.equals("navBarTextColour"))
        {
            StartActivity.gNavBarTextColour=(Common.toRGB(pV, pN));
        }
        else if(pN.equals("navBarButtonColour"))
        {
            StartActivity.gNavBarButtonColour=(Common.toRGB(pV, pN));
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }



    /**
     * PDF view, privacy, profile-reset and push settings. pdfViewRowFontSize and
     * ProfileResetUserTypes use the one-argument getIntFrom, so a bad value gives 0, not a
     * default.
     */
    private
    void
    processLetterP(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterP");

        if(pN.equals("pdfViewRowFontSize"))
        {
            StartActivity.gPdfViewRowFontSize=getIntFrom(pV);
        }
        else if(pN.equals("pdfViewTitleTextColour"))
        {
            StartActivity.gPdfViewTitleTextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("pdfViewBackgroundColour"))
        {
            StartActivity.gPdfViewBackgroundColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("PrivacyPolicy"))
        {
            StartActivity.gPrivacyPolicy=pV;
        }
        else if(pN.equals("PrivacyButtonColour"))
        {
            StartActivity.gPrivacyButtonColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("PrivacyTextColour"))
        {
            StartActivity.gPrivacyTextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("ProfilePrompt1"))
        {
            StartActivity.gProfilePrompt1=pV;
        }
        else if(pN.equals("progressicon"))
        {
            // not used
        }
        else if(pN.equals("ProfileResetMessage"))
        {
            StartActivity.gProfileResetMessage=pV;
        }
        else if(pN.equals("ProfileResetDate"))
        {
            StartActivity.gProfileResetDate=pV;
        }
        else if(pN.equals("ProfileResetUserTypes"))
        {
            StartActivity.gProfileResetUserTypes=getIntFrom(pV);
        }
        else if(pN.equals("PushTintColour"))
        {
            StartActivity.gPushTintColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("pnappid"))
        {
            StartActivity.gPushAppId=pV;

        }
        else if(pN.equals("pnclientkey"))
        {
            StartActivity.gPushClientId=pV;
        }
        else if(pN.equals("PushTitleColour"))
        {
            StartActivity.gPushTitleColour=Common.toRGB(pV, pN);
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Server, school and search-bar settings; several keys are accepted and ignored.
     */
    private
    void
    processLetterS(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterS");
        if(pN.equals("serverroot"))
        {
            int   index=pV.lastIndexOf('%');

            if(index>0)
            {
                StartActivity.gServerRoot=pV.substring(0, index);
            }
            else
            {
                StartActivity.gServerRoot=pV;
            }
        }
        else if(pN.equals("sceneicon"))
        {
            // ignored
        }
        else if(pN.equals("ShowChoiceSeparatorLine"))
        {
            StartActivity.gShowChoiceSeparatorLine=getBooleanFrom(pV);
        }
        else if(pN.equals("ShowContactUsInNavBar"))
        {
            StartActivity.gShowContactUsInNavBar=getBooleanFrom(pV);
        }
        else if(pN.equals("ShowLogoOnLeft"))
        {
            StartActivity.gShowLogoOnLeft=getBooleanFrom(pV);
        }
        else if(pN.equals("SplashTime"))
        {
            StartActivity.gSplashTime=getIntFrom(pV, SPLASH_TIME_OUT);
            L.info("SplashTime "+ StartActivity.gSplashTime);
        }
        else if(pN.equals("servername"))
        {
            StartActivity.gServerName=pV;
            // The prefix is the text before the first '.', so "school.example.org" gives "school".
            // A value without '.' makes substring throw; the catch in loadAppDefaults logs it, and
            // no further defaults keys are processed.
            int      idx=pV.indexOf('.');
            StartActivity.gAppPrefix=pV.substring(0, idx);
        }
        else if(pN.equals("serverportno"))
        {
            // Stays 80 when the value is not a number.
            int    portNo=80;

            try
            {
                portNo=Integer.parseInt(pV);
            }
            catch(Exception e)
            {
                L.error("Exc: "+e.getMessage());
            }

            StartActivity.gServerPortNo=portNo;
        }
        else if(pN.equals("schooldomain"))
        {
            StartActivity.gSchooldomain=pV;
        }
        else if(pN.equals("schoolcode"))
        {
            StartActivity.gSchoolCode=pV;

        }
        else if(pN.equals("schoolname"))
        {
            // ignored
        }
        else if(pN.equals("shortname"))
        {
            StartActivity.gAppShortName=pV;
        }
        else if(pN.equals("schooladdress1"))
        {
            StartActivity.gAppAddress1=pV;
        }
        else if(pN.equals("schooladdress2"))
        {
            StartActivity.gAppAddress2=pV;
        }
        else if(pN.equals("schoollatitude"))
        {
            StartActivity.gAppLatitude=pV;
        }
        else if(pN.equals("schoollongitude"))
        {
            StartActivity.gAppLongitude=pV;
        }
        else if(pN.equals("SearchBgColour"))
        {
            StartActivity.gSearchBgColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("SearchTextColour"))
        {
            StartActivity.gSearchTextColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("SearchHintColour"))
        {
            StartActivity.gSearchHintColour=Common.toRGB(pV, pN);
        }
        else if(pN.equals("SearchHintText"))
        {
            StartActivity.gSearchHintText=pV;
        }
        else if(pN.equals("ShowChoiceStyle"))
        {
            StartActivity.gShowChoiceStyle=getIntFrom(pV, 0);
        }
        else if(pN.equals("ShowChoiceSeparatorLine"))
        {
            StartActivity.gShowChoiceSeparatorLine=getBooleanFrom(pV);
        }
        else if(pN.equals("ShowPushPanelFirstRow"))
        {
            StartActivity.gShowPushPanelFirstRow =getBooleanFrom(pV);
        }
        else if(pN.equals("ShowPushPanelTBLine"))
        {
            StartActivity.gShowPushPanelTBLine=getBooleanFrom(pV);
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Feature switches. gUseT2Categories, set here, makes checkCurrency skip requesting and
     * re-parsing categories and class names.
     */
    private
    void
    processLetterU(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterU");
        if(pN.equals("UseModel8Contacts"))
        {
            StartActivity.gUseModel8Contacts=getBooleanFrom(pV);
        }
        else if(pN.equals("UsePushStyle2"))
        {
            StartActivity.gUsePushStyle2=getBooleanFrom(pV);
        }
        else if(pN.equals("UseT2Categories") || pN.equals("UseCatStyle2"))
        {
            StartActivity.gUseT2Categories=getBooleanFrom(pV);
        }
        else if(pN.equals("UpdateYourAppMessage"))
        {
            // ignored
        }
        else if(pN.equals("UseSearchBar"))
        {
            StartActivity.gUseSearchBar=getBooleanFrom(pV);
            L.info("UseSearchBar "+ StartActivity.gUseSearchBar);
        }
        else if(pN.equals("UpdateBuild"))
        {
            StartActivity.gUpdateBuild=pV;
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * mDefaultsVersion has already been set from the same "Version" value in loadAppDefaults, so
     * this normally writes the same number again; an unparseable value gives 0.
     */
    private
    void
    processLetterV(final String pN, final String pV)
    {
        Logger  L=new Logger(mClass, "processLetterV");

        if(pN.equals("Version"))
        {
            mDefaultsVersion=getIntFrom(pV);

        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Welcome texts one to four; "webmailurl" is accepted and ignored.
     */
    private
    void
    processLetterW(final String pN, final String pV)
    {
        Logger   L=new Logger(mClass, "processLetterW");

        if(pN.equals("welcome"))
        {
            StartActivity.gAppWelcome=pV;
        }
        else if(pN.equals("welcome2"))
        {
            StartActivity.gAppWelcome2=pV;
        }
        else if(pN.equals("welcome3"))
        {
            StartActivity.gAppWelcome3=pV;
        }
        else if(pN.equals("webmailurl"))
        {
            // ignored
        }
        else if(pN.equals("welcome4"))
        {
            StartActivity.gAppWelcome4=pV;
        }
        else
        {
            L.warn("Unexpected name >"+pN+"< value >"+pV+"<");
        }
    }

    /**
     * Applies defaults.json only when its numeric Version is greater than mDefaultsVersion. Then
     * each key goes to processKey or to a handler chosen by its first letter, and finally the menu
     * items with non-blank titles are counted. With Version "7" against a current 5, the file is
     * applied and 7 is recorded; reading the same file again returns at the version check.
     */
    private
    void
    loadAppDefaults(SearchOrder fGetter)
    {
        Logger   L=new Logger(mClass, "loadAppDefaults");

        String   fileAsString=mCache.getFileAsString("json/defaults.json", fGetter);

        // Read from Data on every call, even when no defaults file is found.
        StartActivity.gFirstMenuItem=Data.getInt(Dratavel.KEY_FIRSTMENUITEM);

        if(fileAsString==null)
        {
            L.error("Failed to load JSON");
        }
        else
        {

            try
            {
                JSONObject        jo=new JSONObject(fileAsString);
                String            version=jo.optString("Version");
                int               vv=0;


                try
                {
                    // A missing or non-numeric Version leaves vv at 0, and 0 is never greater than
                    // mDefaultsVersion, so such a file is not applied.
                    vv=Integer.parseInt(version);
                }
                catch(Exception exc)
                {
                    L.error("Failed to parse >"+version+"< : "+exc.getMessage());
                }

                // This return also skips the menu count at the end, so gNoOfMenuItems keeps its
                // previous value.
                if(vv<= mDefaultsVersion)
                {
                    // not newer than the version already applied
                    return;
                }

                if(version!=null)
                {
                    // Recorded before any key is processed, so the version is stored even if a
                    // handler throws part way through the keys.
                    setVersionFor("defaults.json", version);
                    mLoadedVersions.put("defaults.json", version);
                    mDefaultsVersion=vv;

                }

                JSONArray      names=jo.names();

                for(int i=0;i<names.length();i++)
                {
                    String   key=names.optString(i);
                    String   value=jo.optString(key);

                    if(key==null)
                    {
                        L.info("Missing name for entry "+i);
                        continue;
                    }

                    // The "key" prefix is tested before the first letter, so menu keys never reach
                    // the letter handlers.
                    if(key.startsWith("key"))  // key1Icon, key1Title etc
                    {
                        processKey(key, value);
                        continue;
                    }

                    // Matching is case-insensitive on the first letter only. Keys starting with
                    // any other letter, a digit or a symbol fall to default and are dropped
                    // silently, without the warning the handlers log. An empty key makes charAt
                    // throw, which ends the loop through the outer catch.
                    char  c=key.charAt(0);

                    switch(c)
                    {
                        case 'A':
                        case 'a':
                            processLetterA(key, value);
                            break;
                        case 'C':
                        case 'c':
                            processLetterC(key, value);
                            break;
                            
                        case 'D':
                        case 'd':
                            processLetterD(key, value);
                            break;

                        case 'E':
                        case 'e':
                            processLetterE(key, value);
                            break;

                        case 'L':
                        case 'l':
                            processLetterL(key, value);
                            break;

                        case 'F':
                        case 'f':
                            processLetterF(key, value);
                            break;

                        case 'U':
                        case 'u':
                            processLetterU(key, value);
                            break;

                        case 'V':
                        case 'v':
                            processLetterV(key, value);
                            break;

                        case 'M':
                        case 'm':
                            processLetterM(key, value);
                            break;

                        case 'N':
                        case 'n':
                            processLetterN(key, value);
                            break;

                        case 'P':
                        case 'p':
                            processLetterP(key, value);
                            break;

                        case 'S':
                        case 's':
                            processLetterS(key, value);
                            break;

                        case 'w':
                        case 'W':
                            processLetterW(key, value);
                            break;

                        default:
                            break;

                    }

                } // end for loop

            } // end of try
            catch(Exception exc)
            {
                L.error("Exc: "+exc.getMessage());
            }

        } // end else

        // Runs even when the file failed to load or its keys failed, and iterates gMoMenuItems,
        // which processKey creates on the first menu key.
        StartActivity.gNoOfMenuItems=0;

        for(int i=0;i<StartActivity.gMoMenuItems.size();++i)
        {
            MoMenuItem      mb=StartActivity.gMoMenuItems.get(i);

            if(mb.getTitle()!=null && mb.getTitle().trim().length()>0)
            {
                ++ StartActivity.gNoOfMenuItems;
            }
        }

        L.info("=== DEFAULTS LOADED ==== "+ StartActivity.gNoOfMenuItems+" buttons");

    }

    /**
     * Decides, for each entry in updates.json, whether to download the file, re-parse the local
     * copy or skip it. With null input it reloads every model from local files. For example, an
     * entry {"name":"buses.json","version":"5"} with a persisted "4" starts a download. With "5"
     * persisted but not yet parsed this session it calls applyModel("buses"). With "5" already in
     * mLoadedVersions it does nothing.
     */
    void
    applyUpdates(String pUpdates)
    {

        Logger       L=new Logger(mClass, "applyUpdates");

        if(pUpdates==null)
        {
            // Each loader here still checks its own gLoadModel flag, except loadModel8, which has
            // none.
            L.warn(" no server response - use current versions of json");

            loadAboutUs();


            loadPrayers();

            loadBuses();

            loadStudentChoices();

            loadSupportLinks();

            loadPublications();

            loadNewsletter();

            loadModel8();
            loadModel9();
            loadModel10();
            loadModel11();
            loadModel12();

            loadAssistance();

            return;
        }

        // Reaching this line means updates.json content was found.
        mOffLine=false;

        String            fileAsString=pUpdates;

        if(fileAsString==null)
        {
            L.error("Failed to load JSON");
        }
        else
        {

            try
            {
                JSONObject  jo=new JSONObject(fileAsString);

                // getJSONArray throws when "updates" is missing, and the catch below logs the
                // whole JSON.
                JSONArray  arr=jo.getJSONArray("updates");

                if(arr==null)
                {
                    L.error("Updates is null");

                    return;
                }


                for(int idx=0;idx<arr.length();++idx)
                {
                    JSONObject   jrec=arr.getJSONObject(idx);

                    if(jrec==null)
                    {
                        L.error(idx+" entry has Null JREC");
                        continue;
                    }

                    String         name=jrec.optString("name");
                    String         version=jrec.optString("version");
                    int            updateFile=0;
                    int            alreadyLoaded=0;
                    String         storedVersion=null;

                    if(name!=null && version!=null)
                    {
                        // The session map is checked first, so a file parsed at this version since
                        // startup is neither downloaded nor re-parsed.
                        storedVersion=mLoadedVersions.get(name);

                        String         localVersion=getVersionFor(name);

                        if(storedVersion!=null && storedVersion.equals(version))
                        {
                            alreadyLoaded=1;
                        }
                        else if(localVersion==null || localVersion.length()==0 || Integer.parseInt(version)>Integer.parseInt(localVersion))
                        {
                            updateFile=1;
                        }
                    }

                    // settings.json and scenes.json are never downloaded, whatever version they
                    // list.
                    if(name!=null && name.equals("settings.json"))
                    {
                        updateFile=0;
                    }

                    if(name.equals("scenes.json"))
                    {
                        updateFile=0;
                    }

                    String          url="json/"+ name;

                    if(updateFile==1)
                    {
                        // A separate MoCache starts the download with this object as callback;
                        // when it completes, eventReceived calls applyModel for the file.
                        MoCache   cache=new MoCache();

                        cache.loadToCache(url, true, 0, null, this);
                    }
                    else
                    {
                        // Strips the extension so the name matches applyModel's keys, for example
                        // "buses.json" becomes "buses".
                        name=StrUtils.stringByDeletingPathExtension(name);

                        // These names are never re-parsed from here. Class names are left to
                        // loadClassNames, which would otherwise run on every update check.
                        if(name.equals("settings") || name.equals("cache") || name.equals("scenes") || name.equals("classnames"))
                        {


                        }
                        else if(alreadyLoaded==1)
                        {
                        }
                        else
                        {
                            applyModel(name, false);
                        }

                    }

                }

            }
            catch(Exception e)
            {
                L.error("Failed to parse: "+e.getMessage()+" json > "+fileAsString+"<");
                e.printStackTrace();

            }

        }

    }

    /**
     * Exact, case-sensitive match, unlike the equalsIgnoreCase checks in processKey, so "True"
     * gives false here.
     */
    private
    boolean
    getBooleanFrom(String pValue)
    {
        return(pValue.equals("true"));
    }

    /**
     * Returns 0 for any value Integer.parseInt rejects, null and blank included, and logs the
     * failure.
     */
    private
    int
    getIntFrom(String pValue)
    {
        Logger   L=new Logger(mClass, "getIntFrom");

        int    value=0;

        try
        {
            value=Integer.parseInt(pValue);
        }
        catch(Exception e)
        {
            L.error("Parse Exc: "+e.getMessage()+" >"+pValue+"<");

        }

        return(value);
    }

    /**
     * Uses -1 as a "no value" marker: null, blank, unparseable and the literal "-1" all return
     * pDefault. getIntFrom("abc", 4) gives 4, getIntFrom(" 7", 4) gives 4 because parseInt rejects
     * the space, and getIntFrom("7", 4) gives 7.
     */
    private
    int
    getIntFrom(String pValue,int pDefault)
    {
        Logger   L=new Logger(mClass, "getIntFrom");

        int    value=-1;

        if(pValue==null || pValue.trim().length()<=0)
        {
        }
        else
        {
            try
            {
                value=Integer.parseInt(pValue);
            }
            catch(Exception e)
            {
                L.error("Parse Exc: "+e.getMessage()+" >"+pValue+"<");

            }
        }

        if(value==-1)
        {
            value=pDefault;
        }

        return(value);
    }


    /********************************************************************************************************/

    String            getVersionFor(final String pFile)
    {
        String   key=pFile+".ver";
        String   result=Common.loadStringUsingKey(key);

        return(result);
    }

    /**
     * Persists a version under the same ".ver" key that getVersionFor reads; callers pass either a
     * bare file name or a full path, and these give different keys.
     */
    void              setVersionFor(final String pFile, final String pVersion)
    {
        Common.saveStringUsingKey(pFile+".ver", pVersion);
    }

    /**
     * Maps a Link "show" value to a display mode: "text" gives 1, "icon" gives 2, and "both", null
     * or anything else gives 0.
     */
    int
    getShowType(String pValue)
    {
        int          result=0;

        if(pValue==null)
        {
            return(result);
        }

        if(pValue.equals("both"))
        {
            result=0;
        }
        else if(pValue.equals("text"))
        {
            result=1;
        }
        else if(pValue.equals("icon"))
        {
            result=2;
        }

        return(result);
    }

    String
    prepare(final String pUrl, final String pFolder, boolean readThroughCache)
    {
        Logger        L=new Logger(mClass, "prepare");

        String        outUrl=pUrl;

        if(pUrl==null)
        {
            L.info("objectUrl is null");
            outUrl=null;
        }
        else
        {
            boolean check=false;

            if(pUrl.startsWith("http://") || pUrl.startsWith("app://") || pUrl.startsWith("https://"))
            {
                check=true;
            }

            if(pFolder!=null && pFolder.trim().length()>0)
            {
                if(!check)
                {
                    outUrl=pFolder +"/"+outUrl;
                }
            }

            if(readThroughCache)
            {
                mCache.loadToCache(outUrl, false, 0, outUrl, null);
            }

            // Relative URLs need gServerRoot to be set from the "serverroot" default first.
            if(!check)
            {
                if(StartActivity.gServerRoot.endsWith("/"))
                {
                    outUrl= StartActivity.gServerRoot +outUrl;
                }
                else
                {
                    outUrl= StartActivity.gServerRoot +"/"+outUrl;
                }
            }
        }

        return(outUrl);
    }

    /**
     * Recursively turns a levelN JSON array into Link objects appended to pVector. A record's
     * children sit under "level" plus the next number, so level1 records look for "level2".
     * pInheritText is passed only to the top level; children get null. An exception ends this
     * level and logs it, but the links already appended stay. A failure inside a child level is
     * caught by that child's own call, so the parent goes on.
     */
    void
    parseFor(final JSONArray pArray, Vector<Link> pVector,
             final String pFolder, final int pLevel, String pInheritText)
    {
        Logger        L=new Logger(mClass, "parseFor");

        try
        {

            for(int idx=0;idx<pArray.length();++idx)
            {
                JSONObject       jrec=pArray.getJSONObject(idx);

                String  disabled=jrec.optString("disabled");
                boolean enabled=true;

                // Any non-empty "disabled" value other than "false" skips the record and all of
                // its children.
                if(!StrUtils.isEmpty(disabled) && !disabled.equals("false"))
                {
                    // not enabled
                    enabled=false;
                }

                if(enabled)
                {
                    String            showVal=jrec.optString("show");
                    int              showType=getShowType(showVal);
                    String            rawUrl=jrec.optString("url");
                    String            textUrl=null;

                    if(!StrUtils.isEmpty(rawUrl))
                    {
                        textUrl=prepare(rawUrl, pFolder, false);
                    }

                    String            showCalendar=jrec.optString("Calendar");
                    boolean           hasCalendar=false;

                    if(showCalendar.equals("true"))
                    {
                        L.info("CALENDAR ENABLED");
                        hasCalendar=true;
                    }

                    String            rawIcon=jrec.optString("icon");
                    String            iconUrl=null;

                    // Calendar entries skip the icon, and only icons are pre-fetched into the
                    // cache; text URLs are prepared without caching.
                    if(!hasCalendar && rawIcon!=null && !StrUtils.isEmpty(rawIcon))
                    {
                        iconUrl=prepare(rawIcon, pFolder, true);
                    }

                    String            leaf=jrec.optString("leaf");
                    boolean           terminalLeaf=false;

                    if(leaf.equals("true"))
                    {
                        terminalLeaf=true;
                    }

                    // unprepared paths relative to the folder
                    if(pFolder!=null && pFolder.trim().length()>0)
                    {
                        rawUrl=pFolder.trim()+"/"+rawUrl;
                        rawIcon=pFolder.trim()+"/"+rawIcon;
                    }




                    String            filesize=jrec.optString("filesize");
                    long              fileSize=0;

                    // Values that are missing or fail to parse leave fileSize, and iUserTypes
                    // below, at 0.
                    if(!StrUtils.isEmpty(filesize))
                    {
                        try
                        {
                            fileSize=Long.parseLong(filesize);
                        }
                        catch(Exception e)
                        {
                            L.error("filesize parse Exc: "+e.getMessage());
                        }
                    }

                    String           usertypes=jrec.optString("usertypes");
                    int              iUserTypes=0;

                    if(!StrUtils.isEmpty(usertypes))
                    {
                        try
                        {
                            iUserTypes=Integer.parseInt(usertypes);
                        }
                        catch(Exception e)
                        {
                            L.error("Usertypes parse Exc: "+e.getMessage());
                        }
                    }

                    int              deeperLevel=pLevel;

                    ++deeperLevel;

                    JSONArray        levelJA=jrec.optJSONArray("level"+deeperLevel);

                    Link             link=new Link(jrec.optString("name"), iconUrl, textUrl, null,
                                                      showType, fileSize, rawIcon, rawUrl, iUserTypes, pInheritText);

                    if(terminalLeaf)
                    {
                        link.setLeaf(true);
                    }

                    if(hasCalendar)
                    {
                        link.setCalendar(true);

                    }

                    String            noteText=jrec.optString("text");

                    if(noteText!=null && noteText.trim().length()>0)
                    {
                        link.setText(noteText.trim());
                    }

                    Vector<Link>   links=null;

                    // With no next-level array the link's children are set to null, not to an
                    // empty vector.
                    if(levelJA!=null)
                    {
                        links=new Vector<>();
                        parseFor(levelJA, links, pFolder, deeperLevel, null);
                    }

                    link.setLinks(links);

                    pVector.addElement(link);

                }
            }
        }
        catch(Exception e)
        {
            L.error("Exc: "+e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Parses a link-tree file read cache-first into pVector and returns its numeric Version, or 0
     * when the file is missing, the Version is not a number or the JSON cannot be parsed. The
     * version is stored under the last path component, for example "aboutus.json" for
     * "json/aboutus.json". "desc", or "Desc" when that is blank, becomes the inherited text for
     * top-level links.
     */
    int
    loadFrom(String  pFilename, Vector<Link> pVector)
    {
        Logger        L=new Logger(mClass, "loadFrom");

        String         json=mCache.getFileAsString(pFilename, SearchOrder.CHECKCACHEFIRST);

        int            version=0;


        if(json==null)
        {
            L.error("Failed to load JSON for >"+pFilename+"<");
            return(version);
        }

        JSONObject  jo;

        try
        {
            jo=new JSONObject(json);

            String            versionStr=jo.optString("Version");
            String            desc=jo.optString("desc");

            if(desc==null || desc.trim().length()==0)
            {
                desc=jo.optString("Desc");
            }


            if(versionStr!=null)
            {
                String            cleanFile=StrUtils.lastPathComponent(pFilename);

                // Stored before the levels are parsed, so a file whose tree later fails still
                // counts as loaded at this version.
                setVersionFor(cleanFile, versionStr);
               mLoadedVersions.put(cleanFile, versionStr);

                try
                {
                    version=Integer.parseInt(versionStr);
                }
                catch(Exception exc)
                {
                    L.error("Int Parse exc: "+exc.getMessage());
                }
            }



             String           folder=jo.optString("folder");

             JSONArray       levelJA=jo.optJSONArray("level1");


               if(levelJA!=null)
            {
                // recursive parser!
                parseFor(levelJA, pVector, folder, 1, desc);
            }
            else
            {
                L.warn("no level1 in "+pFilename);

            }

        }

        catch(Exception e)
        {
            L.error(pFilename+" Exc: "+e.getMessage());
            return(version);
        }

        return(version);
    }


    /**
     * Same parsing as loadFrom but from a supplied JSON string, with the version stored under
     * pModelRef; it has no "Desc" fallback and logs the whole input.
     */
    int
    loadFromString(final String pJson, final String pModelRef, Vector<Link> pVector)
    {
        Logger        L=new Logger(mClass, "loadFromString");

        String         json=pJson;
        int            version=0;

        L.info("JSON >"+json+"<");

        if(json==null)
        {
            L.error("JSON is empty");
        }
        else
        {
           JSONObject  jo=null;

            try
            {
                jo=new JSONObject(json);

                String            versionStr=jo.optString("Version");
                String            desc=jo.optString("desc");

                L.info(" === load "+pModelRef+" Version "+versionStr+" Desc >"+desc+"<");

                if(versionStr!=null)
                {
                    setVersionFor(pModelRef, versionStr);
                    mLoadedVersions.put(pModelRef, versionStr);

                    try
                    {
                        version=Integer.parseInt(versionStr);
                    }
                    catch(Exception exc)
                    {
                        L.error("Int Parse exc: "+exc.getMessage());
                    }

                }

                String           folder=jo.optString("folder");
                JSONArray        levelJA=jo.optJSONArray("level1");

                if(levelJA!=null)
                {
                    // recursive parser!
                    parseFor(levelJA, pVector, folder, 1, desc);
                }
                else
                {
                    L.warn("no level1 in json");
                }

            }
            catch(Exception e)
            {
                L.error("Exc: "+e.getMessage());

            }
        }



       return(version);
    }


    /**
     * Collects the "n" strings of the array named pRef, keeping an entry when the text before its
     * first comma is not blank. "Smith, J" is kept whole, while ", J" and "  " are dropped. The
     * version is stored under the full path passed in. A missing array makes getJSONArray throw,
     * and the catch returns null.
     */
    ArrayList<String>    loadJsonArray(final String pFilename, final String pRef)
    {
        Logger        L=new Logger(mClass, "loadJsonArray");

        L.info("Load >"+pFilename+"<");

        ArrayList<String>    nexiaList=null;

        String            fileAsString=mCache.getFileAsString(pFilename, SearchOrder.CHECKCACHEFIRST);

        if(fileAsString==null)
        {
            L.error("Failed to load JSON");
        }
        else
        {

            try
            {
                JSONObject        jo1=null;

                jo1=new JSONObject(fileAsString);

                JSONArray  namesJA=jo1.getJSONArray(pRef);

                if(namesJA==null)
                {
                    L.warn(pFilename+"JSON not available");
                    return(null);
                }



                String         version=jo1.optString("Version");

                if(version!=null && version.trim().length()>0)
                {
                    setVersionFor(pFilename, version);
                    mLoadedVersions.put(pFilename, version);
                }


                for(int idx=0;idx<namesJA.length();++idx)
                {
                    // optJSONObject gives null for a non-object element, and jrec.optString then
                    // throws, so the catch below returns null for the whole list.
                    JSONObject    jrec=namesJA.optJSONObject(idx);

                    String            name=jrec.optString("n");

                    if(name!=null)
                    {
                        int            iPos=name.indexOf(',');
                        String         sTest=name;

                        if(iPos!=-1)
                        {
                            sTest=name.substring(0, iPos);
                        }


                        if(sTest.trim().length()>0)
                        {
                            if(nexiaList==null)
                            {
                                nexiaList=new ArrayList<String>();
                            }

                            nexiaList.add(name);
                        }
                    }

                }

            }
            
            catch(Exception exc)
            {
                L.error("Exc: "+exc.getMessage());
                return(null);
            }
        }

        // The result is null, not an empty list, when no entry has a non-blank "n" before any comma.
        return(nexiaList);
    }

    /**
     * Rebuilds StartActivity.gCategories from categories.json. The "categories" array is fetched
     * before the list is replaced, so a file without it leaves the previous list in place. The
     * version goes to the persisted store and mProfileVersion but not to mLoadedVersions, so
     * applyUpdates decides for this file from the persisted version alone.
     */
    public
    void
    loadCategories(SearchOrder pGetter)
    {
        Logger        L=new Logger(mClass, "loadCategories");

        JSONObject  jo=null;

        String            filename="json/categories.json";

        String            fileAsString=mCache.getFileAsString(filename, pGetter);

        if(fileAsString==null)
        {
            L.error("Failed to load JSON");
        }
        else
        {

            try
            {
                jo=new JSONObject(fileAsString);

                JSONArray  categoriesJA=jo.getJSONArray("categories");

                String            version=jo.optString("Version");

                if(version!=null)
                {
                    setVersionFor("categories.json", version);

                    try
                    {
                        mProfileVersion=Integer.parseInt(version);
                    }
                    catch(Exception e)
                    {
                        L.error("Int Parse exc: "+e.getMessage());
                    }
                }

                StartActivity.gCategories=new Vector<Category>();

                // An element that is not an object makes the cast throw, which ends the loop with
                // the categories read so far already in the new list.
                for(int idx=0;idx<categoriesJA.length();++idx)
                {
                    JSONObject    jrec=(JSONObject)categoriesJA.get(idx);

                    String        name=jrec.optString("name");


                    String            privateflag=jrec.optString("private");
                    boolean           priv=false;

                    if(privateflag!=null && privateflag.equals("true"))
                    {
                       priv=true;
                    }

                    String            hasgroups=jrec.optString("hasgroups");
                    boolean           groups=false;

                    if(hasgroups!=null && hasgroups.equals("true"))
                    {
                        groups=true;
                    }

                    String            confirmcode=jrec.optString("confirmcode");
                    String            authtype=jrec.optString("authtype");
                    String            remoteCode=jrec.optString("code");
                    String            label=jrec.optString("label");

                    Category      cat=new Category(name, priv, groups, confirmcode, remoteCode, label);



                    if(authtype!=null && authtype.trim().length()>0)
                    {
                        // authtype uses the one-argument getIntFrom, so a non-numeric value gives
                        // auth type 0.
                        cat.setAuthType(getIntFrom(authtype));
                    }

                    if(name!=null)
                    {
                       StartActivity.gCategories.addElement(cat);
                    }
                }

            } // end of try
            catch(Exception exc)
            {
                L.error("Exc: "+exc.getMessage());
            }
        }
    }

    /**
     * Rebuilds the absence-code list and directions text from srcsettings.json. The "absencecodes"
     * array is fetched first, so a file without it changes nothing. Codes are read from "code" and
     * "desc", while "name" is only read.
     */
    public
    void
    loadSrcSettings(SearchOrder pGetter)
    {
        Logger        L=new Logger(mClass, "loadSrcSettings");

        JSONObject  jo=null;

        String            filename="json/srcsettings.json";

        String            fileAsString=mCache.getFileAsString(filename, pGetter);

        if(fileAsString==null)
        {
            L.error("Failed to load JSON");
        }
        else
        {

            try
            {
                jo=new JSONObject(fileAsString);

                JSONArray  codesJA=jo.getJSONArray("absencecodes");

                String              directions=jo.optString("Directions");


                StartActivity.gAttendanceDirections =directions;
                L.info("Directions >"+ StartActivity.gAttendanceDirections +"<");


                String            version=jo.optString("Version");

                if(version!=null)
                {
                    setVersionFor("srcsettings.json", version);

                    try
                    {
                        mSrcSettingsVersion=Integer.parseInt(version);
                        L.info("SrcSettingsVersion "+mSrcSettingsVersion);

                    }
                    catch(Exception e)
                    {
                        L.error("Int Parse exc: "+e.getMessage());
                    }
                }

                StartActivity.gSrcAbsenceCodes=new ArrayList<AbsenceCode>();

                for(int idx=0;idx<codesJA.length();++idx)
                {
                    JSONObject    jrec=(JSONObject)codesJA.get(idx);

                    String        name=jrec.optString("name");
                    String        code=jrec.optString("code");
                    String        description=jrec.optString("desc");

                    AbsenceCode      ac=new AbsenceCode(code, description);

                    if(name!=null)
                    {
                        StartActivity.gSrcAbsenceCodes.add(ac);
                    }
                }

            } // end of try
            catch(Exception exc)
            {
                L.error("Exc: "+exc.getMessage());
            }
        }
    }

    /**
     * Rebuilds StartActivity.gClassNames from classnames.json, then on the first call only runs
     * checkForUpdates, even when the file failed to load. Because applyUpdates and eventReceived
     * can call back into this method, the mLoadAttempts guard keeps the update check from
     * repeating.
     */
    void
    loadClassNames(SearchOrder pGetter)
    {
        Logger        L=new Logger(mClass, "loadClassNames");

        JSONObject  jo=null;

        String            filename="json/classnames.json";

        String            fileAsString=mCache.getFileAsString(filename, pGetter);

        if(fileAsString==null)
        {
            L.error("Failed to load JSON");
        }
        else
        {

            try
            {
                jo=new JSONObject(fileAsString);

                JSONArray  classNamesJA=jo.getJSONArray("classnames");

                String            version=jo.optString("Version");

                // Only the persisted version is written; mLoadedVersions is not updated here.
                if(version!=null)
                {
                    setVersionFor("classnames.json", version);
                }

                StartActivity.gClassNames=new Vector<String>();

                for(int idx=0;idx<classNamesJA.length();++idx)
                {
                    JSONObject    jrec=classNamesJA.getJSONObject(idx);

                    String        name=jrec.optString("name");

                    if(name!=null)
                    {
                        StartActivity.gClassNames.addElement(name);
                    }
                }

            } // end of try
            catch(Exception exc)
            {
                L.error("Exc: "+exc.getMessage());
            }
        }

        if(mLoadAttempts==0)
        {
            ++mLoadAttempts;
            checkForUpdates();
        }
    }

    /**
     * Loads aboutus.json when gLoadModel[0] is set, which needs a menu item of Type 10. Like the
     * other link loaders, it replaces the StartActivity list with a fresh vector, so a missing
     * file leaves an empty list rather than the previous one.
     */
    private
    void
    loadAboutUs()
    {
        Logger       L=new Logger("Model", "loadModel1-AboutUs");


        if(StartActivity.gLoadModel[0])
        {
            Vector<Link>     vector=new Vector<>();

            mModel1Version=loadFrom("json/aboutus.json", vector);

            StartActivity.gAboutUs =vector;
        }
        else
        {
            L.error("!!!! Model disabled "+ 0);
        }
    }

    /**
     * Parses a JSON string supplied by the caller, replaces StartActivity.gDynamicModel with the
     * resulting links, and returns the parsed version, or 0.
     */
    int
    loadDynamicModel(String pJson, final String pRef)
    {
        Logger       L=new Logger("Model", "loadDynamicModel");


        Vector<Link>     vector=new Vector<>();

        mDynamicVersion=loadFromString(pJson, pRef, vector);


        StartActivity.gDynamicModel =vector;

        L.info("Key >"+pRef+"< return version "+ mDynamicVersion);

        return(mDynamicVersion);
    }

    /**
     * Loads with no gLoadModel check, unlike the other link loaders.
     */
    private
    void
    loadModel8()
    {
        Logger       L=new Logger("Model", "loadModel8");


        Vector<Link>     vector=new Vector<>();

        mModel8Version=loadFrom("json/model8.json", vector);

        StartActivity.gModel8 =vector;
    }

    private
    void
    loadModel9()
    {
        // Enabled by a menu item of Type 18; model10 to model12 below need Types 19 to 21.
        if(StartActivity.gLoadModel[8])
        {
            Vector<Link>     vector=new Vector<>();

            mModel9Version=loadFrom("json/model9.json", vector);

            StartActivity.gModel9 =vector;
        }
    }

    private
    void
    loadModel10()
    {
        if(StartActivity.gLoadModel[9])
        {
            Vector<Link>     vector=new Vector<>();

            mModel10Version=loadFrom("json/model10.json", vector);

            StartActivity.gModel10 =vector;
        }
    }

    private
    void
    loadModel11()
    {
        if(StartActivity.gLoadModel[10])
        {
            Vector<Link>     vector=new Vector<>();

            mModel11Version=loadFrom("json/model11.json", vector);

            StartActivity.gModel11 =vector;
        }
    }

    private
    void
    loadModel12()
    {
        if(StartActivity.gLoadModel[11])
        {
            Vector<Link>     vector=new Vector<>();

            mModel12Version=loadFrom("json/model12.json", vector);

            StartActivity.gModel12 =vector;
        }
    }


    private
    void
    loadBuses()
    {
        // Enabled by a menu item of Type 14.
        if(StartActivity.gLoadModel[4])
        {
            Vector<Link>     vector=new Vector<>();

            mModel5Version=loadFrom("json/buses.json", vector);

            StartActivity.gBuses=vector;
        }
    }

    private
    void
    loadStudentChoices()
    {
        // Enabled by a menu item of Type 11.
        if(StartActivity.gLoadModel[1])
        {
            Vector<Link>     vector=new Vector<>();
            mModel2Version=loadFrom("json/studentchoices.json", vector);

            StartActivity.gStudentChoices=vector;
        }
    }

    private
    void
    loadPublications()
    {
        // Enabled by a menu item of Type 13.
        if(StartActivity.gLoadModel[3])
        {
            Vector<Link>     vector=new Vector<>();

            mModel4Version=loadFrom("json/publications.json", vector);

            StartActivity.gPublications=vector;
        }
    }

    private
    void
    loadNewsletter()
    {
        // Enabled by a menu item of Type 12.
        if(StartActivity.gLoadModel[2])
        {
            Vector<Link>     vector=new Vector<>();

            mModel3Version=loadFrom("json/newsletters.json", vector);

            StartActivity.gNewsletter=vector;
        }
    }


    private
    void
    loadSupportLinks()
    {
        // Enabled by a menu item of Type 15.
        if(StartActivity.gLoadModel[5])
        {
            Vector<Link>       vector=new Vector<Link>();

            mModel6Version=loadFrom("json/supportlinks.json", vector);

            StartActivity.gSupportlinks=vector;
        }
    }

    private
    void
    loadPrayers()
    {
        // Enabled by a menu item of Type 16; the version is written to both mPrayersVersion and
        // mModel7Version.
        if(StartActivity.gLoadModel[6])
        {
            Vector<Link>     vector=new Vector<Link>();

            mPrayersVersion=loadFrom("json/prayers.json", vector);

            mModel7Version=mPrayersVersion;

            StartActivity.gPrayers=vector;
        }
    }



    private
    void
    loadAssistance()
    {
        Logger       L=new Logger("Model", "loadAssistance");


        // Uses the same flag as loadPrayers, so a Type 16 menu item enables both files.
        if(StartActivity.gLoadModel[6])
        {


            Vector<Link>     vector=new Vector<Link>();

            mAssistanceVersion=loadFrom("json/assistance.json", vector);

            StartActivity.gAssist=vector;
        }
    }

    /**
     * Completion callback for cache loads started with this object. Only a progress of 100 acts.
     * The model name is the part after the last '-' with its extension removed, so a reference
     * "x-buses.json" gives "buses", which applyModel then parses from the cache. Other progress
     * values are ignored, and a reference without '-' is logged.
     */
    @Override
    public
    void
    eventReceived(int pProgress, String pReference)
    {
        Logger         L=new Logger(mClass, "eventRcv");

        if(pReference==null)
        {
            L.error("Reference is null, pProgress "+pProgress);
            return;
        }


        if(pProgress==100)
        {
            int    dashIndex=pReference.lastIndexOf('-');



            if(dashIndex!=-1)
            {


                String        extractedName=StrUtils.stringByDeletingPathExtension(pReference.substring(dashIndex+1));

                applyModel(extractedName, true);
            }
            else
            {
                L.warn("Unexpected reference format >"+pReference+"<");
            }

        }
    }


}
