/*
 * Backs a grid of checkboxes with one cell for each label in mItemLabels that is not "disabled".
 * The caller passes in the map of ticked states as mItems and reads it back through
 * getItemSelections or getSelectedValues. getUndisabledPos maps grid positions to label indexes,
 * and every tick or untick goes through toggleSelection, which also raises the change flag. After
 * setUserTypeValidationEnabled, each label is paired with the StartActivity.gCategories entry at
 * the same index, and ticking may first need a confirmation code or a server login, depending on
 * the category's auth type. Ticked categories that have groups are tracked in a set of names, and
 * while that set is non-empty a second group grid and its title are shown.
 */
package com.dratavel.edu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.MoResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

    /*
     * GridViewAdapter()
     * 
     * Creates the GridViewAdapter. 
     * pContext	    - caller's context
     * pItemLabels  - labels of all items being displayed including "disabled"
     * pItems   - map of currently selected items against label, will be queried in the getView() call
     * 				and updated when user makes changes.
     */
    
public class GridViewAdapter extends BaseAdapter
{
	/**
	 * Only ever hidden here, by hideGroups, together with the group grid and title.
	 */
	private ProgressBar					mBar;
	/**
	 * Names of ticked categories that have groups. It is created on first add, and a non-empty set
	 * is what makes the group grid visible.
	 */
	private HashSet<String> 			mHasGroupsSet;
	private GridView					mGroupGridView;
	private TextView					mGroupTitle;
	private static final String			mClass = "GVA";
	/**
	 * Maps each label to its ticked state. This is the map the constructor received, or one that
	 * toggleSelection creates if that was null. A label absent from it counts as unticked.
	 */
	private Map<String, Boolean>  		mItems;
	/**
	 * Raised by every toggleSelection call and cleared only through setChangesStatus, so the
	 * caller can detect edits made since it last reset the flag.
	 */
	private boolean	                    mChanges;
    /**
     * Every label in index order, including "disabled" placeholders, which hold an index but get
     * no cell.
     */
    private Vector<String> 				mItemLabels;
    /**
     * Set by setUserTypeValidationEnabled. It switches getView to the category-checking click path
     * and to the 21000 checkbox id range.
     */
    private boolean	                    mUserType;
    private Context 					mContext;			
    /**
     * When true in user-type mode, ticking a category skips the code and login checks and selects
     * it at once.
     */
    private boolean						mNotifyMode;
    private boolean						mLoginSuccessful;
    /**
     * Keeps the caller's vector and map by reference, so later edits on either side are seen by
     * both. The adapter starts in plain mode with no changes recorded.
     */
    public GridViewAdapter(Context pContext, Vector<String> pItemLabels,	Map<String,Boolean> pItems)
    {
    	Logger logger = new Logger(mClass, "GVA");

    	mContext = pContext;
    	mUserType = false;
    	mItemLabels = pItemLabels;
    	mItems =  pItems;
    	mNotifyMode = false;
    	mChanges = false;
    }

    public void setNotifyMode(boolean pMode)
    {
    	mNotifyMode = pMode;
    }
    public void setChangesStatus(boolean pStatus)
    {
    	mChanges = pStatus;
    }
    public boolean hasChange()
    {
    	return mChanges;
    }
    
    /**
     * Turns on category validation and takes the group grid, progress bar and title to manage.
     * They are hidden at once and shown again only when a ticked category with groups is found.
     */
    public void setUserTypeValidationEnabled(GridView pView, ProgressBar pBar, TextView pTitle)
    {
    	mUserType = true;
    	mGroupGridView = pView;
    	mBar = pBar;
    	mGroupTitle = pTitle;
    	hideGroups();
    }
    
    public Map<String, Boolean> getItemSelections()
    {
    	return mItems;
    }
    
