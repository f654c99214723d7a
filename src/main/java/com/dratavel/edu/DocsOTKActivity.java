/*
 * Collects a one-time key, a new password typed twice, and a security question with its answer. It
 * checks them on the device and sends them as request headers in a PUT to the save-password
 * endpoint through the shared NetworkController. The toolbar, status bar and up arrow take their
 * colours and font from StartActivity's static theme fields when the screen and its menu are
 * created. The continue button and the save menu item both go through savePassword. The controller
 * reports back through onResult, which opens the document view on a successful JSON reply and then
 * dismisses any progress dialog it was handed.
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
 * User Credentials
 */

public class DocsOTKActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    /**
     * Tag passed to every Logger created in this class; it is fixed once in the constructor.
     */
    private final String mClass;

    public DocsOTKActivity() {
        mClass = "DocsOTKActivity";
    }
    //-------------------------------------------------------------------------
    // get it going
    //-------------------------------------------------------------------------

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Logger logger = new Logger(mClass, "onCreate");

        // set the new layout
        setContentView(R.layout.docotkview);

        // retrieve the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.do_toolbar);
        // Without the toolbar view the screen gets no themed bar, title or up arrow; only an error
        // is logged.
        if (null != toolbar) {
            // Status bar colouring runs from API 21. The translucent flag is cleared and
            // system bar backgrounds are enabled first, because setStatusBarColor has no effect
            // without them.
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
            toolbar.setTitle("Setup password");
            // setSupportActionBar must run before getSupportActionBar, which otherwise has no
            // toolbar to return.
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
     * Builds the Authorization header value: school code, login and token joined by slashes, then
     * a colon, the stored device id, a slash and the app build number. The string is encoded as
     * UTF-8 and Base64, then prefixed with "Basic ". For example, school code S1, auth u, token t,
     * phone id p and build 42 give the plain string S1/u/t:p/42 before encoding. If the package
     * lookup throws, the build stays 0.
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
            // NO_WRAP keeps the encoded value on one line, because the default Base64 flags insert
            // line breaks that a header value cannot carry.
            authb64 = Base64.encodeToString(authStr.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception exc) {
            logger.error("Encode Exc: " + exc.getMessage());
        }
        logger.info("Login >" + auth + "< Build >" + build + "<");
        return "Basic " + authb64;
    }

    /**
     * Continue handler; it runs the same validation and send path as the save menu item in
     * onOptionsItemSelected.
     */
    public void onOtkContinueClick(View view) {
        final Logger logger = new Logger(mClass, "onOtkContinueClick");
        logger.info("pressed");
        savePassword();
    }

    /**
     * Reads the fields in a fixed order: key, password, repeat, length, match, question, answer.
     * It stops at the first problem with a long toast, so the user sees one message at a time.
     * Each value is trimmed before it is checked and sent, and a view that cannot be found counts
     * the same as an empty field.
     */
    private void savePassword() {
        final Logger logger = new Logger(mClass, "save");

        String otk = null;
        EditText otkEdit = (EditText) findViewById(R.id.do_otk);
        if (null != otkEdit) {
            otk = otkEdit.getText().toString();
        }

        if ((otk == null) ||  (otk.trim().length()< 1)) {
            Toast.makeText(getApplicationContext(), "Please enter your one-time-key", Toast.LENGTH_LONG).show();
            return;
        }
        otk = otk.trim();

        // Password
        String password = null;
        TextInputEditText pwd1Edit = (TextInputEditText) findViewById(R.id.do_pwd1);
        if (null != pwd1Edit) {
            password = pwd1Edit.getText().toString();
        }

        if ((password == null) || (password.trim().length()< 1)) {
            Toast.makeText(getApplicationContext(), "Please enter your password", Toast.LENGTH_LONG).show();
            return;
        }
        password = password.trim();

        // Password2
        String repeat = null;
        TextInputEditText pwd2Edit = (TextInputEditText) findViewById(R.id.do_pwd2);
        if (null != pwd2Edit) {
            repeat = pwd2Edit.getText().toString();
        }

        if ((repeat == null) || (repeat.trim().length()< 1)) {
            Toast.makeText(getApplicationContext(), "Please re-enter your password", Toast.LENGTH_LONG).show();
            return;
        }
        repeat = repeat.trim();

        // Length is checked on the trimmed password, so "  abcdefg  " counts as seven characters
        // and is rejected.
        if (password.length() < 8) {
            Toast.makeText(getApplicationContext(), "Passwords must have at least eight characters", Toast.LENGTH_LONG).show();
            return;
        }

        // Both entries are compared after trimming, so spaces at the ends of only one entry do not
        // cause a mismatch.
        if (!password.equals(repeat)) {
            Toast.makeText(getApplicationContext(), "Passwords do not match, please try again", Toast.LENGTH_LONG).show();
            return;
        }

        String question = null;
        EditText questionEdit = (EditText) findViewById(R.id.do_question);
        if (null != questionEdit) {
            question = questionEdit.getText().toString();
        }

        if ((question == null) || (question.trim().length()< 1)) {
            Toast.makeText(getApplicationContext(), "Please provide a security question that you will be asked if you need to reset your password", Toast.LENGTH_LONG).show();
            return;
        }
        question = question.trim();

        String answer = null;
        EditText answerEdit = (EditText) findViewById(R.id.do_answer);
        if (null != answerEdit) {
            answer = answerEdit.getText().toString();
        }

        if ((answer == null) || (answer.trim().length()< 1)) {
            Toast.makeText(getApplicationContext(), "Please provide the answer to the security question that you will be asked if you need to reset your password", Toast.LENGTH_LONG).show();
            return;
        }
        answer = answer.trim();

        // String concatenation gives the text form of the household id for the header.
        String householdId = "" + StartActivity.gHouseholdId;

        // --- SEND TO SERVER ---
        HashMap<String, String> headers = new HashMap<>();
        // All credentials travel as headers; the body argument passed to connect below is null.
        headers.put("Authorization", getBasicAuth(StartActivity.gDocLogin, StartActivity.gDocAddr1));
        headers.put("otk", otk);
        headers.put("password", password);
        headers.put("question", question);
        headers.put("answer", answer);
        headers.put("householdid", householdId);

        logger.info("Send to server");
        // This activity is passed both as the context and as the ResultListener, so the reply is
        // delivered to onResult.
        NetworkController.getInstance().connect(this, UrlConstants.PUT_SAVE_PASSWORD, Request.Method.PUT, headers, null, this);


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
     * Starts a new instance of this same activity with an explicit intent.
     */
    public void docOtkView() {
        Logger logger = new Logger(mClass, "docOtkView");
        logger.info("Called");

        Intent intent = new Intent();
        intent.setClass(this, DocsOTKActivity.class);
        startActivity(intent);
    }

    //-------------------------------------------------------------------------
    // menu selection
    //-------------------------------------------------------------------------

    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");

        // Only the save item is handled here; any other id is logged as unhandled and passed to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.savepassword:
                logger.info("Save password pressed");
                savePassword();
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

        getMenuInflater().inflate(R.menu.save, menu);

        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)  // 80%
                .apply(this);

        // Tint a fresh up arrow with the toolbar text colour and set it on the action bar
        try {
            final int ncolour = StartActivity.gNavBarTextColour;
            // Drops the two alpha hex digits so Color.parseColor gets an RRGGBB string, which it
            // treats as fully opaque. For example, 0xFF3366CC becomes "ff3366cc" and then
            // "#3366cc". Any exception in this block, including from the drawable lookup or the
            // action bar, is caught and logged, and the default arrow stays.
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
                logger.error("StatusCode " + error.networkResponse.statusCode + " OTK code incorrect");
                Toast.makeText(this, "The One-Time-Key is incorrect. Please re-enter.", Toast.LENGTH_SHORT).show();
                if (null != progress) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // With a dialog present, the 401 path returns here after dismissing it. With
                    // none, it falls through to the checks below, which do nothing further on
                    // failure.
                    return;
                }
            } else {
                logger.error("Error for ReqCode " + requestCode + " success " + success + " json >" + serverResponse + "<");
                Toast.makeText(this, "Transmission failure, please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        // Any successful reply with a JSON body opens the document view; the request code is not
        // checked because this screen issues only the save-password request. This screen is not
        // finished, so Back from the document view returns here.
        if (success && null != json_response) {
            try {
                docsView();

            } catch (Exception exc) {
                logger.error("Exc " + exc.getMessage());
            }
        }

        // The dialog is dismissed last, after any navigation, on both success and generic failure.
        if (null != progress) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }
    /**
     * Opens DocsViewActivity with an explicit intent on top of this screen.
     */
    public void docsView() {
        Logger logger = new Logger(mClass, "docsView");
        logger.info("Called");

        Intent intent = new Intent();
        intent.setClass(this, DocsViewActivity.class);
        startActivity(intent);
    }

}
