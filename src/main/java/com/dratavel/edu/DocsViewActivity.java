/*
 * Shows the list of family documents held in StartActivity.gDocs and opens a chosen one in the
 * MuPDF viewer. onCreate fills the toolbar, the document count and the disclaimer, then binds
 * EfficientAdapter, which reads the same static list for its row count and row text. A tap opens
 * the document straight from MoCache when its path is cached. Otherwise getDoc requests it with an
 * authorization value built by getBasicAuth, and onResult reads the returned file name and hands
 * it to showDoc. Back navigation starts the menu screen instead of finishing.
 */
package com.dratavel.edu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.restapi.Doc;
import com.dratavel.lib.restapi.NetworkController;
import com.dratavel.lib.restapi.UrlConstants;

import java.util.HashMap;

import org.json.JSONObject;

public class DocsViewActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Callback,
        DialogInterface.OnCancelListener, NetworkController.ResultListener {

    private static final String mClass = "DocsViewActivity";
    /**
     * Static so the static nested EfficientAdapter can read the row colours; both are assigned in
     * onCreate before the adapter is set.
     */
    private static int mBackground;
    private static int mRowBackground;

    /**
     * Shared cache instance, fetched at construction so onItemClick and showDoc can use it.
     */
    MoCache mCache;

    public DocsViewActivity() {
        mCache = MoCache.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger log = new Logger(mClass, "onCreate");
        log.info("called");
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = Color.TRANSPARENT;
        setContentView(R.layout.docs);
        Toolbar toolbar = findViewById(R.id.docstoolbar);
        toolbar.setTitle("Family Docs");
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
        // Without the document list there is nothing to show, so the layout stays up with no
        // adapter or click handler.
        if (StartActivity.gDocs == null) {
            log.error("Null Intent Context");
            return;
        }
        log.info("No of Docs " + StartActivity.gDocs.size());
        ListView lv = findViewById(R.id.docs_lv_results);
        if (lv == null) {
            log.error("lv is null");
            return;
        }
        int noOfDocs = StartActivity.gDocs != null ? StartActivity.gDocs.size() : 0;
        TextView numberOfDocs = findViewById(R.id.docs_numberof);
        if (numberOfDocs != null) {
            String sDocs = noOfDocs + " documents are available at this time:";
            numberOfDocs.setText(sDocs);
        }
        TextView disclaimer = findViewById(R.id.docs_lbl_disclaimer);
        if (disclaimer != null) {
            disclaimer.setText(StartActivity.gDisclaimer);
        }
        // The adapter keeps no list of its own and reads StartActivity.gDocs on every call, so its
        // positions match the ones onItemClick receives.
        lv.setAdapter(new EfficientAdapter(this));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Logger log = new Logger(mClass, "onBackPressed");
        log.info("Back called - go to menu");
        // super.onBackPressed is not called, so this activity is not finished; the menu screen is
        // started on top of it.
        showMenu();
    }

    @Override
    public void onResume() {
        Logger log = new Logger(mClass, "onResume");
        log.info("Called");
        // Runs on every return to the foreground, including when the PDF viewer closes.
        StartActivity.workFinished();
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View target, int position, long id) {
        Logger log = new Logger(mClass, "onItemClick");
        // The list position indexes gDocs directly, which holds because the adapter takes its
        // count and rows from the same list.
        Doc doc = StartActivity.gDocs.get(position);
        log.info(position + " >" + doc.getDocTitle() + "<" + " FN >" + doc.getDocPath() + "<");
        // The document path is the cache key. A cached file opens with no network call; otherwise
        // it is fetched first.
        if (!mCache.docExists(doc.getDocPath())) {
            getDoc(doc);
        } else {
            log.info(">" + doc.getDocPath() + "< is in cache");
            showDoc(doc.getDocPath());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger log = new Logger(mClass, "onCancel");
        log.info("called");
        StartActivity.workFinished();
        // Signals StartActivity.workFinished and ends the screen when a dialog using this listener
        // is cancelled.
        this.finish();
    }

    @Override
    public void eventReceived(int pCode, String pReference) {
        Logger log = new Logger(mClass, "eventReceived");
        // No events are handled here; each one is only logged as a warning.
        log.warn("Unexpected event " + pCode + " ref >" + pReference + "<");
    }

    @Override
    protected void onPause() {
        Logger log = new Logger(mClass, "onPause");
        log.info("Called");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger log = new Logger(mClass, "onStop");
        log.warn("++++++ STOPPED ++++++");
    }

    @Override
    public void onResult(int pReqCode, boolean pSuccess, JSONObject pJsonOb, VolleyError pError, ProgressDialog dialog) {
        Logger log = new Logger(mClass, "onResult");
        String jsonString = pJsonOb != null ? pJsonOb.toString() : null;
        if (!pSuccess) {
            // Stays 0 when the error carries no network response, which sends it to the generic
            // failure branch.
            int statusCode = 0;
            if (pError != null && pError.networkResponse != null) {
                statusCode = pError.networkResponse.statusCode;
            }
            log.info("StatusCode " + statusCode);
            // A 401 means the server rejected the credentials from getBasicAuth. The dialog is
            // dismissed here because the method returns before the common dismissal at the end.
            if (statusCode == 401) {
                log.error("Password incorrect");
                Toast toast = Toast.makeText(this, "The password is incorrect. Please re-enter.", Toast.LENGTH_SHORT);
                toast.show();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                return;
            } else {
                // Other failures fall through. The success block is skipped because pSuccess is
                // false, and the dialog is dismissed at the end.
                log.error("Error for ReqCode " + pReqCode + " success " + pSuccess + " json >" + jsonString + "<");
                Toast toast = Toast.makeText(this, "Transmission failure, please try again later", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        if (pSuccess && pJsonOb != null) {
            String fileName = null;
            try {
                // getString throws when the key is missing or null, which leaves fileName null so
                // no viewer is opened.
                fileName = pJsonOb.getString("pdf");
            } catch (Exception e) {
                log.error("Exc " + e.getMessage());
            }
            try {
                log.info("FN >" + fileName + "<");
                if (fileName != null) {
                    // The returned name goes through the same cache path lookup that onItemClick
                    // uses for a cached document.
                    showDoc(fileName);
                }
            } catch (Exception e) {
                log.error("Exc " + e.getMessage());
            }
        }
        // Reached for successes and for non-401 failures, so the progress dialog closes in both
        // cases.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Joins school code, login, first address line, stored phone id and app build as
     * school/login/addr1:phoneid/build. For example, S1, L1, A1, phone id P9 and build 42 give
     * S1/L1/A1:P9/42, which is Base64 encoded and prefixed with Basic.
     */
    private String getBasicAuth(String pLoginCode, String pAddr1) {
        Logger log = new Logger(mClass, "getBasicAuth");
        String base64 = null;
        String phoneRef = Data.getString("phoneid");
        int nBuild = 0;
        try {
            // If the package lookup fails, the build number stays 0 and the method still returns.
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (info != null) {
                nBuild = info.versionCode;
            }
        } catch (Exception e) {
            log.error("INfo Exc: " + e.getMessage());
        }
        String auth = StartActivity.gSchoolCode + "/" + pLoginCode + "/" + pAddr1 + ":" + phoneRef + "/" + nBuild;
        try {
            // NO_WRAP keeps the encoded text on one line with no trailing newline. If encoding
            // throws, base64 stays null and the result reads Basic null.
            base64 = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            log.error("Encode Exc: " + e.getMessage());
        }
        log.info("Login >" + pLoginCode + "< Addr1 >" + pAddr1 + "< PhoneId >" + phoneRef + "< Build >" + nBuild + "<");
        auth = "Basic " + base64;
        return auth;
    }

    /**
     * Sends a GET request for one document, with the authorization value, document id and path,
     * and the current household and student ids. This activity is the ResultListener, so the reply
     * is handled in onResult.
     */
    private void getDoc(Doc doc) {
        Logger log = new Logger(mClass, "getDoc");
        log.info("Get doc " + doc.getDocId() + " title >" + doc.getDocTitle() + "<");

        String userName = StartActivity.gDocLogin;
        String addr1 = StartActivity.gDocAddr1;

        // Numeric ids become strings by concatenation because the parameter map holds only
        // strings.
        String householdId = StartActivity.gHouseholdId + "";
        String studentId = StartActivity.gStudentId + "";
        String docId = doc.getDocId() + "";
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("Authorization", getBasicAuth(userName, addr1));
        postParams.put("docid", docId);
        postParams.put("docpath", doc.getDocPath());
        postParams.put("householdid", householdId);
        postParams.put("studentid", studentId);
        log.info("Send to server");
        NetworkController.getInstance().connect(this,
                UrlConstants.GET_DOC, // return code
                Request.Method.GET,
                postParams, // param for request
                null, // url
                this);
    }

    private void showMenu() {
        Logger log = new Logger(mClass, "showMenu");
        try {
            Intent next = new Intent();
            next.setClass(this, MenuViewActivity.class);
            startActivity(next);
        } catch (Exception e) {
            log.error("Exc; " + e.getMessage());
        }
    }

    /**
     * Resolves the path to a fully qualified cache path, parses it as a Uri and starts
     * MuPDFActivity with ACTION_VIEW on it. Any exception is logged and nothing is shown.
     */
    private void showDoc(String docPath) {
        Logger log = new Logger(mClass, "showDoc");
        try {
            String ref = mCache.getFQCachePath(docPath);
            log.info("ref >" + ref + "<");
            Uri uri = Uri.parse(ref);
            Intent intentPDFviewer = new Intent();
            intentPDFviewer.setClass(this, MuPDFActivity.class);
            intentPDFviewer.setAction(Intent.ACTION_VIEW);
            intentPDFviewer.setData(uri);
            startActivity(intentPDFviewer);
        } catch (Exception e) {
            log.error("Exc: " + e.getMessage() + " file >" + docPath + "<");
            e.printStackTrace();
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////
    // PRIVATE SUPPORT CLASS
    // ///////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////
    private static class EfficientAdapter extends BaseAdapter {
        /**
         * The adapter holds no reference to the activity. Rows come from StartActivity.gDocs and
         * colours from the static fields set in onCreate. The inflater is made once from the
         * context and reused for each new row.
         */
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return StartActivity.gDocs != null ? StartActivity.gDocs.size() : 0;
        }

        /**
         * Returns the position itself rather than a Doc; callers look the document up in gDocs by
         * that position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated, styled and given a ViewHolder tag once. Recycled rows then
            // skip findViewById and the fixed colour and font setup.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_docs_rs, null);
                holder = new ViewHolder();
                holder.doctext = convertView.findViewById(R.id.doc_detail);
                holder.doctitle = convertView.findViewById(R.id.doc_title);
                holder.doctext.setTextColor(Color.BLACK);
                StartActivity.setDefaultFont(holder.doctext);
                StartActivity.setDefaultFont(holder.doctitle);
                holder.doctitle.setTextColor(StartActivity.gNavBarColour);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Background is set only for app styles 1 and 2. Without separator lines the rows
            // alternate: position 4 gives 4 % 2 = 0 and is transparent, position 5 gives 1 and
            // takes the menu button colour. With separator lines every row is transparent.
            if (StartActivity.gAppStyle == 1 ||
                    StartActivity.gAppStyle == 2) {
                if (!StartActivity.gShowChoiceSeparatorLine) {
                    if (position % 2 == 0) {
                        convertView.setBackgroundColor(mBackground);
                    } else {
                        convertView.setBackgroundColor(mRowBackground);
                    }
                } else {
                    convertView.setBackgroundColor(mBackground);
                }
            }

            Doc doc = StartActivity.gDocs.get(position);

            String rText = doc.getDocTitle();
            // trim drops outer spaces, such as the trailing space left when the student name is
            // empty.
            String nmText = doc.getDocDate() + " - " + doc.getStudentName();
            holder.doctitle.setText(rText);
            holder.doctext.setText(nmText.trim());

            return convertView;
        }

        static class ViewHolder {
            TextView doctitle;
            TextView doctext;
        }
    }
}