    /**
     * Walks the map and keeps only the keys whose value is true, so {a=true, b=false} yields [a].
     * Order follows the map's key iteration, and a null map gives an empty list.
     */
    public List<String> getSelectedValues()
    {
    	Logger logger = new Logger(mClass, "getSelectedValues");

    	List<String> values = new ArrayList<String>();
    	if (mItems != null)
    	{
           	 Set<String> keys = mItems.keySet(); // Get the Keys
           	Iterator<String> iterator = keys.iterator();  
        	while(iterator.hasNext())  
           	{  
        		 String key = iterator.next();
        		 Boolean val = mItems.get(key);
        		 if (val)
        		 {
        			 values.add(key);
        		 }
           	}     	
    	}
    	return values;
    }
    
    /* Function isSelected(int)
	 * 
	 * Purpose		: returns whether item at index pIndex is selected
	 * 
	 * Returns		: as description
	 * Side effects : none
	 */
    public boolean isSelected(int pIndex) 
    {
    	// An out-of-range index, a null map or a label not yet in the map all read as unticked.
    	if ((pIndex >= 0) && (mItemLabels != null) && (pIndex < mItemLabels.size()))
    	{
    		String label = mItemLabels.elementAt(pIndex);
    		if ((mItems != null) && mItems.containsKey(label))
    		{
    			return mItems.get(label).booleanValue();
    		}
    	}
    	return false;
    }

    /* Function toggleSelection(int)
	 * 
	 * Purpose		: Toggles items at index pIndex from selected in to not selected and vice-versa
	 * 
	 * Returns		: True if item turned to selected, false if the item is not selected
	 * Side effects : marks the adapter as changed
	 */
    public boolean toggleSelection(int pIndex) 
    {
		Logger logger = new Logger(mClass, "toggleSelection");
		boolean selection = false;
		
		if ((pIndex >= 0)&& (mItemLabels != null) && (pIndex < mItemLabels.size()))
		{
			String label = mItemLabels.elementAt(pIndex);
			// A label that has never been toggled counts as unticked, so its first toggle selects
			// it.
			if ((mItems == null) || !mItems.containsKey(label)) 
			{
				selection = true;
			}
			else 
			{
				selection = !mItems.get(label).booleanValue();
			}
    		if (mItems == null)
    		{
    			// The map is created on demand, so the caller may pass null. From then on,
    			// getItemSelections returns this new map.
    			mItems = new HashMap<String, Boolean>();
    		}
    		mItems.put(label, new Boolean(selection));
   		}

		// The flag is raised even when pIndex is out of range; in that case nothing is stored and
		// false is returned.
		mChanges = true;
		return selection;
    } 
    

