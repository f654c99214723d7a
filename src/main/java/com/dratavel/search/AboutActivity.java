/*
 * An About screen that fills its title, HTML body, phone and email from StartActivity globals.
 * These must be set before the screen opens. The contact action stores a shared choices list and
 * opens ChoicesActivity. Resuming or cancelling calls StartActivity.workFinished to end any busy
 * state left by the previous screen, and a cancel also closes this one.
 */
package com.dratavel.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.edu.ChoicesActivity;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.diag.Logger;

public class AboutActivity extends AppCompatActivity implements DialogInterface.OnCancelListener{
	
	private final static String 	mClass 						    = "About2Activity";
	
	public static  String 			KEY_METRICS_ENABLED = "KEYMETRICSENABLED";  
	public static  String 			KEY_SEND_CONTACTS_STAT = "sendcontacts";
	public static  String 			KEY_EMAIL_CONTACT_STAT = "emailcontacts";
	public static  String 			METRICS_ENABLED = "metrics_enabled"; 
	public static  String 			METRICS_DISABLED = "metrics_disabled"; 
	
	private static final int 		MENU_ITEM_BACK = Menu.FIRST;
	private static final int 		MENU_ITEM_SEARCH = Menu.FIRST + 1;
	private static final int 		MENU_ITEM_COUNTRIES = Menu.FIRST + 2;
	private RequestData				mRequestData = null;
	private int                     mBackPressedCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger logger = new Logger(mClass, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		
		Toolbar titlebar = (Toolbar) findViewById(R.id.titlebar);
		titlebar.setTitle(StartActivity.gAboutUsTitle);
        setSupportActionBar(titlebar);
        
        // The toolbar arrow is routed to onBackPressed by the listener set below.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        
        titlebar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


		WebView aboutuswebview = (WebView) findViewById(R.id.lbl_about);
		
		if (aboutuswebview != null)
			aboutuswebview.loadDataWithBaseURL(null, "<html>"+ "<font size=4>" + StartActivity.gAboutUsText + "</font></html>", "text/html", "UTF-8", null);
		
		TextView Phoneno = (TextView) findViewById(R.id.lbl_phone_detail);
		
		if (Phoneno != null) {
			Phoneno.setText(StartActivity.gAppContactPhoneNo);
		}
		
		TextView Email = (TextView) findViewById(R.id.lbl_email_detail);
		
		if (Email != null) {
			Email.setText(StartActivity.gAppContactEmail);
		}
	}
	
    /**
     * It is public and takes one View, the form used by a layout onClick handler. The shared list
     * is set before the intent is sent, and the screen title travels as the "title" extra.
     */
    public void onContactSecretariat(View arg0) {
    	Logger logger = new Logger(mClass, "onContactSecretariat");
		logger.info("called");
				
		StartActivity.gCurrentChoicesList = StartActivity.gModel8;
		Intent	choicesIntent = new Intent();
		choicesIntent.putExtra("title", "Contact Secretariat");
		choicesIntent.setClass(this, ChoicesActivity.class);
		startActivity(choicesIntent);
	}
    public void onBackClick(View v) {
		Logger logger = new Logger(mClass, "onBackClick");
        logger.info("mBackPressedCount " + mBackPressedCount);
        
		finish();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// The back count is restarted each time the screen returns to the foreground.
		mBackPressedCount = 0;
		StartActivity.workFinished();
	}
	
	@Override
    public void onCancel(DialogInterface dialog) {
		Logger logger = new Logger(mClass, "onCancel");
		logger.error("Cancel called");
		// Ends the busy state before closing, so the spinner does not outlive the screen.
		StartActivity.workFinished();
		finish();
	}

}
