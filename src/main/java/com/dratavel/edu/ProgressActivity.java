package com.dratavel.edu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

/**
 * Shows the progress of a download. It registers itself as Dratavel.gProgressActivity, which
 * MoCache updates with every download event, and closes at the end or on a failure, or at once
 * when the file arrived before it opened.
 */
public class ProgressActivity extends AppCompatActivity implements UpdatableActivity
{
    private static final String mClass = "ProgressActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);
        // The requester releases StartActivity.gCache once the file is ready or has failed
        if (StartActivity.gCache == null)
            finish();
        else
            Dratavel.gProgressActivity = this;
    }

    // Called from the download's thread
    @Override
    public void updateActivity(final int pProgress, final String pRef)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (pProgress < 0 || pProgress > 99)
                {
                    new Logger(mClass, "updateActivity", pProgress + " >" + pRef + "<");
                    finish();
                }
                else
                {
                    ((ProgressBar) findViewById(R.id.progress_bar)).setProgress(pProgress);
                    ((TextView) findViewById(R.id.progress_text)).setText(pProgress + "%");
                }
            }
        });
    }
}
