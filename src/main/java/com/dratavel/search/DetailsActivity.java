/*
 * Displays one contact received in the intent and offers actions on it: show it on a map, share it
 * as a vCard, or add it to the phone's contacts. onCreate reads the contact and takes its geo
 * point from Dratavel's current contact. It enables the map button only for a usable point and
 * fills the fields through updateContacts, which hides each field whose value is empty. onShare
 * chains buildVcard and createCachedFile to write a vCard into the app cache, then offers it to
 * other apps through a content URI. Back and dialog cancel call StartActivity.workFinished before
 * finishing, and onResume calls it as well.
 */
package com.dratavel.search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.edu.ContactDetails;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.ResultMapViewActivity;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * DetailsActivity.java - Activity Class to display contact details
 *
 */
public class DetailsActivity extends AppCompatActivity implements DialogInterface.OnCancelListener {
    private static final String mClass = "DetailsActivity";

    private static final int MENU_ITEM_GO_BACK = 1;
    private static final int MENU_ITEM_ADD_TO_PHONE = 2;
    private static final int MENU_ITEM_EMAIL = 3;
    private static final int MENU_ITEM_CALL_CONTACT = 4;
    private static final int MENU_ITEM_VIEW_ON_MAP = 5;
    private static final int MENU_ITEM_WWW = 6;
    private static final int MENU_ITEM_VCARD = 7;

    /**
     * The contact shown on this screen; every action reads its fields, so all of them rely on
     * onCreate having found it in the intent.
     */
    private ContactDetails mContactDetails = null;
    /**
     * Contact held by Dratavel. onCreate copies its geo point onto mContactDetails.
     */
    private ContactDetails mCurrentContactDetails = null;
    private Dialog mEmailDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger("DetailsActivity", "onCreate");
        setContentView(R.layout.contact_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.cd_titlebar);
        toolbar.setTitle(R.string.str_contact_detail_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Set default font for all labels in the screen
        TextView tv = (TextView) findViewById(R.id.lbl_name_detail);
        StartActivity.setDefaultFont(tv);
        tv = (TextView) findViewById(R.id.lbl_company);
        StartActivity.setDefaultBoldFont(tv);
        tv = (TextView) findViewById(R.id.ef_company_detail);
        StartActivity.setDefaultFont(tv);
        tv = (TextView) findViewById(R.id.lbl_address);
        StartActivity.setDefaultBoldFont(tv);
        tv = (TextView) findViewById(R.id.lbl_address_detail);
        StartActivity.setDefaultFont(tv);
        tv = (TextView) findViewById(R.id.lbl_phone);
        StartActivity.setDefaultBoldFont(tv);
        tv = (TextView) findViewById(R.id.lbl_phone_detail);
        StartActivity.setDefaultFont(tv);
        tv = (TextView) findViewById(R.id.lbl_mobile);
        StartActivity.setDefaultBoldFont(tv);
        tv = (TextView) findViewById(R.id.lbl_mobile_detail);
        StartActivity.setDefaultFont(tv);
        tv = (TextView) findViewById(R.id.lbl_email);
        StartActivity.setDefaultBoldFont(tv);
        tv = (TextView) findViewById(R.id.lbl_email_detail);
        StartActivity.setDefaultFont(tv);
        tv = (TextView) findViewById(R.id.lbl_url);
        StartActivity.setDefaultBoldFont(tv);
        tv = (TextView) findViewById(R.id.lbl_url_detail);
        StartActivity.setDefaultFont(tv);

        tv = (TextView) findViewById(R.id.label_skill);
        StartActivity.setDefaultBoldFont(tv);
        tv = (TextView) findViewById(R.id.lbl_skill_detail);
        StartActivity.setDefaultFont(tv);
        tv = (TextView) findViewById(R.id.cd_lbl_disclaimer);
        if (tv != null) {
            tv.setText(StartActivity.gDisclaimer);
        }
        mCurrentContactDetails = Dratavel.getCurrentContactDetails();
        // This is null when the intent lacks the extra; then no field is filled and the screen
        // keeps the layout's default text.
        mContactDetails = (ContactDetails) getIntent().getSerializableExtra("com.mobiun.nexia.userdetail");
        if (null != mContactDetails) {
            // The geo point from Dratavel's current contact replaces the one that came with the
            // intent.
            mContactDetails.setGeoPoint(mCurrentContactDetails.getGeoPointFloats());
            // Check valid value for contact
            Button btnShowMap = (Button) findViewById(R.id.showmap);

            float[] geoPoints= mContactDetails.getGeoPointFloats();
            // For example, the point {51.5, 0.0} is rejected because one coordinate is exactly
            // zero, so the map button is disabled.
            if (isValidGeoPoint(geoPoints)) {
               if (btnShowMap != null) {
                    btnShowMap.setEnabled(true);
                }
            } else {
                logger.info("INValid GEO points");
                if (btnShowMap != null) {
                    btnShowMap.setEnabled(false);
                }
            }

            // Runs only when a contact is present, and after its geo point has been replaced, so
            // the displayed fields and the later actions use the same object.
            updateContacts();

        } else {
            logger.error("ContactDetails is null");
        }
    }

