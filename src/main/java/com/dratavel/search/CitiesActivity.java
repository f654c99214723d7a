/*
 * A screen listing the cities in StartActivity.gCities, each with its current date-time, in
 * colours taken from global style settings. Tapping a row stores the city in gSelectedCity and
 * starts a busy state. It then sends a Comms request carrying the selected country and city.
 * Resume, cancel and back each call StartActivity.workFinished, which ends that busy state. The
 * row colours are static fields so the static nested adapter can read them, and onCreate sets them
 * before the adapter is attached.
 */
package com.dratavel.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.edu.ResultMapViewActivity;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.diag.Logger;

import java.util.ArrayList;

public class CitiesActivity extends AppCompatActivity implements View.OnClickListener, com.dratavel.edu.Callback, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {
	private static int							mRowBackground;
	private static int 							mBackground;
	private final static String 	 			mClass = "citiesActivity";
	private static ArrayList<String>			mResultList; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger logger = new Logger(mClass, "onCreate");
		logger.info("called");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_search_result);
		
		mRowBackground = StartActivity.gMenuButtonBGColour;
		mBackground = android.graphics.Color.TRANSPARENT;
		
		// Choice style 2 replaces both colours; any other style keeps the menu colour for rows and
		// transparent for the rest.
		if (StartActivity.gShowChoiceStyle == 2) {
			mRowBackground = StartActivity.gChoiceStyle2Bg1;
			mBackground = StartActivity.gChoiceStyle2Bg2;
		}
		
		Toolbar titlebar = (Toolbar) findViewById(R.id.citytoolbar);
		titlebar.setTitle(getString(R.string.ttl_select_city));
		 
        setSupportActionBar(titlebar);
        
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        titlebar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
		logger.info("called");
		
		// Returning here leaves the list without an adapter or a click listener.
		if (StartActivity.gCities == null) {
			logger.error("Null Intent Context");
			return;
		}

		logger.info("No of Cities " + StartActivity.gCities.size());
	        
		ListView lv = (ListView)findViewById(R.id.cities_lv_results);
        
		if (lv == null) {
			logger.error("lv is null");
			return;
		}
        
		TextView lblDisclaimer = (TextView) findViewById(R.id.city_lbl_disclaimer);
		
		if (lblDisclaimer != null)
			lblDisclaimer.setText(StartActivity.gDisclaimer);

		// The adapter reads gCities live on each call instead of copying it.
		lv.setAdapter(new EfficientAdapter(this));
        lv.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		if (mResultList.size() > 0) {
			Intent	resultsintent = new Intent();
			resultsintent.setClass(this, ResultMapViewActivity.class);
			startActivity(resultsintent);
			finish();
		} else
			Toast.makeText(getApplicationContext(), R.string.no_address_can_be_found, Toast.LENGTH_SHORT).show();
		return;
	}
	
	@Override
	public void onResume() {
		Logger logger = new Logger(mClass, "onResume");
		logger.info("Called");
		// The busy state is ended before super.onResume runs.
		StartActivity.workFinished();
	
		super.onResume();
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		Logger logger = new Logger(mClass, "onItemClick");
		
		// position indexes gCities directly, which works because the adapter draws rows from that
		// same list in the same order.
		StartActivity.gSelectedCity = StartActivity.gCities.get(position).getCity();
		
		logger.info("Country >" + StartActivity.gSelectedCountry + "<" + " city >" + StartActivity.gSelectedCity + "<");
		
		if (StartActivity.gSelectedCountry != null && StartActivity.gSelectedCity != null) {
			// The busy state started here ends through workFinished in onResume, onCancel or
			// onBackPressed.
			StartActivity.working(this, "City", this);
			
			Comms comms = StartActivity.getComms(this, mClass, null);
						
			if (comms != null) {
				// Parameters follow the event in order: country first, then city.
				comms.createEvent(CommsManager.CM_NEXIA_FIRMS_REQ);
				
				comms.addParam(StartActivity.gSelectedCountry);
				comms.addParam(StartActivity.gSelectedCity);

				comms.send();
			} else {
				logger.error("Comms is Null");
			}
		} else {
			logger.error("Country >" + StartActivity.gSelectedCountry + "<" + " or city >" + StartActivity.gSelectedCity + "<" + " is NULL");
		}
	}
	
	@Override
    public void onCancel(DialogInterface dialog) {
		Logger logger = new Logger(mClass, "onCancel");
		logger.info("Cancel called");
		StartActivity.workFinished();
		finish();
	}
	
	@Override
	public void eventReceived(int event, String reference) {
		Logger logger = new Logger(mClass, "eventReceived");
		logger.warn("Unexpected event " + event + " ref >" + reference + "<");
	}
	
    @Override
    public void onBackPressed() {
        Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("Back called");
        StartActivity.workFinished();
        finish();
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger logger = new Logger(mClass, "onOptionsItemSelected");

		switch (item.getItemId()) {
			// Returns true without navigating; the toolbar arrow goes back through the navigation
			// click listener set in onCreate.
			case android.R.id.home:
				logger.info("Home selected");
				return true;

			default:
				logger.warn("Unexpected selection: " + item.toString());
				return super.onOptionsItemSelected(item);
		}
	}
	
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if (StartActivity.gCities != null)
				return StartActivity.gCities.size();
			else
				return 0;
		}

		/**
		 * Returns the position itself, not the city object.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A row view is inflated and its holder built only once. Recycled views bring their
			// holder back through the tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lv_cities_rs, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.lbl_contacts);
				// datetime holds the view with id lbl_arrow, which is filled with the city's
				// date-time text further down.
				holder.datetime = (TextView) convertView.findViewById(R.id.lbl_arrow);
				holder.datetime.setTextColor(StartActivity.gNavBarColour);
				StartActivity.setDefaultFont(holder.text);				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Alternate row colours unless separator lines are shown
			if (StartActivity.gAppStyle == 1 || StartActivity.gAppStyle == 2) {
				if (!StartActivity.gShowChoiceSeparatorLine) {
					if ((position % 2) == 0)
						convertView.setBackgroundColor(mRowBackground);
					else
						convertView.setBackgroundColor(mBackground);
				} else {
					convertView.setBackgroundColor(mBackground);
				}
			}

			holder.text.setText(StartActivity.gCities.get(position).getCity());
			holder.datetime.setText(StartActivity.gCities.get(position).getCurrDateTime());
			return convertView;
		}

		/**
		 * Caches a row's two text views so a recycled view can be refilled without looking them up
		 * again.
		 */
		static class ViewHolder {
			TextView text;
			TextView datetime;
		}
	}
}