    // Counts only the items that are not "disabled"
    @Override
    public int getCount() 
    {
	   	int count = 0;
	   	if (mItemLabels != null)
	   	{
	   		for (int i= 0; i < mItemLabels.size(); i++)
	   		{
	   			if (!mItemLabels.elementAt(i).equals("disabled"))
	   			{
	   				count ++;
	   			}
	   		}
	   	}
	   	return count;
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
    
    /**
     * Shows the group grid and title while any ticked category with groups remains, and otherwise
     * hides them along with the bar. The grid and title must have been supplied through
     * setUserTypeValidationEnabled before the show branch runs.
     */
    void setGroupVisibility()
    {
    	Logger logger = new Logger(mClass, "setGroupVisibility");

    	if (showGroups())
    	{
    		mGroupGridView.setVisibility(View.VISIBLE);
    		mGroupTitle.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		hideGroups();
    	}
    }
    
    // Maps a position among the non-disabled items to its index in mItemLabels
    int getUndisabledPos(int pPos)
    {
    	// Example: with labels [a, disabled, b], position 0 maps to 0 and position 1 maps to 2. A
    	// position past the last non-disabled label returns -1.
    	int outpos = 0;

    	for (int i = 0; i < mItemLabels.size(); i++)
    	{
    		if (!mItemLabels.elementAt(i).equals("disabled"))
    		{
    			if (outpos == pPos)
    			{
    				return i;
    			}
       			outpos += 1;
    		}
    	}
    	return -1;
    }
    
    void addToGroupSet(String pCategory)
    {
		if (mHasGroupsSet == null)
		{
			mHasGroupsSet = new HashSet<String>();
		}
		// Being a set, it ignores duplicates, so re-adding a category on every redraw keeps a
		// single entry.
		mHasGroupsSet.add(pCategory);    	
    }
    
    void removeFromGroupSet(String pCategory)
    {
    	if (mHasGroupsSet != null)
    	{
    		mHasGroupsSet.remove(pCategory);
    	}
    }
    
    boolean showGroups()
    {
    	Logger logger = new Logger(mClass, "showGroups");
    	if ((mHasGroupsSet != null) && mHasGroupsSet.size() > 0)
    	{
    		return true;
    	}
    	return false;
    }
    void hideGroups()
    {
    	Logger logger = new Logger(mClass, "hideGroups");

    	// Each view is checked on its own because the caller may have passed null for any of them.
    	if (mGroupGridView != null)
    	{
    		mGroupGridView.setVisibility(View.GONE);
    	}
    	if (mBar != null)
    	{
    		mBar.setVisibility(View.GONE);
    	}

    	if (mGroupTitle != null)
    	{
    		mGroupTitle.setVisibility(View.GONE);
    	}
    }
    
    // Class used for saving state of objects we create
    static class ViewHolder 
    {
        public LinearLayout mLayout;
	    public CheckBox 	mCheckBox;
	    /**
	     * The untranslated label, not the text shown on the checkbox.
	     */
	    public String 		mText;
	    public boolean		mEnabled;
	}

    
	@Override
	public View getView(final int position, View cellView, ViewGroup parent) 
	{
		final Logger logger = new Logger(mClass, "getView");
		
		if (mUserType == true)
		{
			// In user-type mode a position with no matching category returns the recycled view
			// unchanged, which may be null.
			if ((StartActivity.gCategories == null) || (position < 0) || (position >= StartActivity.gCategories.size()))
			{
				logger.error("No category for " + position);
				return cellView;
			}
		}

		// Ids are spaced by two in a separate range for each mode: position 3 gets 21006 in
		// user-type mode and 22006 otherwise. The id is set only when a new cell is built, so a
		// recycled cell keeps the id of the position it was first made for.
		final int checkboxNum = ((mUserType == true)? position * 2 + 21000 :  position * 2 + 22000);

	    ViewHolder viewHolder;

	    if (cellView == null) 
	    {
	        viewHolder = new ViewHolder();
	        
	        viewHolder.mLayout = new LinearLayout(mContext );
	        viewHolder.mLayout.setOrientation(LinearLayout.VERTICAL);
	        
	        viewHolder.mCheckBox = new CheckBox(mContext );
	        viewHolder.mCheckBox.setId(checkboxNum);
	        viewHolder.mLayout.addView(viewHolder.mCheckBox);
		    viewHolder.mEnabled = true;
	        cellView = viewHolder.mLayout;

	        cellView.setTag(viewHolder);
	    }
	    else 
	    {
	        // A recycled cell carries its holder in its tag, so only the text, tick and listener
	        // are refreshed below.
	        viewHolder = (ViewHolder) cellView.getTag();
	    }
		
		// Grid positions skip "disabled" labels, so the label, selection and category are all
		// looked up by the mapped index.
		final int absPos = getUndisabledPos(position);

		String label = mItemLabels.elementAt(absPos);
		// The label is a resource name, and the checkbox shows the string it resolves to.
		String toLabel = MoResources.getStringResourceByName(label);
		
		viewHolder.mCheckBox.setText(toLabel);
		
		viewHolder.mCheckBox.setChecked(isSelected(absPos));
		viewHolder.mText = mItemLabels.elementAt(absPos);
             
        // Drawing a ticked category that has groups registers it, so the group grid also appears
        // for selections that were loaded before any click.
        if (mUserType && isSelected(absPos))
        {
        	Category selectedCat = StartActivity.gCategories.elementAt(absPos);
        	if (selectedCat.hasGroups())
    		{
        		addToGroupSet(selectedCat.getCategoryName());
        		setGroupVisibility();
        	}
    	}
       
        // A new listener is set on each bind so a recycled checkbox acts on the position it now
        // shows. By the time onClick runs the checkbox has already flipped its own tick, so each
        // branch sets the tick explicitly to the outcome.
        viewHolder.mCheckBox.setOnClickListener
        (
			new View.OnClickListener() 
			{
				@Override
				public void onClick(View pView) 
				{
					if (!mUserType) 
					{
						toggleSelection(absPos);
					}
					else	// user type screen
					{	
						final Category selectedCat = StartActivity.gCategories.elementAt(absPos);
						
						CheckBox cb = (CheckBox) pView;
						
						// If the box was checked before then uncheck it anyway
						if (isSelected(absPos)) 
						{
							cb.setChecked(false);
							toggleSelection(absPos);
	        				if (selectedCat.hasGroups())
	        				{
	        					removeFromGroupSet(selectedCat.getCategoryName());
	        					setGroupVisibility();
  							}
	        				// For auth types above 1, unticking clears the stored username, so the
	        				// next login dialog opens with an empty user field.
	        				if (selectedCat.getAuthType() > 1)
	        				{
      							Data.writeString("username", "");
      						}
	        			}
						// else if we are in notify mode then just toggle the selection
						else if (mNotifyMode)
						{
							logger.info("NotifyMode, Position "+ position);
							// The soft keyboard is hidden before the category is ticked.
							InputMethodManager imm = (InputMethodManager) pView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(pView.getWindowToken(), 0);
						
								cb.setChecked(true);
								toggleSelection(absPos);
								if (selectedCat.hasGroups())
								{
									addToGroupSet(selectedCat.getCategoryName());
									setGroupVisibility();
								}
						}
						else if (selectedCat.getAuthType() > 1)
						{
							// login against the server
							logger.info("Login against server");
          			  		// The dialog answers later, so the tick and the selection are set by
          			  		// its buttons, not when this call returns.
          			  		login(selectedCat, absPos, cb);
            				logger.info("Do LoginSuccessful check");
            			}
						else if (selectedCat.getAuthType() == 0)
						{
        					String pwd = selectedCat.getConfirmationCode();
							if (pwd != null)
							{
								pwd = pwd.trim();
							}
							// A code made only of whitespace counts as no code. The untrimmed code
							// is passed on, and the typed text must match that.
							if ((pwd != null) && (pwd.length() != 0))
							{
								logger.info("confirmcode is null");
        					
								showConfirmDialog(selectedCat.getCategoryName(), selectedCat.getConfirmationCode(), absPos, cb, selectedCat.hasGroups());
							}
							else
							{
							logger.info("confirmcode is not set");
							cb.setChecked(true);
         					toggleSelection(absPos);     				
         					if (selectedCat.hasGroups())
         					{
         						addToGroupSet(selectedCat.getCategoryName());
         						setGroupVisibility();
         					}
							}
						}
					}
				}
			}
		);
	
		return cellView;
	}
	
	
	/**
	 * Ticks directly when no code is set. Otherwise it asks for the code in an AlertDialog and
	 * ticks only on an exact, untrimmed, case-sensitive match with pConfirmCode. A wrong code,
	 * Cancel or dismissal leaves the selection as it was and unticks the box.
	 */
	private void showConfirmDialog(final String pCategory, final String pConfirmCode, final int pIndex, final CheckBox pCB, final boolean pHasGroups) 
	{		
		Logger logger = new Logger(mClass, "showConfirmDialog");
		
		if ((pConfirmCode == null) || (pConfirmCode.trim().length() == 0))
		{
			toggleSelection(pIndex);
			logger.info("confirmcode is not set");
			pCB.setChecked(true);
			if (pHasGroups)
			{
				addToGroupSet(pCategory);
				setGroupVisibility();
			}
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String toLabel = MoResources.getStringResourceByName(pCategory);
		// The title uses the translated category name, while the message inserts the raw name.
		builder.setTitle(MoResources.getString(R.string.confirmthatyouarea)+ " "+ toLabel+".");
		builder.setMessage(MoResources.getString(R.string.pleaseenterthecurrent)+" "+pCategory+" "+ MoResources.getString(R.string.ConfirmationCode));
		final EditText input = new EditText(mContext);
		input.setHint("<"+MoResources.getString(R.string.confirmcodeprompt)+">");
		builder.setView(input);
		builder.setPositiveButton(MoResources.getString(R.string.Confirm), new DialogInterface.OnClickListener()
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
		        String typedCode = input.getText().toString();
		        // The typed text is compared with no trimming, so a trailing space makes the match
		        // fail.
		        if (pConfirmCode.equals(typedCode))
		        {
					toggleSelection(pIndex);
					pCB.setChecked(true);
					
					if (pHasGroups)
					{
					    addToGroupSet(pCategory);
					    setGroupVisibility();
					}
		        }
		        else
		        {
	               Toast.makeText(mContext, MoResources.getString(R.string.confirmationcodeisnotcorrect), Toast.LENGTH_LONG).show();
	               pCB.setChecked(false);
		        }
		    }
		});
		builder.setNegativeButton(MoResources.getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	pCB.setChecked(false);
		        logger.info("Cancel clicked");
		    }
		});
		// The back key or an outside tap unticks the box, as Cancel does
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
		    @Override
		    public void onCancel(DialogInterface dialog)
		    {
		    	pCB.setChecked(false);
		    }
		});
		builder.show();
	}
		
	/**
	 * Opens a login dialog with the stored username filled in. The box is ticked and selected only
	 * if StartActivity.requestLogin accepts the trimmed credentials for the category's auth type;
	 * that call runs inside the click handler, and its return value decides the outcome.
	 */
	public void login(final Category pCategory, final int pIndex, final CheckBox pCB) 
	{
		final Logger logger = new Logger(mClass, "login");
		logger.info("Called");
		final Dialog login = new Dialog(mContext);
		login.setContentView(R.layout.login_dialog);
		login.setTitle("Login to S R C");
		Button loginButton = (Button) login.findViewById(R.id.btnLogin);
		Button cancelButton = (Button) login.findViewById(R.id.btnCancel);
		String username = Data.getString("username");
		final EditText txtUsername = (EditText) login.findViewById(R.id.txtUsername);
		txtUsername.setText(username, TextView.BufferType.EDITABLE);
     
		final EditText txtPassword = (EditText) login.findViewById(R.id.txtPassword);
		   
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			  @Override
			  public void onClick(View view)
			  {
				// Both fields must be non-blank after trimming. Otherwise the dialog stays open,
				// the box is unticked and the stored username is cleared.
				if ((txtUsername.getText().toString().trim().length() > 0) && (txtPassword.getText().toString().trim().length() > 0))
				{
					mLoginSuccessful =  StartActivity.requestLogin(txtUsername.getText().toString().trim(), txtPassword.getText().toString().trim(), pCategory.getAuthType());
					if (mLoginSuccessful)
					{ 
						// The untrimmed username text is saved so the next dialog is filled in
						// with it.
						Data.writeString("username", txtUsername.getText().toString());
						pCB.setChecked(true);
						toggleSelection(pIndex);
						if (pCategory.hasGroups())
						{
							addToGroupSet(pCategory.getCategoryName());
							setGroupVisibility();
						}
						logger.info("login successful");
						Toast.makeText(mContext, "Login Successful", Toast.LENGTH_LONG).show();
					}
					else
					{
						pCB.setChecked(false);
						// A failed attempt clears the stored username, and the dialog then closes
						// whether the attempt succeeded or failed.
						Data.writeString("username", "");
						Toast.makeText(mContext, "Invalid Login username or password", Toast.LENGTH_LONG).show();
					}
						
					login.dismiss();
				}
				else
				{
					pCB.setChecked(false);
					Toast.makeText(mContext, "Please enter Username and Password", Toast.LENGTH_LONG).show();
					Data.writeString("username", "");
				}
			  }
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView) 
			{
				logger.info("Cancel click");
				pCB.setChecked(false);
				// Unlike the back key, Cancel also clears the stored username.
				Data.writeString("username", "");
				login.dismiss();
			}
		});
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
