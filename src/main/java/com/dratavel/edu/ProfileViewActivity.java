/*
 * Lets the user choose which user types and groups (T1 model) or which tags (T2 model) they
 * follow, then saves that choice and refreshes notifications. onCreate reads an optional message
 * and a reset mask, and StartActivity.gUseT2Categories then picks showT1Categories or
 * showT2Categories; the same flag later routes saveProfile and onBackPressed. The T1 grid shows
 * category labels while users.ser stores category names, so getLabelFromCategory and
 * getCategoryFromLabel convert between the two on load and on save. Much of the state lives in
 * StartActivity's static fields, which this screen both reads and overwrites. A successful save
 * writes the selection files and a reset date, reruns the profile and notification refresh, opens
 * the menu activity and finishes.
 */
package com.dratavel.edu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.CacheUtils;
import com.dratavel.lib.cache.Persist;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ProfileViewActivity extends AppCompatActivity {
    private static final String mClass = "ProfileViewActivity";
    /**
     * Maps each group name to true for groups saved earlier that still appear in
     * StartActivity.gClassNames. It is set only when some category has groups, and it is handed to
     * the group grid's adapter.
     */
    private Map<String, Boolean> mSelectedGroups;
    /**
     * Keyed by the text the user grid shows, which is the label or the category name when no label
     * is set. True marks a user type to preselect. showT1Categories builds it fresh.
     */
    private Map<String, Boolean> mSelectedUsers;
    /**
     * Adapters for the T1 user grid, the T1 group grid (null when there are no groups) and the T2
     * grid. Each is set only by the matching show method.
     */
    GridViewAdapter mUserAdapter;
    GridViewAdapter mGroupAdapter;
    GridViewAdapterT2 mT2Adapter;
    /**
     * True when at least one non-disabled category has groups. It decides whether the group grid
     * is built and whether groups.ser is written.
     */
    boolean mHasGroups;
    /**
     * True when the current T2 filter equals StartActivity.gLockedProfile. It swaps the toolbar
     * title and prompt for the locked texts and is passed to the T2 adapter.
     */
    boolean mIsLockedProfileScreen;
    /**
     * Optional message passed in as the "title" extra and kept across recreation. It is shown
     * above the grid when non-empty.
     */
    String mResetMsg;
    /**
     * Bit mask from the "usertypes" extra. A saved user type whose category code shares a bit with
     * it is not preselected. It is not put in the saved instance state, so it is 0 after
     * recreation.
     */
    int mResetUserTypes;
    /**
     * The dialog stores the chosen position rather than the name, so the order of this array
     * defines what a stored index refers to.
     */
    String [] mParishNames = {"Maghera","Upper Mourne","Lower Mourne","Dundrum & Tyrella", "Kilcoo", "Kilmegan"};

    /*
    *
    * Get the number of categories based on model being T1 or T2
    */
    private int getNoOfCategories(){
        Logger logger = new Logger(mClass,"getNoOfCategories");

        // Counts the list that matches the active model. A missing list is logged and counted as
        // 0, which makes the T1 category loop run no times.
        if (!StartActivity.gUseT2Categories ) {
            if ( StartActivity.gCategories != null ) {
                return StartActivity.gCategories.size();
            } else {
                logger.error ("Categories is null");
            }
        } else {
            if (StartActivity.gT2Categories != null ) {
                return StartActivity.gT2Categories.size();
            } else{
                logger.error ("T2Categories is null");
            }
        }
        return 0;
    }


    /**
     * Shows a single-choice list of parish names with nothing preselected (-1). Picking one stores
     * its index in StartActivity.gFirstMenuItem, persists it under Dratavel.KEY_FIRSTMENUITEM,
     * shows the name in parishmsgT2 and closes the dialog.
     */
    public void clickParish(View view){
        Logger logger = new Logger(mClass, "clickParish");
        logger.info("Called");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Parish to show first");
        builder.setSingleChoiceItems(mParishNames, -1, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               StartActivity.gFirstMenuItem = which;
               Data.writeInt(Dratavel.KEY_FIRSTMENUITEM, StartActivity.gFirstMenuItem);
               // The null check covers a current layout that has no parishmsgT2 view; in that case
               // only the stored index changes.
               TextView parishView = (TextView) findViewById(R.id.parishmsgT2);
               if ( parishView != null ) {
                   parishView.setText(mParishNames[which]);
                   parishView.setVisibility(View.VISIBLE);
               }
               dialog.dismiss();
           }
       });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * On a fresh start it reads the "title" and "usertypes" extras, and getInt gives 0 when the
     * second is absent. On recreation only the message comes back from onSaveInstanceState. The
     * model flag then picks which layout is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger logger = new Logger(mClass, "onCreate");

        mResetMsg = null;
        mResetUserTypes = 0;

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                mResetMsg = null;
            } else {
                mResetMsg = extras.getString("title");
                mResetUserTypes = extras.getInt("usertypes");
            }
        } else {
            mResetMsg = (String) savedInstanceState.getSerializable("title");
        }

        if(!StartActivity.gUseT2Categories) {
            showT1Categories ();
        }else{
            showT2Categories();
        }
    }

    /**
     * Builds the T2 screen: a toolbar titled with the stored username (or the SetProfile text when
     * blank) or the locked title, the prompt, the optional message and a grid backed by
     * GridViewAdapterT2. No saved selection is loaded here; the adapter receives only the locked
     * flag.
     */
    private void showT2Categories(){
        Logger logger = new Logger(mClass,"showT2Categories");
        String currentT2Filter = StartActivity.getT2Filter();

        // Both values must be non-null and equal. A locked profile equal to the current filter
        // makes this the locked screen; anything else, including a null filter, does not.
        if ((StartActivity.gLockedProfile != null) && (currentT2Filter != null ) && StartActivity.gLockedProfile.equals(currentT2Filter)) {
            mIsLockedProfileScreen = true;
        } else {
            mIsLockedProfileScreen = false;
        }

        if ( StartActivity.gFilteredTags != null) {
            logger.info ("StartActivity.gFilteredTags "+StartActivity.gFilteredTags.size());
        } else {
        	logger.error ("StartActivity.gFilteredTags is null");
        }

        setContentView(R.layout.profilet2);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.profileToolbarT2);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        if( toolbar != null) {
            // setStatusBarColor needs API 21. It only takes effect with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent flag cleared.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window=getWindow();
                if ( window != null ){
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            String username = Data.getString("username");
            // A null, empty or whitespace-only stored name falls back to the SetProfile string, so
            // the unlocked toolbar always has a title.
            if(username == null || username.trim().length() == 0 ){
                username = getString(R.string.SetProfile);
            }

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);

            if ( !mIsLockedProfileScreen) {
                toolbar.setTitle(username);
            } else {
                toolbar.setTitle(StartActivity.gLockedTitle);
            }

            // setSupportActionBar must come before the up-button settings, because
            // getSupportActionBar returns this toolbar only once it is installed. The navigation
            // listener then routes the up arrow through onBackPressed, so unsaved changes are
            // checked.
            setSupportActionBar(toolbar);
            if(getSupportActionBar() != null ) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        }else{
            logger.error("Unable to retrieve T2 choicetoolbar");
        }

        // The prompt is replaced only when gProfilePrompt1 is non-blank. In locked mode
        // gLockedPrompt is shown instead, but only under that same condition.
        if(StartActivity.gProfilePrompt1 != null && StartActivity.gProfilePrompt1.trim().length() > 0 ){
            TextView tvIam = (TextView) findViewById(R.id.iamT2);
            if ( tvIam != null ) {
                if ( !mIsLockedProfileScreen ){
                    tvIam.setText(StartActivity.gProfilePrompt1);
                } else {
                    tvIam.setText(StartActivity.gLockedPrompt);
                }
            }
        }

        // The T2 screen shows no group grid, so the flag stays false.
        mHasGroups = false;

        TextView tv = (TextView) findViewById(R.id.profilesmsgT2);
        if ( tv != null ) {
            // When the message is empty the view is made INVISIBLE rather than GONE, so it keeps
            // its space in the layout.
            if (mResetMsg != null && mResetMsg.length() > 0) {
                tv.setText (mResetMsg);
                tv.setVisibility(View.VISIBLE);
            }else{
                tv.setVisibility(View.INVISIBLE);
            }
        } else {
            logger.error ("Unable to retrieve profilesmsgT2 field");
        }
        
        mT2Adapter = new GridViewAdapterT2(this, mIsLockedProfileScreen);
  
        final GridView gridview = (GridView) findViewById(R.id.t2GridView);
        if (gridview != null) {
            gridview.setColumnWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            gridview.setGravity(Gravity.CENTER);

            gridview.setAdapter(mT2Adapter);
        }

    }
    /**
     * Build the user type grid and, when any category has groups, the group grid.
     */

    private void showT1Categories () {
        Logger logger = new Logger (mClass, "showT1Categories");
        // Holds labels (or names for unlabelled categories) in model order, with disabled
        // categories left out. It becomes the user grid's data.
        Vector<String> usertypes = new Vector<String>();

        int noOfCategories = getNoOfCategories();

        // The layout must be set before any findViewById call below, because every view lookup
        // depends on it.
        setContentView(R.layout.profile);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.profileToolbar);

        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

        if( toolbar != null) {
            // Colours the status bar the same way as the T2 screen, which needs API 21.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window=getWindow();
                if ( window != null ){
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            String username = Data.getString("username");
            if(username == null || username.trim().length() == 0 ){
                username = getString(R.string.SetProfile);
            }

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle(username);
            setSupportActionBar(toolbar);
            if(getSupportActionBar() != null ) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        }else{
             logger.error("Unable to retrieve choicetoolbar");
        }

        if(StartActivity.gProfilePrompt1 != null && StartActivity.gProfilePrompt1.trim().length() > 0 ){
            TextView tvIam = (TextView) findViewById(R.id.iam);
            if ( tvIam != null ) {
                tvIam.setText(StartActivity.gProfilePrompt1);
            }
        }

        mHasGroups = false;
        // Categories named exactly "disabled" are neither shown nor counted for groups.
        for(int n = 0; n < noOfCategories; n++) {
            Category cat = StartActivity.gCategories.elementAt(n);
            if ( cat.getCategoryName().equals("disabled")){
                logger.info ("Usertype >"+cat.getCategoryName()+"< ignored");
            } else {
            /*
            * If label provided used for presentation else categoryname
            */
                if (cat.getLabel() != null && cat.getLabel().trim().length() > 0) {
                    usertypes.add(cat.getLabel());
                } else {
                    usertypes.add(cat.getCategoryName());
                }

                if (cat.hasGroups()) {
                    mHasGroups = true;
                }
            }
        }

        // users.ser holds category names, as saveChanges writes them. Each name is turned into its
        // grid label so the map keys match the usertypes list; a saved name whose category has
        // label L becomes key L.
        List<String> savedUsers = Persist.loadSelected("users.ser");

        mSelectedUsers = new HashMap<String, Boolean>();
        if ( savedUsers != null) {
            for (int n = 0; n < savedUsers.size(); n++) {
                String usertype = savedUsers.get(n);
                int code = getCode(usertype);
                String label = getLabelFromCategory(usertype);
                logger.info("Usertype >" + usertype + "< labelkey >" + label + "< code " + code);
                // With mResetUserTypes 6 (binary 110), a code of 2 gives 6 & 2 = 2 and the type is
                // left unselected, while a code of 1 gives 0 and the type is preselected. A code
                // of -1 (no match or an unparsable code) has every bit set, so it is skipped
                // whenever the mask is positive.
                if ( (mResetUserTypes & code) > 0 ) {
                    continue;
                }
                mSelectedUsers.put(label, new Boolean(true));

            }
        } else {
            // With no saved file, every non-disabled category is entered as unselected, so the map
            // still covers the whole grid.
            if ( StartActivity.gCategories != null) {
                for (int n = 0; n < StartActivity.gCategories.size(); n++) {
                    Category cat = StartActivity.gCategories.elementAt(n);
                    String found = cat.getCategoryName();
                    if (found.equals("disabled")) {
                        logger.info("Usertype >" + found + "< ignore");
                        continue;
                    }
                    String label = getLabelFromCategory(found);
                    mSelectedUsers.put(label, new Boolean(false));

                }
            } else {
                logger.error("No Categories in Model");
            }
        }

        TextView tv = (TextView) findViewById(R.id.profilesmsg);
        if ( tv != null ) {
            if (mResetMsg != null && mResetMsg.length() > 0) {
                tv.setText (mResetMsg);
                tv.setVisibility(View.VISIBLE);
            }else{
                tv.setVisibility(View.INVISIBLE);
            }
        } else {
            logger.error ("Unable to retrieve profilesmsg field");
        }
        // groupGrid stays null when no category has groups, and it is still passed to the user
        // adapter below.
        GridView groupGrid = null;
        mGroupAdapter = null;
        if(mHasGroups) {
            groupGrid = (GridView) findViewById(R.id.groupsGridView);
            if (StartActivity.gClassNames == null) {
                logger.error("Groups is null");
            } else {
                // Saved groups are kept only if they still appear in StartActivity.gClassNames.
                // filterGroups never returns null, so the map is always built here, possibly
                // empty.
                List<String> previouslySelected = Persist.loadSelected("groups.ser");
                previouslySelected = filterGroups(previouslySelected);
                if (previouslySelected != null) {
                    int noOfPrevSelected = previouslySelected.size();
                    mSelectedGroups = new HashMap<String, Boolean>();
                    for (int n = 0; n < noOfPrevSelected; n++) {
                        String groupName = previouslySelected.get(n);
                        logger.info("Group >" + groupName + "< selected");
                        mSelectedGroups.put(groupName, new Boolean(true));
                    }
                }
                mGroupAdapter = new GridViewAdapter(this, StartActivity.gClassNames, mSelectedGroups);
                if (groupGrid != null) {
                    groupGrid.setColumnWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    groupGrid.setGravity(Gravity.CENTER);

                    groupGrid.setAdapter(mGroupAdapter);
                }

            }
        }
        // This activity does not use tv2 and pb itself; they are handed to the user adapter
        // together with the group grid.
        final TextView tv2 = (TextView) findViewById(R.id.receivetitle);
        final ProgressBar pb = (ProgressBar) findViewById(com.onesignal.R.id.progressBar);
        // The user adapter receives the mSelectedUsers map built above, which is keyed by the same
        // labels as usertypes.
        mUserAdapter = new GridViewAdapter(this, usertypes, mSelectedUsers);
        mUserAdapter.setUserTypeValidationEnabled(groupGrid, pb, tv2);
        final GridView gridview = (GridView) findViewById(R.id.userGridView);

        if(gridview != null) {
            gridview.setColumnWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            gridview.setGravity(Gravity.CENTER);

            gridview.setAdapter(mUserAdapter);

        }
    }

    /**
     * Makes an exact, case-sensitive match against StartActivity.gClassNames by linear scan. It
     * does not check that list for null; its caller runs only after showT1Categories has checked
     * it.
     */
    private boolean isValidGroup(String unqualifiedGroup){
        int noOfGroups = StartActivity.gClassNames.size();

        for (int n = 0; n < noOfGroups; n++) {
            String groupname = StartActivity.gClassNames.get(n);

            if (groupname.equals(unqualifiedGroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list of the saved groups that still exist, in their saved order, and keeps any
     * duplicates. A null input gives an empty list rather than null.
     */
    private List <String>filterGroups(List <String> previouslySelected) {
        Logger logger = new Logger (mClass, "filterGroups");
        List <String>groupList = new ArrayList<String>();
        int noOfSelected = 0;

        if ( previouslySelected != null ) {
            noOfSelected = previouslySelected.size();
        }
        for (int n = 0; n < noOfSelected; n++){
            String group = previouslySelected.get(n);

            if ( isValidGroup (group)){
                logger.info ("Add >"+group+"<");
                groupList.add(group);
            }
        }
        return groupList;
    }

    /**
     * Button entry point. Like the menu item, it goes through saveProfile, so the model flag picks
     * the right save path.
     */
    public void onSaveClick(View v) {
        Logger logger = new Logger(mClass, "onSaveClick");
        logger.info("Save Profile pressed");
    	saveProfile();
    }

    /**
     * Only the saveprofile item is handled here. Any other item, such as home, is logged as
     * unhandled and passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger logger = new Logger(mClass, "OnOptionsItemsSelected");
    	int id = item.getItemId();

        if (id == R.id.saveprofile) {
            logger.info("Save Profile pressed");
            saveProfile();
            return true;
        }

        logger.warn("Unhandled Menu option: " + id);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the profile menu, tints its icons with the nav bar text colour at alpha 204 (80% of
     * 255), and recolours the up arrow to match.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger = new Logger(mClass, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.profile, menu);

        MenuTint.on(menu)
                .setMenuItemIconColor (StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);
        try {
            // Integer.toHexString of an ARGB int followed by substring(2) drops the alpha byte:
            // 0xFF336699 gives "ff336699", then "336699", then "#336699". Any exception, including
            // a missing action bar, is only logged and the default arrow stays.
            String hexColour = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);
            final Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(hexColour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }catch (Exception e){
            logger.error("Exc; "+e.getMessage());
        }



        // Returning true makes the inflated menu display.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the message is saved, so mResetUserTypes is not restored on recreation.
        outState.putSerializable("title", mResetMsg);
    }

    /**
     * Finds the first category whose label or name equals the given string and parses its code as
     * an int. An unparsable code gives -1, as does no match. The callers pass names from
     * users.ser, but a label match is also accepted.
     */
    private int getCode(String usertype){
        Logger logger = new Logger(mClass, "getCode");

        for(int n = 0; n < StartActivity.gCategories.size(); n++) {
            Category cat;

            cat = StartActivity.gCategories.elementAt(n);
            if ((cat.getLabel() != null ) && cat.getLabel().equals(usertype) || cat.getCategoryName().equals(usertype)) {
                int code;

                try {
                    code = Integer.parseInt(cat.getCode());
                } catch (Exception e) {
                    code = -1;
                    logger.error("Parse Exc " + e.getMessage()+" Str >"+cat.getCode()+"<");
                }
                return code;
            }
        }

        return -1;
    }

    /**
     * Reverses the label mapping by comparing with the label as the grid holds it. When nothing
     * matches, the label itself is returned, so an unlabelled category comes back as its name.
     */
    private String getCategoryFromLabel(String label) {
        Logger logger = new Logger(mClass, "getCategoryFromLabel");
        int number = 0;

        if ( StartActivity.gCategories != null ) {
            number = StartActivity.gCategories.size();
        } else {
            logger.error ("gCategories is null");
        }

        // The first category with a matching non-null, untrimmed label wins when two share a
        // label.
        for(int n = 0; n < number; n++) {
            Category cat;

            cat = StartActivity.gCategories.elementAt(n);
            if (cat.getLabel() != null && label.equals(cat.getLabel()) ) {
                return cat.getCategoryName();
            }
        }
        return label;
    }

    /**
     * Maps a category name to the text the user grid shows: its label when that is non-blank,
     * otherwise the name itself. Disabled categories are skipped, and an unknown name is logged
     * and returned unchanged.
     */
    private String getLabelFromCategory (String categoryName) {
        Logger logger = new Logger (mClass, "getLabelFromCategory");
        int numberOfCategories = 0;

        if ( StartActivity.gCategories != null ) {
            numberOfCategories = StartActivity.gCategories.size();
        } else {
            logger.error ("gCategories is null");
        }

        for (int n  = 0; n < numberOfCategories; n++ ){
            Category usertype = StartActivity.gCategories.elementAt(n);
            String s = usertype.getCategoryName();

            if ( s.equals("disabled")) {
                continue;
            }
            if ( s.equals(categoryName)) {
                //build labelkey for map
                String labelkey = usertype.getLabel();

                if ( labelkey != null && labelkey.trim().length() > 0 ){
                    logger.info ("Returned label>"+usertype.getLabel().trim()+"<");
                    // Returns the untrimmed label, matching what showT1Categories adds to the grid
                    // list, so the two can be compared as map keys.
                    categoryName = usertype.getLabel();
                }
                return categoryName;
            }
        }
        logger.error ("No match for >"+categoryName+"<");
        return categoryName;
    }

    /**
     * Persists the T1 selection and refreshes notifications; in T2 mode it only logs. With no user
     * adapter it goes straight to the menu without saving anything.
     */
    public void saveChanges() {
        Logger logger = new Logger(mClass, "saveChanges");

        if (!StartActivity.gUseT2Categories){
            List<String> usertypes = null;
            Toast.makeText(getApplicationContext(), getString(R.string.profilesaving), Toast.LENGTH_SHORT).show();
            if ( mUserAdapter == null){
                logger.error ("User Adapter is null");
                changeToMenuView();
                return;
            }
            // The adapter returns grid labels. StartActivity.gSelectedUsers keeps them as labels,
            // while users.ser gets category names via getCategoryFromLabel, the form
            // showT1Categories reads back.
            StartActivity.gSelectedUsers = mUserAdapter.getSelectedValues();
            logger.info ("Save "+StartActivity.gSelectedUsers.size()+" usertypes selected");
            usertypes = new ArrayList<String>();
            for ( String label : StartActivity.gSelectedUsers) {
                usertypes.add(getCategoryFromLabel(label));
            }

            Persist.saveSelected("users.ser", usertypes);
            mUserAdapter.setChangesStatus(false);
            // groups.ser is rewritten only when groups are shown and their adapter exists;
            // otherwise the earlier file is left untouched.
            if(mHasGroups && (mGroupAdapter != null ) ) {
                StartActivity.gSelectedGroupNames = mGroupAdapter.getSelectedValues();
                Persist.saveSelected("groups.ser", StartActivity.gSelectedGroupNames);
            }else{
                logger.info ("No groups to persist");
            }

            // Formats as day-month-year with hyphens and a four-digit year, in the default locale
            // and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String currentDateandTime = sdf.format(new Date());
            Data.writeString ("LastProfileResetDate", currentDateandTime);

            // The refresh runs in this order after the new selection and date are stored: reload
            // profile settings, clean old tags, delete cached notifications, then request
            // notifications for the current build number.
            StartActivity.loadProfileSettings();
            Dratavel.cleanOldTags(true, "From Profile");
            CacheUtils.deleteNotifications();
            StartActivity.requestNotifications("From Profile", StartActivity.gBuildNo );

            changeToMenuView();
        }  else {
            logger.info ("T2 Profile");
        }

    }
    /**
     * Open the menu activity
     */
    private void changeToMenuView() {
        Logger logger = new Logger (mClass, "changeToMenuView");
        try {
            Intent i = new Intent();
            i.setClass(this, MenuViewActivity.class);
            startActivity(i);
        } catch (Exception e) {
            logger.error("Exc; " + e.getMessage());
        }
    }

    /**
     * True if any selected entry equals the label as the grid holds it, or else the name, of a
     * category that has groups and is not disabled.
     */
    boolean areGroupsEnableForCategories(List<String> userSelect) {
        Logger logger = new Logger (mClass, "areGroupsEnableForCategories");
        int n = 0;
        int noOfCategories = 0;
        boolean bGroups = false;

        if (StartActivity.gCategories != null ) {
            noOfCategories = StartActivity.gCategories.size();
        } else {
            logger.error ("gCategories is null");
        }

        // Each entry is checked against each category with no early exit, and an empty list
        // returns false. The label-or-name rule mirrors how showT1Categories builds the grid, so
        // adapter values compare directly.
        for(String currentUserCat : userSelect) {

            for (n = 0; n < noOfCategories; n++) {
                Category cat = StartActivity.gCategories.elementAt(n);
                if (cat.hasGroups() && (!cat.getCategoryName().equals("disabled")) ) {
                    String catName = "";
                    if (cat.getLabel() != null && cat.getLabel().trim().length() > 0) {
                        catName = cat.getLabel();
                    } else {
                        catName = cat.getCategoryName();
                    }
                    if (catName.equals(currentUserCat)) {
                        logger.info (n+" catName >"+catName+"< UC >"+currentUserCat+"< SET HASGROUPS UC");
                        bGroups = true;
                    }
                }
            }
        }
        return bGroups;
    }

    /**
     * Single save entry for both the button and the menu item; the model flag chooses the T1 or T2
     * path.
     */
    void saveProfile() {
        Logger logger = new Logger (mClass, "saveProfile");

        if (!StartActivity.gUseT2Categories){
            saveProfileT1();
        } else {
            saveProfileT2();
        }
    }

    /**
     * Requires at least one tag: a null or empty selection shows noselection and leaves the screen
     * open with nothing written. Otherwise tags.ser is written, the same refresh sequence as
     * saveChanges runs, the menu opens and this activity finishes.
     */
    void saveProfileT2() {
        Logger logger = new Logger (mClass, "saveProfileT2");

        if ( mT2Adapter == null ) {
            logger.warn ("T2Adapter is null");
            return;
        }

        List <String> t2Tags = mT2Adapter.getSelectedTags();

        if ( t2Tags == null || t2Tags.size() < 1 ) {
            Toast.makeText(getApplicationContext(), getString(R.string.noselection), Toast.LENGTH_LONG).show();
            return;
        } else {
            Persist.saveSelected("tags.ser", t2Tags);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String currentDateandTime = sdf.format(new Date());

        Data.writeString("LastProfileResetDate", currentDateandTime);
        logger.info("Set LastProfileResetDate >"+currentDateandTime+"<");
        StartActivity.loadProfileSettings();
        Dratavel.cleanOldTags(true, "From Profile");
        CacheUtils.deleteNotifications();

        StartActivity.requestNotifications("From Profile", StartActivity.gBuildNo );

        changeToMenuView();
        finish();
    }

    /**
     * Validates before calling saveChanges. It needs at least one user type, and at least one
     * group whenever a chosen type has groups and the group grid exists. Either failure shows a
     * toast and returns without saving or closing.
     */
    void saveProfileT1(){
        Logger logger = new Logger (mClass, "saveProfileT1");
        boolean bGroupsChanged = false;
        boolean bUsersChanged = false;

        if ( mUserAdapter != null ) {
            bUsersChanged = mUserAdapter.hasChange();
        }
        if ( mGroupAdapter != null ) {
            bGroupsChanged = mGroupAdapter.hasChange();
        }
        List<String> userSelect = mUserAdapter.getSelectedValues();

        logger.info ("GroupsHaveChanged "+bGroupsChanged+" UsersHaveChanged "+bUsersChanged+" userSelect Size "+userSelect.size());

        if ( userSelect != null && ( userSelect.size() == 0 ) ) {
            Toast.makeText(getApplicationContext(), getString(R.string.noselection), Toast.LENGTH_LONG).show();
            return;
        }

        // If the only chosen type has groups but no group is ticked, noOfGroups is 0 and the
        // nogroupselected toast ends the save.
        if (areGroupsEnableForCategories(userSelect)) {
            if ( mGroupAdapter != null) {
                List <String>groupSelect = mGroupAdapter.getSelectedValues();
                int noOfGroups = 0;
                if ( groupSelect != null ) {
                    noOfGroups = groupSelect.size();
                }

                if (noOfGroups < 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.nogroupselected), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        // saveChanges opens the menu activity, and finish then removes this screen from the back
        // stack.
        saveChanges();
        finish();
    }

    /**
     * Layout button route into the same check used by the back key and the toolbar arrow.
     */
    public void onBackClick(View v){
        onBackPressed();
    }

    /**
     * Replaces default back handling without calling super, so the screen closes only through
     * finish(). In T1 mode, no changes closes at once, while changes raise a discard dialog whose
     * positive button finishes and whose negative button or a cancel keeps the screen. Without a
     * user adapter, back does nothing. In T2 mode, a tag change shows unsavedchanges and stays.
     */
    public void onBackPressed(){
        Logger logger = new Logger (mClass, "onBackClick");
        boolean bGroupsChanged = false;
        boolean bUsersChanged = false;
        if(!StartActivity.gUseT2Categories) {
            if ( mUserAdapter == null ) {
                logger.warn ("Adapters not set");
                return;
            } else {
                bUsersChanged = mUserAdapter.hasChange();
                if ( mGroupAdapter != null ) {
                    bGroupsChanged = mGroupAdapter.hasChange();
                }
                if ( !bGroupsChanged && !bUsersChanged ) {
                    finish();
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.discard).setCancelable(true)
                    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            boolean tagHasChanged = false;
            logger.info ("T2Profile");
            // A missing T2 adapter counts as no change, so back then closes the screen.
            if ( mT2Adapter != null ) {
                tagHasChanged = mT2Adapter.hasChange();
            }
            if ( tagHasChanged ){
                Toast.makeText(getApplicationContext(), R.string.unsavedchanges, Toast.LENGTH_SHORT).show();
                return;
            }
            logger.info ("Finish");
            finish();
        }
    }
}
