/*
 * Shows the firms in StartActivity.gFirms as a list and, when one is tapped, sends a request with
 * the selected country, city and firm title over Comms. onCreate stores the row colours in
 * statics, sets up the toolbar and attaches a static adapter that reads gFirms by position on
 * every call. A tap records the firm in StartActivity.gSelectedFirm and may overwrite
 * gSelectedCountry and gSelectedCity before sending. StartActivity.working is called before a
 * send, and workFinished is called on back, on resume and on cancel; eventReceived only logs the
 * event as unexpected.
 */
package com.dratavel.search;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.edu.Callback;
import com.dratavel.edu.ContactDetails;
import com.dratavel.edu.ResultMapViewActivity;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.diag.Logger;

/**
 * Implements the item click, Comms callback and dialog cancel interfaces itself, so it can pass
 * itself to StartActivity.working and getComms.
 */
public class FirmsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Callback, DialogInterface.OnCancelListener {
    /**
     * Class tag given to every Logger here and to StartActivity.getComms.
     */
    private static final String mClass = "FirmsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        logger.info("called");
        // The static adapter reads these statics, so they are set before the adapter is attached
        // below. Even rows use mBackground (transparent) and odd rows use mRowBackground.
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = Color.TRANSPARENT;
        setContentView(R.layout.firm_search_result);
        Toolbar toolbar = (Toolbar) findViewById(R.id.firmtoolbar);
        toolbar.setTitle(getString(R.string.ttl_select_firm));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Sends the toolbar's up arrow through onBackPressed, so it also calls workFinished before
        // the screen finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });

        // With no firm list the screen keeps only its toolbar and never gets an adapter; the
        // size() call below would throw on null.
        if (StartActivity.gFirms == null) {
            logger.error("Null Intent Context");
            return;
        }

        logger.info("No of Firms " + StartActivity.gFirms.size());

        // If the layout has no list view, the method returns before the disclaimer, adapter and
        // map list are set.
        ListView lv = (ListView) findViewById(R.id.firms_lv_results);
        if (lv == null) {
            logger.error("lv is null");
            return;
        }

        TextView tv = (TextView) findViewById(R.id.firms_lbl_disclaimer);
        if (tv != null) tv.setText(StartActivity.gDisclaimer);

        // The context is used only to get the inflater; the rows come from the shared gFirms list,
        // not from a copy.
        lv.setAdapter(new EfficientAdapter(this));
        lv.setOnItemClickListener(this);

