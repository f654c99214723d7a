/*
 * A form screen where the user fills in who, what and reporter text fields and sends them as an
 * assistance request. The toolbar and its menu take their colours from the StartActivity globals.
 * The menu's assist item toasts, passes the three texts to StartActivity.requestAssistance and
 * opens MenuViewActivity. Back navigation, whether from the toolbar arrow, onBackClick or the
 * system key, goes through onBackPressed. That method closes at once when the who and what fields
 * are blank, and otherwise asks before discarding.
 */
package com.dratavel.edu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

public class AssistViewActivity extends AppCompatActivity {
    private final static String mClass = "AssistViewActivity";
    EditText mWho;
    EditText mWhat;
    EditText mReporter;

    /**
     * The three fields are looked up only after setContentView, and the other methods read them
     * without null checks, so the assist layout must contain all three ids.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger l = new Logger(mClass, "onCreate");

        setContentView(R.layout.assist);

        Toolbar toolbar = findViewById(R.id.titlebar);

        if (toolbar != null) {
            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setTitle(R.string.informUs);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            l.error("Unable to retrieve toolbar");
        }
        mWho = findViewById(R.id.ef_who);
        mWhat = findViewById(R.id.ef_what);
        mReporter = findViewById(R.id.ef_reporter);

        l.info("----");
    }


    /**
     * Returns true once the assist item is handled; any other id is logged and left to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem mi) {
        Logger l = new Logger(mClass, "OnOptionsItemsSelected");

        int itemId = mi.getItemId();
        if (itemId == R.id.assistRequest) {
            l.info("Request Assist");
            assistRequest();
        } else {
            l.warn("Unhandled Menu option: " + mi.getItemId());
            return super.onOptionsItemSelected(mi);
        }

        return true;
    }

    /**
     * Returning true makes the inflated menu visible. Icon tint uses alpha 204, which is 80% of
     * 255.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger l = new Logger(mClass, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.assist, menu);

		// Information Menu item tint
        MenuTint.on(menu)
                .setMenuItemIconColor(StartActivity.gNavBarTextColour)
                .setMenuItemIconAlpha(204)
                .apply(this);

        // Back Chevron in the Toolbar
        try {
            // Drops the first two hex digits, the alpha byte, to get an RGB string: 0xFF336699
            // gives "ff336699", then "#336699". This relies on an alpha of at least 0x10, so the
            // hex string has eight digits. Any failure here, including a missing drawable or
            // action bar, is only logged, and the default up arrow stays.
            String colour = "#" + (Integer.toHexString(StartActivity.gNavBarTextColour).substring(2));
            Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            upArrow.setColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            l.error("Exc; " + e.getMessage());
        }

        return true;
    }

    public void onResume() {
        super.onResume();
    }


    /**
     * The toast is shown before the request is handed to StartActivity. The logger is created but
     * not used.
     */
    public void assistRequest() {
        Logger l = new Logger(mClass, "assistRequest");
        Toast.makeText(getApplicationContext(), getString(R.string.requestedAssistance), Toast.LENGTH_SHORT).show();
        StartActivity.requestAssistance(mWho.getText().toString(), mWhat.getText().toString(), mReporter.getText().toString());
        changeToMenuView();
    }

    /**
     * This activity is not finished here, so it stays in the back stack beneath MenuViewActivity.
     */
    private void changeToMenuView() {
        Logger l = new Logger(mClass, "changeToMenuView");
        try {
            Intent intent = new Intent();
            intent.setClass(this, MenuViewActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            l.error("Exc; " + e.getMessage());
        }
    }


    /**
     * Only the who and what fields count, and what is checked only when who is blank.
     * Whitespace-only text counts as empty, so a form with only a reporter entered closes without
     * a prompt.
     */
    boolean changesMade() {
        Logger l = new Logger(mClass, "changesMade");
        boolean changesMade = false;
        String txt = mWho.getText().toString();

        if ((txt != null) && (txt.trim().length() > 0)) {
            l.info("Who >" + txt + "<");
            changesMade = true;
        }
        if (changesMade == false) {
            txt = mWhat.getText().toString();
            if ((txt != null) && (txt.trim().length() > 0)) {
                l.info("What >" + txt + "<");
                changesMade = true;
            }

        }
        return changesMade;
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The positive button finishes the activity and drops the typed text; the negative button
        // or a cancel only closes the dialog.
        Logger l = new Logger(mClass, "onBackClick");

        if (changesMade() == false) {
            finish();
            return;
        }

        // Discard Report
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.discardReport)
                .setCancelable(true)
                .setPositiveButton(R.string.discardReport,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }

                        })
                .setNegativeButton(R.string.negative,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }
}
