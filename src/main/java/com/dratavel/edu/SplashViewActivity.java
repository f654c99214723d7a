/*
 * Shows a coloured splash layout for half a second, then picks the first real screen and closes
 * itself. chooseFirstScreen loads the profile settings on StartActivity before reading its
 * globals. With no user types, it either requests T2 categories or opens the profile screen.
 * Otherwise it compares the configured profile reset date with the last reset date stored in Data
 * to choose between the menu and the profile screen.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashViewActivity extends Activity
{
    // ----------------------------------------------------- Constants ------------------------------------------------------
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 500;
    private static final String        mClass = "SplashViewActivity";

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        new Logger(mClass,"onCreate");
        super.onCreate(savedInstanceState);
        // Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splashview);
        RelativeLayout layout = findViewById(R.id.splashview);

        if (layout != null)
        {
            layout.setBackgroundColor(StartActivity.gLoadingScreenBackgroundColour);
        }

        // Once the timeout expires, move on to the first screen
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                chooseFirstScreen();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                // close this activity
                finish();
            }

        }, SPLASH_TIME_OUT);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    Date parseDate(String pDate)
    {
        Logger             logger;
        SimpleDateFormat   dateFormat;
        Date               parsed;

        logger     = new Logger(mClass,"parseDate");
        // Expects day-month-year with dashes and returns null on any parse failure, which callers
        // treat as no date. SimpleDateFormat is lenient by default, so out-of-range parts roll
        // over rather than failing.
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        try
        {
            parsed = dateFormat.parse(pDate);
        }
        catch (Exception pexc)
        {
            logger.error("Failed to parse date >" + pDate + "< Exc: " + pexc.getMessage());
            parsed = null;
        }

        return (parsed);
    }   // parseDate

    //-------------------------------------------------------------------------------------------------------------------------
    private void chooseFirstScreen()
    {
        Logger    logger;
        Intent    intent;

        logger = new Logger(mClass, "chooseFirstScreen");
        // Runs before any of the StartActivity globals below are read.
        StartActivity.loadProfileSettings();

        if (StartActivity.gUserTypes == 0)
        {
            if (StartActivity.gUseT2Categories)
            {
                logger.info("No registration, Request T2 Categories");
                StartActivity.requestT2Categories("Profile");
            }
            else
            {
                logger.info("Show Profile Screen");
                intent = new Intent();
                intent.setClass(this, ProfileViewActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                // ProfileViewActivity in the task; the other branches start their screens without
                // flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        else
        {
            // When a reset date is set, a stored last reset on or after it goes straight to the
            // menu. Otherwise the profile screen opens once the reset date has passed. A date
            // that is not in day-month-year form counts as not set.
            if ((StartActivity.gProfileResetDate != null) && (StartActivity.gProfileResetDate.trim().length() > 0))
            {
                Date profileDate = parseDate(StartActivity.gProfileResetDate);
                String resetDate = Data.getString("LastProfileResetDate");

                if ((resetDate != null) && (resetDate.trim().length() > 0))
                {
                    Date lastResetDate = parseDate(resetDate.trim());

                    // A last reset on the same day as the reset date also counts, through equals,
                    // since both parse to midnight of their day.
                    if ((lastResetDate != null) && (profileDate != null) && (lastResetDate.after(profileDate) || lastResetDate.equals(profileDate)))
                    {
                        startActivity(new Intent(this, MenuViewActivity.class));
                        return;
                    }
                }

                Date currentDate = new Date();

                // A parsed date is midnight at the start of that day, so on the reset day itself
                // the current time is already after it, and the profile screen opens with the
                // reset title and user types.
                if ((profileDate != null) && currentDate.after(profileDate))
                {
                    intent = new Intent();
                    intent.setClass(this, ProfileViewActivity.class);
                    intent.putExtra("title", StartActivity.gProfileResetMessage);
                    intent.putExtra("usertypes", StartActivity.gProfileResetUserTypes);
                    startActivity(intent);
                }
                else
                {
                    startActivity(new Intent(this, MenuViewActivity.class));
                }
            }
            else
            {
                startActivity(new Intent(this, MenuViewActivity.class));
            }
        }

    }   // chooseFirstScreen
}
