/*
 * Collects a new password with its confirmation, plus a new security question and answer, checks
 * them locally, and sends them in a PUT request carrying a Basic Authorization header from
 * getBasicAuth. The Continue button and the save menu item both use savePassword, which stops with
 * a toast at the first check that fails. NetworkController delivers the outcome to onResult.
 * onResult opens DocsViewActivity on success, shows a re-entry message on a 401, and shows a
 * generic failure toast otherwise. Styling and identity values are read from StartActivity's
 * static fields.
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
import android.support.design.widget.TextInputEditText;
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
 * listener, so savePassword passes `this` as the callback.
 */
public class DocsResetPasswordActivity extends AppCompatActivity implements DialogInterface.OnCancelListener,
        NetworkController.ResultListener {

    final private String mClass;

    //---------------------------------------------------------------------------------------
    // Constructor method

    public DocsResetPasswordActivity() {
        super();
        mClass = "DocsResetPwdActivity";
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

        log = new Logger("DocsResetPwdActivity", "onCreate");

        setContentView(R.layout.docresetpasswordview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.drp_toolbar);

        if (toolbar != null) {
            // Status bar colouring is applied from API 21. The translucent flag must be
            // cleared for setStatusBarColor to take effect.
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
            toolbar.setTitle("Reset password");
            // The toolbar must become the action bar here before getSupportActionBar can return it
            // for the up-button settings.
            setSupportActionBar(toolbar);
            if ( this.getSupportActionBar() != null ) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            // noinspection NullableProblems
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The navigation arrow reuses onBackPressed, which only finishes this
                    // activity.
                    DocsResetPasswordActivity.this.onBackPressed();
                }
            });
        } else {
            log.error("Unable to retrieve toolbar");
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

        log = new Logger("DocsResetPwdActivity", "getBasicAuth");

        // Get phone id and version code
        phoneId = Data.getString("phoneid");

        // If package info is missing or the lookup throws, the version code defaults to 0 instead
        // of stopping the request.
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
        // For example, school "S1", login "L2", address "AB1", phone id "P9" and version 7 produce
        // "S1/L2/AB1:P9/7" before encoding.
        basicAuth = StartActivity.gSchoolCode + "/" + loginCode + "/" + addrPostCode + ":" + phoneId + "/" + v;

        // Encode basic auth string into Base64
        String encoded = null;
        // NO_WRAP keeps the encoded credentials on one header line. If encoding throws, encoded
        // stays null and the result reads "Basic null".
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
    public void onOtkContinueClick(View v) {
        Logger log;

        log = new Logger("DocsResetPwdActivity", "onOtkContinueClick");
        log.info("pressed");

        // The savepassword menu item in onOptionsItemSelected reaches the same method.
        savePassword();
    }

    /**
     * Checks run in a fixed order: first password, second password, minimum length, match,
     * question, answer. Only the toast for the first check that fails appears, and nothing is sent
     * unless all of them pass.
     */
    private void savePassword() {
        Logger log;
        String pwd1Str;
        String pwd2Str;
        String qStr;
        String ansStr;

        log = new Logger("DocsResetPwdActivity", "save");

        // Get the first password field
        TextInputEditText et = findViewById(R.id.drp_pwd1);
        if ( et != null ) {
            pwd1Str = et.getText().toString();
        } else {
            pwd1Str = null;
        }
        // A missing field and a whitespace-only entry are both rejected; later checks and the
        // request use the trimmed text.
        if ((pwd1Str == null) || (pwd1Str.trim().length() < 1)) {
            Toast.makeText(getApplicationContext(),
                    "Please enter your password",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            pwd1Str = pwd1Str.trim();
        }

        // 2nd password
        et = findViewById(R.id.drp_pwd2);
        if ( et != null ) {
            pwd2Str = et.getText().toString();
        } else {
            pwd2Str = null;
        }
        if ((pwd2Str == null) || (pwd2Str.trim().length() < 1)) {
            Toast.makeText(getApplicationContext(),
                    "Please re-enter your password",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            pwd2Str = pwd2Str.trim();
        }

        // Length is counted after trimming, so "  abc12345  " passes with 8 characters and
        // "abc1234" fails with 7. Only the first entry is measured, because the match check below
        // forces the second entry to be identical.
        if ( pwd1Str.length() < 8) {
            Toast.makeText(getApplicationContext(),
                    "Passwords must have at least eight characters",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The comparison uses the trimmed values, so " secret12" and "secret12 " count as a match.
        if ( ! pwd1Str.equals(pwd2Str)) {
            Toast.makeText(getApplicationContext(),
                    "Passwords do not match, please try again",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get question
        EditText et2 = findViewById(R.id.drp_question);
        if ( et2 != null ) {
            qStr = et2.getText().toString();
        } else {
            qStr = null;
        }
        // The new question is required. The reset screen later shows it and asks for its answer.
        if ((qStr == null) || (qStr.trim().length() < 1)) {
            Toast.makeText(getApplicationContext(),
                    "Please provide a security question that you will be asked if you need to reset your password",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            qStr = qStr.trim();
        }

        // Get answer
        et2 = findViewById(R.id.drp_answer);
        if ( et2 != null ) {
            ansStr = et2.getText().toString();
        } else {
            ansStr = null;
        }
        if ((ansStr == null) || (ansStr.trim().length() < 1)) {
            Toast.makeText(getApplicationContext(),
                    "Please provide the answer to the security question that you will be asked if you need to reset your password",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            ansStr = ansStr.trim();
        }

        // Only the household id is sent here. The question screen sends a student id as well.
        String houseIdStr = "" + StartActivity.gHouseholdId;

        // if we are here, there are no more decisions to be made:
        // Transmit data to the server

        // New, reset
        HashMap<String, String> headers = new HashMap<>();
        // Credentials come from the same StartActivity login and first address line that the
        // question screen uses.
        headers.put("Authorization", getBasicAuth(StartActivity.gDocLogin, StartActivity.gDocAddr1));
        headers.put("otk", "");
        headers.put("password", pwd1Str);
        headers.put("question", qStr);
        headers.put("answer", ansStr);
        headers.put("householdid", houseIdStr);
        log.info("Send to server");
        // The PUT has no body, so the password, question and answer all travel as headers. The
        // reply reaches onResult with request code PUT_SAVE_PASSWORD.
        NetworkController.getInstance().connect(this, UrlConstants.PUT_SAVE_PASSWORD,
                Request.Method.PUT, headers, null, this);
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
        log = new Logger("DocsResetPwdActivity", "onBackClick");

        // Finishing returns to whatever activity lies below on the back stack.
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Signals StartActivity that work has ended before the activity closes.
        StartActivity.workFinished();
        this.finish();
    }
    /**
     * Open a new password reset activity
     */
    public void docOtkView() {
        Logger log;

        log = new Logger("DocsResetPwdActivity", "docOtkView");

        log.info("Called");
        Intent intent;
        intent = new Intent();
        // Starts another instance of this same activity class on top of the current one.
        intent.setClass(this, DocsResetPasswordActivity.class);
        this.startActivity(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger log;

        log = new Logger("DocsResetPwdActivity", "OnOptionsItemsSelected");
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.savepassword) {
            log.info("Save password pressed");
            savePassword();
            return true;
        }
        log.warn("Unhandled Menu option: "+item.getItemId());

        return super.onOptionsItemSelected(item);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        Logger log;
        String tmpStr;
        log = new Logger("DocsResetPwdActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.save, menu);

        // Icons take the navigation text colour at alpha 204 of 255, about 80% opaque.
        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour).setMenuItemIconAlpha(204).apply(this);


        try {
            // Dropping the first two hex digits removes alpha. For example, 0xFFFFFFFF becomes
            // "#ffffff". Hex text shorter than 8 characters makes substring or parseColor throw;
            // the catch logs it and leaves the arrow untinted.
            tmpStr = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(tmpStr), PorterDuff.Mode.SRC_ATOP);
            //noinspection ConstantConditions
            this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch(Exception e){
            log.error("Exc; "+e.getMessage());
        }

        return true;
    }

    /**
     * Handles the save reply. A 401 returns early with its own toast, other failures show a
     * generic toast, and a success with a JSON body opens the documents screen. The progress
     * dialog is dismissed on every path.
     */
    public void onResult(int reqCode, boolean success, JSONObject json, VolleyError error,
                         ProgressDialog pd) {
        Logger log;
        String debugStr;
        int status;

        log = new Logger("DocsResetPwdActivity", "onResult");

        if ( json != null ) {
            debugStr = json.toString();
        } else {
            debugStr = null;
        }

        if ( ! success ) {
            // Report error!
            if ( error != null  && error.networkResponse != null) {
                // When no HTTP response exists, the status is 0 and the generic failure branch
                // runs.
                status = error.networkResponse.statusCode;
            } else {
                status = 0;
            }
            // On a 401 the dialog is dismissed and the method returns, leaving the entered values
            // in place for another try.
            if ( status == 401 ) {
                log.error("OTK code incorrect");
                Toast.makeText(this,"The One-Time-Key is incorrect. Please re-enter.", Toast.LENGTH_SHORT).show();
                if ( pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                return;
            } else {
                // Non-401 failures fall through. Because success is false, only the dialog
                // dismissal below runs.
                log.error("Error for ReqCode " + reqCode + " success " + success + " json >" + debugStr + "<");
                Toast.makeText(this,"Transmission failure, please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        // Unlike the question screen, there is no switch on reqCode here: any successful reply
        // with a non-null body opens the documents view.
        if ( success && json != null ) {
            // The new password was accepted; continue to the documents view
            try {
                docsView();
            } catch (Exception e) {
                log.error("Exc "+e.getMessage());
            }
        }
        if ( pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }//end onResult

    /**
     * Open the documents activity
     */
    public void docsView() {
        Logger log;

        log = new Logger("DocsResetPwdActivity", "docsView");

        log.info("Called");
        Intent intent;
        intent = new Intent();
        // No finish or intent flags are used, so this screen and the earlier reset screen stay on
        // the back stack beneath DocsViewActivity.
        intent.setClass(this, DocsViewActivity.class);
        this.startActivity(intent);
    }

}
