/*
 * Shows a contact-details form, pre-filled from the values kept in Data under the four reg keys,
 * and handles its save action from the options menu. Saving runs saveProfile, which checks the
 * four fields in turn and stops at the first failure with a toast. When all fields pass, it
 * compares them with the stored copy through hasChanged. Only on a difference does it send the
 * registration with StartActivity.reqRegisterDetails and write the new values back through
 * saveChanges. After any successful save it opens the profile screen. The toolbar, status bar and
 * back arrow take their colours and font from StartActivity's shared globals.
 */
package com.dratavel.edu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

public class RegistrationViewActivity extends AppCompatActivity
{
    // ----------------------------------------------------- Constants ------------------------------------------------------
    private static final String mClass           = "Registration";
    /**
     * Keys under which Data keeps the last saved contact details; onCreate reads them to fill the
     * form, hasChanged compares against them and saveChanges overwrites them, so all three must
     * use the same keys.
     */
    public  static final String KEY_EMAIL        = "regemail";
    public  static final String KEY_FIRSTNAME    = "regfirstname";
    public  static final String KEY_SURNAME      = "regsurname";
    public  static final String KEY_CONTACTNO    = "regcontactno";

    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger        logger;
        String        email;
        String        firstName;
        String        surname;
        String        contactNo;
        EditText      control;
        Toolbar       toolbar;
        Window        window;

        super.onCreate(savedInstanceState);