        // gFirms cannot be null at this point because of the early return. The size check stops an
        // empty list from being handed to the map view.
        if ((StartActivity.gFirms != null) && (StartActivity.gFirms.size() > 0)) {
            ResultMapViewActivity.setResultList(StartActivity.gFirms);
        }
    }

    /**
     * Static, so every instance shares it; whichever onCreate ran last sets the colour all
     * adapters use.
     */
    static private int mRowBackground;
    /**
     * Static nested class, so it holds no reference to the activity. It reads firms from
     * StartActivity.gFirms by position and keeps each row's child views in a ViewHolder stored as
     * the row's tag.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return StartActivity.gFirms != null ? StartActivity.gFirms.size() : 0;
        }

        /**
         * Returns the position, not the firm; onItemClick looks the firm up in gFirms with the
         * same position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no view is recycled. Fonts and text colours are set
            // once here, because recycled rows keep them.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_firms_rs, null);
                holder = new ViewHolder();
                holder.firmtext = (TextView) convertView.findViewById(R.id.firm_detail);
                holder.firmtitle = (TextView) convertView.findViewById(R.id.firm_title);
                holder.firmtext.setTextColor(Color.BLACK);
                StartActivity.setDefaultFont(holder.firmtext);
                StartActivity.setDefaultFont(holder.firmtitle);
                holder.firmtitle.setTextColor(StartActivity.gNavBarColour);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Backgrounds are set only for app styles 1 and 2. For example, with separator lines
            // off, position 3 is odd and gets mRowBackground, while position 4 gets the
            // transparent mBackground. With separator lines on, every row is transparent.
            if (StartActivity.gAppStyle == 1 || StartActivity.gAppStyle == 2) {
                if (!StartActivity.gShowChoiceSeparatorLine) {
                    if (position % 2 == 0) {
                        convertView.setBackgroundColor(FirmsActivity.mBackground);
                    } else {
                        convertView.setBackgroundColor(FirmsActivity.mRowBackground);
                    }
                } else {
                    convertView.setBackgroundColor(FirmsActivity.mBackground);
                }
            }

            // The name holds a title and a detail split at the first newline. For example, "Alpha
            // Ltd\nLeeds" gives the title "Alpha Ltd" and the detail "Leeds". A name without a
            // newline is all title, with an empty detail.
            String name = StartActivity.gFirms.get(position).getName();
            int nl = name.indexOf('\n');
            String title = name;
            String detail = "";
            if (nl != -1) {
                title = name.substring(0, nl);
                detail = name.substring(nl + 1);
            }
            // Trimming removes whitespace around each part, so "Alpha Ltd \r\nLeeds" shows the
            // title "Alpha Ltd" and the detail "Leeds".
            holder.firmtitle.setText(title.trim());
            holder.firmtext.setText(detail.trim());

            return convertView;
        }

        /**
         * Holds the row's two text views so getView skips findViewById on recycled rows.
         */
        static class ViewHolder {
            TextView firmtitle;
            TextView firmtext;
        }
    }

    /**
     * Finishes directly after ending the working state, without calling super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("Back called");
        StartActivity.workFinished();
        finish();
    }

    /**
     * Ends any working state left over from an earlier tap each time the list comes to the front.
     */
    @Override
    public void onResume() {
        Logger logger = new Logger(mClass, "onResume");
        logger.info("Called");
        StartActivity.workFinished();
        super.onResume();
    }

    /**
     * Sends only the title part of the name (the text before the first newline) as the firm
     * parameter, but stores the whole ContactDetails in gSelectedFirm.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger logger = new Logger(mClass, "onItemClick");

        ContactDetails cd = StartActivity.gFirms.get(position);
        String firmName = cd.getName();
        int nl = firmName.indexOf('\n');
        if (nl != -1) {
            firmName = firmName.substring(0, nl);
        }
        StartActivity.gSelectedFirm = cd;

        logger.info("Country >" + StartActivity.gSelectedCountry + "< city >" + StartActivity.gSelectedCity + "< Firm >" + StartActivity.gSelectedFirm + "<");

        // Take the firm's own country and city when it carries them, else keep the selection
        if (!TextUtils.isEmpty(cd.getCountry()) || StartActivity.gSelectedCountry == null) {
            StartActivity.gSelectedCountry = cd.getCountry();
            logger.warn("Set to gcountry to >" + cd.getCountry() + "<");
        }
        if (!TextUtils.isEmpty(cd.getCity()) || StartActivity.gSelectedCity == null) {
            StartActivity.gSelectedCity = cd.getCity();
            logger.warn("Set to gcity to >" + cd.getCity() + "<");
        }

        // A null country or city, for example when both the firm and the earlier selection had
        // none, means nothing is sent and only an error is logged.
        if ((StartActivity.gSelectedCountry != null) && (StartActivity.gSelectedCity != null) && (StartActivity.gSelectedFirm != null)) {
            // The working state starts before Comms is fetched, and this activity is passed to it
            // along with the label.
            StartActivity.working(this, "firm", this);
            Comms comms = StartActivity.getComms(this, mClass, null);
            if (comms != null) {
                // The order of the parameters matters: country, then city, then the trimmed firm
                // title.
                comms.createEvent(CommsManager.CM_NEXIA_PARTNERS_REQ);
                comms.addParam(StartActivity.gSelectedCountry);
                comms.addParam(StartActivity.gSelectedCity);
                comms.addParam(firmName.trim());
                comms.send();
            } else {
                logger.error("Comms is Null");
            }
        } else {
            logger.error("Country >" + StartActivity.gSelectedCountry + "< or city >" + StartActivity.gSelectedCity + "< is NULL");
        }
    }

    /**
     * Cancelling the working dialog ends the working state and closes this screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Logger logger = new Logger(mClass, "onCancel");
        logger.info("called");
        StartActivity.workFinished();
        finish();
    }

    /**
     * No comms event is handled here; each one is only logged as unexpected.
     */
    @Override
    public void eventReceived(int comms_event, String ref) {
        Logger logger = new Logger(mClass, "eventReceived");
        logger.warn("Unexpected event " + comms_event + " ref >" + ref + "<");
    }

    @Override
    protected void onPause() {
        Logger logger = new Logger(mClass, "onPause");
        logger.info("Called");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger logger = new Logger(mClass, "onStop");
        logger.warn("++++++ STOPPED ++++++");
    }

    /**
     * Set to transparent in onCreate and used for even rows, or for every row when separator lines
     * are shown.
     */
    static private int mBackground;
}
