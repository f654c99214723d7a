/*
 * Lets a user write a push notification and send it to chosen user categories and, where those
 * categories have groups, to chosen groups. onCreate builds a user-type grid from the shared
 * category list held on StartActivity. It builds a group grid only when some enabled category has
 * groups. On send, sendPush clears the error and group flags, then calls getUserTypes, which ORs
 * together the codes of the selected categories and checks the group selection. It then checks the
 * title and the message in turn and stops at the first error. A valid form goes to
 * StartActivity.reqSendPush and the menu view is opened; otherwise the error is shown as a toast.
 */
package com.dratavel.edu;

import android.app.Activity;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class NotificationActivity extends AppCompatActivity
{
	private static final String mClass = "Notification";

	// Group grid
	GridViewAdapter 				mGroupAdapter;

	// Select User types gridview
	boolean mCategoryAndGroupsSelected = false;  // if category hasGroups then if at least one group is selected set to true
	boolean                   		mHasGroups;	// has at least one user type got groups
	/**
	 * Adapter for the user-type grid; its selected values are the displayed labels, which
	 * getUserTypes maps back to category names and codes.
	 */
	GridViewAdapter 				mUserAdapter;

	// Selections
	private Map<String, Boolean>    mSelectedUsers;
	/**
	 * Selection map for the group adapter; it and mGroupAdapter stay null when no enabled category
	 * has groups or the group list is missing.
	 */
	private Map<String, Boolean> 	mSelectedGroups;

	/**
	 * First validation error of the current send attempt; sendPush clears it, getUserTypes may set
	 * it, and a non-null value stops the send and is shown as a toast.
	 */
	String mErrMessage = null;

	public static List<String> mDestUsers;
	public static List<String> mDestGroupNames;
	public static List<String> mDestT2SelectedTags;


	@SuppressWarnings( { "unchecked", "deprecation" } )
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger logger = new Logger(mClass, "onCreate");

		// Display labels, in category order, of each enabled category; this list becomes the
		// content of the user-type grid.
		Vector<String> categoryLabels = new Vector<String>();


		setContentView(R.layout.notification);

		// Have to get toolbar after framework has inflated layout
		Toolbar toolbar = (Toolbar) findViewById(R.id.pushToolbar);
		toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
		if (toolbar != null)
		{
			if (Build.VERSION.SDK_INT >= 21)
			{
				// Colour the status bar to match the nav bar
				Window window = this.getWindow();
				if (window != null)
				{
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(StartActivity.gNavBarColour);
				}
			}
			toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
			StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
			toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
			toolbar.setBackgroundColor(StartActivity.gNavBarColour);
			toolbar.setTitle("Send Notification");

			this.setSupportActionBar(toolbar);
			if (this.getSupportActionBar() != null)
			{
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				this.getSupportActionBar().setDisplayShowHomeEnabled(true);
			}
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}
		else
			logger.error("Unable to retrieve choicetoolbar");

		// Collect user category labels
		int size = 0;
		if (StartActivity.gCategories != null)
			size = StartActivity.gCategories.size();
		else
			logger.error("gCategories is null");
		for (int i = 0; i < size; i++)
		{
			Category c = StartActivity.gCategories.elementAt(i);
			// Categories named "disabled" are left out of the grid and do not count toward
			// mHasGroups.
			if(c.getCategoryName().equals("disabled"))
				logger.info("Usertype >" + c.getCategoryName() + "< ignored");
			else
			{
				// A missing or blank label falls back to the category name, so the grid may show
				// names; getCategoryFromLabel handles this by returning an unmatched label
				// unchanged.
				if (c.getLabel() != null && c.getLabel().trim().length() > 0)
					categoryLabels.add(c.getLabel());
				else
					categoryLabels.add(c.getCategoryName());
				if (c.hasGroups())
					mHasGroups = true;
			}
		}
		logger.warn("HasGroups "+mHasGroups);

		GridView class_gridView = null;
		mGroupAdapter = null;
		// The group grid is set up only when some enabled category has groups; otherwise
		// mGroupAdapter stays null and the later group checks in getUserTypes and sendPush are
		// skipped.
		if (mHasGroups)
		{
			class_gridView = (GridView) findViewById(R.id.pushgroupsGridView);
			if (StartActivity.gClassNames != null)
			{
				mSelectedGroups = new HashMap<>();
				mGroupAdapter = new GridViewAdapter(this, StartActivity.gClassNames, mSelectedGroups);

				if (class_gridView != null)
				{
					class_gridView.setColumnWidth(-1);
					class_gridView.setGravity(Gravity.CENTER);
					class_gridView.setAdapter(mGroupAdapter);
				}
			}
			else
				logger.error("Groups is null");
		}

		TextView receiveTitle = (TextView) findViewById(R.id.pushreceivetitle);
		ProgressBar bar = (ProgressBar) findViewById(R.id.pushprogressBar);

		mUserAdapter = new GridViewAdapter(this, categoryLabels, mSelectedUsers);

		// Passes the group grid (null when no category has groups), the progress bar and the
		// receive title into the user adapter's user-type validation.
		mUserAdapter.setUserTypeValidationEnabled(class_gridView, bar, receiveTitle);
		mUserAdapter.setNotifyMode(true);
 		GridView gridView = (GridView) findViewById(R.id.pushuserGridView);
		if (gridView != null)
		{
			gridView.setColumnWidth(-1);
			gridView.setGravity(Gravity.CENTER);
			gridView.setAdapter(mUserAdapter);
		}
	}

	// Is the requested group in the list of group names
	private boolean isValidGroup(String grp)
	{
		// Exact, case-sensitive linear search of the shared group names; StartActivity.gClassNames
		// must be non-null here.
		int size = StartActivity.gClassNames.size();
		for (int i=0; i < size; i++)
		{
			if (StartActivity.gClassNames.get(i).equals(grp))
				return true;
		}
		return false;
	}

	/**
	 * Keeps, in their original order, only the entries that match a known group name; a null input
	 * gives an empty list, and duplicates are kept.
	 */
	private List<String> filterGroups(List<String> rawGroups)
	{
		Logger logger = new Logger(mClass, "filterGroups");
		List<String> filteredGroups = new ArrayList<String>();
		String grp;
		int len = 0;
		if (rawGroups!=null)
			len = rawGroups.size();

		for (int i=0; i < len; i++)
		{
			grp = rawGroups.get(i);
			if (isValidGroup(grp))
			{
				logger.info("Add >" + grp + "<");
				filteredGroups.add(grp);
			}
		}
		return filteredGroups;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger logger = new Logger(mClass, "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.push, menu);

		// Tint toolbar menu items and back arrow
		MenuTint.on(menu)
				.setMenuItemIconColor(StartActivity.gNavBarTextColour)
				.setMenuItemIconAlpha(0xCC)
				.apply(this);
		try
		{
			// For a colour with an alpha of at least 0x10, toHexString gives eight digits and
			// dropping two leaves RRGGBB, e.g. 0xFFFFFFFF gives "ffffffff" and then "#ffffff".
			// Shorter strings make the parse throw, which is caught below before the arrow is
			// replaced.
			String HexValue = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2); // substr strips off 1st 2 hex chars of alpha
			Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
			upArrow.setColorFilter(Color.parseColor(HexValue), PorterDuff.Mode.SRC_ATOP);
			this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
		}
		catch (Exception e)
		{
			logger.error("Exc; " + e.getMessage());
		}
		// Returning true lets the inflated menu be shown.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger logger = new Logger(mClass, "OnOptionsItemsSelected");
		if (item.getItemId() == R.id.pushSend)
		{
			logger.info("Send push pressed");
			sendPush();
			return true;
		}
		// Unhandled option
		logger.warn("Unhandled Menu option: " + item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	private void changeToMenuView()
	{
		Logger logger = new Logger(mClass, "changeToMenuView");
		try
		{
			// Opens the menu view without finishing this activity.
			Intent intent = new Intent();
			intent.setClass(this, MenuViewActivity.class);
			this.startActivity(intent);
		}
		catch (Exception e)
		{
			logger.error("Exc; " + e.getMessage());
		}
	}
	/**
	 * Compares the label with each category label as the grid holds it, untrimmed. When nothing
	 * matches, the label itself is returned, which covers categories shown under their name.
	 */
	private String getCategoryFromLabel(String label)
	{
		Logger logger = new Logger(mClass, "getCategoryFromLabel");
		int size = 0;
		if (StartActivity.gCategories != null)
			size = StartActivity.gCategories.size();
		else
			logger.error("gCategories is null");

		for (int i = 0; i < size; i++)
		{
			Category c = StartActivity.gCategories.elementAt(i);
			// The first category whose label matches decides the name.
			if (c.getLabel() != null && label.equals(c.getLabel()))
				return c.getCategoryName();
		}
		return label;
	}
	/**
	 * Returns the bitwise OR of the codes of the selected categories; 0 means nothing was selected
	 * or no selected category has a positive code. As a side effect it sets
	 * mCategoryAndGroupsSelected and may set mErrMessage, which is why sendPush clears both before
	 * calling it.
	 */
	public long getUserTypes()
	{
		Logger logger = new Logger(mClass, "getUserTypes");
		if (mUserAdapter == null)
		{
			logger.error("User Adapter is null");
			// Returning 0 makes sendPush report that no category is selected.
			return 0;
		}
		long types = 0;
		List<String> labels = this.mUserAdapter.getSelectedValues();
		logger.info("Selected "+labels.size()+" usertypes selected");

		if (labels != null && labels.size() > 0)
		{
			List<String> grps;
			String cat, userType;
			int code;
			for (
					Iterator<String> it = labels.iterator();
					it.hasNext();
			) {
				userType = it.next();
				cat = getCategoryFromLabel(userType);
				code = getCodeForCategory(cat);
				// Codes combine by OR, so overlapping bits add nothing: codes 2 and 3 give 3,
				// while codes 1 and 4 give 5.
				if (code > 0)
					types = types | code;

				// Group selection
				// Every selected category with groups checks the same group selection. An empty
				// selection sets an error naming that category.
				if (hasGroupsForCategory(cat) && mGroupAdapter != null)
				{
					grps = mGroupAdapter.getSelectedValues();
					logger.info("Selected Groups: " + grps);
					if (grps.size() == 0)
					{
						// Every category with groups reads the same selection, so all of them
						// reach the same result; the message names the last such category checked.
						this.mErrMessage = "Please select at least one sub category for " + cat;
						this.mCategoryAndGroupsSelected = false;
					}
					else
					{
						mCategoryAndGroupsSelected = true;
					}
				}
				logger.info("usercat >" + userType + "< catname >" + cat + "<");
			}
		}
		logger.info("UserTypes " + types +" >" + mErrMessage +"<");
		return types;
	}
	/**
	 * Finds the category by exact name and converts its code with StartActivity.getInt; an
	 * unmatched name gives 0, which getUserTypes ignores.
	 */
	public static int getCodeForCategory(String category)
	{
		for (int i=0; i < StartActivity.gCategories.size(); i++)
		{
			Category c = StartActivity.gCategories.get(i);
			if (category.equals(c.getCategoryName()))
				return StartActivity.getInt(c.getCode(), "NV.getCodeForCategory");
		}
		return 0;
	}
	/**
	 * The first exact-name match decides; an unknown name reports no groups.
	 */
	public static boolean hasGroupsForCategory(String category)
	{
		for (int i=0; i < StartActivity.gCategories.size(); i++)
		{
			Category c = StartActivity.gCategories.get(i);
			if (category.equals(c.getCategoryName()))
				return c.hasGroups();
		}
		return false;
	}
	// Hide keyboard after entering title
	public static void hideKB(Activity act)
	{
		Logger logger = new Logger(mClass, "hideKB");
		// Hiding needs only the focused view's window token; with no focused view nothing is done.
		View view = act.getCurrentFocus();
		if (view != null)
		{
			logger.info("hide");
			InputMethodManager imm = (InputMethodManager) act.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	public void onSendClick(View v)
	{
		Logger logger = new Logger(mClass, "onSendClick");
		logger.info("called");
		sendPush();

	}
	/**
	 * Validation runs in this order: categories, then title, then message. Each step is skipped
	 * once an error is set, so only the first error is shown.
	 */
	public void sendPush()
	{
		Logger logger = new Logger(mClass, "sendPush");
		hideKB(this);

		List<String> grps  = null;
		EditText title     = null;
		String titleStr    = null;
		EditText msg       = null;
		String msgStr      = null;
		// Both flags are reset so an earlier attempt's error or group state cannot carry into this
		// one.
		mErrMessage = null;
		mCategoryAndGroupsSelected = false;
		long userTypes = getUserTypes();
		if (userTypes < 1)
			mErrMessage = "Please select at least one user category";
		if (mErrMessage==null)
		{
			title = (EditText) findViewById(R.id.pushTitle);
			if (title != null)
			{
				titleStr = title.getText().toString();
				if (titleStr != null && titleStr.trim().length() > 0)
					logger.info("Title >" + titleStr + "<");
				else
					mErrMessage = "Please enter a title";
			}
		}

		if (mErrMessage==null)
		{
			msg = (EditText) findViewById(R.id.pushMsg);
			if (msg != null)
			{
				msgStr = msg.getText().toString();
				if (msgStr != null && msgStr.trim().length() > 0)
					logger.info("Msg >" + msgStr + "<");
				else
					mErrMessage = "Please enter a message";
			}
		}

		// Optional Group Selection
		if (mErrMessage==null)
		{
			// Groups are sent only when getUserTypes found a selected category with groups and a
			// non-empty selection. An empty list is sent as null.
			if (mCategoryAndGroupsSelected && mGroupAdapter != null)
			{
				grps = mGroupAdapter.getSelectedValues();
				logger.info("Selected Groups: " + grps);
				if (grps != null && grps.size() == 0)
					grps = null;
			}
			else
			{
				logger.info("No groups to send");
			}

			// Send Push
			logger.info("send Push" + userTypes + " Groups >"+grps+"<");
			// Title and message are sent untrimmed, together with the ORed category mask.
			StartActivity.reqSendPush(titleStr, msgStr, userTypes, grps);
			Toast.makeText(getApplicationContext(), "Notification: "+titleStr+" sent.", Toast.LENGTH_LONG).show();
			changeToMenuView();
		}
		else
			Toast.makeText(getApplicationContext(), mErrMessage, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	// Back arrow clicked
	public void onBackClick(View view)
	{
		onBackPressed();
	}
	@Override
	public void onBackPressed()
	{
		// The back key, the toolbar arrow and onBackClick all simply finish this activity.
		this.finish();	// Close Notification View
	}
}