        logger = new Logger(mClass,"onCreate");
        setContentView(R.layout.registration);
        toolbar = (Toolbar) findViewById(R.id.reg_toolbar);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);

        // When the toolbar is missing, the status bar, title and up-button setup is skipped and
        // only an error is logged; the form fields are still filled below.
        if (toolbar != null)
        {
            // From API level 21 the status bar is coloured.
            if (Build.VERSION.SDK_INT >= 21)
            {
                window = getWindow();

                if (window != null)
                {
                    // The translucent flag has to be cleared and the system-bar background flag
                    // set for setStatusBarColor to have a visible effect.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }

            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            StartActivity.applyFontForToolbarTitle(toolbar,StartActivity.gLato);
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle("Contact Details");
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The up arrow in the toolbar goes through onBackPressed, which only finishes this
            // screen, so it returns to whatever started it without saving.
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
        {
            logger.error("Unable to retrieve choicetoolbar");
        }

        // A field is filled only when its stored value has non-whitespace text, and the value is
        // trimmed first, so a stored "  Ann " shows as "Ann" while a null or blank value leaves
        // the layout's default text in place.
        email     = Data.getString(KEY_EMAIL);
        firstName = Data.getString(KEY_FIRSTNAME);
        surname   = Data.getString(KEY_SURNAME);
        contactNo = Data.getString(KEY_CONTACTNO);

        if ((email != null) && (email.trim().length()>0))
        {
            control = ((EditText) findViewById(R.id.reg_email));

            if (control != null)
            {
                control.setText(email.trim());
            }
        }

        if ((firstName != null) && (firstName.trim().length()>0))
        {
            control = ((EditText) findViewById(R.id.reg_firstname));

            if (control != null)
            {
                control.setText(firstName.trim());
            }
        }

        if ((surname != null) && (surname.trim().length()>0))
        {
            control = ((EditText) findViewById(R.id.reg_lastname));

            if (control != null)
            {
                control.setText(surname.trim());
            }
        }

        if ((contactNo != null) && (contactNo.trim().length()>0))
        {
            control = ((EditText) findViewById(R.id.reg_contactno));

            if (control != null)
            {
                control.setText(contactNo.trim());
            }
        }

    }   // onCreate

    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger    logger;
        Drawable  backArrow;

        logger = new Logger(mClass,"onCreateOptionsMenu");
        // Inflates the profile menu, whose save item is picked up in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.profile, menu);

        MenuTint.on(menu).setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);

        // Any failure while recolouring the back arrow, such as a missing drawable or action bar,
        // is logged, and the menu is still shown with the up indicator left as it was.
        try
        {
            String textColour;

            // Drops the first two hex digits, the alpha byte, so Color.parseColor gets "#rrggbb";
            // for example 0xFF336699 becomes "ff336699" and then "#336699".
            textColour = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);    // Strip off the alpha value
            backArrow  = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            backArrow.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
        }
        catch (Exception exc)
        {
            logger.error("Exc; " + exc.getMessage());
        }

        return true;
    }   // onCreateOptionsMenu

    //-----------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        boolean         iRC = false;
        Logger          logger;

        logger = new Logger(mClass,"OnOptionsItemsSelected");

        // Only the save item is handled here; any other item falls through to the superclass, and
        // its result is returned.
        if (pItem.getItemId() == R.id.saveprofile)
        {
            logger.info("Save Profile pressed");
            saveProfile();
            iRC = true;
        }
        else
        {
            logger.warn("Unhandled Menu option: " + pItem.getItemId());
            iRC = super.onOptionsItemSelected(pItem);
        }

        return (iRC);
    }   // onOptionsItemSelected

    //-----------------------------------------------------------------------------------------------------------------------
    public void saveProfile()
    {
        // Validates email, first name, last name and contact number in that order; each later
        // check runs only while error is still null, so just the first problem reaches the toast.
        // Field text is checked trimmed but kept untrimmed, so the values sent and stored keep any
        // surrounding spaces.
        EditText      control;
        Logger        logger;
        String        email;
        String        error;
        String        firstName = null;
        String        lastName = null;
        String        contactNo = null;
        String        savedEmail;

        logger = new Logger(mClass,"saveProfile");
        logger.info("pressed");
        control = (EditText) findViewById(R.id.reg_email);
        error   = null;
        email   = null;

        if (control != null)
        {
            email = control.getText().toString();

            // An email passes when it has non-blank text containing an '@', so "a@b" is accepted
            // and "ab" is rejected; nothing else about its form is checked.
            if ((email != null) && (email.trim().length() > 0) && (email.indexOf('@') != -1))
            {
                logger.info("Valid Email format");
            }
            else
            {
                error = getString(R.string.reginvalidemail);
            }
        }
        else
        {
            error = getString(R.string.reginvalidemail);
        }

        if (error == null)
        {
            control = (EditText) findViewById(R.id.reg_firstname);

            if (control != null)
            {
                firstName = control.getText().toString();

                if ((firstName != null) && (firstName.trim().length() > 0))
                {
                    logger.info("Valid first name");
                }
                else
                {
                    error = getString(R.string.reginvalidfirstname);
                }
            }
            else
            {
                error = getString(R.string.reginvalidfirstname);
            }
        }

        if (error == null)
        {
            control = (EditText) findViewById(R.id.reg_lastname);

            if (control != null)
            {
                lastName = control.getText().toString();

                if ((lastName != null) && (lastName.trim().length() > 0))
                {
                    logger.info("Valid last name");
                }
                else
                {
                    error = getString(R.string.reginvalidlastname);
                }
            }
            else
            {
                error = getString(R.string.reginvalidlastname);
            }
        }

        if (error == null)
        {
            control = (EditText) findViewById(R.id.reg_contactno);

            if (control != null)
            {
                contactNo = control.getText().toString();

                if ((contactNo != null) && (contactNo.trim().length() > 0))
                {
                    logger.info("Valid contactno");
                }
                else
                {
                    error = getString(R.string.reginvalidphoneno);
                }
            }
            else
            {
                error = getString(R.string.reginvalidphoneno);
            }
        }

        if (error == null)
        {
            // The activation toast is shown when no email was stored yet or the entered email
            // differs exactly from the stored one, so it appears independently of the change check
            // below.
            savedEmail = Data.getString(KEY_EMAIL);

            if ((savedEmail == null) || (! email.equals(savedEmail)))
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Your registration is now active", Toast.LENGTH_LONG);
                toast.show();
            }

            // The details are sent before saveChanges overwrites the stored copy, which hasChanged
            // has already read. A save with nothing changed sends nothing but still moves on to
            // the profile screen.
            if (hasChanged(email,firstName,lastName,contactNo))
            {
                logger.info("Has Changed - submit registration");
                StartActivity.reqRegisterDetails(getRegCode(),email,firstName,lastName,contactNo);
                saveChanges(email, firstName, lastName, contactNo);
            }

            // This form is not finished here, so it stays on the back stack below the profile
            // screen.
            changeToProfile();
        }
        else
        {
            // On a validation failure the form stays open with the entered text, and the toast
            // shows the message for the first field that failed.
            Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
            toast.show();
        }
    }   // saveProfile

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }   // onResume

    //--------------------------------------------------------------------------------------------------------------------------
    private void changeToProfile()
    {
        // Any exception from starting ProfileViewActivity is logged and swallowed, leaving the
        // user on this form.
        Logger logger = new Logger(mClass, "changeProfile");

        try
        {
            Intent intentProfile = new Intent();
            intentProfile.setClass(this, ProfileViewActivity.class);
            startActivity(intentProfile);
        }
        catch (Exception exc)
        {
            logger.error("Exc; " + exc.getMessage());
        }
    }   // changeToProfile

    //-------------------------------------------------------------------------------------------------------------------------
    public void onBackClick(View pView)
    {
        onBackPressed();
    }   // onBackClick

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // Back, the toolbar up arrow and onBackClick all end here and close the form without
        // saving.
        finish();
    }

    //-------------------------------------------------------------------------------------------------------------------------
    boolean hasChanged(String pEmail, String pFirstName, String pLastName, String pContactNo)
    {
        Logger logger;
        String email;
        String firstName;
        String surname;
        String contactNo;

        logger = new Logger(mClass, "hasChanged");

        // Reports a change when any stored value is null or blank, so a first registration is
        // always sent. Otherwise each field is compared with String.equals, untrimmed and
        // case-sensitive: stored "Ann" against entered "Ann " or "ann" counts as changed.
        email     = Data.getString(KEY_EMAIL);
        firstName = Data.getString(KEY_FIRSTNAME);
        surname   = Data.getString(KEY_SURNAME);
        contactNo = Data.getString(KEY_CONTACTNO);

        if (((email     != null) && (email.trim().length()     != 0)) &&
            ((firstName != null) && (firstName.trim().length() != 0)) &&
            ((surname   != null) && (surname.trim().length()   != 0)) &&
            ((contactNo != null) && (contactNo.trim().length() != 0)))
        {
            // pEmail is the receiver of equals here, so callers must pass a non-null email when
            // the stored details are complete; the other three comparisons use the stored value as
            // receiver, which the check above has shown to be non-null.
            if (! pEmail.equals(email))
            {
                return (true);
            }

            if (! firstName.equals(pFirstName))
            {
                return (true);
            }

            if (! surname.equals(pLastName))
            {
                return (true);
            }

            if (! contactNo.equals(pContactNo))
            {
                return (true);
            }

            return (false);
        }
        else
        {
            return (true);      // Stored details incomplete - always send
        }
    }   // hasChanged

    //-------------------------------------------------------------------------------------------------------------------------
    private void saveChanges(String pEmail, String pFirstName, String pLastName, String pContactNo)
    {
        Logger logger;

        logger = new Logger(mClass, "saveChanges");
        // The saving toast is shown before the writes; the values are stored exactly as given,
        // without trimming, and onCreate trims them when reading back.
        Toast.makeText(getApplicationContext(), getString(R.string.profilesaving), Toast.LENGTH_SHORT).show();

        Data.writeString(KEY_EMAIL,     pEmail);
        Data.writeString(KEY_FIRSTNAME, pFirstName);
        Data.writeString(KEY_SURNAME,   pLastName);
        Data.writeString(KEY_CONTACTNO, pContactNo);
        logger.info("Contact details saved");
    }   // saveChanges

    //-------------------------------------------------------------------------------------------------------------------------
    private String getRegCode()
    {
        Logger    logger;
        String    regCode;

        logger = new Logger(mClass,"getRegCode");
        // The code is read from the key defined by PreRegistrationViewActivity, and whatever Data
        // returns, null included, is passed to reqRegisterDetails unchecked.
        regCode = Data.getString(PreRegistrationViewActivity.KEY_REGCODE);
        logger.info("Returning >" + regCode + "<");
        return (regCode);
    }   // getRegCode

}
