/*
 * A login screen that reads a login and a first address line and checks them with the server. It
 * builds an HTTP Basic Authorization header from the school code, the two entries, the stored
 * phone id and the app version code. NetworkController sends it as a GET_CHECK_LOGIN_ADDRESS
 * request and calls back into onResult. A successful reply stores the student id, household id and
 * question in StartActivity statics. It then opens DocsOTKActivity when the status is "OTK", and
 * DocsPasswordActivity otherwise.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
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

import java.util.HashMap;

import org.json.JSONObject;

public class DocsLoginActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, NetworkController.ResultListener {
    private final String mClass = "DocsLoginActivity";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger l = new Logger(mClass, "onCreate");

        setContentView(R.layout.doclogin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.dl_toolbar);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        if (toolbar != null) {
            // This runs from API 21, where setStatusBarColor is available.
            if (Build.VERSION.SDK_INT >= 21) {
                Window w = getWindow();
                if (w != null) {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle("Family Docs Login");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            l.error("Unable to retrieve choicetoolbar");
        }

    }

    /**
     * Produces "Basic " plus Base64 (UTF-8, no line wrapping) of
     * "school/user/password:phoneId/version". For example, school S1, user ann, address 1 High St,
     * phone id p9 and version 262 encode "S1/ann/1 High St:p9/262". The first colon splits the
     * Basic user and password halves. If the package lookup fails, version stays 0. If encoding
     * fails, the value after "Basic " is "null".
     */
    private String getBasicAuth(String user, String password) {
        Logger l = new Logger(mClass, "getBasicAuth");
        String phoneId = Data.getString("phoneid");
        String authStr;
        int version = 0;

        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info != null){
                version = info.versionCode;
            }
        } catch (Exception e) {
            l.error("INfo Exc: " + e.getMessage());
        }

        authStr = StartActivity.gSchoolCode + "/" +user + "/" + password + ":" + phoneId + "/" +version;
        l.info("authStr built");

        String authb64 = null;
        try {
            authb64 = Base64.encodeToString(authStr.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            l.error("Encode Exc: " + e.getMessage());
        }
        return "Basic " + authb64;
    }

    /**
     * Each field must hold non-whitespace text; otherwise a toast is shown and nothing is sent.
     * The second field, read into the variable password, is the address line.
     */
    public void onInitialContinueClick(View v) {

        Logger l = new Logger(mClass, "onInitialContinueClick");
        boolean ok = false;
        String login = null;
        EditText userID = (EditText) findViewById(R.id.dl_login);
        if (userID != null) {
            login = userID.getText().toString();
            if (login.trim().length() > 0)
                ok = true;
        }

        if (ok == false) {
            Toast.makeText(getApplicationContext(), "Please enter your login", Toast.LENGTH_LONG).show();
            return;
        }
        ok = false;
        String password = null;
        EditText et = (EditText) findViewById(R.id.dl_addr1);
        if (et != null) {
            password = et.getText().toString();
            if (password.trim().length() > 0)
                ok = true;
            else
                ok = false;
        }

        if (ok == false) {
            Toast.makeText(getApplicationContext(), "Please enter the first line of your address", Toast.LENGTH_LONG).show();
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Authorization", getBasicAuth(login, password));

        // The login and address are stored globally before the request, so later screens can read
        // them whatever the server answers.
        StartActivity.gDocLogin = login;
        StartActivity.gDocAddr1 = password;
        // Passing this as the ResultListener routes the reply to onResult with request code
        // GET_CHECK_LOGIN_ADDRESS.
        NetworkController.getInstance().connect(this, UrlConstants.GET_CHECK_LOGIN_ADDRESS, Request.Method.GET, params, null, this);
    }


    public void onResume() {
        super.onResume();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Runs when a dialog that has this activity as its cancel listener is cancelled: it ends
     * StartActivity's pending work, then closes this screen.
     */
    public void onCancel(DialogInterface dialog) {

        StartActivity.workFinished();
        finish();
    }

    public void docOtkView() {
        Logger l = new Logger(mClass, "docOtkView");
        l.info("Called");

        Intent intent = new Intent();
        intent.setClass(this, DocsOTKActivity.class);
        startActivity(intent);

    }

    public void docPasswordView() {
        Intent intent = new Intent();
        intent.setClass(this, DocsPasswordActivity.class);
        startActivity(intent);

    }

    /**
     * The status match ignores case, so "otk" also selects the one-time-key screen. A null or
     * other status selects the password screen. The ids and question are stored before either
     * activity starts, so the new screen can read them.
     */
    private void handleInitialLogin(String status, long student, long household, String question) {
        if ((status != null) && (status.equalsIgnoreCase("OTK") == true))
            StartActivity.gShowOTK = true;
        else
            StartActivity.gShowOTK = false;

        StartActivity.gStudentId = student;
        StartActivity.gHouseholdId = household;
        StartActivity.gDocQuestion = question;


        if (StartActivity.gShowOTK == true)
            docOtkView();
        else
            docPasswordView();
    }

    /**
     * Without a network response, statusCode stays 0 and the generic transmission-failure toast is
     * shown. Only 401 gets the not-recognised message.
     */
    public void onResult(int requestCode, boolean ok, JSONObject result, VolleyError error, ProgressDialog pd) {


        Logger l = new Logger(mClass, "onResult");
        String json = "[]";
        if (result != null)
            json = result.toString();
        int statusCode = 0;
        if (ok == true) {
            l.info("ReqCode " + requestCode + " success " + ok);
        } else {
            if ((error != null) && (error.networkResponse != null))
                statusCode = error.networkResponse.statusCode;

            l.info("StatusCode " + statusCode);
            if (statusCode == 401) {
                Toast.makeText(this, "Your login / address is not recognised", Toast.LENGTH_SHORT).show();
            } else {
                l.error("Error for ReqCode " + requestCode + " success " + ok + "< statusCode " + statusCode);
                Toast.makeText(this, "Transmission failure, please try again later", Toast.LENGTH_SHORT).show();
            }
        }

        // getString and getLong throw when a key is missing or has the wrong type. The catch logs
        // this, and no next screen opens.
        if ((ok == true) && (result != null)) {

            try {
                switch (requestCode) {
                    case UrlConstants.GET_CHECK_LOGIN_ADDRESS:
                        handleInitialLogin(result.getString("status"), result.getLong("studentid"),
                                result.getLong("householdid"), result.getString("question")
                        );
                        break;
                }
            } catch (Exception e) {
                l.error("Exc " + e.getMessage());
            }
        }
        // The progress dialog is dismissed on every path, success or failure, once the result has
        // been handled.
        if ((pd != null) && pd.isShowing()) {
            pd.dismiss();

        }
    }
}
