/*
 * Asks the user to answer the security question stored in StartActivity.gDocQuestion, and sends
 * that answer to the server in a GET request. onCreate styles the toolbar from StartActivity's
 * shared colours and font, then shows the question. The Continue button and the menu item both
 * call reset, which checks the answer and builds headers that include a Basic Authorization value
 * from getBasicAuth. NetworkController later calls onResult, which opens DocsResetPasswordActivity
 * on success and asks for the answer again on a 401. All identity and styling values are read from
 * StartActivity's static fields and are never set here.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;
import com.dratavel.lib.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One instance serves as both the dialog cancel listener and the NetworkController result
 * listener, so reset passes `this` as the callback.
 */
public class DocsResetActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
        NetworkController.ResultListener {

    final private String mClass;

    //---------------------------------------------------------------------------------------
    // Constructor method

    public DocsResetActivity() {
        super();
        mClass = "DocsResetActivity";
    }

    //---------------------------------------------------------------------------------------
    // Overridden activity methods

    /**
     * The activity class' onCreate() method
     *
     * @param savedInstanceState - Saved instance state of activity (if app was previously suspended)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger log;

        super.onCreate(savedInstanceState);

        log = new Logger("DocsResetActivity", "onCreate");

        setContentView(R.layout.docresetview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.dr_toolbar);

        if (toolbar != null) {
            // Status bar colouring is applied from API 21. The translucent flag must be
            // cleared, and the bar-background flag set, for setStatusBarColor to take effect.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                if ( window != null ) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            //noinspection ConstantConditions
            toolbar.setTitle("Reset Question");
            // setSupportActionBar must run before getSupportActionBar, because the toolbar becomes
            // the action bar only after this call.
            setSupportActionBar(toolbar);
            if ( this.getSupportActionBar() != null ) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // noinspection NullableProblems
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocsResetActivity.this.onBackPressed();
                }
            });
        } else {
            log.error("Unable to retrieve toolbar");
        }

        // Fill in the welcome text with the security question
        TextView tv =  findViewById(R.id.dr_welcome);

        if (tv != null) {
            // The question follows two line breaks. If gDocQuestion is null, string concatenation
            // shows the text "null".
            tv.setText("To reset your password, please answer the following security question that you chose when you set your password:\n\n"+StartActivity.gDocQuestion);
        }
    }

    /**
     * This method generates the Basic Authentication string for access to restful resources
     * @return Basic Auth string
     */
    private String getBasicAuth(String loginCode, String addrPostCode) {
        String basicAuth;
        Logger log;
        String phoneId;
        int v;

        log = new Logger("DocsResetActivity", "getBasicAuth");

        // Get phone id and version code
        phoneId = Data.getString("phoneid");

        // The version code falls back to 0 when package info is missing or the lookup throws, so
        // the header can still be built.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if ( pInfo != null ) {
                v = pInfo.versionCode;
            } else {
                v = 0;
            }
        } catch(Exception e) {
            v = 0;
            log.error("INfo Exc: " + e.getMessage());
        }
        // Layout is school/login/address:phone/version. For example, school "S1", login "L2",
        // address "AB1", phone id "P9" and version 7 give "S1/L2/AB1:P9/7".
        basicAuth = StartActivity.gSchoolCode + "/" + loginCode + "/" + addrPostCode + ":" + phoneId + "/" + v;

        // Encode basic auth string into Base64
        String encoded = null;
        // NO_WRAP keeps the Base64 text on one line, as a header value needs. If encoding throws,
        // encoded stays null and the method returns the text "Basic null".
        try {
            byte[] data = basicAuth.getBytes("UTF-8");
            encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch(Exception e) {
            log.error("Encode Exc: "+e.getMessage());
        }

        return "Basic " + encoded;
    }
    /**
     * Handler for the Continue button
     * @param v - Continue button
     */
    public void onResetContinueClick(View v) {
        Logger log;

        log = new Logger("DocsResetActivity", "onResetContinueClick");
        log.info("pressed");

        // This is the same path the docreset menu item takes in onOptionsItemSelected.
        reset();
    }

    /**
     * Reads the answer and stops with a toast if it is empty. Otherwise it sends the trimmed
     * answer with the household and student ids as headers. The reply arrives asynchronously in
     * onResult with request code GET_ANSWER.
     */
    private void reset() {
        Logger log;
        String ansStr;

        log = new Logger("DocsResetActivity", "reset");

        // Get answer
        EditText et = findViewById(R.id.dr_answer);
        if ( et != null ) {
            ansStr = et.getText().toString();
        } else {
            ansStr = null;
        }
        // A missing field and a blank answer are treated alike. For example, "   " trims to length
        // 0 and is rejected, while " blue " is sent as "blue".
        if ((ansStr == null) || (ansStr.trim().length() < 1)) {
            Toast.makeText(getApplicationContext(),
                    "Please enter the answer to the reset security question",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            ansStr = ansStr.trim();
        }

        log.info("Answer entered");

        // Concatenating with an empty string turns the ids into text, so an id of 42 becomes "42".
        String houseIdStr = "" + StartActivity.gHouseholdId;
        String studIdStr = "" + StartActivity.gStudentId;


        // if we are here, there are no more decisions to be made:
        // Transmit data to the server

        // New, reset
        HashMap<String, String> headers = new HashMap<>();
        // The login and first address line from StartActivity fill the loginCode and addrPostCode
        // parts of the Basic credentials.
        headers.put("Authorization", getBasicAuth(StartActivity.gDocLogin, StartActivity.gDocAddr1));
        headers.put("answer", ansStr);
        headers.put("householdid", houseIdStr);
        headers.put("studentid", studIdStr);
        log.info("Send to server");
        // The request has no body; every value travels in the headers.
        NetworkController.getInstance().connect(this, UrlConstants.GET_ANSWER,
                Request.Method.GET, headers, null, this);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Handler for the back button
     *
     * @param v - Back button
     */
    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Logger log;
        log = new Logger("DocsResetActivity", "onBackClick");

        // Unlike onCancel, this path closes the screen without calling StartActivity.workFinished.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog tells StartActivity that work has ended before this screen closes.
        StartActivity.workFinished();
        this.finish();
    }
    /**
     * Open the password reset activity
     */
    public void passwordResetView() {
        Logger log;

        log = new Logger("DocsResetActivity", "pwdResetView");

        log.info("Called");
        Intent intent;
        intent = new Intent();
        // No finish follows, so this screen stays on the back stack and Back from the password
        // screen returns here.
        intent.setClass(this, DocsResetPasswordActivity.class);
        this.startActivity(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger log;

        log = new Logger("DocsResetActivity", "OnOptionsItemsSelected");
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.docreset) {
            log.info("reset pressed");
            reset();
            return true;
        }
        log.warn("Unhandled Menu option: "+item.getItemId());

        return super.onOptionsItemSelected(item);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        Logger log;
        String tmpStr;
        log = new Logger("DocsResetActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.docreset, menu);

        // Menu icons are tinted with the navigation text colour at alpha 204 of 255, which is
        // about 80% opaque.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);

        try {
            // substring(2) drops the alpha byte. For example, 0xFF336699 gives "ff336699", then
            // "#336699". A colour whose hex text is shorter than 8 characters, such as 0, makes
            // substring or parseColor throw; the catch logs it and the default arrow stays.
            tmpStr = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(tmpStr), PorterDuff.Mode.SRC_ATOP);
            //noinspection ConstantConditions
            this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch(Exception e){
            log.error("Exc; "+e.getMessage());
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Receives the outcome of the GET_ANSWER request. A failure shows a toast, with a dedicated
     * message for 401. A success with a JSON body opens the password reset screen. The progress
     * dialog is dismissed on every path.
     */
    public void onResult(int reqCode, boolean success, JSONObject json, VolleyError error, ProgressDialog pd) {
        Logger log;
        String debugStr;
        int status;

        log = new Logger("DocsResetActivity", "onResult");

        if ( json != null ) {
            debugStr = json.toString();
        } else {
            debugStr = null;
        }

        if ( ! success ) {
            // Report error!
            if ( error != null  && error.networkResponse != null) {
                // The status is 0 when no HTTP response exists, so such failures take the generic
                // branch.
                status = error.networkResponse.statusCode;
            } else {
                status = 0;
            }
            // An incorrect answer returns early after dismissing the dialog, so the user stays on
            // this screen to try again.
            if ( status == 401 ) {
                log.error("StatusCode "+status+" Answer incorrect");
                Toast.makeText(this,"The answer to the reset question is incorrect. Please correct and re-enter.", Toast.LENGTH_SHORT).show();
                if ( pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                return;
            } else {
                // Other failures fall through. Because success is false, the switch below is
                // skipped and only the dialog dismissal runs.
                log.error("Error for ReqCode " + reqCode + " success " + success + " json >" + debugStr + "<");
                Toast.makeText(this,"Transmission failure, please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        // A success with a null JSON body shows nothing and only dismisses the dialog.
        if ( success && json != null ) {
            switch(reqCode) {
                case UrlConstants.GET_ANSWER:
                    // The answer was accepted; continue to the password reset view
                    try {
                        // The break inside try leaves the switch. If passwordResetView throws, the
                        // catch logs it and the following break ends the case.
                        passwordResetView();
                        break;
                    } catch (Exception e) {
                        log.error("Exc "+e.getMessage());
                    }
                    break;
                default:
                    // Ignore
            }//end switch
        }
        if ( pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }//end onResult
}
