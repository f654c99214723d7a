/*
 * Activity that shows one note as HTML in a scrollable web view under a toolbar themed with
 * colours and a font held statically in StartActivity. The launching intent supplies the note body
 * in the "uri" extra and the toolbar title in "name". Back presses, the toolbar navigation button
 * and dialog cancellation all finish the activity, and resuming or cancelling also calls
 * StartActivity.workFinished.
 */
package com.dratavel.edu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import org.apache.commons.lang3.StringEscapeUtils;

public class NoteviewActivity extends AppCompatActivity implements android.content.DialogInterface.OnCancelListener {

    static private final String mClass = "NVA";
    private static final int REQ_CALL_PERMS = 50;

    String mTitle;
    private static int mRowBackground;
    private static int mBackground;

    /**
     * Launches ProgressActivity with a view action as a separate screen.
     */
    public void showProgress(String from)
    {
        final Logger logger = new Logger(mClass, "showProgress");
        Intent intent = new Intent();
        intent.setClass(this, ProgressActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Logger logger = new Logger(mClass, "onCreateOptionsMenu");
        // Tints menu icons with the nav bar text colour at alpha 204 of 255, about 80% opacity.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);
        try {
            // Drops the alpha byte from the ARGB hex string to get a #RRGGBB value. Example:
            // 0xFF336699 becomes ff336699, then #336699.
            String s = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable menuIcon = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            menuIcon.setColorFilter(Color.parseColor(s), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(menuIcon);
        }
        catch (Exception e)
        {
            // Any failure here, such as a missing action bar, is only logged, and returning true
            // still shows the menu.
            logger.error("Exc; " + e.getMessage());
        }
        return true;
    }

    /**
     * Parses HTML into styled text, using the legacy mode flag on API 24 (N) and later and the
     * one-argument form before that. The input is logged in full.
     */
    public static Spanned toHtml(String html) {
        final Logger logger = new Logger(mClass, "toHtml");
        logger.info(">" + html + "<");
        Spanned result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        final Logger logger = new Logger(mClass, "onCr");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.noteview);

        // Static fields, so these values are shared by every instance of this activity.
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = 0;

        // gDefaultBgColour may be null, in which case the menu screen background colour is used.
        int defaultBackgroundColour = StartActivity.gDefaultBgColour != null?StartActivity.gDefaultBgColour:StartActivity.gMenuScreenBGColour;
        RelativeLayout layout = findViewById(R.id.webview_details);
        if (layout != null)
        {
            layout.setBackgroundColor(defaultBackgroundColour);
        }

        ScrollableWebView nv_widget = findViewById(R.id.nv_text);

        Intent launch = getIntent();
        String note = launch.getStringExtra("uri");
        String title = launch.getStringExtra("name");

        // Entity-encoded markup such as &lt;b&gt; is unescaped first, so the web view renders it
        // as tags.
        String html = StringEscapeUtils.unescapeHtml4(note);
        nv_widget.setVerticalScrollBarEnabled(true);
        nv_widget.getSettings().setBuiltInZoomControls(true);
        nv_widget.getSettings().setDisplayZoomControls(false);
        // With a null base URL the page is loaded as UTF-8 HTML. Zoom works by gesture, with the
        // on-screen zoom buttons hidden.
        nv_widget.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

        Toolbar toolbar = findViewById(R.id.nv_toolbar);
        if (toolbar != null)
        {
            // From API 21 the status bar takes the nav bar colour.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                if (window != null) {
                    // Clearing translucent status and enabling system bar backgrounds are both
                    // needed for setStatusBarColor to take effect.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }

            StartActivity.applyFontForToolbarTitle (toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle(title);
            StartActivity.applyFontForToolbarTitle (toolbar, StartActivity.gLato);

            // The toolbar becomes the action bar only after it is styled. The up arrow it shows is
            // replaced with the tinted icon in onCreateOptionsMenu.
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The navigation (up) button behaves exactly like the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        else
        {
            // Without the toolbar no action bar is installed, so the up button and title are
            // absent.
            logger.error("Unable to retrieve notetoolbar");
        }
    }

    @Override
    public void onBackPressed()
    {
        final Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("finish activity");
        // The back key, the toolbar navigation button and onBackClick all end here.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        StartActivity.workFinished();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        final Logger logger = new Logger(mClass, "onCancel");
        // Signals StartActivity before finishing, in the same way onResume does.
        StartActivity.workFinished();
        finish();
    }

    /**
     * Public with a single View argument, so a layout can bind it as a click handler.
     */
    public void onBackClick(View v)
    {
        onBackPressed();
    }


    public void onMenuClick(View v)
    {
        final Logger logger = new Logger(mClass, "onMenuClick");
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        final Logger logger = new Logger(mClass, "onTrimMemory");

        try {
            Runtime info = Runtime.getRuntime();
            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
