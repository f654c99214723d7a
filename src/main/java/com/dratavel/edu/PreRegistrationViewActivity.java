/*
 * Lets the user enter or confirm a registration code before moving to the full registration
 * screen. onCreate styles the toolbar, fills the code field from stored data and may replace the
 * prompt text. On continue, an unchanged code goes straight to registration. A changed code first
 * blanks the stored registration details, then is checked through StartActivity.requestLogin. If
 * accepted, it is saved with the current description and user code before registration opens.
 * Profile values are kept through Data under keys declared here and in RegistrationViewActivity.
 */
package com.dratavel.edu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;

public class PreRegistrationViewActivity extends AppCompatActivity implements DialogInterface.OnCancelListener
{

	private static final String mClass = "PreRegistration";

	/**
	 * Storage keys used with Data; clearRegistration blanks all three along with the
	 * RegistrationViewActivity keys.
	 */
	public static final String KEY_REGCODE = "registrationcode";
	public static final String KEY_DESC = "desc";
	public static final String KEY_USERCODE = "usercode";

	@SuppressWarnings( { "unchecked", "deprecation" } )
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger logger = new Logger(mClass, "onCreate");

		setContentView(R.layout.preregistration);

		// Change title & back arrow icon on toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.pr_toolbar);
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
			toolbar.setTitle("Registration");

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

		// Set Regcode
		String regCode = getRegCode();
		// A null stored code leaves the field as the layout defines it.
		if (regCode != null)
		{
			EditText reg = (EditText) findViewById(R.id.pr_regcode);
			if (reg != null)
				reg.setText(regCode);
		}

		// if profileprompt1 null then skip
		if (StartActivity.gProfilePrompt1 != null && StartActivity.gProfilePrompt1.trim().length() > 0)
		{
			TextView tv = (TextView) findViewById(R.id.iam);
			if (tv != null)
				tv.setText(StartActivity.gProfilePrompt1);
		}
	}

	// On continue clicked
	public void onContinueClick(View v)
	{
		Logger logger = new Logger(mClass, "onContinueClick");
		logger.info("pressed");

		// Only validate regcode
		EditText codeField = (EditText) findViewById(R.id.pr_regcode);
		if (codeField != null)
		{
			String newCode = codeField.getText().toString();
			logger.info("Regcode >" + newCode +"<");

			// An unchanged code skips the login check and keeps the stored details as they are.
			if (hasChanged(newCode)==false)
				changeToRegistration();
			else
			{
				// Details are blanked before the check, so after a rejected code the stored
				// profile, including the old code, stays empty.
				clearRegistration();
				// Only a true result saves the code and moves on; otherwise a toast reports the
				// code as invalid and the user stays on this view.
				if (StartActivity.requestLogin(newCode, "a", 5))
				{
					saveChanges(newCode);
					changeToRegistration();
				}
				else
					Toast.makeText(getApplicationContext(), getString(R.string.regcodeinvalid), Toast.LENGTH_LONG).show();
			}
		}
		else
			Toast.makeText(getApplicationContext(), getString(R.string.regcodeinvalid), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void changeToRegistration()
	{
		Logger logger = new Logger(mClass, "changeToRegistration");
		try
		{
			Intent intent = new Intent();
			intent.setClass(this, RegistrationViewActivity.class);
			this.startActivity(intent);
		}
		catch (Exception e)
		{
			logger.error("Exc; " + e.getMessage());
		}
	}
	// Back arrow clicked
	public void onBackClick(View view)
	{
		onBackPressed();
	}
	@Override
	public void onBackPressed()
	{
		Logger logger = new Logger(mClass, "onBackClick");
		this.finish();	// Close Registration View
	}
	// Clear stored registration details
	void clearRegistration()
	{
		Logger logger = new Logger(mClass, "clearRegistration");
		logger.info("Called");

		Data.writeString(RegistrationViewActivity.KEY_EMAIL, "");
		Data.writeString(RegistrationViewActivity.KEY_FIRSTNAME, "");
		Data.writeString(RegistrationViewActivity.KEY_SURNAME, "");
		Data.writeString(RegistrationViewActivity.KEY_CONTACTNO, "");
		Data.writeString(PreRegistrationViewActivity.KEY_DESC, "");
		Data.writeString(PreRegistrationViewActivity.KEY_USERCODE, "");
		Data.writeString(PreRegistrationViewActivity.KEY_REGCODE, "");
	}

	// Has the new code changed from the stored one
	boolean hasChanged(String newcode)
	{
		// A missing or blank stored code always counts as changed, so a first entry goes through
		// the login check. Otherwise the comparison is exact: stored "AB1" and entered "ab1" count
		// as changed.
		Logger logger = new Logger(mClass, "hasChanged");
		boolean hasChanged = true; // assume true

		// Old reg details
		String oldCode = Data.getString(KEY_REGCODE);
		if (oldCode != null && oldCode.trim().length()!=0)
		{
			if (oldCode.equals(newcode))
				hasChanged = false;
		}
		logger.info("OldCode >"+oldCode+"< newcode >"+newcode+"< hasChanged "+hasChanged);
		return hasChanged;
	}
	// Write profile details
	private void saveChanges(String regcode)
	{
		Logger logger = new Logger(mClass, "saveChanges");

		Toast.makeText(getApplicationContext(), getString(R.string.profilesaving), Toast.LENGTH_SHORT).show();

		// The description and user code are written only when non-blank; because clearRegistration
		// ran first, a blank one stays empty.
		Data.writeString(KEY_REGCODE, regcode);
		logger.info("regCode >"+regcode+"<");

		// Write description to cache
		if (StartActivity.gDescription != null && StartActivity.gDescription.trim().length() > 0)
			Data.writeString(KEY_DESC, StartActivity.gDescription);

		// Add user code to Profile
		if (StartActivity.gUserCode != null && StartActivity.gUserCode.trim().length() > 0)
			Data.writeString(KEY_USERCODE, StartActivity.gUserCode);
	}

	// get regcode from cache
	private String getRegCode()
	{
		Logger logger = new Logger(mClass, "getRegCode");
		String regCode = Data.getString(KEY_REGCODE);
		logger.info("Returning >"+regCode+"<");
		return regCode;
	}

	@SuppressWarnings( "deprecation" )
	@Override
	public void onCancel( DialogInterface dialog )
	{
		// Cancelling a dialog tied to this activity tells StartActivity its work is finished, then
		// closes this view.
		StartActivity.workFinished();
		this.finish();
	}
}
