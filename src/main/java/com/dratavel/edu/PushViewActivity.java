/*
 * Displays cached push notifications one at a time, in the key order of the store that CacheUtils
 * keeps. onCreate loads that store through loadNotifications and then picks the entry CacheUtils
 * reports as current. showNotification fills in the title, HTML body, timestamp, image and icons
 * for that entry. Arrows and horizontal swipes walk to lower or higher keys, skip entries with
 * status 2, and write each choice back with setNotificationCurrentEntry. A delete sets status 2
 * and saves the store. Expanding a notification with a link downloads it through the shared
 * MoCache and opens it in MuPDFActivity once eventReceived reports success; a notification without
 * a link shows its text in a dialog.
 */
package com.dratavel.edu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.StrUtils;

import java.util.Map;

/**
 * Acts as its own dialog cancel listener, as the download callback for MoCache, and as the touch
 * listener that feeds horizontal swipes to gestureDetector.
 */
public class PushViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,Callback,View.OnTouchListener {

    /**
     * A left swipe and the left arrow both call showPreviousNotification, which moves to a higher
     * key; the right side moves to a lower key.
     */
    public void onSwipeLeft() {
        showPreviousNotification();
    }
    public void onClickLeft(View view) {
        showPreviousNotification();
    }


    public void onClickRight(View view) {
        showNextNotification();
    }
    public void onSwipeRight() {
        showNextNotification();
    }
    /**
     * Returns the detector's verdict, so the view consumes a touch only when the detector handles
     * it; GestureListener.onDown returning true keeps the rest of each gesture coming here.
     */
    public boolean onTouch (View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final static String mClass = "PVA";

    /**
     * Entry now on screen, keyed by Long in the CacheUtils store; null when there is nothing left
     * to show.
     */
    Map.Entry<Long,Notification> mCurrentEntry;
    /**
     * Position of mCurrentEntry as reported by CacheUtils.getNotificationPosition; showHideArrows
     * compares it with mNonDeletedNotifications to choose which arrows are active.
     */
    int mCurrentNotification;
    /**
     * Notification count taken from CacheUtils in showNotification, or forced to 0 when no entry
     * with a status other than 2 exists.
     */
    int mNonDeletedNotifications;

    /**
     * Tint for the arrows, attachment and delete icons and the timestamp text; onCreate overwrites
     * it, and mTitleColour, before anything is shown.
     */
    private int mTBColour=Color.WHITE;
    private int    mTitleColour=Color.WHITE;

    /**
     * Created in onCreate before loadNotifications attaches this activity as the panel's touch
     * listener.
     */
    private GestureDetector  gestureDetector;

    /**
     * Styles the status bar and toolbar from the colours, font and app name held in
     * StartActivity's static fields.
     */
    void setNavBar(){
        Logger  log = new Logger(mClass, "setNavBar");
        int     vn  = android.os.Build.VERSION.SDK_INT;

        // setStatusBarColor exists only from API 21, and the bar colour shows only after the
        // translucent flag is cleared and the system-bar-background flag is set.
        if  ( vn >= 21 ) {
            Window window = getWindow();
            if( window != null ) {
                window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
                window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
                window.setStatusBarColor(StartActivity.gNavBarColour );
            }
        }
        Toolbar tb = findViewById(R.id.pv_toolbar);
        if  ( tb != null ) {
            StartActivity.applyFontForToolbarTitle( tb, StartActivity.gLato );
            tb.setTitle(StartActivity.gAppFullName);
            tb.setBackgroundColor(StartActivity.gNavBarColour);
            tb.setTitleTextColor(StartActivity.gNavBarTextColour);

            if (tb != null) {
                StartActivity.applyFontForToolbarTitle(tb, StartActivity.gLato);
            } else {
                log.warn("UNABLE To retrieve toolbar for >" + StartActivity.gAppShortName + "<");
            }

            // The toolbar must become the support action bar before its up arrow can be enabled;
            // the navigation click then routes to onBackPressed, which closes this screen.
            setSupportActionBar(tb);
            if  ( getSupportActionBar() != null ) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Copies one of three preset colour sets into StartActivity's shared static colours, so the
     * change reaches every screen that reads them; any value other than 0, 1 or 2 leaves them
     * unchanged.
     */
    void setColour(int colourScheme){

        switch ( colourScheme ){
            case 0:
                StartActivity.gNavBarColour=StartActivity.gNavBar2ColourA;
                StartActivity.gMenuButtonBGColour=StartActivity.gMenuButtonBGColourA;
                StartActivity.gMenuButtonTextColour=StartActivity.gNavBar2ColourA;
                break;
            case 1:
                StartActivity.gNavBarColour=StartActivity.gNavBar2ColourB;
                StartActivity.gMenuButtonBGColour=StartActivity.gMenuButtonBGColourB;
                StartActivity.gMenuButtonTextColour=StartActivity.gNavBar2ColourB;
                break;
            case 2:
                StartActivity.gNavBarColour=StartActivity.gNavBar2ColourC;
                StartActivity.gMenuButtonBGColour=StartActivity.gMenuButtonBGColourC;
                StartActivity.gMenuButtonTextColour=StartActivity.gNavBar2ColourC;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger log = new Logger(mClass, "onCreate");


        super.onCreate(savedInstanceState);
        setContentView(R.layout.pv_style1);

        // The separator line under the toolbar is shown or hidden each time, depending on
        // StartActivity.gShowPushPanelTBLine.
        if  ( ! StartActivity.gShowPushPanelTBLine ) {
            View v = findViewById( R.id.pv_pn_sepline );
            if ( v != null ){
                v.setVisibility( View.INVISIBLE );
            } else {
                log.warn( "unable to find TB Line" );
            }
        } else {
            View v = findViewById( R.id.pv_pn_sepline );
            if ( v != null ){
                v.setVisibility( View.VISIBLE );
            } else {
                log.warn( "unable to find TB Line" );
            }
        }
        // With tinting off, or with no colour configured, both the tint and the title fall back to
        // black.
        if  ( StartActivity.gEnablePushTinting ) {
            log.info("gPushTintColour " + Integer.toHexString(StartActivity.gPushTintColour));
            // A colour of 0 means none was configured and falls back to black. A configured
            // "#RRGGBB" is always opaque, so white stays white.
            if  ( StartActivity.gPushTintColour != 0 ) {
                mTBColour = StartActivity.gPushTintColour;
            } else {
                mTBColour = Color.BLACK;
            }
            if  ( StartActivity.gPushTitleColour != 0 ) {
                mTitleColour = StartActivity.gPushTitleColour;
            } else {
                mTitleColour = Color.BLACK;
            }
        } else {
            mTBColour = Color.BLACK;
            mTitleColour = Color.BLACK;
        }
        // The toolbar is styled after setContentView, because findViewById can only find the
        // toolbar once the layout is set.
        setNavBar();
        gestureDetector = new GestureDetector( getApplicationContext(), new PushViewActivity.GestureListener() );
        // loadNotifications may already display the newest entry that is not deleted; the lines
        // below then replace it with whatever entry CacheUtils holds as current.
        loadNotifications();

        // Storing the entry back as current is required because showNotification reads the current
        // entry from CacheUtils, not from this field.
        mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
        // Status 2 marks a deleted notification
        if  ( mCurrentEntry != null && mCurrentEntry.getValue().getStatus() != 2 ) {
            CacheUtils.setNotificationCurrentEntry( mCurrentEntry, "PV.onCreate" );
            showNotification();
        } else {
            log.error("No non-deleted notifications to show");
            mNonDeletedNotifications = 0;
            mCurrentNotification = 0;
            showHideArrows();
        }
        showHideArrows();
    }



    /**
     * Reloads the store, and when it is not empty, enables swipes on the panel and starts from
     * CacheUtils' last entry, stepping to lower keys past deleted ones.
     */
    void loadNotifications(){
        Logger  log = new Logger( mClass, "loadNotifications" );

        // Both counters are reset first, so an empty store leaves the arrows in their inactive
        // state.
        mNonDeletedNotifications = 0;
        mCurrentNotification     = 0;
        CacheUtils.loadNotifications("PV.loadNotifications");

        RelativeLayout rl = findViewById(R.id.pv_rl);
        // When the store is empty, the panel receives no touch listener and keeps whatever
        // visibility the layout gave it.
        if  ( CacheUtils.getNotificationCount() != 0 ) {
            rl.setOnTouchListener(this);
            rl.setVisibility(View.VISIBLE);
            log.info("No of Notifications " + mCurrentNotification + " no of Notifications " + CacheUtils.getNotificationCount());

            // For example, with keys 30 and 20 deleted and key 10 active, the walk below stops at
            // 10; if every entry is deleted it ends at null and the error branch runs.
            mCurrentEntry = CacheUtils.getNotificationLastEntry();
            if  ( mCurrentEntry != null && mCurrentEntry.getValue().getStatus() == 2 ) {
                // Skip past deleted entries
                Map.Entry<Long,Notification>   entry = mCurrentEntry;
                while ( entry != null && entry.getValue().getStatus() == 2 ) {
                    entry = CacheUtils.getNotificationLowerEntry( entry.getKey() );
                }
                mCurrentEntry = entry;
            }
            // For an all-deleted store the counters become 0 and 0, so in showHideArrows the test
            // 0 >= -1 makes the left arrow inactive and 0 <= 0 makes the right arrow inactive.
            if  ( mCurrentEntry != null && mCurrentEntry.getValue().getStatus() != 2 ) {
                showNotification();
            } else {
                log.error("No non-deleted notifications to show");
                mNonDeletedNotifications = 0;
                mCurrentNotification     = 0;
                showHideArrows();
            }
        }
    }

    /**
     * Sets the state of the left and right arrows from the position and count. Under push style 2
     * an end arrow is shown with its inactive image and no tint; otherwise it is hidden.
     */
    void showHideArrows(){
        Logger log = new Logger(mClass, "showHideArrows" );

        ImageView v = findViewById(R.id.pv_leftArrow);
        if ( v != null ){
            // The left arrow leads to higher keys, so it is inactive at the last position; with 3
            // notifications, position 2 passes 2 >= 2.
            if ( mCurrentNotification >= (mNonDeletedNotifications-1) ) {
                if ( StartActivity.gUsePushStyle2 ) {
                    v.setImageResource( R.drawable.pnleftinactive );
                    v.setVisibility(View.VISIBLE );
                    v.setColorFilter( null ); // Reset colour
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
            } else {
                if ( StartActivity.gUsePushStyle2 ) {
                    v.setImageResource( R.drawable.pnleftactive );
                    if ( StartActivity.gEnablePushTinting ){
                        v.setColorFilter( mTBColour );
                    } else {
                        v.setColorFilter( null ); // Reset colour
                    }
                }
                v.setVisibility(View.VISIBLE);
            }
        } else {
            log.error("leftArrow is null");
        }
        v = findViewById(R.id.pv_rightArrow );
        if ( v != null ){
            // The right arrow leads to lower keys, so it is inactive at position 0 or below.
            if ( mCurrentNotification <= 0 ) {
                if ( StartActivity.gUsePushStyle2 ) {
                    v.setImageResource( R.drawable.pnrightinactive );
                    v.setVisibility(View.VISIBLE );
                    v.setColorFilter( null ); // Reset colour
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
            } else {
                if ( StartActivity.gUsePushStyle2 ) {
                    v.setImageResource( R.drawable.pnrightactive );
                    if ( StartActivity.gEnablePushTinting ){
                        v.setColorFilter( mTBColour );
                    }
                }
                v.setVisibility(View.VISIBLE);
            }
        } else {
            log.error("rightArrow is null");
        }
    }

    /**
     * Refreshes the position and count, then draws whichever entry CacheUtils reports as current.
     * Callers that change mCurrentEntry must store it with setNotificationCurrentEntry first.
     */
    void showNotification(){
        Logger log = new Logger(mClass, "showNotification" );

        // The position is looked up with the entry the caller chose, before the field is replaced
        // from the cache on the next lines.
        mCurrentNotification = CacheUtils.getNotificationPosition( mCurrentEntry );
        mNonDeletedNotifications = CacheUtils.getNotificationCount();
        if  ( mNonDeletedNotifications != 0 ) {
            mCurrentEntry = CacheUtils.getNotificationCurrentEntry();
        } else {
            mCurrentEntry = null;
        }
        log.info("No of notifications "+mNonDeletedNotifications );

        // Fonts and colours are reapplied on every call, even when the same views are reused for
        // the next notification.
        TextView title = findViewById( R.id.pv_notificationtitle );
        if ( title != null ){
            StartActivity.setDefaultBoldFont( title );
            title.setTextColor(mTitleColour);
        } else {
            log.info("Title is null");
        }
        ScrollableWebView wv = findViewById(R.id.pv_notificationtextwv);
        if  ( wv != null ) {
            wv.setVerticalScrollBarEnabled( true );
        }
        TextView time = findViewById( R.id.pv_notificationtimestamp );
        if  ( time != null ) {
            StartActivity.setDefaultFont( time );
        } else {
            log.info("Timestamp is null");
        }

        // The arrows are updated before the content, so they reflect the new position even when
        // there is no entry to draw.
        showHideArrows();

        if  ( mCurrentEntry != null ) {
            Notification n = mCurrentEntry.getValue();
            ScaledImageView gi            = findViewById(R.id.pv_graphicalmsg);
            ImageView       delete        = findViewById(R.id.pv_deletenotification);
            ImageView       attachment    = findViewById(R.id.pv_attachment);

            // The paperclip icon and its caption share one visibility, and both appear only when
            // the notification has a non-empty link URL.
            if  ( attachment != null ){
                if (  n.getLinkUrl() != null && n.getLinkUrl().length() > 0 ) {
                    attachment.setVisibility(View.VISIBLE);
                    if  ( StartActivity.gEnablePushTinting ) {
                        attachment.setColorFilter( mTBColour );
                    }
                } else {
                    attachment.setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.pv_attachmentword).setVisibility(attachment.getVisibility());
            } else {
                log.warn("Unable to retrieve attachment object");
            }

            // An image notification replaces the title with a bitmap that MoCache loads
            // asynchronously, sized to the image view's current width and height.
            if  ( n.getImageUrl() != null && n.getImageUrl().length() > 0 && gi != null) {
                if  ( gi != null ) {
                    gi.setVisibility(View.VISIBLE);
                }
                if  ( title != null ) {
                    title.setVisibility(View.GONE);
                }
                mCache.asyncGetBitmap(gi, n.getImageUrl(), gi.getWidth(), gi.getHeight(), Model.BITMAP_SCALING);
                time.setVisibility(View.VISIBLE );

            } else {
                // A notification without an image still shows the image view, holding the
                // clearbutton drawable, and shows the title, timestamp and tinted delete icon.
                if  ( gi == null ){
                    log.warn("Unable to find graphical notification control");
                } else {
                    gi.setImageResource(R.drawable.clearbutton );
                    gi.setVisibility(View.VISIBLE );
                }
                if  ( title != null ) {
                    title.setVisibility(View.VISIBLE);
                }
                if  ( time != null ) {
                    time.setVisibility(View.VISIBLE);
                }

                if  (delete != null)  {
                    delete.setVisibility(View.VISIBLE);
                    if ( StartActivity.gEnablePushTinting )
                        delete.setColorFilter( mTBColour );
                }
            }
            if  ( title != null ) {
                title.setText( n.getTitle() );
            }
            // The message is only shown when it is not password protected
            String  msgPassword=n.getMsgPassword();
            // A password of "default" counts as no password, so such messages are loaded as well.
            if  ( ( msgPassword == null ) || (msgPassword.length() <= 0) || (msgPassword.equals("default")) ) {
                // Escaped quotes are stripped before the text is loaded as UTF-8 HTML with no base
                // URL.
                String      msg = StrUtils.stripEscapedQuotes( n.getMessage() );
                if  ( wv != null ) {
                    wv.loadDataWithBaseURL( null, msg, "text/html; charset=utf-8", "UTF-8", null );
                }
            }
            if  ( time != null ) {
                // The date and the time go on separate lines, in the tint colour.
                time.setText( n.getDate() + "\n" + n.getTime() );
                time.setTextColor(mTBColour);
            }

        } else {
            log.error("CurrentEntry is null");
        }
    }

    /**
     * Steps to lower keys until it finds an entry whose status is not 2; at the lowest key, or
     * with a null current entry, the loop ends at null and the screen stays as it is.
     */
    void showNextNotification(){
        Logger log = new Logger(mClass, "showNextNotification" );

        Map.Entry<Long,Notification> e = mCurrentEntry;
        // The do-while step runs at least once, so the current entry itself is never picked again.
        do {
            if  ( e != null ) {
                e = CacheUtils.getNotificationLowerEntry( e.getKey() );
            }
        } while ( e != null && e.getValue().getStatus() == 2 );
        // Only a successful move is stored as current and redrawn.
        if  ( e != null ) {
            mCurrentEntry = e;
            CacheUtils.setNotificationCurrentEntry( mCurrentEntry, "PV.showNext" );
            showNotification();
        } else {
            log.warn("Failed to retrieve PreviousEntry");
        }
    }

    /**
     * Mirror of showNextNotification toward higher keys, logging each entry it passes.
     */
    void showPreviousNotification(){
        Logger log = new Logger(mClass, "showPrevNotification" );

        Map.Entry<Long,Notification>   entry = mCurrentEntry;
        do {
            if  ( entry != null ) {
                entry = CacheUtils.getNotificationHigherEntry(entry.getKey());
            }
            if  ( entry != null) {
                log.info("Key >" + entry.getKey() + "< status " + entry.getValue().getStatus());
            } else {
                log.info("null entry");
            }
        } while ( entry != null && entry.getValue().getStatus() == 2 );
        // When no higher entry with a status other than 2 exists, the current notification stays
        // on screen.
        if  ( entry != null ) {
            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry( mCurrentEntry, "PV.showPrev" );
            showNotification();
        } else {
            log.warn("Failed to retrieve NextEntry");
        }
    }


    public  void    onExpand(View v){
        Logger  log = new Logger(mClass, "onExpand");
        log.info("Called");
        expandNotification();
    }



    /**
     * Uses the current notification's link to choose the action. With a non-empty link, it
     * downloads the file and opens it when eventReceived runs; without one, it shows the message
     * text in a dialog.
     */
    public  void    expandNotification(){
        Logger log = new Logger(mClass, "expandNotification" );

        if  ( mCurrentEntry == null )    {
            log.error("CurrentEntry is null");
            return;
        }

        Notification                    n    = mCurrentEntry.getValue();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String      title = n.getTitle();
        String      msg   = n.getMessage() + "\n\n(Sent: "+n.getDate()+" "+n.getTime()+")";
        String      url=n.getLinkUrl();

        // The link is turned into a fully qualified cache key before the request, and
        // StartActivity.working decides whether a new download may start now.
        if  (( url != null)&&(url.length()>0))
        {
            String fqurl=CacheUtils.getFullyQualifiedKey(url);
            log.info("Link is >" + url + "< fqurl >" + fqurl + "<");
            // When working refuses, only a loading toast is shown and no request is made.
            if (StartActivity.working(this,"expandNotification",this))
            {
                // The shared cache is published here and cleared again in eventReceived once the
                // file arrives or fails, or at once when the request cannot start.
                StartActivity.gCache=mCache;
                // A refused request undoes both the shared cache reference and the work state,
                // since no eventReceived call will follow to do so.
                if  ( ! StartActivity.gCache.requestFile(fqurl, this, 4000000L) ) {
                    log.warn("Network coverage lost, failed to retrieve >" + url + "<");
                    Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT).show();
                    StartActivity.gCache=null;
                    StartActivity.workFinished();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.loading), Toast.LENGTH_SHORT).show();
            }
            }
        else {
            // The dialog shows the raw message plus the sent date and time, and offers only a
            // cancel button.
            builder.setMessage(msg)

                    .setTitle(title)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);

            alert.show();
        }
    }

    /**
     * Marks the current entry as deleted, saves the store, and moves to the nearest remaining
     * entry: the lower keys are tried first, then the higher ones.
     */
    public  void    onDelete(View v){
        if  ( mCurrentEntry == null ) return;

        // The status change is saved before any navigation, so the deletion is kept whichever
        // branch follows.
        mCurrentEntry.getValue().setStatus( 2 );
        CacheUtils.saveNotifications();

        Map.Entry<Long,Notification> entry = mCurrentEntry;
        // The first step always runs from a non-null entry, because a null mCurrentEntry returned
        // above.
        do {
            entry = CacheUtils.getNotificationLowerEntry( entry.getKey() );
        } while ( entry != null && entry.getValue().getStatus() == 2 );
        if  ( entry != null ) {
            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry( mCurrentEntry, "PV.delete" );
            showNotification();
            return;
        }
        // The search restarts from the deleted entry to look upward only when nothing remained
        // below it.
        entry = mCurrentEntry;
        do {
            entry = CacheUtils.getNotificationHigherEntry( entry.getKey() );
        } while ( entry != null && entry.getValue().getStatus() == 2 );
        if  ( entry != null ) {
            mCurrentEntry = entry;
            CacheUtils.setNotificationCurrentEntry( mCurrentEntry, "PV.delete" );
            showNotification();
        } else {
            // With no entries left, the activity restarts itself, so onCreate runs again with a
            // fresh load and shows the empty state.
            finish();
            startActivity(getIntent());
        }

    }

    // MENU
    public void onMenuClick(View view) {
        Logger              log = new Logger( mClass, "onMenuClick");
        // Builds a menu dialog whose message gives the package version name and the stored phone
        // id.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String              title = null;

        // Failures to read the phone id or package version are only logged. The menu dialog is
        // shown either way, without the version line.
        try {
            String phoneid = Data.getString("phoneid");
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            log.info("Version: " + version + " PhoneID " + phoneid);

            title = "Build version: " + version + " (" + phoneid + ")";
        }
        catch(Exception e) {
            log.warn("Exc: " + e.getMessage() );
        }

        builder.setTitle( R.string.menu )
                .setMessage( title )
                .setCancelable(true)
                .setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Back simply closes this screen, with no step through history.
     */
    @Override
    public void     onBackPressed(){
        Logger log = new Logger(mClass, "onBackPressed" );
        log.info("called");
        finish();
    }

    public void     onBackClick(View v){
        Logger log = new Logger(mClass, "onBackClick" );
        log.info("called");
        finish();
    }


    /**
     * Clears StartActivity's work state as well as closing the screen, because this activity is
     * passed to StartActivity.working as the listener.
     */
    @Override
    public void     onCancel(DialogInterface dlg){
        StartActivity.workFinished();
        finish();
    }

    @Override
    public void     onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger      log = new Logger(mClass, "onTrimMemory");
        long        freeSize = 0L;
        long        totalSize = 0L;
        // Used memory stays at -1 in the log when reading the runtime figures fails.
        long        usedSize = -1L;

        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        log.info("Level " + level + " MEM Total " + totalSize+" Free " + freeSize +" Used " + usedSize);
    }

    /**
     * Shared MoCache instance used both for notification images and for linked file downloads.
     */
    private MoCache     mCache              = MoCache.getInstance();

    @Override
    public void     eventReceived(int status, String file) {

        Logger                          log = new Logger(mClass, "eventReceived");

        // A status above 99 means the file arrived and opens in MuPDFActivity; a negative one
        // means failure; values from 0 to 99 change nothing.
        if  (status > 99)
        {
            log.info( status +" >" + file+"<");
            StartActivity.gCache=null;
            StartActivity.workFinished();
            Intent  intent = new Intent();
            try {
                // The file string is parsed as a URI and sent to MuPDFActivity as ACTION_VIEW
                // data; a failure is logged and the work state is cleared again.
                Uri     uri     = Uri.parse( file );
                intent.setClass( this, MuPDFActivity.class );
                intent.setAction( Intent.ACTION_VIEW );
                intent.setData( uri );
                startActivity( intent );
            }
            catch ( Exception e ) {
                log.error( "Exc: " + e.getMessage() + " file >" + file + "<" );
                e.printStackTrace();
                StartActivity.workFinished();
            }
        } else if  ( status < 0 ) {
            StartActivity.gCache=null;
            StartActivity.workFinished();
            log.warn("Failed to retrieve "+file+" completeness " + status);
            Toast.makeText(this, getString(R.string.notavailable), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Request code that onRequestPermissionsResult matches to recognise the phone-call permission
     * request.
     */
    private   static final int    REQ_CALL_PERMS      = 50;

    /**
     * Number that is dialled once the CALL_PHONE permission is granted.
     */
    private   String              mPhoneNumber;

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        Logger  log = new Logger( mClass, "onRequestPermissionsResult" );

        switch  ( requestCode ){
            case REQ_CALL_PERMS:
                // The call goes ahead only if the first result is a grant and a fresh CALL_PHONE
                // check also passes; an empty result array counts as a refusal.
                if  ( (grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED) ){
                    if  ( ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ) {
                        // This local variable holds the "tel:" URI built from the field of the
                        // same name.
                        String  mPhoneNumber = "tel:" + this.mPhoneNumber;
                        startActivity( new Intent( Intent.ACTION_CALL, Uri.parse( mPhoneNumber ) ) );
                    } else {
                        log.error( "Still no permission to call" );
                    }
                } else {
                    Toast.makeText( this, "The app does not have permission to make a call", Toast.LENGTH_LONG).show();
                    log.error( "Permission was not granted" );
                }
                break;
        }
    }
    /**
     * Turns a fling into a swipe: the move must be mostly horizontal and pass both thresholds.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Both thresholds are in the units MotionEvent and GestureDetector report: pixels for
         * distance and pixels per second for velocity.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Claiming the down event is needed; otherwise onTouch returns false for it and the view
         * gets none of the later events that make up a fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // For example, from x=50 to x=300 with a y drift of 20 and velocityX 800: 250 beats
            // 20, 100 and 100, and because it is positive this is a right swipe.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                return true;
            }
            return false;
        }
    }

}
