/*
 * Shows the contacts passed in through the launching Intent and, when one is tapped, sends a
 * retrieve request with that contact's match reference. onCreate reads the list into the static
 * mResultList, gives it to ResultMapViewActivity and attaches a static adapter that draws each row
 * from mResultList by position; onResume gives the map view the list again. Each row shows the
 * name as its title, an icon chosen by whether the name ends with a full stop, and the company as
 * reordered by formatCompany. A tap also stores the contact through
 * Dratavel.setCurrentContactDetails, and eventReceived only logs.
 */
package com.dratavel.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.edu.Callback;
import com.dratavel.edu.ContactDetails;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.ResultMapViewActivity;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.diag.Logger;

import java.util.ArrayList;

/**
 * Lists the contacts found by a search.
 */
public class ResultsActivity extends AppCompatActivity implements Callback, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
    /**
     * Class tag used for every Logger here and for StartActivity.getComms.
     */
    private static final String mClass = "ResultActivity";

    // ********* Private Member Variables *********

    private static ArrayList<ContactDetails> mResultList;

    /**
     * mRowBackground and mBackground are static so the static adapter can read them. onCreate sets both
     * before the adapter is attached.
     */
    private static int mRowBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");
        logger.info("called");
        // Both colours are set before the adapter is attached below, because getView reads them
        // from the first row onward.
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = Color.TRANSPARENT;
        setContentView(R.layout.search_result);
        logger.info("called");
        Toolbar myToolbar = (Toolbar) findViewById(R.id.sr_titlebar);
        myToolbar.setTitle(R.string.str_search_result);
        setSupportActionBar(myToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        // The extra comes back null when the Intent has none; the adapter then counts zero rows.
        mResultList = (ArrayList<ContactDetails>) intent.getSerializableExtra("com.mobiun.nexia.resultls");

        // Hand the results to the map view
        if ((mResultList != null) && (mResultList.size() > 0)) {
            // The null and size check means an empty or missing list is not handed to the map view
            // here.
            ResultMapViewActivity.setResultList(mResultList);
        }

        TextView tv = (TextView) findViewById(R.id.sr_lbl_disclaimer);
        if (tv != null) tv.setText(StartActivity.gDisclaimer);

        ListView lv = (ListView) findViewById(R.id.lv_results);
        // The context is used only for the adapter's inflater; the rows come from mResultList.
        lv.setAdapter(new ResultsActivity.EfficientAdapter(this));
        lv.setOnItemClickListener(this);
    }

    /*****************************************************************************************************************
     * Activity Lifecycle
     *****************************************************************************************************************/

    @Override
    public void onBackPressed() {
        // Ends the working state and finishes, without calling super.onBackPressed.
        Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("Back called");
        StartActivity.workFinished();
        finish();
    }

    @Override
    public void onResume() {
        Logger logger = new Logger(mClass, "onResume");
        logger.info("Called");
        // Hands the map view the current list each time the screen resumes, without the null and
        // empty check used in onCreate.
        ResultMapViewActivity.setResultList(mResultList);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger logger = new Logger(mClass, "onSaveInstanceState");
        logger.info("Called");
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Nothing is read back from the Bundle here; only the view state is restored by the
        // superclass.
        Logger logger = new Logger(mClass, "onRestoreInstanceState");
        logger.info("Called");
    }

    @Override
    protected void onPause() {
        // Only logs before the default pause handling.
        Logger logger = new Logger(mClass, "onPause");
        logger.info("Called");
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Only logs after the default stop handling; unlike RefineActivity, comms is not closed
        // here.
        super.onStop();
        Logger logger = new Logger(mClass, "onStop");
        logger.warn("++++++ STOPPED ++++++");
    }

    /*****************************************************************************************************************
     * End of Activity Lifecycle methods
     *****************************************************************************************************************/

    /*****************************************************************************************************************
     * Support methods
     *****************************************************************************************************************/

    /**
     * Generate the detail String for a Search Result display. When the company field holds a newline, the part after
     * it is shown first, then the part before it on the next line.
     *
     * @param contact the search result to format, may be null
     * @return The formattted String, empty if there is no contact or company
     */
    private static String formatCompany(ContactDetails contact) {
        // The Logger is tagged "formatContact", not with the method's own name.
        Logger logger = new Logger(mClass, "formatContact");

        String detail = "";
        if (contact == null) return detail;
        String comp = contact.getCompany();
        if (comp != null) {
            // Swaps the two halves at the first newline. For example, "Alpha Ltd\nLeeds" becomes
            // "Leeds\nAlpha Ltd". Only the first newline splits the text, so any later newline
            // stays inside part1.
            int i = comp.indexOf('\n');
            if (i > -1) {
                String part1 = comp.substring(i + 1);
                String part2 = comp.substring(0, i);
                detail = part1 + '\n' + part2;
            } else {
                // With no newline, the detail is the company text unchanged.
                detail += comp;
            }
        }
        // Logs the raw company text and the reordered detail; this runs for every row drawn.
        logger.info("Company >" + comp + "<");
        logger.info("Str >" + detail);
        return detail;
    }

    /**
     * Set to transparent in onCreate and used for even rows, or for every row when separator lines
     * are shown.
     */
    static private int mBackground;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger logger = new Logger(mClass, "onItemClick");
        logger.info("Called");

        Comms comms = StartActivity.getComms(this, mClass, null);
        if (comms != null) {
            comms.createEvent(CommsManager.CM_NEXIA_RETRIEVE_REQ);
            comms.addParam(mResultList.get(position).getMatchReference());
            comms.send();

            Dratavel.setCurrentContactDetails(mResultList.get(position));
        } else {
            logger.info("Comms is null");
        }
    }

    /**
     * Closes this screen when the dialog is cancelled; no workFinished call is made here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Logger logger = new Logger(mClass, "onCancel");
        logger.info("Cancel called");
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


    /**
     * Static nested class with no reference to the activity; it reads the static mResultList and
     * colours, and keeps row views in a ViewHolder tag.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Reads the static result list filled in onCreate, which is null when the screen was
            // started without results. The rows and onItemClick index the same list by position.
            return mResultList != null ? mResultList.size() : 0;
        }

        /**
         * Returns the position; onItemClick reads the contact from mResultList itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Logger logger = new Logger(mClass, "ea.getView");
            ViewHolder holder;
            // Inflates only when there is no recycled view; fonts, text colours and the indicator
            // lookup are done once here.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_search_rs, null);
                holder = new ViewHolder();
                holder.resultDetail = (TextView) convertView.findViewById(R.id.searchresult_detail);
                holder.resultTitle = (TextView) convertView.findViewById(R.id.searchresult_title);
                StartActivity.setDefaultFont(holder.resultDetail);
                StartActivity.setDefaultFont(holder.resultTitle);
                holder.resultTitle.setTextColor(StartActivity.gNavBarColour);
                holder.resultDetail.setTextColor(Color.BLACK);
                holder.resultIndicator = (ImageView) convertView.findViewById(R.id.sr_indicator);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only app styles 1 and 2 set backgrounds. With separator lines off, even positions
            // are transparent and odd ones use mRowBackground; with them on, every row is
            // transparent.
            if (StartActivity.gAppStyle == 1 || StartActivity.gAppStyle == 2) {
                if (!StartActivity.gShowChoiceSeparatorLine) {
                    if (position % 2 == 0) {
                        convertView.setBackgroundColor(ResultsActivity.mBackground);
                    } else {
                        convertView.setBackgroundColor(ResultsActivity.mRowBackground);
                    }
                } else {
                    convertView.setBackgroundColor(ResultsActivity.mBackground);
                }
            }

            String title = mResultList.get(position).getName();
            holder.resultTitle.setText(title);
            // A name ending in a full stop, such as "Lee.", gets the primarycontact icon; any
            // other name gets the malemember icon. The icon is set on every call, so recycled rows
            // never keep an old one.
            if (title.endsWith(".")) {
                holder.resultIndicator.setImageResource(R.drawable.primarycontact);
                logger.info("Show Member Contact for >" + title + "<");
            } else {
                holder.resultIndicator.setImageResource(R.drawable.malemember);
                logger.info("Show normal Contact for >" + title + "<");
            }
            // trim removes only the outer whitespace, so the newline that formatCompany places
            // between the two parts stays, and the detail spans two lines.
            holder.resultDetail.setText(formatCompany(mResultList.get(position)).trim());
            return convertView;
        }

        /**
         * Caches the title, detail and indicator views for recycled rows.
         */
        static class ViewHolder {
            TextView resultTitle;
            TextView resultDetail;
            ImageView resultIndicator;
        }
    } // End of inner class
} // End of class
