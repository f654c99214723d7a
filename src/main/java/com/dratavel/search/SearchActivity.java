/*
 * Runs a search screen with three modes: nearest office from the device location, search by state,
 * and a full search over name, company, address and skill. onCreate asks for location permissions,
 * starts location updates and wires a radio group that shows the fields of the chosen mode and
 * sets mSearchMode. The keyboard search action, the Enter key or the menu item all call search(),
 * which branches on that mode. Nearest and state searches hand off to StartActivity. A full search
 * fills a RequestData, stores it with Dratavel and sends it through Comms. Much of the state is
 * shared through StartActivity statics: colours, autocomplete lists, mSKILLS and the selected
 * country and city.
 */
package com.dratavel.search;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.edu.Callback;
import com.dratavel.edu.Dratavel;
import com.dratavel.edu.MenuTint;
import com.dratavel.edu.StartActivity;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import static com.dratavel.edu.StartActivity.mSKILLS;

/**
 * Acts as its own listener for several things. onKey handles the Enter key, eventReceived receives
 * Callback events, onCancel receives dialog cancels, and the LocationListener methods receive
 * location updates.
 */
public class SearchActivity extends AppCompatActivity 
                              implements View.OnKeyListener,
                                         Callback, DialogInterface.OnCancelListener, LocationListener 
{
    /**
     * The two codes tell the two permission requests in onCreate apart when their results come
     * back to onRequestPermissionsResult. Coarse uses 1 and fine uses 2.
     */
    private final int REQUEST_PERMISSION_LOCATION_COARSE_STATE = 1;
    private final int REQUEST_PERMISSION_LOCATION_FINE_STATE = REQUEST_PERMISSION_LOCATION_COARSE_STATE+1;
	
	/**
	 * Tag passed to every Logger created in this class.
	 */
	private static final String mClass = "SearchActivity";
	/**
	 * setupAdapters fills these four adapters from StartActivity's lists. Each one stays null when
	 * its list is null, and showFullSearch then leaves that field without suggestions.
	 */
	private ArrayAdapter<String> mFirmsAdapter;
	private ArrayAdapter<String> mCitiesAdapter;
	private ArrayAdapter<String> mLastNamesAdapter;
	private ArrayAdapter<String> mFirstNamesAdapter;
	/**
	 * Replaced by each state or full search and also handed to Dratavel.setRequestData.
	 * sendSearchRequest reads it, so requestFullSearch fills it completely before sending.
	 */
	private RequestData mRequestData = null;
	private static int mBackground;
	private static int mRowBackground;
	
	/**
	 * The radio group in onCreate picks one of these values, and search() chooses its branch from
	 * it.
	 */
	enum SearchMode
	{
		SEARCH_NEAREST,
		SEARCH_STATE,
		SEARCH_FULL
	}
	
	// Skill ids sent with a full search, in the same order as the entries of mSKILLS
	static final int IDS[] = {220, 221, 224, 225,
		                      226, 227, 228,
		                      229, 230, 231,
		                      232, 233, 234,
		                      235, 236};
	
	/**
	 * Set to SEARCH_NEAREST in onCreate. Only the radio group listener changes it after that.
	 */
	SearchMode mSearchMode;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        int iPermission;
        String saRequestedPermissions[];
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        // search() treats input as a nearest search until the radio group reports a different
        // choice.
        mSearchMode = SearchMode.SEARCH_NEAREST;
        Logger logger = new Logger(mClass,"onCreate");
        logger.info("called");
        // Check for Locaiton Permission (Course)
        iPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only one request can be pending, so coarse is asked for alone only when fine is already
        // granted; otherwise it goes with fine in the request below, whose result comes back under
        // the fine code.
        if( iPermission != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED )
        {
            logger.info("Request course permission");
            saRequestedPermissions = new String[1];
            saRequestedPermissions[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
            ActivityCompat.requestPermissions(this,saRequestedPermissions,
            		REQUEST_PERMISSION_LOCATION_COARSE_STATE);
        }
        // Check for Location Permission (Fine)
        iPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if( iPermission != PackageManager.PERMISSION_GRANTED )
        {
            logger.info("Request fine permission");
            saRequestedPermissions = new String[2];
            saRequestedPermissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            saRequestedPermissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
            ActivityCompat.requestPermissions(this, saRequestedPermissions,
                    REQUEST_PERMISSION_LOCATION_FINE_STATE);
        }
        // The returned location is ignored here; the useful effect is the update registration. If
        // neither permission is granted yet, the call returns null and registers nothing. A later
        // fine grant calls it again from onRequestPermissionsResult.
        getCurrentLocation();  // Try to get Location if permission granted
        // Colours are read from StartActivity globals, so those must already be set when this
        // screen is created.
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = Color.TRANSPARENT;

        // Create the toolbar from the layout
        final android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar)
                findViewById(R.id.search_titlebar);
        toolbar.setTitle(R.string.Search);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        // Set the toolbar to the action bar
        setSupportActionBar(toolbar);
        // getSupportActionBar() is null-checked before the home-as-up arrow is enabled.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Override the toolbar back button action to be the same as the physical back button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
        	logger.info("Back toolbar called");
                // The toolbar's up arrow behaves the same as the device back key.
                onBackPressed();
            }
        });
        
        TextView tv =(TextView)findViewById(R.id.search_lbl_disclaimer);
		// The disclaimer label is optional in the layout; the text is only set when the view
		// exists.
		if( tv != null )
		{
 			tv.setText(StartActivity.gDisclaimer);
		}
 		RadioGroup rgType = (RadioGroup)findViewById(R.id.search_type);
 		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
 				{
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                      // Nearest needs no input fields, so both the full and the state groups are
                      // hidden.
                      if( checkedId == R.id.nearest)
                      {
                    	  showFullSearchFields(false);  // Hide full search elements
                    	  showStateSearchFields(false);
                    	  mSearchMode = SearchMode.SEARCH_NEAREST;
                          Toast.makeText(getApplicationContext(), "choice: nearest", Toast.LENGTH_SHORT).show();
                      }
                      else if( checkedId == R.id.findstate )
                      {
                    	  showFullSearchFields(false);
                    	  // The state mode shows only the state field and hides the full-search
                    	  // fields.
                    	  showStateSearchFields(true);
                    	  mSearchMode = SearchMode.SEARCH_STATE;
                          Toast.makeText(getApplicationContext(), "choice: findtsate", Toast.LENGTH_SHORT).show();
                      }
                      else
                      {
                    	  // Any checked id other than nearest or findstate selects full search.
                    	  // showFullSearch then rebuilds the adapters and the skill list and
                    	  // resets the spinner, and it does this on every switch into this mode.
                    	  mSearchMode = SearchMode.SEARCH_FULL;
                    	  showStateSearchFields(false);
                        Toast.makeText(getApplicationContext(), "choice: full", Toast.LENGTH_SHORT).show();
                        showFullSearch();  // Show full search elements
                      }
                    }
                });
     // Hide soft keyboard until selected
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
	/**
	 * Shows or hides the labels and inputs for company, address, first name, last name and skill.
	 * It uses GONE rather than INVISIBLE, so hidden fields take up no layout space. Each lookup is
	 * null-checked, so a layout without one of these views just skips it.
	 */
	void showFullSearchFields( boolean bShow )
	{
		final Logger logger = new Logger(mClass,"showFullSearchFields");
		
		logger.info("Show: " + bShow);
		TextView tv = (TextView)findViewById(R.id.lbl_company);
		if( tv != null )
			tv.setVisibility(bShow ? View.VISIBLE : View.GONE);
		AutoCompleteTextView et = (AutoCompleteTextView)findViewById(R.id.ef_company);
		if( et != null )
		{
			et.setVisibility(bShow ? View.VISIBLE : View.GONE);
			if( bShow )
			{
			    // The listener is only attached when showing, and hiding the field leaves it in
			    // place. IME_ACTION_SEARCH runs search() and returns true to consume the action.
			    // Any other action returns false so the default handling still runs.
			    et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			    {
	
     				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
      				{
     					logger.info("ActionID " + actionId);
	      				boolean handled = false;
	         				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
	         				{
	         					logger.info("Search requested");
	            				search();
	            				handled = true;
	         				}
	         				return handled;
	      				}
      				
			    });
			}
		}
		tv = (TextView)findViewById(R.id.lbl_addr);
		if( tv != null )
			tv.setVisibility(bShow ? View.VISIBLE : View.GONE);
		et = (AutoCompleteTextView)findViewById(R.id.ef_address);
		if( et != null )
		{
			et.setVisibility(bShow ? View.VISIBLE : View.GONE);
			if( bShow )
			{
			    et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			    {
	
     				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
      				{
     					logger.info("ActionID " + actionId);
	      				boolean handled = false;
	         				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
	         				{
	         					logger.info("Address Search requested");
		      				        search();
	            				handled = true;
	         				}
	         				return handled;
	      				}
      				
			    });
			}
		}
		tv = (TextView)findViewById(R.id.lbl_first_name);
		if( tv != null )
			tv.setVisibility(bShow ? View.VISIBLE : View.GONE);
		et = (AutoCompleteTextView)findViewById(R.id.ef_first_name);
		if( et != null )
		{
			et.setVisibility(bShow ? View.VISIBLE : View.GONE);
			if( bShow )
			{
			    et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			    {
	
     				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
      				{
     					logger.info("ActionID " + actionId);
	      				boolean handled = false;
	         				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
	         				{
	         					logger.info("FirstName Search requested");
	            				search();
	            				handled = true;
	         				}
	         				return handled;
	      				}
      				
			    });
			}
		}
		tv = (TextView)findViewById(R.id.lbl_last_name);
		if( tv != null )
			tv.setVisibility(bShow ? View.VISIBLE : View.GONE);
		et = (AutoCompleteTextView)findViewById(R.id.ef_last_name);
		if( et != null )
		{
			et.setVisibility(bShow ? View.VISIBLE : View.GONE);
			if( bShow )
			{
			    et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			    {
	
     				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
      				{
     					logger.info("ActionID " + actionId);
	      				boolean handled = false;
	         				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
	         				{
	         					logger.info("LastName Search requested");
	            				search();
	            				handled = true;
	         				}
	         				return handled;
	      				}
      				
			    });
			}
		}
		tv = (TextView)findViewById(R.id.lbl_skills);
		if( tv != null )
			tv.setVisibility(bShow ? View.VISIBLE : View.GONE);
		// The skill spinner has no editor action; a full search reads its selection in
		// requestFullSearch.
		Spinner spinner = (Spinner)findViewById(R.id.sp_skill);
		if( spinner != null )
			spinner.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
	/**
	 * Same show/hide pattern as showFullSearchFields, but only for the state label and field.
	 * Pressing the keyboard search key in the field runs search().
	 */
	private void showStateSearchFields( boolean bShow )
	{
		final Logger logger = new Logger(mClass,"showStateSearchFields");
		logger.info("Show: " + bShow);
		TextView tv = (TextView)findViewById(R.id.lbl_state);
		if( tv != null )
			tv.setVisibility(bShow ? View.VISIBLE : View.GONE);
		AutoCompleteTextView et = (AutoCompleteTextView)findViewById(R.id.ef_state);
		if( et != null )
		{
			et.setVisibility(bShow ? View.VISIBLE : View.GONE);
			if( bShow )
			{
			    et.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			    {
	
     				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
      				{
     					logger.info("ActionID " + actionId);
	      				boolean handled = false;
	         				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
	         				{
	         					logger.info("Search requested");
	            				search();
	            				handled = true;
	         				}
	         				return handled;
	      				}
      				
			    });
			}
		}
	}
	/**
	 * Shows the full-search fields, then attaches the autocomplete adapters and a fresh skill
	 * list.
	 */
	void showFullSearch()
	{
		final Logger logger = new Logger(mClass,"showFullSearch");
		logger.info("called");
		
		showFullSearchFields(true);
		// Must run before the adapter null checks below, because it rebuilds or clears all four
		// adapters.
		setupAdapters();
		AutoCompleteTextView actv = (AutoCompleteTextView)findViewById(R.id.ef_first_name);
		if( mFirstNamesAdapter != null )
		{
			actv.setAdapter(mFirstNamesAdapter);
			// A threshold of 1 shows suggestions after the first typed character.
			actv.setThreshold(1);
		}
		else   // Should not happen
			logger.warn("No lastname autocomplete list");
		
		actv = (AutoCompleteTextView)findViewById(R.id.ef_last_name);
		if( mLastNamesAdapter != null )
		{
			actv.setAdapter(mLastNamesAdapter);
			actv.setThreshold(1);
		}
		else   // Should not happen
			logger.warn("No Firstname autocomplete list");
		actv = (AutoCompleteTextView)findViewById(R.id.ef_company);
		if( mFirmsAdapter != null )
		{
			actv.setAdapter(mFirmsAdapter);
			actv.setThreshold(1);
		}
		else   // Should not happen
			logger.warn("No Firms autocomplete list");
		actv = (AutoCompleteTextView)findViewById(R.id.ef_address);
		if( mCitiesAdapter != null )
		{
			actv.setAdapter(mCitiesAdapter);
			actv.setThreshold(1);
		}
		else   // Should not happen
			logger.warn("No Address autocomplete list");
		// Replaces the array shared through StartActivity. Its order must match IDS: for example,
		// index 3 (taxation) is sent as skill id 225, and index 0 (contact partner) as 220.
		mSKILLS = new String[15];
		mSKILLS[0] = getString(R.string.contact_partner);
		mSKILLS[1] = getString(R.string.all);
		mSKILLS[2] = getString(R.string.audit_accounting);
		mSKILLS[3] = getString(R.string.taxation);
		mSKILLS[4] = getString(R.string.corporate_finance);
		mSKILLS[5] = getString(R.string.management_consultancy);
		mSKILLS[6] = getString(R.string.corporate_recovery_insolvency);
		mSKILLS[7] = getString(R.string.legal);
		mSKILLS[8] = getString(R.string.litigation_support);
		mSKILLS[9] = getString(R.string.wealth_management);
		mSKILLS[10] = getString(R.string.investment_management);
		mSKILLS[11] = getString(R.string.fiduciary);
		mSKILLS[12] = getString(R.string.pension);
		mSKILLS[13] = getString(R.string.banking);
		mSKILLS[14] = getString(R.string.group_internal_functions);
	    Spinner spinner = (Spinner)findViewById(R.id.sp_skill);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_textview, mSKILLS);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // Every entry into full mode resets the spinner to the first skill, which maps to id 220.
        spinner.setSelection(0);
	}
	/**
	 * Each adapter uses the built-in one-line dropdown layout. A null global list gives a null
	 * adapter rather than an empty one.
	 */
	void setupAdapters()
	{
		if( StartActivity.gNexiaFirms != null )
			mFirmsAdapter =  new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,StartActivity.gNexiaFirms);
		else
			mFirmsAdapter = null;
		if( StartActivity.gNexiaCities != null )
			mCitiesAdapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,StartActivity.gNexiaCities);
		else
			mCitiesAdapter = null;
		if( StartActivity.gNexiaLastNames != null )
			mLastNamesAdapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,StartActivity.gNexiaLastNames);
		else
			mLastNamesAdapter = null;
		if( StartActivity.gNexiaFirstNames != null )
			mFirstNamesAdapter = new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,StartActivity.gNexiaFirstNames);
		else
			mFirstNamesAdapter = null;
	}
	/**
	 * Dispatches on mSearchMode. Nearest needs a location, state needs the state text, and full
	 * gathers all fields in requestFullSearch.
	 */
	private void search() 
    {
    	Logger logger = new Logger(mClass,"search");
    	
    	if( mSearchMode == SearchMode.SEARCH_NEAREST )   // Find nearest office
    	{
    		// Calling this also registers for updates again, then reads the last known fix. It
    		// returns null when neither location permission is granted or no fix is cached, and
    		// the user then gets a toast instead of a search.
    		Location location = getCurrentLocation();
    		if( location != null )
    		{
    			logger.info("Search_Nearest for " + location.getLatitude() + "," + location.getLongitude());
    			StartActivity.working(this,mClass, this);
    			// The previous country and city selection is cleared before the new nearest
    			// request.
    			StartActivity.gSelectedCountry = null;   // Clear previous selection
    			StartActivity.gSelectedCity = null;
    			StartActivity.requestNearestSearch(location.getLatitude(), location.getLongitude());
    		}
    		else
    			Toast.makeText(getApplicationContext(), "Unable to determine current location",Toast.LENGTH_LONG).show();
    	}
    	else if( mSearchMode == SearchMode.SEARCH_STATE )   // Find by state
    	{
    		logger.info("Search_State");
    		EditText et = (EditText)findViewById(R.id.ef_state);
    		Editable text = et.getText();
    		// The request is only built when the field's Editable is not null; otherwise an error
    		// is logged.
    		if( text != null )
    		{
	    		String searchText = text.toString();
	    		mRequestData = new RequestData();   // Prepare a send an enw request
	    		// The state text is stored in the address slot of RequestData. The raw text is
	    		// also passed straight to requestStateSearch.
	    		mRequestData.setAddress(searchText);
	    		logger.info(mRequestData.toRequestString());
	    		Dratavel.setRequestData(mRequestData);   // Store request data in global data object
	    		logger.info("State Text >" + searchText + "<");
	    		StartActivity.requestStateSearch(searchText);
    		}
    		else
    			logger.error("State field is null");
    	}
    	else    // Full Search
    	{
    		requestFullSearch();
    	}
    }
    /**
     * Builds a RequestData from the four text fields and the skill spinner, then sends it.
     */
    private void requestFullSearch()
    {
   	 	Logger logger = new Logger(mClass,"requestFullSearch");
   	 	logger.info("Called");
   	 	// The working state starts before the fields are read. It ends either when the request is
   	 	// sent onward or through workFinished in the empty-input branch below.
   	 	StartActivity.working(this,mClass, this);
        mRequestData = new RequestData();   // Prepare a send an enw request
        EditText et = (EditText)findViewById(R.id.ef_first_name);
        Editable text = et.getText();
        if( text != null )
        	mRequestData.setFirstName(text.toString());
        et = (EditText)findViewById(R.id.ef_last_name);
        text = et.getText();
        if( text != null )
        	mRequestData.setLastName(text.toString());
        et = (EditText)findViewById(R.id.ef_company);
        text = et.getText();
        if( text != null )
        	mRequestData.setCompanyName(text.toString());
        et = (EditText)findViewById(R.id.ef_address);
        // The address is always set, even when its text is empty.
        mRequestData.setAddress(et.getText().toString());
        // When isBasicSet reports false, nothing is sent; the user is told at least one field is
        // needed.
        if( mRequestData.isBasicSet() )
        {
        	Spinner spinner = (Spinner)findViewById(R.id.sp_skill);
        	// The spinner position indexes IDS directly. Position 5 (management consultancy) adds
        	// skill id 227. A position past the end of IDS adds no skill and is only logged.
        	int item = spinner.getSelectedItemPosition();
        	if( item < IDS.length )
        		mRequestData.addSkillField(IDS[item]);
        	else
        		logger.info("pos:" + item + "ID.len:" + IDS.length);
        	logger.info(mRequestData.toRequestString());
        	Dratavel.setRequestData(mRequestData);   // Store request data in global data object
        	// Runs last, because sendSearchRequest serialises mRequestData as it stands at this
        	// point.
        	sendSearchRequest();
        }
        else    // No fields entered - cannot do a search
        {
        	StartActivity.workFinished();
            Toast.makeText(getApplicationContext(), R.string.at_least_one_field,Toast.LENGTH_SHORT).show();
        }
    }
	/**
	 * The search menu item runs the same search() as the keyboard action. Other items go to the
	 * superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
    	// Handle item selection
		final Logger logger = new Logger(mClass,"OnOptionsItemsSelected");
		switch (item.getItemId()) 
		{
        	case R.id.searchmenu:
        	{
        		search();
            return true;
        	} 
        	default:
        		logger.warn("Unhandled Menu option: " + item.getItemId());
        		return super.onOptionsItemSelected(item);
    		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
 		final Logger logger = new Logger(mClass,"onCreateOptionsMenu");
    	MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.search, menu);
        // Menu icons get the nav-bar text colour at alpha 204 of 255, about 80 percent opacity.
        MenuTint
                .on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);
        // With black nav-bar text, the left-arrow drawable is tinted black and set as the home
        // indicator, so the up arrow matches the title colour.
        if( StartActivity.gNavBarTextColour == Color.BLACK )
        {
        	logger.warn("Try to set home icon to black");
        	Drawable drawable = ContextCompat.getDrawable(Utils.getContext(),R.drawable.nui_leftarrow);
        	drawable.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        	getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    	return true;
	}
    /**
     * Calls workFinished on every resume, so a working state started before leaving the screen is
     * ended when the user returns.
     */
    @Override
	public void onResume()
	{
    	final Logger logger = new Logger(mClass,"onResume");
		super.onResume();
        logger.showThreads("onResume",0,true);
    	StartActivity.workFinished();
    }

    /**
     * onStop removed the location updates, so getCurrentLocation registers them again here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        Logger logger = new Logger(mClass,"onRestart");
        logger.warn("++++++ RESTART ++++++");
        logger.showThreads("at Restart",0,true);
        getCurrentLocation();   // Register again for the updates removed in onStop
    }

    @Override
    protected void onPause()
    {
        Logger logger = new Logger(mClass,"onPause");
        super.onPause();
    }

    /**
     * Comms are closed under this class's tag, and location updates stop while the screen is not
     * visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        Logger logger = new Logger(mClass,"onStop");
        StartActivity.closeComms(mClass, "onStop");
        // Location updates stop too; onRestart registers again.
        if( mLocationManager != null )
            mLocationManager.removeUpdates(this);
        logger.warn("++++++ STOPPED ++++++");
     }
 	/**
 	 * Enter consumes both the key-down and key-up events but searches only on ACTION_UP, so one
 	 * press runs one search. Other keys return false and pass through.
 	 */
 	public boolean onKey(View view, int keyCode, KeyEvent event)
	{
 		if( keyCode == KeyEvent.KEYCODE_ENTER )
 		{
 			if( event.getAction() == KeyEvent.ACTION_UP )
	 			search();
 			return true;
 		}
 		return false;
	}
 	/**
 	 * Sends a CM_NEXIA_SEARCH_REQ event carrying mRequestData's request string as its single
 	 * parameter. When getComms returns null, nothing is sent and only an error is logged.
 	 */
 	private void sendSearchRequest()
 	{
 		final Logger logger = new Logger(mClass,"sendSearchRequest");
 		
 		Comms comms = StartActivity.getComms(this,mClass, null);
 		if( comms != null )
 		{
 			comms.createEvent(CommsManager.CM_NEXIA_SEARCH_REQ);   // Search request event
 			comms.addParam(mRequestData.toRequestString());
 			comms.send();
 		}
 		else
 			logger.error("Null comms");
 	}
	/**
	 * Cancelling ends the working state and closes this screen.
	 */
	@Override
	public void onCancel(DialogInterface arg0) 
	{
 		final Logger logger = new Logger(mClass,"onCancel");
 		logger.error("Cancel called");
		StartActivity.workFinished();
		finish();
	}
	/**
	 * Any event delivered to this Callback is logged as unexpected and otherwise ignored.
	 */
	@Override
	public void eventReceived(int event, String reference) 
	{
 		final Logger logger = new Logger(mClass,"eventReceived");
 		logger.warn("Unexpected event " + event + " ref >" + reference + "<");
	}
	/**
	 * Passed to requestLocationUpdates as the minimum distance of 1000 metres and the minimum
	 * interval of 400 milliseconds.
	 */
	static private final float MIN_DISTANCE = 1000;      // Minimum movement required before an update, in meters
	static private final long MIN_TIME = 400;            // Minimum time required between updates in milliseconds
	/**
	 * Set on each getCurrentLocation call; onStop uses it to remove the updates.
	 */
	LocationManager mLocationManager;
 	/**
 	 * Returns the provider's last cached fix, or null, and registers this activity for updates as
 	 * a side effect. That cached fix can be older than the device's current position.
 	 */
 	Location getCurrentLocation()
	{
 		final Logger logger = new Logger(mClass," getCurrentLocation");
 		logger.info("Called");
 		Location gpsLocation = null;
 		
 		// Below API 23 there is no runtime check, because permissions are granted at install. On
 		// 23 and above, the method gives up only when both fine and coarse are denied.
 		if( Build.VERSION.SDK_INT >= 23 &&
 			    ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) 
 			         != PackageManager.PERMISSION_GRANTED && 
 			    ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) 
 	   != PackageManager.PERMISSION_GRANTED )
 		{
 			logger.error("No permissions to get location");
 			return null;
 		}
 		// Each call registers this activity again for location updates. search() calls it on every
 		// nearest search, as do onCreate, onRestart and a fine-permission grant. GPS needs fine
 		// location; with coarse alone the network provider is used.
 		String provider = ContextCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION )
 		        == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
 		mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
 		// Register the listener with the Location Manager to receive location updates
 		if( mLocationManager != null )
 		{
 			logger.info("RequestLocationUpdates");
 			mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
 		}
 		else
 			logger.warn("mLocationManager is null");
 		// Try to get last location
 		if( mLocationManager != null )
 		{
             // The same provider chosen above is queried. It returns null when that provider has
             // no cached fix yet.
             gpsLocation = mLocationManager.getLastKnownLocation(provider);
 		  if( gpsLocation != null )
 		  {
        	  logger.info("Current Location Lat " + gpsLocation.getLatitude() + " Lon " + gpsLocation.getLongitude());
 		  }
 		  else
 		  {
 			  logger.error("Location is null");
 		  }
 		}
 		else
 			logger.error("Location manager is null");
 		return gpsLocation;
	}
 	/**
 	 * Only grantResults[0] is checked, which is the fine permission for request code 2. An empty
 	 * array, which happens when the request is interrupted, is treated as a denial.
 	 */
 	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) 
	{
    	final Logger logger = new Logger(mClass,"onRequestPermissionsResult");

    	logger.warn("requestCode " + requestCode);
    	switch( requestCode )
    	{
    	case REQUEST_PERMISSION_LOCATION_COARSE_STATE:   // coarse
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)   // Granted
            {
            	logger.info("Course permission Granted");
                Toast.makeText(this, "Location Permission Granted!", Toast.LENGTH_SHORT).show();
            } 
            else
            {
            	logger.warn("Course permission not Granted");
                Toast.makeText(this, "Location Permission Denied!", Toast.LENGTH_SHORT).show();
            }
            break;
    	case REQUEST_PERMISSION_LOCATION_FINE_STATE:   // Fine
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)   // Granted
            {
            	logger.info("Fine permission Granted");
                Toast.makeText(this, "GPS Location Permission Granted!", Toast.LENGTH_SHORT).show();
                // A fine grant starts GPS updates at once. A coarse-only grant does not; updates
                // then wait for the next getCurrentLocation call.
                getCurrentLocation();
            } 
            else
            {
            	logger.warn("Fine permission not Granted");
                Toast.makeText(this, "GPS Location Permission Denied!", Toast.LENGTH_SHORT).show();
            }
            break;
    	default:
            logger.error("Unexpected requested code " + requestCode );
            break;
    	}
	}
	/**
	 * Fixes delivered here are only logged. The nearest search reads getLastKnownLocation instead,
	 * so this listener serves only to keep location updates running.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		final Logger logger = new Logger(mClass,"onLocationChanged");
		logger.info("Lat " + location.getLatitude() + " Lon " + location.getLongitude());
		
	}
	/**
	 * Provider changes are only logged; getCurrentLocation still picks its provider from the
	 * permissions alone.
	 */
	@Override
	public void onProviderDisabled(String provider) 
	{
		final Logger logger = new Logger(mClass,"onProviderDisabled");
		logger.info(">" + provider + "<");
		
	}
	@Override
	public void onProviderEnabled(String provider) 
	{
		final Logger logger = new Logger(mClass,"onProviderEnabled");
		logger.info("Provider " + provider);
	}
	/**
	 * Status changes are logged with the provider name and status code, and nothing else reacts to
	 * them.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		final Logger logger = new Logger(mClass,"onStatusChanged");
		logger.info("Provider " + provider + " status " + status);
	}
}
