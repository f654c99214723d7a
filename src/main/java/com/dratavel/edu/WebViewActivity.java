/*
 * Opens a page inside the app, taking its address and the toolbar title from the intent's extras;
 * the toolbar's up arrow closes the screen. Colours and the title font come from shared values on
 * StartActivity.
 */
package com.dratavel.edu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

/**
 * Shows the web page of the "uri" extra under a toolbar titled with the "name" extra.
 */
public class WebViewActivity extends AppCompatActivity
{
    private static final String mClass = "WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        String uri = getIntent().getStringExtra("uri");
        new Logger(mClass, "onCreate", "uri >" + uri + "<");

        Toolbar toolbar = findViewById(R.id.wv_toolbar);
        toolbar.setTitle(getIntent().getStringExtra("name"));
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        toolbar.setBackgroundColor(StartActivity.gNavBarColour);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, since before that call the support action bar is null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pView)
            {
                finish();
            }
        });

        WebView webView = findViewById(R.id.wv_webview);
        // Setting a WebViewClient keeps any links the page follows inside this view instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(uri);
        StartActivity.workFinished();
    }
}
