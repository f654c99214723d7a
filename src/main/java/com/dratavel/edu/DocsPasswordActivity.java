/*
 * Asks for an existing password and sends it as headers, with the household and student ids, on a
 * GET to the password endpoint through the shared NetworkController. The request is authorised by
 * a Basic header built the same way as on the setup screen. The continue button and the login menu
 * item both lead to login, which checks the field locally first. The reply comes back in onResult.
 * A 401 keeps the user here with a retry message, other failures show a generic toast, and a
 * successful JSON reply for GET_PASSWORD opens the document view. The reset button opens
 * DocsResetActivity instead.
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
 * User Credentials
 */

public class DocsPasswordActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    /**
     * Tag passed to every Logger in this class; it is a shortened form, not the class name.
     */
    private final String mClass;

    public DocsPasswordActivity() {
        mClass = "DocsPwdActivity";
    }
    //-------------------------------------------------------------------------
    // get it going
    //-------------------------------------------------------------------------

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Logger logger = new Logger(mClass, "onCreate");

        // set the new layout

        setContentView(R.layout.docpasswordview);

        // retrieve the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.dp_toolbar);
        // Without the toolbar view the screen gets no themed bar, title or up arrow; only an error
        // is logged.
        if (null != toolbar) {
            // Same status bar rule as the setup screen. It runs from API 21, and the
            // translucent flag is cleared and bar backgrounds are enabled so setStatusBarColor
            // takes effect.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                if (null != window) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }

            // using the school colour theme and Lato font apply to the toolbar
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle("Enter password");
            // setSupportActionBar must come first, or getSupportActionBar has no toolbar to
            // return.
            setSupportActionBar(toolbar);
            if (null != getSupportActionBar()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // when the user clicks the up arrow do an onBackPressed() equivilent
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            logger.error("Unable to retrieve toolbar");
        }
    }

    /**
     * Header value is school code/login/token:device id/build, encoded as UTF-8, Base64 without
     * line wrapping, and prefixed with "Basic ". For example, S1, u, t, p and build 42 give
     * S1/u/t:p/42 before encoding. A failed package lookup leaves the build at 0.
     */
    private String getBasicAuth(String auth, String token) {
        Logger logger = new Logger(mClass, "getBasicAuth");
        String authb64 = null;
        String phoneid = Data.getString("phoneid");

        int build = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (null != pinfo) {
                build = pinfo.versionCode;
            }
        } catch (Exception exc) {
            logger.error("INfo Exc: " + exc.getMessage());
        }

        String authStr = StartActivity.gSchoolCode + "/" + auth + "/" + token + ":" + phoneid + "/" + build;
        try {
            authb64 = Base64.encodeToString(authStr.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception exc) {
            logger.error("Encode Exc: " + exc.getMessage());
        }
        return "Basic " + authb64;
    }

    public void onPasswordContinueClick(View view) {
        final Logger logger = new Logger(mClass, "onPwdContinueClick");
        logger.info("pressed");
        login();
    }

    /**
     * The reset button navigates straight to the reset screen without reading or validating any
     * field.
     */
    public void onPasswordResetClick(View view) {
        final Logger logger = new Logger(mClass, "onPasswordResetClick");
        logger.info("pressed");
        resetView();
    }

    /**
     * Only checks that a password is present and has at least eight characters after trimming, so
     * "  1234567 " fails with the length message. Whether the password is correct is left to the
     * server's reply.
     */
    private void login() {
        final Logger logger = new Logger(mClass, "login");

        String password = null;
        TextInputEditText pwdEdit = (TextInputEditText) findViewById(R.id.dp_pwd1);
        if (null != pwdEdit) {
            password = pwdEdit.getText().toString();
        }

        if ((password == null) ||  (password.trim().length()< 1)) {
            Toast.makeText(getApplicationContext(), "Please enter your password", Toast.LENGTH_LONG).show();
            return;
        }
        password = password.trim();

        if (password.length() < 8) {
            Toast.makeText(getApplicationContext(), "Passwords must have at least eight characters", Toast.LENGTH_LONG).show();
            return;
        }


        // String concatenation gives the text form of each id for the headers.
        String householdId = "" + StartActivity.gHouseholdId;
        String studentId = "" + StartActivity.gStudentId;

        // --- SEND TO SERVER ---
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", getBasicAuth(StartActivity.gDocLogin, StartActivity.gDocAddr1));
        headers.put("password", password);
        headers.put("householdid", householdId);
        headers.put("studentid", studentId);

        logger.info("Send to server");
        // GET_PASSWORD is the request code that onResult checks before it opens the document
        // view.
        NetworkController.getInstance().connect(this, UrlConstants.GET_PASSWORD, Request.Method.GET, headers, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the user presses the back button
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        new Logger(mClass, "onBackClick");
        finish();
    }

    /**
     * wait dialog callback
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the wait dialog tells StartActivity the work has finished and then closes
        // this screen.
        StartActivity.workFinished();
        finish();
    }

    /**
     * Opens DocsViewActivity on top of this screen, which stays on the back stack.
     */
    public void docsView() {
        Logger logger = new Logger(mClass, "docsView");
        logger.info("Called");

        Intent intent = new Intent();
        intent.setClass(this, DocsViewActivity.class);
        startActivity(intent);
    }
    /**
     * Opens DocsResetActivity on top of this screen, so Back returns here.
     */
    public void resetView() {
        Logger logger = new Logger(mClass, "resetView");
        logger.info("Called");

        Intent intent = new Intent();
        intent.setClass(this, DocsResetActivity.class);
        startActivity(intent);
    }
    //-------------------------------------------------------------------------
    // menu selection
    //-------------------------------------------------------------------------

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");

        // Only the login item is handled; other ids are logged as unhandled and handed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.doclogin:
                logger.info("login pressed");
                login();
                return true;
        }

        logger.warn("Unhandled Menu option: " + item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set the icon colours for the menu
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.doclogin, menu);


        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)  // 80%
                .apply(this);

        // Tint a fresh up arrow with the toolbar text colour and set it on the action bar
        try {
            final int ncolour = StartActivity.gNavBarTextColour;
            // Drops the two alpha hex digits so parseColor reads an opaque RRGGBB colour. For
            // example, 0xFF3366CC gives "#3366cc". Any exception from this block is caught and
            // logged, and the default arrow stays.
            final String scolour = "#" + Integer.toHexString(ncolour).substring(2);

            Drawable dwView = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            dwView.setColorFilter(Color.parseColor(scolour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(dwView);
        } catch (Exception exc) {
            logger.error("Exc; " + exc.getMessage());
        }

        return true;
    }

    @Override
    public void onResult(int requestCode, boolean success, JSONObject json_response, VolleyError error, ProgressDialog progress) {
        final Logger logger = new Logger(mClass, "onResult");
        logger.info("-----------------------------------------");

        String serverResponse = null;
        if(null != json_response) {
            serverResponse = json_response.toString();
        }

        if (success) {
            logger.info("ReqCode " + requestCode + " success " + success + " json >" + serverResponse + "<");
        } else {
            int scode = 0;
            if ((null != error) && (null != error.networkResponse)) {
                scode = error.networkResponse.statusCode;
            }
            if (scode == 401) {
                logger.error("StatusCode " + error.networkResponse.statusCode + " Password incorrect");
                Toast.makeText(this, "The password is incorrect. Please re-enter.", Toast.LENGTH_SHORT).show();
                if (null != progress) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // The 401 path returns here only when a dialog was passed. Without one it
                    // falls through, and the checks below do nothing more on failure.
                    return;
                }
            } else {
                logger.error("Error for ReqCode " + requestCode + " success " + success + " json >" + serverResponse + "< ");
                Toast.makeText(this, "Transmission failure, please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        // Opening the document view needs the success flag, a JSON body and request code
        // GET_PASSWORD. Any other successful reply only dismisses the progress dialog.
        if (success && null != json_response) {
            try {
                if (requestCode == UrlConstants.GET_PASSWORD) {
                    docsView();
                }

            } catch (Exception exc) {
                logger.error("Exc " + exc.getMessage());
            }
        }

        // The dialog is dismissed after any navigation, on both success and generic failure.
        if (null != progress) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }


}
