/*
 * Shows a sorted list of countries and asks the server for the cities of the one the user taps.
 * onCreate copies the country list from the intent into the shared StartActivity.gCountries. It
 * wraps each entry in a LocalName carrying its display name and icon path, sorts those by display
 * name and exposes them to EfficientAdapter through the static mLocalNames. onItemClick maps the
 * tapped position back through the same sorted list and sends a cities request for that country.
 * Back, toolbar navigation and dialog cancel each call StartActivity.workFinished and close the
 * screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.MoResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CountriesActivity extends AppCompatActivity implements com.dratavel.edu.Callback,
        AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
    private static final String mClass = "CountriesActivity";

    private static final int MENU_ITEM_GO_BACK = 1;
    private static final int MENU_ITEM_ABOUT_US = 2;


   /**
    * These colours are static because the static nested EfficientAdapter can read only static
    * members of this class; onCreate sets both before the adapter is attached.
    */
   private static int mBackground;
   private static int mRowBackground;

    private static MoCache mCache = MoCache.getInstance();

    /**
     * Holds the sorted display entries shared with EfficientAdapter; row i of the ListView is
     * element i here. Being static, it outlives this activity and is replaced on the next onCreate
     * that receives a country list.
     */
    private static List<LocalName> mLocalNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger("CountriesActivity", "onCreate");
        logger.info("called");

        setContentView(R.layout.country_search_result);

        // The extra is a serialized list of country strings, stored in the shared
        // StartActivity.gCountries rather than in a field of this activity.
        StartActivity.gCountries = (ArrayList) getIntent().getSerializableExtra("com.mobiun.nexia.countries");
        mRowBackground = StartActivity.gMenuButtonBGColour;
        // Transparent, so unless style 2 applies, only the even rows get a visible background.
        mBackground = android.graphics.Color.TRANSPARENT;

        // Style 2 replaces both colours, so rows alternate between its two colours instead of the
        // menu-button colour and transparent.
        if (StartActivity.gShowChoiceStyle == 2) {
            mRowBackground = StartActivity.gChoiceStyle2Bg1;
            mBackground = StartActivity.gChoiceStyle2Bg2;
        }

        // With no list in the intent, the screen shows the bare layout: no toolbar setup, no
        // adapter and no click listener.
        if (StartActivity.gCountries == null) {
            logger.error("Null Intent Context");
            return;
        }

        int nCountries = StartActivity.gCountries.size();
        mLocalNames = new ArrayList<LocalName>();
        for (int i = 0; i < nCountries; i++) {
            LocalName localName = new LocalName(StartActivity.gCountries.get(i));
            mLocalNames.add(localName);
        }

        // Sorts by LocalName.compareTo, that is by the displayed name, so the on-screen order can
        // differ from the intent's order.
        Collections.sort(mLocalNames);

        Toolbar toolbar = (Toolbar) findViewById(R.id.csr_toolbar);
        toolbar.setTitle(getString(R.string.ttl_select_country));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.info("Back toolbar called");
                onBackPressed();
            }
        });

        ListView lv = (ListView) findViewById(R.id.countries_lv_results);
        if (null == lv) {
            logger.error("lv is null");
            return;
        }
        TextView tv = (TextView) findViewById(R.id.csr_lbl_disclaimer);

        if (tv != null)  {
            tv.setText(StartActivity.gDisclaimer);
        }
        lv.setAdapter(new EfficientAdapter(this));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        Logger logger = new Logger("CountriesActivity", "onResume");
        logger.info("Called");
        super.onResume();
        // Pairs with the StartActivity.working call in onItemClick, so coming back to this screen
        // ends what that call started.
        StartActivity.workFinished();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Logger logger = new Logger("CountriesActivity", "onItemClick");
        // Started before the request goes out; workFinished in onResume, onCancel or onBackPressed
        // ends it, not this method.
        StartActivity.working(this, "Country", this);

        // the list shows the sorted local names, so take the country from there
        String strCountry = mLocalNames.get(pos).mCountry;
        logger.info("Country >" + strCountry + "<");
        Comms comms = StartActivity.getComms(this, "CountriesActivity", null);
        if (null != comms) {
            // The request carries two parameters in order: the untranslated country string, then
            // the integer 1. A row showing a translated name still sends the raw value from the
            // intent.
            comms.createEvent(CommsManager.CM_NEXIA_CITIES_REQ);
            comms.addParam(strCountry);
            comms.addParam(1);
            // A false return from send only raises the unreachable-server toast; nothing is
            // retried.
            if (!comms.send()) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.server_unreachable_msg), Toast.LENGTH_LONG).show();
            }
        } else {
            logger.error("Comms is Null");
        }
    }

    /**
     * Called when a dialog with this activity as its cancel listener is cancelled; it ends the
     * work state and closes this screen.
     */
    public void onCancel(DialogInterface dialog) {
        Logger logger = new Logger("CountriesActivity", "onCancel");
        logger.info("Cancel called");
        StartActivity.workFinished();
        finish();
    }

    /**
     * This screen expects no callbacks of its own, so any event that arrives is only logged as a
     * warning.
     */
    public void eventReceived(int eventCode, String strRef) {
        Logger logger = new Logger("CountriesActivity", "eventReceived");
        logger.warn("Unexpected event " + eventCode + " ref >" + strRef + "<");
    }

    @Override
    public void onBackPressed() {
        Logger logger = new Logger("CountriesActivity", "onBackPressed");
        logger.info("=== Back called  ===");
        StartActivity.workFinished();
        finish();
    }
    @Override
    protected void onPause() {
        Logger logger = new Logger("CountriesActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger logger = new Logger("CountriesActivity", "onStop");
        logger.warn("++++++ STOPPED ++++++");
    }


    /**
     * Because this adapter is static, it reaches the activity's data only through the static list
     * and colour fields.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Reports zero rows while mLocalNames is still null, so the list shows nothing instead
            // of failing.
            return (mLocalNames != null) ? mLocalNames.size() : 0;
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the LocalName; callers must index
            // mLocalNames with it, as onItemClick does.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary
            // calls
            // to findViewById() on each row.
            Logger logger = new Logger("countries.EA", "getView");
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no
            // need to reinflate it. We only inflate a new View when the
            // convertView supplied by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_countries_rs, null);

                // Creates a ViewHolder and store references to the two children
                // views we want to bind data to.
                holder = new ViewHolder();
                holder.mImage = (ImageView) convertView.findViewById(R.id.iv_country);
                holder.mText = (TextView) convertView.findViewById(R.id.lbl_country);
                StartActivity.setDefaultFont(holder.mText);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }
            // Backgrounds are set only for app styles 1 and 2; under any other style a recycled
            // row keeps whatever background it already had.
            if ((StartActivity.gAppStyle == 1) || (StartActivity.gAppStyle == 2)) {
                // set color for different rows
                if (!StartActivity.gShowChoiceSeparatorLine) {
                    // Without separator lines the rows alternate: positions 0, 2 and 4 get
                    // mRowBackground, while 1, 3 and 5 get mBackground. With separator lines every
                    // row gets mBackground.
                    if((position % 2) == 0) {
                        convertView.setBackgroundColor(mRowBackground);
                    }
                    else {
                        convertView.setBackgroundColor(mBackground);
                    }
                } else {
                    convertView.setBackgroundColor(mBackground);
                }
            }
            // Bind the data efficiently with the holder.
            LocalName localName = mLocalNames.get(position);
            if (localName == null) {
                logger.error("Failed to retrieve localname for " + position);
            } else {
                holder.mText.setText(localName.mLocalName);
                mCache.asyncGetBitmap(holder.mImage, localName.mCountryIcon, 60, 60, 2);
            }
            return convertView;
        }

        static class ViewHolder {
            TextView mText;
            ImageView mImage;
        }
    }

        /**
         * class localName - a class to hold local names
         */
        class LocalName implements  Comparable<LocalName>{
            /**
             * mCountry is the raw value sent in the request, mCountryIcon the image path, and
             * mLocalName the shown text and sort key.
             */
            String mCountry;
            String mCountryIcon;
            String mLocalName;

            @Override
            public int compareTo(LocalName another) {
                // Uses plain String comparison, which is case-sensitive and goes by character
                // code, so "Zambia" sorts before "algeria".
                return mLocalName.compareTo(another.mLocalName);
            }

            LocalName(String strCountry) {
                Logger logger = new Logger("countriesActivity", "LocalName()");
                mCountry = strCountry;
                // For example, "Ivory Coast" gives the icon path "images/Ivory Coast.png" with its
                // space kept, while the resource key below becomes "IvoryCoast".
                mCountryIcon = "images/" + strCountry + ".png";
                mLocalName = mCountry;
                String strRes = stripLocKey(strCountry);
                // When the key is empty (a null country, or one made only of spaces and commas),
                // the raw country stays the display name. Otherwise the name comes from
                // MoResources, looked up by that key.
                if ((strRes != null) && (strRes.length() > 0)) {
                    mLocalName = MoResources.getStringResourceByName(strRes);
                    logger.info("Retrieve >" + mLocalName + "<");
                }
            }
        }

        /**
         * Returns a copy of the key with every space and comma removed and all other characters
         * kept; null gives an empty string. For example, "Korea, South" becomes "KoreaSouth".
         */
        static String stripLocKey(String strKey) {
            StringBuilder strClean = new StringBuilder();
            char character;
            if (strKey != null) {
                for (int i = 0; i < strKey.length(); i++) {
                    character = strKey.charAt(i);
                    if ((character != ' ') && (character != ','))
                        strClean.append(character);
                }
            }
            return strClean.toString();
        }

}
