/*
 * Builds the main menu from StartActivity's menu items and opens the screen each button stands
 * for. onCreate styles the toolbar and, once per process, asks the model to check for newer
 * content. onResume rebuilds the buttons and starts listening for the school's broadcast, and
 * onPause stops listening. showButtons places a double button alone on its row and pairs the
 * others left and right. Each click goes to openItem, which maps the item type to a content list
 * for ChoicesActivity or to a particular screen.
 */
package com.dratavel.edu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.diag.Logger;
import com.dratavel.search.AboutActivity;
import com.dratavel.search.SearchActivity;

import java.util.Vector;

/**
 * The main menu: one MoButtonView per defaults.json button, a double-size button on a row of its
 * own and the others two to a row. A button opens its screen by type.
 */
public class MenuViewActivity extends AppCompatActivity
{
    private static final String mClass = "MenuViewActivity";
    /**
     * Static, so it outlives recreation of the activity and the check runs at most once while the
     * process lives.
     */
    private static boolean mCurrencyChecked;

    /**
     * Registered only between onResume and onPause, so a message that arrives while the menu is
     * hidden does not redraw it. On receipt it shows a toast and rebuilds every button from the
     * current static state.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            new Logger(mClass, "onReceive", pIntent.getAction());
            Toast.makeText(MenuViewActivity.this, R.string.newmessages, Toast.LENGTH_LONG).show();
            showButtons();
        }
    };

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menuview);

        Toolbar toolbar = findViewById(R.id.menutoolbar);
        toolbar.setTitle(StartActivity.gAppFullName);
        toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
        toolbar.setBackgroundColor(StartActivity.gNavBarColour);
        setSupportActionBar(toolbar);
        // Applied after setTitle, because the helper finds the title by matching each child
        // TextView's text against the toolbar title.
        StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

        // The server's newer content is fetched once the menu first shows
        if (!mCurrencyChecked)
        {
            // Set before the call, so a second onCreate, for example after a rotation, does not
            // start the check again.
            mCurrencyChecked = true;
            StartActivity.gModel.checkCurrency(false);
        }
    }   // onCreate

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilt on every resume, so changes made on other screens show when the user comes back:
        // the send permission, the chosen first item, the colours.
        showButtons();
        // The action ends with the school code, the same string StartActivity broadcasts for
        // request 160.
        IntentFilter filter = new IntentFilter("com.dratavel." + StartActivity.gSchoolCode);
        // From API 33 the receiver can be registered with a flag. RECEIVER_NOT_EXPORTED stops
        // other apps from delivering the broadcast to it.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mMessageReceiver, filter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        unregisterReceiver(mMessageReceiver);
    }

    //-------------------------------------------------------------------------------------------------------------------------
    private void showButtons()
    {
        Logger       logger = new Logger(mClass, "showButtons");
        LinearLayout buttons = findViewById(R.id.menu_buttons);
        LinearLayout row = null;
        // Screen width in pixels. A single button gets half of it and a double the whole, and
        // every button is given a third of it as the first size argument.
        int          width = getResources().getDisplayMetrics().widthPixels;
        Vector<MoMenuItem> items = StartActivity.gMoMenuItems;

        // Where reorganising is allowed, the item chosen on the profile (parish to show first) leads
        if (StartActivity.gAllowMenuReorg && items != null && StartActivity.gFirstMenuItem >= 0 && StartActivity.gFirstMenuItem < items.size())
        {
            // Copies the list before moving the item, so the shared gMoMenuItems keeps its order.
            // For example, with gFirstMenuItem 3 the fourth item becomes first and items 0 to 2
            // each move down one place.
            items = new Vector<>(items);
            items.add(0, items.remove(StartActivity.gFirstMenuItem));
        }

        // Clears the previous build, so repeated calls from onResume and the receiver do not stack
        // rows.
        buttons.removeAllViews();
        buttons.setBackgroundColor(StartActivity.gMenuScreenBGColour);

        // A null item list leaves the screen empty.
        for (int i = 0; items != null && i < items.size(); i++)
        {
            final MoMenuItem item = items.elementAt(i);

            // Items without a visible title are skipped and take no place in the left/right
            // pairing.
            if (item.getTitle() == null || item.getTitle().trim().length() == 0)
                continue;
            // Sending is offered once the backend allows it (reply 801)
            if (item.getItemType() == 42 && !StartActivity.gSendEnabled)
                continue;

            MoButtonView button = new MoButtonView(this);
            MoButtonView.ButType type;

            // A double button closes any half-filled row, so a lone left button before it stays
            // alone on its row. The double then gets a fresh row of its own.
            if (item.isDouble())
            {
                type = MoButtonView.ButType.BUT_DOUBLE;
                row = null;
            }
            else
            {
                // The first single after a closed row is LEFT, and the next one joins the same row
                // as RIGHT. For example, items S, S, D, S give the rows [L R], [D], [L].
                type = (row == null) ? MoButtonView.ButType.BUT_LEFT : MoButtonView.ButType.BUT_RIGHT;
            }
            int buttonWidth = item.isDouble() ? width : width / 2;
            button.setSize(width / 3, buttonWidth, StartActivity.gMenuBorderWidth, type);
            button.setCaption(item.getTitle());
            button.setTextColour(StartActivity.gMenuButtonTextColour);
            button.setBorderColour(StartActivity.gMenuButtonBorderColour);
            button.setBackgroundColor(StartActivity.gMenuButtonBGColour);
            if (item.isLineAbove())
                button.showTopBorder();
            if (item.isLineBelow())
                button.showBottomBorder();
            // Only a left button draws the right border that divides a pair. A left button with no
            // partner draws it too.
            if (type == MoButtonView.ButType.BUT_LEFT)
                button.showRightBorder();
            if (item.isFillButton())
                button.fillButton();
            if (item.getIconName() != null)
            {
                // Read from the cache synchronously on the UI thread. A missing bitmap leaves the
                // button without an image rather than failing.
                Bitmap icon = MoCache.getInstance().syncGetBitmap(item.getIconName(), 0, 0, Model.BITMAP_SCALING);
                if (icon != null)
                    button.setImageBitmap(icon);
            }
            // item is a final per-iteration copy, so each listener opens its own item.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View pView)
                {
                    openItem(item);
                }
            });

            if (row == null)
            {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                buttons.addView(row);
            }
            row.addView(button);
            // Closes the row after a right or double button. A left button keeps the row open for
            // its partner.
            if (type != MoButtonView.ButType.BUT_LEFT)
                row = null;
        }
        // Counts rows, not buttons, because the direct children of buttons are the row layouts.
        logger.info(buttons.getChildCount() + " rows");
    }   // showButtons

    //-------------------------------------------------------------------------------------------------------------------------
    // The content list of a button type from 10 to 21
    private static Vector<Link> getList(int pType)
    {
        // Types 17 to 20 map to gModel8 to gModel11. Type 21, and any other value, falls to
        // gModel12. openItem calls this only for 10 to 21.
        switch (pType)
        {
            case 10: return (StartActivity.gAboutUs);
            case 11: return (StartActivity.gStudentChoices);
            case 12: return (StartActivity.gNewsletter);
            case 13: return (StartActivity.gPublications);
            case 14: return (StartActivity.gBuses);
            case 15: return (StartActivity.gSupportlinks);
            case 16: return (StartActivity.gPrayers);
            case 17: return (StartActivity.gModel8);
            case 18: return (StartActivity.gModel9);
            case 19: return (StartActivity.gModel10);
            case 20: return (StartActivity.gModel11);
            default: return (StartActivity.gModel12);
        }
    }   // getList

    //-------------------------------------------------------------------------------------------------------------------------
    void openItem(MoMenuItem pItem)
    {
        Logger logger = new Logger(mClass, "openItem");
        int    type = pItem.getItemType();
        Intent intent = new Intent();

        logger.info("Type " + type + " >" + pItem.getTitle() + "<");

        // All content types share ChoicesActivity. Their list travels through the static
        // gCurrentChoicesList rather than the intent, so it is set before the screen starts.
        if (type >= 10 && type <= 21)
        {
            StartActivity.gCurrentChoicesList = getList(type);
            intent.setClass(this, ChoicesActivity.class);
            intent.putExtra("title", pItem.getTitle());
            intent.putExtra("filename", pItem.getUrl());
        }
        else
        {
            // Each screen type sets the class and breaks to startActivity. The cases that return
            // instead either wait for a server reply or are unknown.
            switch (type)
            {
                case 40: intent.setClass(this, DocsLoginActivity.class); break;
                case 41: intent.setClass(this, PushViewActivity.class); break;
                case 42: intent.setClass(this, NotificationActivity.class); break;
                case 43:
                    // Under T2 the tags come from the backend first; their reply opens the profile
                    if (StartActivity.gUseT2Categories)
                    {
                        StartActivity.requestT2Categories("Profile");
                        return;
                    }
                    intent.setClass(this, ProfileViewActivity.class);
                    break;
                case 44: intent.setClass(this, PreRegistrationViewActivity.class); break;
                case 45: intent.setClass(this, SearchActivity.class); break;
                case 46: intent.setClass(this, AboutActivity.class); break;
                case 47:
                    // The countries reply opens their list
                    StartActivity.requestCountries();
                    return;
                default:
                    // An unknown type is logged and nothing opens, so a bad menu entry gives a
                    // button that does nothing.
                    logger.warn("Unknown type " + type);
                    return;
            }
        }
        startActivity(intent);
    }   // openItem
}