    /**
     * Ignores the View argument; a ContactsException from addContacts is only logged, and the
     * screen stays open.
     */
    public void onAddContact(View view) {
       Logger logger = new Logger("DetailsActivity", "onAddContact");
       logger.info("Called");

        try {
            addContacts();
        } catch(ContactsException ce) {
            logger.error("Exc: " + ce);
        }
    }

    public void onShowMap(View view) {
        Logger logger = new Logger("DetailsActivity", "onShowMap");
        logger.info("Called");

        Toast.makeText(getApplicationContext(), getString(R.string.loadingmap),
                Toast.LENGTH_LONG).show();
        try {
            // Blocks the calling thread for 500 ms before the map screen is started; an
            // interruption is logged and the method carries on.
            Thread.sleep(500);
        } catch (Exception e) {
            logger.info("Exc: " + e.getMessage());
        }
        logger.info("goto Map");

        ArrayList<ContactDetails> resultList = new ArrayList<ContactDetails>();
        resultList.add(mContactDetails);
        // The contact reaches the map screen as a one-element list through a static setter rather
        // than through the intent, so it must be set before startActivity.
        ResultMapViewActivity.setResultList(resultList);
        Intent itOpenMapViewScreen = new Intent();
        itOpenMapViewScreen.putExtra("com.mobiun.nexia.fdp", true);
        itOpenMapViewScreen.setClass(this, ResultMapViewActivity.class);
        startActivity(itOpenMapViewScreen);
    }

    /**
     * Method to check the validity of geopoints
     */
    private boolean isValidGeoPoint(float[] geoPoint) {
        Logger logger = new Logger("DetailsActivity", "isValidGeoPoint");

        // Null, or any length other than 2, fails here.
        if ((geoPoint != null) && (geoPoint.length == 2)) {
            // Zero in either slot counts as missing, so {0.0, 12.3} fails while {48.8, 2.3}
            // passes.
            if ((geoPoint[0] == 0) || (geoPoint[1] == 0)) {
                logger.info("Value[0] " + geoPoint[0] + " value[1] "+ geoPoint[1] + " - IS INVALID");
                return false;
            }
            else {
               logger.info("Value[0] " + geoPoint[0] + " value[1] "+ geoPoint[1] + " - IS VALID");
            }
        } else {
            logger.info("Missing GeoPoints, return false");
            return false;
        }
        return true;
    }

