/*
 * Lists the refine options in StartActivity.gRefineList and, when one is tapped, sends a new
 * search built from that option's search string. loadScreen attaches a new adapter and click
 * listener. It runs from onCreate and again on each onResume, so the list is rebuilt from the
 * current gRefineList whenever the screen returns. A tap starts StartActivity.working before
 * sending; onResume and onCancel call workFinished, and onStop closes the comms link through
 * StartActivity.closeComms.
 */
package com.dratavel.search;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.edu.Callback;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.diag.Logger;

/**
 * List refined search options
 */
public class RefineActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Callback, DialogInterface.OnCancelListener {

    /**
     * Class tag used for the Loggers, getComms and closeComms.
     */
    private static final String mClass = "RefineActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger logger = new Logger(mClass, "OnCreate");
        setContentView(R.layout.refine_search);
        logger.info("called");

        Toolbar myToolbar = (Toolbar) findViewById(R.id.titlebar);
        myToolbar.setTitle(R.string.str_refine_search);
        setSupportActionBar(myToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The listener captures the onCreate logger, so its message is logged under the "OnCreate"
        // method name.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               logger.info("Back toolbar called");
                onBackPressed();
            }
        });

        logger.info("called");
        loadScreen();
    }

    /**
     * Each call replaces the list's adapter, which is how a resumed screen picks up changes to
     * gRefineList.
     */
    private void loadScreen() {
        Logger logger = new Logger(mClass, "loadScreen");
        logger.info("Called");

        ListView lv = (ListView) findViewById(R.id.lv_results);
        lv.setAdapter(new EfficientAdapter(this));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        // Ends the working state started by a tap, then rebuilds the list, so an onCreate followed
        // by onResume attaches the adapter twice.
        super.onResume();

        StartActivity.workFinished();
        loadScreen();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger logger = new Logger(mClass, "onItemClick");

        // The working state starts before Comms is fetched, so it is already running when the
        // search is sent.
        StartActivity.working(this, "Retrieving Details...", this);
        Comms comms = StartActivity.getComms(this, mClass, null);
        if (comms != null) {
            comms.createEvent(CommsManager.CM_NEXIA_SEARCH_REQ);
            // The same position indexes gRefineList here and in the adapter, so the tapped row and
            // the search string match.
            String search = StartActivity.gRefineList.get(position).getSearchString();
            logger.info("Refined Search >" + search + "<");
            // The option's search string is passed through
            // Dratavel.getRequestData().buildNewSearchString, and that result is the request's
            // only parameter.
            comms.addParam(Dratavel.getRequestData().buildNewSearchString(search));
            comms.send();
        } else {
            logger.error("Comms is null");
        }
    }

    /**
     * Cancelling the working dialog ends the working state and leaves this screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        Logger logger = new Logger(mClass, "onCancel");
        logger.info("Cancel called");
        StartActivity.workFinished();
        finish();
    }

    /**
     * No comms event is handled here; each one is only logged as unexpected.
     */
    @Override
    public void eventReceived(int event, String ref) {
        Logger logger = new Logger(mClass, "eventReceived");
        logger.warn("Unexpected event " + event + " ref >" + ref + "<");
    }

    @Override
    protected void onPause() {
        Logger logger = new Logger(mClass, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger logger = new Logger(mClass, "onStop");
        // Closes the comms link each time the screen stops, after super.onStop, passing the class
        // and method names.
        StartActivity.closeComms(mClass,"onStop");
        logger.warn("++++++ STOPPED ++++++");
    }
    /*****************************************************************************************************************
     * End of callback methods
     *****************************************************************************************************************/

    private static class EfficientAdapter extends BaseAdapter {

        /**
         * Used to inflate lv_refine_rs rows; the context is used only to create it.
         */
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // A null refine list shows as an empty list instead of throwing.
            return StartActivity.gRefineList != null ? StartActivity.gRefineList.size() : 0;
        }

        /**
         * Returns the position; callers read the option from gRefineList themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when there is no recycled view and sets the font once, since recycled
            // rows keep it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_refine_rs, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.rflbl_contacts);
                StartActivity.setDefaultFont(holder.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Shows the option's display field; its search string is used only when the row is
            // tapped.
            holder.text.setText(StartActivity.gRefineList.get(position).getDisplayField());

            return convertView;
        }

        /**
         * Holds the single text view so recycled rows skip the view lookup.
         */
        static class ViewHolder {
            TextView text;
        }
    }

}
