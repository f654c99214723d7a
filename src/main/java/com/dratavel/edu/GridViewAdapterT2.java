/*
 * Shows the tags in StartActivity.gFilteredTags as checkboxes whose ticked state is read from the
 * Tag objects rather than kept in the adapter. A category tag that has groups is drawn as a plain
 * heading instead of a checkbox, other categories get title styling, and non-category tags are
 * indented. A click updates the StartActivity.gAllTags entry that the shown tag references; if
 * that tag has an auth code and is being ticked, a password is first checked through
 * requestT2Login. getSelectedTags collects the push tags of the chosen tags in gAllTags, and
 * hasChange reports whether any tick has changed since setChangesStatus last reset the flag.
 */
package com.dratavel.edu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.MoResources;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapterT2 extends BaseAdapter
{
	private static final String				mClass = "GvaT2";

	/**
	 * Raised by each accepted tick or untick and cleared only through setChangesStatus.
	 */
	private boolean	                    	mChanges;
    private boolean	                    	mUserType;
    private Context 						mContext;			
    private boolean							mLoginSuccessful;
    private boolean							mIsLockedProfileScreen;
    /**
     * getView builds a new holder on every call, and the holder it stores in a cell's tag is not
     * read back here.
     */
    static class ViewHolder 
    {
        public LinearLayout mLayout;
	    public boolean		mShowAsGroupHeader;
	    public TextView		mGroupHeader;
	    public CheckBox 	mCheckBox;
	    public String 		mText;
	    public boolean		mEnabled;
	}
    public GridViewAdapterT2(Context pContext, boolean pLocked)
    {
    	Logger logger = new Logger(mClass, "GvaT2");

    	mContext = pContext;
    	mUserType = false;
    	mChanges = false;
    	logger.info(" IsLockedProfile "+pLocked);
    	mIsLockedProfileScreen = pLocked;
    }

    public void setChangesStatus(boolean pStatus)
    {
    	mChanges = pStatus;
    }
    public boolean hasChange()
    {
    	return mChanges;
    }
    
    @Override
    public int getCount() 
    {

		Logger logger = new Logger(mClass, "getCount");
		
		int count = 0;
		// A null filtered list gives an empty grid.
		if (StartActivity.gFilteredTags != null)
	   	{
	   		count = StartActivity.gFilteredTags.size();
	   	}
	   	return count;
    }
    
    /**
     * Scans all tags, not just the filtered ones, so tags hidden by the current filter still
     * count. It returns null rather than an empty list when StartActivity.gAllTags is null.
     */
    public List<String> getSelectedTags()
    {
    	Logger logger = new Logger(mClass, "getSelectedTags");

    	List<String> chosen = null;
    	if (StartActivity.gAllTags != null)
    	{
    		chosen = new ArrayList<String>();
    		for (Tag t : StartActivity.gAllTags)
    		{
    			if (t.isChosen())
    			{
    				chosen.add(t.getPushTag());
    			}
    		}
    	}
    	else
    	{
    		logger.error("StartActivity.gAllTags is null");
    	}
    	return chosen;
    }
  
    @Override
    public Object getItem(int pos) 
    {
        return null;
    }

    @Override
    public long getItemId(int pos) 
    {
        return 0;
    }

    
	@Override
	public View getView(final int pos, View cellView, ViewGroup parent) 
	{
		final Logger logger = new Logger(mClass, "getView");

		// Ids count up from 21000 by position; for example, position 4 gets 21004.
		final int checkboxNum = pos + 21000;		

	    ViewHolder viewHolder;
	    final Tag ftag = StartActivity.gFilteredTags.get(pos);
	    
	    String label = "";
	    
	    if (ftag != null)
	    {
	    	label = ftag.getLabel();
	    }

	    // The recycled cellView is ignored, and a new layout is built on every call.
	    viewHolder = new ViewHolder();
 
	    // A category that has groups becomes a heading. Its checkbox is still created but never
	    // added to the layout.
	    if (ftag.isCategory() && ftag.hasGroups())
	    {
	    	viewHolder.mShowAsGroupHeader = true;
	    }
	    else
	    {
	    	viewHolder.mShowAsGroupHeader = false;
	    }
        
	    viewHolder.mLayout = new LinearLayout(mContext );
        viewHolder.mLayout.setOrientation(LinearLayout.VERTICAL);
        
        viewHolder.mCheckBox = new CheckBox(mContext);

        viewHolder.mCheckBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        viewHolder.mCheckBox.setId(checkboxNum);
        
        if (viewHolder.mShowAsGroupHeader)
        {
            viewHolder.mGroupHeader = new TextView(mContext);
            viewHolder.mGroupHeader.setTextSize(12);
            viewHolder.mGroupHeader.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Title);
            viewHolder.mLayout.addView(viewHolder.mGroupHeader);
	    }
	    else
	    {
	        if (ftag.isCategory())
	        {
	        	viewHolder.mCheckBox.setTextAppearance(mContext, R.style.TextAppearance_AppCompat_Title);
	        }
	        viewHolder.mLayout.addView(viewHolder.mCheckBox);
	    }

	    viewHolder.mEnabled = true;
        cellView = viewHolder.mLayout;

        cellView.setTag(viewHolder);
	    
		String toLabel = MoResources.getStringResourceByName(label);
		
		if (viewHolder.mShowAsGroupHeader)
		{
			viewHolder.mGroupHeader.setText(toLabel);
		}
		else
		{
			if (ftag.isCategory())
			{
				viewHolder.mCheckBox.setText(toLabel);
			}
			else
			{
				// Four leading spaces indent plain tags under their category.
				viewHolder.mCheckBox.setText("    "+toLabel);
			}
		}
	
		viewHolder.mCheckBox.setChecked(ftag.isChosen());
		viewHolder.mText = label;
             
        viewHolder.mCheckBox.setOnClickListener
        (
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View pView) 
				{
					CheckBox cb = (CheckBox) pView;
					// The change is applied to the gAllTags entry that ftag references, so
					// getSelectedTags sees it.
					Tag tag = StartActivity.gAllTags.get(ftag.getReference());
	
					if (tag != null)
					{
						// For a tag with an auth code, unticking takes effect at once, but ticking
						// waits for the password dialog, which then sets both the box and the tag.
						if (tag.hasAuthCode())
						{
							if (tag.isChosen())
							{
								logger.info("Uncheck tag>"+tag.getLabel()+"<");
								tag.setChosen(false);
								mChanges = true;
							}
							else
							{
								login(tag, cb);
							}
						}
						else
						{
							// Without an auth code the tag simply follows the checkbox, which has
							// already flipped by the time onClick runs.
							tag.setChosen(cb.isChecked());
							mChanges =true;
						}
					}
				}
			}
		);
		return cellView;
	}
	
	/**
	 * Asks for a password in a dialog built from the confirm_codet2 layout.
	 * StartActivity.requestT2Login is called with the trimmed password and the tag's code, and
	 * only a true result ticks the box, marks the tag chosen and raises the change flag.
	 */
	private void login(final Tag pTag, final CheckBox pCB) 
	{		
		final Logger logger = new Logger(mClass, "login");
		
		logger.info("Called");
		
		final Dialog login = new Dialog(mContext);
		login.setContentView(R.layout.confirm_codet2);

		login.setTitle("Password");
		
		Button loginButton = (Button) login.findViewById(R.id.t2btnconfirm);
		Button cancelButton = (Button) login.findViewById(R.id.t2btncancel);
		
		final String toLabel = MoResources.getStringResourceByName(pTag.getLabel());
		TextView promptText = (TextView) login.findViewById(R.id.t2prompt);
		
		if (promptText != null)
		{
			String prompt = MoResources.getString(R.string.enterpassword)+" "+toLabel;
			
			logger.info("PROMPT >"+prompt+"<");
			promptText.setText(prompt);
		}
		final EditText txtPassword = (EditText) login.findViewById(R.id.t2txtcode);
		   
		// If the layout lacks a button, an error is logged and that button gets no listener; the
		// dialog still shows.
		if (loginButton != null)
		{
			loginButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// A blank password leaves the dialog open, unticks the box and repeats the
					// prompt as a toast.
					if (txtPassword.getText().toString().trim().length() > 0)
					{
						mLoginSuccessful =  StartActivity.requestT2Login(txtPassword.getText().toString().trim(), pTag.getCode());
						if (mLoginSuccessful)
						{
							pCB.setChecked(true);
							pTag.setChosen(true);
							mChanges = true;
							logger.info("login successful");
							Toast.makeText(mContext, R.string.registered, Toast.LENGTH_LONG).show();
						}
						else
						{
							pCB.setChecked(false);
							Toast.makeText(mContext, R.string.invalidcode, Toast.LENGTH_LONG).show();
						}
						login.dismiss();
					}
					else
					{
						pCB.setChecked(false);
						Toast.makeText(mContext, MoResources.getString(R.string.enterpassword)+" "+toLabel, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else
		{
			logger.error("No Resource for btnLogin");
		}
		if (cancelButton != null)
		{
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View pView) 
				{
					pCB.setChecked(false);
					logger.info("Cancel click");
					login.dismiss();
				}
			});
			
		}
		else
		{
			logger.error("No Resource for btnCancel");
		}
		// The back key or an outside tap unticks the box, as Cancel does
		login.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface pDialog)
			{
				pCB.setChecked(false);
			}
		});
		login.show();
	}
}