    private void updateContacts() {
        Logger logger = new Logger("DetailsActivity", "updateContacts");
        TextView tv = (TextView) findViewById(R.id.lbl_name_detail);
        // An empty name leaves the name label with the layout's own text, whereas the fields below
        // are hidden instead.
        if (!Utils.isEmptyString(mContactDetails.getName())) {
            tv.setText(mContactDetails.getName());
        }

        // if an owner check photo available
        if (mCurrentContactDetails.getName().endsWith(".")) {
            // The check uses the name of Dratavel's current contact, not the one from the intent;
            // a name ending in "." switches the picture to the primarycontact image.
            ImageView iv = (ImageView) findViewById(R.id.pict);
            if (iv != null) {
                iv.setImageResource(R.drawable.primarycontact);
                logger.info("Show Member Contact");
            }
        }

        // Each field from here follows one rule: a non-empty value is shown, and an empty one
        // hides both its caption and its value with GONE, leaving no gap.
        tv = (TextView) findViewById(R.id.ef_company_detail);
        if (!Utils.isEmptyString(mContactDetails.getCompany())) {
            tv.setText(mContactDetails.getCompany());
        } else {
            findViewById(R.id.lbl_company).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.lbl_address_detail);
        if (!Utils.isEmptyString(mContactDetails.getAddress())) {
            tv.setText(mContactDetails.getAddress());
        } else {
            findViewById(R.id.lbl_address).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.lbl_phone_detail);
        if (!Utils.isEmptyString(mContactDetails.getPhone())) {
            tv.setText(mContactDetails.getPhone());
        } else {
            findViewById(R.id.lbl_phone).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        // Unlike the fields above, the mobile views are null-checked before they are hidden.
        if (!Utils.isEmptyString(mContactDetails.getMobile())) {
            tv = (TextView) findViewById(R.id.lbl_mobile_detail);
            tv.setText(mContactDetails.getMobile());
        } else {
            tv = (TextView) findViewById(R.id.lbl_mobile_detail);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
            tv = (TextView) findViewById(R.id.lbl_mobile);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        tv = (TextView) findViewById(R.id.lbl_email_detail);
        if (!Utils.isEmptyString(mContactDetails.getEmail())) {
            tv.setText(mContactDetails.getEmail());
        } else {
            findViewById(R.id.lbl_email).setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.lbl_url_detail);
        if (!Utils.isEmptyString(mContactDetails.getUrl())) {
            tv.setText(mContactDetails.getUrl());
        } else {
            TextView tvLabel = (TextView) findViewById(R.id.lbl_url);
            if (tvLabel != null) {
                tvLabel.setVisibility(View.GONE);
            }
            tv.setVisibility(View.GONE);
        }

        String[] arrExp = mContactDetails.getExpertiseList();
        tv = (TextView) findViewById(R.id.lbl_skill_detail);

        // Each skill gets its own line, including the last, so {"Tax", "Audit"} becomes
        // "Tax\nAudit\n".
        if (arrExp.length > 0) {
            int len = arrExp.length;
            String strSkills = "";
            for (int i = 0; i < len; i++) {
                strSkills += arrExp[i] + "\n";
            }
            tv.setText(strSkills);
        } else {
            logger.error("Noskills");
           tv.setVisibility(View.GONE);
           // The skill caption is set INVISIBLE rather than GONE, so it still takes up its space
           // after the value is removed.
           tv = (TextView) findViewById(R.id.label_skill);
            if (tv != null) {
                logger.error("Set skill label invisible");
                tv.setVisibility(View.INVISIBLE);
            } else {
                logger.error("Null skill label");
            }
        }
    }


    /**
     * Reads a counter from Data, treats a stored -1 as 0, adds one and writes the result back, so
     * on first use the key ends at 1.
     */
    private void incrementStat(String strKey) {
        Logger logger = new Logger("DetailsActivity", "incrementStat");
        int localStat = Data.getInt(strKey);
        if (localStat == -1) localStat = 0;

        logger.info("Increment metric >" + strKey + "< initial value " + localStat);
        localStat++;

        Data.writeInt(strKey, localStat);
    }

    /**
     * Builds vCard 2.1 text from mContactDetails, joining lines with "\n" and inserting field
     * values as they are. It writes the text through createCachedFile and returns the file name on
     * success, or null if writing failed.
     */
    String buildVcard(String strFilename) throws IOException {
        Logger logger = new Logger("DetailsActivity", " buildVcard ");
        logger.info("Called");
        StringBuilder strVcard = new StringBuilder();

        strVcard.append("BEGIN:VCARD\n");
        strVcard.append("VERSION:2.1\n");
        logger.info("FN >" + mContactDetails.getFirstName() + "< LN >" + mContactDetails.getLastName() +
                "< NAME >" + mContactDetails.getName() + "<");

        // N is written when either name part is non-null; a null part is left empty.
        if ((mContactDetails.getFirstName() != null) ||
                (mContactDetails.getLastName() != null)) {
            // For example, last name "Lee" with a null first name gives "N:Lee;;;;".
            strVcard.append("N:" + (mContactDetails.getLastName() != null ? mContactDetails.getLastName() : "") + ";" +
                    (mContactDetails.getFirstName() != null ? mContactDetails.getFirstName() : "") + ";;;\n");
        }

        // For example, company "Example Ltd" gives "ORG:Example Ltd;;;;"; a null or empty company
        // writes no ORG line.
        if ((mContactDetails.getCompany() != null) && (mContactDetails.getCompany().length() > 0)) {
            strVcard.append("ORG:" + mContactDetails.getCompany() + ";;;;\n");
        }

        String strCity = "";
        if (!Utils.isEmptyString(mContactDetails.getCity())) {
            strCity = mContactDetails.getCity();
        }

        String strCountry = "";
        if (!Utils.isEmptyString(mContactDetails.getCountry())) {
            strCountry = mContactDetails.getCountry();
        }

        String strAddress1 = "";
        if (!Utils.isEmptyString(mContactDetails.getAddress_1())) {
            logger.info("addr1 >" + mContactDetails.getAddress_1() + "<");
            strAddress1 = mContactDetails.getAddress_1();
        }
        // Always written, even when every part is empty, giving "ADR;WORK:;;;;;;". The address
        // takes the street (third) slot, the city the fourth and the country the seventh. For
        // example: "ADR;WORK:;;1 Main St;Leeds;;;UK".
        strVcard.append("ADR;WORK:;;" + strAddress1  + ";" + strCity + ";;;" + strCountry + "\n");

        if (!Utils.isEmptyString(mContactDetails.getPhone())) {
            strVcard.append("TEL;WORK:" + mContactDetails.getPhone() + "\n");
        }
        if (!Utils.isEmptyString(mContactDetails.getEmail())) {
            strVcard.append("EMAIL;INTERNET:" + mContactDetails.getEmail() + "\n");
        }

        if (!Utils.isEmptyString(mContactDetails.getUrl())) {
            strVcard.append("URL:" + mContactDetails.getUrl() + "\n");
        }

        // Applies the same zero rule as isValidGeoPoint but reads getLat and getLong; latitude
        // 51.5 with longitude 0.0 writes no GEO line.
        if ((mContactDetails.getLat() != 0.0) &&  (mContactDetails.getLong() != 0.0)) {
            logger.info("lat " + mContactDetails.getLat() + " long " + mContactDetails.getLong());
            strVcard.append("GEO:" + mContactDetails.getLat() + ";" + mContactDetails.getLong() + "\n");

        }

        strVcard.append("END:VCARD\n");
        logger.info("Vcard >" + strVcard.toString() + "<");
        // Passes the application context so the file lands in the app's own cache directory.
        return createCachedFile(getApplicationContext(),  strFilename, strVcard.toString());
    }

    /**
     * Writes strContents into a file of that name in the app cache directory, replacing any
     * earlier contents, and returns the bare file name rather than the full path. Any exception is
     * logged and becomes a null return, so callers must check for null rather than rely on the
     * declared IOException.
     */
    public static String createCachedFile(Context context, String strFilename, String strContents)
            throws IOException {
        Logger logger = new Logger("DetailsActivity", "createCachedFile");
        logger.info("filename" + " >" + strFilename + "<");
        try {
            File cacheFile = new File(context.getCacheDir() + File.separator + strFilename);
            if (!cacheFile.exists()) {
                logger.info("Create new file>" + cacheFile.getAbsolutePath() + "<");
                // A failed createNewFile is only logged; the FileOutputStream below then tries to
                // open or create the file itself.
                if (!cacheFile.createNewFile()) {
                    logger.error("Failed to create cachefile >" + cacheFile.getAbsolutePath() + "<");
                }
            } else {
                logger.info("cachefile >" + cacheFile.getAbsolutePath() + "< exists");
            }
            // Without append mode, FileOutputStream truncates an existing file, so each share
            // overwrites the previous vCard.
            FileOutputStream fOut = new FileOutputStream(cacheFile);
            OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF8");
            PrintWriter pw = new PrintWriter(osw);
            // println adds a line separator after the text, so the file ends with one more newline
            // than the vCard itself.
            pw.println(strContents);
            pw.flush();
            pw.close();
            logger.info("New file size " + cacheFile.length() + " for >" + cacheFile.getPath() +
                    "< filename >" + strFilename + "<");
        } catch (Exception e) {
            logger.error("Exc: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return strFilename;
    }

    public void onShare(View view) {
        Logger logger = new Logger("DetailsActivity", "onShare");
        String strFilename;

        try {
            // Uses a fixed name, so every share reuses the same cache file.
            strFilename = buildVcard("Nexia.vcf");
            logger.info("vCard filename " + strFilename + "<");
        } catch (IOException iOe) {
            logger.error("Vcard Exc:" + iOe.getMessage());
            iOe.printStackTrace();
            return;
        }

        try {
            String strSeeDetails = this.getString(R.string.seeattached);
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text");
            email.putExtra(Intent.EXTRA_SUBJECT, mContactDetails.getName() + " " +
                    getString(R.string.vcarddetails));

            // If buildVcard returned null, strFilename is null, this File constructor throws
            // NullPointerException, and the Throwable handler below turns that into a toast.
            File file = new File(getApplicationContext().getCacheDir(), strFilename);
            logger.info("file >" + file.getAbsolutePath() + "< size " + file.length());
            // The file is shared by name under this content authority, not by its path; the read
            // and write grants added below let the chosen app open that URI.
            Uri uri = Uri.parse("content://com.dratavel.search.cachedfileprovider/" + file.getName());
            logger.info("uri >" + uri.toString() + "<");

            email.putExtra(Intent.EXTRA_STREAM, uri);
            email.putExtra(Intent.EXTRA_TEXT, strSeeDetails);
            email.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser opens, and the share counter goes up, only when at least one activity
            // accepts this ACTION_SEND. The count is taken when the chooser opens, whether or not
            // the user then sends.
            if (email.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(email, "Share Details Via:"));
                incrementStat(Dratavel.KEY_SEND_CONTACTS_STAT);
            } else {
                logger.error("No matching email intent");
            }
        } catch (Throwable t) {
            logger.error("Throw: " + t.getMessage());
            Toast.makeText(this, "Request failed try again: " + t.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void addContacts() throws ContactsException {
        // Hands the fields to whichever app handles inserting a contact; this method itself writes
        // nothing to the contacts store.
        Intent saveFriend = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        saveFriend.putExtra(ContactsContract.Intents.Insert.NAME, mContactDetails.getName());
        saveFriend.putExtra(ContactsContract.Intents.Insert.COMPANY, mContactDetails.getCompany());
        saveFriend.putExtra(ContactsContract.Intents.Insert.PHONE, mContactDetails.getPhone());
        saveFriend.putExtra(ContactsContract.Intents.Insert.EMAIL, mContactDetails.getEmail());
        saveFriend.putExtra(ContactsContract.Intents.Insert.POSTAL, mContactDetails.getAddress());
        startActivity(saveFriend);
    }

    @Override
    public void onBackPressed() {
        Logger logger = new Logger("DetailsActivity", "onBackPressed");
        logger.info("Back called");
        StartActivity.workFinished();
        finish();
    }

    /**
     * Ends the work state and closes this screen when a dialog that has this activity as its
     * cancel listener is cancelled.
     */
    public void onCancel(DialogInterface dlg) {
        Logger logger = new Logger("DetailsActivity", "onCancel");
        logger.info("Cancel called");
        StartActivity.workFinished();
        finish();
    }

    @Override
    public void onResume() {
        // Ends the StartActivity work state each time the screen returns to the front, before
        // super.onResume runs.
        StartActivity.workFinished();
        super.onResume();
    }


    @Override
    protected void onPause() {
        Logger logger = new Logger("DetailsActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger logger = new Logger("DetailsActivity", "onStop");
        logger.warn("++++++ STOPPED ++++++");
    }
}
