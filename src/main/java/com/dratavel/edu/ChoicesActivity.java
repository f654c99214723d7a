package com.dratavel.edu;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFActivity;
import com.dratavel.dratavel.R;
import com.dratavel.lib.cache.MoCache;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Vector;

/**
 * Serves as the dialog cancel listener, as the Callback passed to cache file requests, and as the
 * list's item-click listener.
 */
public class ChoicesActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, Callback, AdapterView.OnItemClickListener {
    private static final String mClass = "ChoicesActivity";

    /**
     * Request code that ties the CALL_PHONE permission request in makeACall to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQ_CALL_PERMS = 50;
    ServicesAdapter mAdapter;
    WebView mDescWV;
    /**
     * mPhoneNumber keeps the number from makeACall so the permission callback can still place the
     * call after the user grants access; mTitle and mFilename come from the intent extras on first
     * creation or from saved state on recreation.
     */
    String mTitle, mFilename, mFileBeingDownloaded, mPhoneNumber;
    /**
     * Set only when onCreate requests a PDF named in the intent; onResume then finishes this
     * activity.
     */
    boolean mShowFile;
    private int mLastOpened = -1;

    private static MoCache mCache = MoCache.getInstance();
    /**
     * Static so the static nested adapter can read it; every instance of this activity therefore
     * shares the same visible list, and callers must call notifyDataSetChanged after replacing it.
     */
    private static Vector<Link> mCurrentLinks; // These are the current visible links
    /**
     * Holds each list that was visible before a folder or calendar was opened, so back can restore
     * it; onCreate replaces it with an empty stack.
     */
    private static Stack<Vector<Link>> mStack;

    /**
     * Row colours read by the static adapter: mRowBackground takes the menu button colour and
     * mBackground is fully transparent, both assigned in onCreate before the adapter is created.
     */
    private static int mRowBackground, mBackground;

    /**
     * Adapter over mCurrentLinks with no list of its own; a row count change only shows after the
     * field is replaced and notifyDataSetChanged is called.
     */
    private static class ServicesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        Context mContext;

        /**
         * The item argument is not stored; the row layout is chosen per link in getView.
         */
        public ServicesAdapter(Context context, int item) {
            mContext = context;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Caches a row's child views; showingCal records whether the row came from the calendar
         * layout, which decides whether the row can be recycled for a given link.
         */
        static class ViewHolder {
            TextView name, date;
            ImageView icon, typeIndicator;
            boolean showingCal;
        }

        /**
         * Reports zero rows while no list has been assigned.
         */
        public int getCount() {
            return mCurrentLinks != null ? mCurrentLinks.size() : 0;
        }

        /**
         * Returns the position rather than the Link; click handling looks the link up in
         * mCurrentLinks by position instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // Create or reuse the row view for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            boolean inflate = false;

            Logger log = new Logger("Choices", "getView");

            Link link = mCurrentLinks.elementAt(position);
            String name = link.mName;
            String iconName = link.mRelativeIconName;


            // A recycled row can only be reused if it shows the same kind (calendar or not) of item
            view:
            {
                // The labelled block is left early when the recycled row's kind matches the link,
                // so inflate stays false; a calendar link offered a non-calendar row, or the
                // reverse, falls through and gets a freshly inflated row.
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                    if (link.isCalendar() && holder.showingCal) break view;
                    if ((!link.isCalendar()) && (!holder.showingCal)) break view;
                }
                inflate = true;
            }

            if (inflate) {

                // Calendar links always use the calendar layout; otherwise app styles 1 and 2 use
                // lv_content, and any other style picks one of two choice layouts by
                // gShowChoiceStyle.
                if (link.isCalendar()) {
                    row = mInflater.inflate(R.layout.cal_choicestyle, null);
                } else   if (StartActivity.gAppStyle == 1 ||  StartActivity.gAppStyle == 2) {
                    row = mInflater.inflate(R.layout.lv_content, null);
                } else {

                    log.info(position + " inflate lv_services, gShowChoiceStyle " + StartActivity.gShowChoiceStyle);
                    if (StartActivity.gShowChoiceStyle == 1)
                        row = mInflater.inflate(R.layout.lv_choicestyle1, null);
                    else
                        row = mInflater.inflate(R.layout.lv_choicestyle0, null);
                }

                holder = new ViewHolder();



                holder.name = row.findViewById(R.id.lv_serviceName);


                if (link.isCalendar())
                    holder.showingCal = true;
                else
                    holder.showingCal = false;

                if (StartActivity.gAppStyle == 1 || StartActivity.gAppStyle == 2)
                  holder.name.setTypeface(StartActivity.gLato);

                // Child views are made non-focusable so taps reach the ListView's item-click
                // listener instead of being taken by the child.
                holder.name.setFocusable(false);
                holder.name.setFocusableInTouchMode(false);

                // Calendar rows carry a date text instead of an icon, so icon is nulled and the
                // later calendar branch writes only to date.
                if (link.isCalendar()) {
                    holder.icon = null;
                    holder.date = row.findViewById(R.id.iv_date);
                    if (holder.date == null)
                        log.error("Failed to set date holder for calendar");
                    else
                        holder.date.setTypeface(StartActivity.gLato);
                }
                else {
                    holder.icon = row.findViewById(R.id.iv_icon);
                    holder.icon.setFocusable(false);
                    holder.icon.setFocusableInTouchMode(false);
                }


                TextView arrow = row.findViewById(R.id.lbl_arrow);
                if (arrow != null) {
                    arrow.setFocusable(false);
                    arrow.setFocusableInTouchMode(false);
                }

                holder.typeIndicator = row.findViewById(R.id.type_indicator);


                if (arrow != null) //set visibility before attaching holder to row
                    arrow.setVisibility(View.INVISIBLE);

                // The holder is stored as the row's tag so that a later convertView can be matched
                // through its showingCal flag.
                row.setTag(holder);

            } else {

                // A recycled row is of the same kind as the link, so the date or icon view is
                // looked up again from it and given the same font or focus settings as a new row.
                holder = (ViewHolder) convertView.getTag();
                if (link.isCalendar()) {
                    holder.icon = null;
                    holder.date = convertView.findViewById(R.id.iv_date);
                    if (holder.date == null)
                        log.error("Failed to set date holder for calendar");
                    else
                        holder.date.setTypeface(StartActivity.gLato);

                }
                else {

                    holder.icon = convertView.findViewById(R.id.iv_icon);
                    if (holder.icon != null) {
                        holder.icon.setFocusable(false);
                        holder.icon.setFocusableInTouchMode(false);
                    }
                }
            }

            // In app styles 1 and 2 with choice style 1, rows alternate: positions 0 and 2 get
            // mRowBackground while 1 and 3 stay transparent; with any other choice style every row
            // is transparent. Other app styles keep the layout's own background.
            if (StartActivity.gAppStyle == 1 || StartActivity.gAppStyle == 2) {
                if (StartActivity.gShowChoiceStyle == 1) {
                    if (position % 2 == 0)
                        row.setBackgroundColor(mRowBackground);
                    else
                        row.setBackgroundColor(mBackground);
                }
                else {
                    row.setBackgroundColor(mBackground);
                }
            }
            holder.name.setText(name);
            StartActivity.setDefaultFont(holder.name);
            // The first matching test wins. A calendar link gets no indicator, note text gets the
            // note marker, and child links get the folder marker. After that come the URL prefixes
            // http, call, email, map and showlocation. A leaf then gets no indicator, and anything
            // left gets the document marker. For example, a link with both note text and children
            // shows the note marker.
            if (holder.typeIndicator != null) {
                if (link.isCalendar()) {
                    holder.typeIndicator.setImageResource(android.R.color.transparent);
                } else if (link.getText() != null && link.getText().length() > 0)
                    holder.typeIndicator.setImageResource(R.drawable.ind_note);
                else if (link.mLinks != null && link.mLinks.size() > 0) {
                    holder.typeIndicator.setImageResource(R.drawable.nui_folderindicator);
                } else if (link.mRelativeUrlString.startsWith("http"))
                    holder.typeIndicator.setImageResource(R.drawable.nui_linkindicator);
                else if (link.mRelativeUrlString.startsWith("app://call"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_phone);
                else if (link.mRelativeUrlString.startsWith("app://email"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_email);
                else if (link.mRelativeUrlString.startsWith("app://map"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_map);
                else if (link.mRelativeUrlString.startsWith("app://showlocation"))
                    holder.typeIndicator.setImageResource(R.drawable.ind_map);
                else if (link.isLeaf()) {


                    holder.typeIndicator.setImageResource(android.R.color.transparent);
                } else {
                    holder.typeIndicator.setImageResource(R.drawable.nui_documentindicator);

                }
            }

            // Calendar rows reuse mRelativeIconName as the date text.
            if (link.isCalendar()) {
                if (holder.date != null)
                    holder.date.setText(link.mRelativeIconName);
                else
                    log.error("Calendar but date field not available");
            } else {

                // With an icon name, styles 1 to 3 either tint the icon in the nav bar colour or
                // clear the filter, so a recycled row does not keep an earlier tint. The bitmap is
                // then fetched asynchronously at 60 by 60. A link without an icon name has its
                // image cleared, so a recycled row shows no old picture.
                if (iconName != null && iconName.length() > 0) {
                    if (StartActivity.gAppStyle == 1 || StartActivity.gAppStyle == 2 || StartActivity.gAppStyle == 3) {
                        if (StartActivity.gEnableChoiceTinting)
                            holder.icon.setColorFilter(StartActivity.gNavBarColour);
                        else if (holder.icon != null)
                            holder.icon.setColorFilter(null);
                    }

                    mCache.asyncGetBitmap(holder.icon, iconName, 60, 60, 4);

                } else
                  holder.icon.setImageDrawable(null);
            }



            return row;

        }

    }
    /**
     * Opens the URL in WebViewActivity with the link name as its title. working is called first,
     * and onResume calls workFinished when this activity returns to the front.
     */
    public void showWebsite(String url, String name) {
        Logger log = new Logger(mClass, "showWebsite");
        StartActivity.working(this, "ChoiceActivity", this);




        Intent gotoShowSite = new Intent();
        gotoShowSite.setClass(this, WebViewActivity.class);
        gotoShowSite.putExtra("uri", url);
        gotoShowSite.putExtra("name", name);

        log.info("Called >" + url + "<");
        startActivity(gotoShowSite);


    }


    /**
     * Callback from the cache. A completeness above 99 means msg holds the finished file's URI,
     * which is opened in MuPDFActivity. A negative value means the request failed and shows the
     * notavailable toast. Values from 0 to 99 are ignored, so 100 opens the viewer and -1 shows
     * the toast.
     */
    public void eventReceived(int completeness, String msg) {
        Logger log = new Logger(mClass, "eventReceived");
        if (completeness > 99) {
            Intent intent;
            log.info(completeness + " >" + msg + "<");
            // The cache handle published for the request is released once the file is ready
            // (and on failure below).
            StartActivity.gCache = null;
            try {
                Uri uriFile =Uri.parse(msg);
                intent = new Intent();
                intent.setClass(this, MuPDFActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uriFile);
                startActivity(intent);

            } catch (Exception e) {

                // A failure to start the viewer is only logged; the user sees no message.
                log.error("Exc: " + e.getMessage() + " file >" + msg + "<");
                e.printStackTrace();
            }
        } else if (completeness < 0) {
            log.warn("Failed to retrieve " + msg + " completeness " + completeness);
            StartActivity.gCache = null;
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.notavailable), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        Logger log = new Logger(mClass, "onRequestPermissionsResult");
        if (requestCode == REQ_CALL_PERMS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
                if (hasPerm == PackageManager.PERMISSION_GRANTED) {
                    // The user just allowed us to make a call
                    String send = "tel:" + mPhoneNumber;
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(send)));

                } else {
                    log.error("Still no permission to call");
                }

            }
            else {
                Toast.makeText(getApplicationContext(), "The app does not have permission to make a call", Toast.LENGTH_LONG).show();
                log.error("Permission was not granted");
            }


        }
    }
    /**
     * Stores the number for the permission callback, then either dials at once with ACTION_CALL or
     * requests CALL_PHONE and leaves the dialling to onRequestPermissionsResult; it returns true
     * in every case.
     */
    private boolean makeACall(String phoneNo) {
        Logger log = new Logger(mClass, "makeACall");
        mPhoneNumber = phoneNo;
        log.info("PhoneNo >" + StartActivity.gAppContactPhoneNo + "<");

        if (mPhoneNumber != null) {

            int hasPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

            if (hasPerm != PackageManager.PERMISSION_GRANTED) {
                // The user needs to accept/decline a Dialog the 1st time
                // the app is run, or if they remove the permission later via
                // the app permissions tab.
                // Request by using the requestPermission  method of
                // ActivityCompat, using appropriate params

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        REQ_CALL_PERMS);



                // Callback onRequestPermissionsResult performs the call
            } else { // Perm. already granted, make call
                String send = "tel:" + mPhoneNumber;
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(send)));
            }
        }
        return true;
    }// makeACall
    /**
     * The address goes in EXTRA_EMAIL as a one-element array, and the message/rfc822 type makes
     * the chooser offer mail apps; no subject or body is filled in.
     */
    private boolean sendEmail(String address) {
        Logger log = new Logger(mClass, "sendEmail");

        log.info("address >" + address + "<");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});

        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, "Send email"));
        return true;

    }
    /**
     * Starts ProgressActivity ahead of a PDF download that is not yet cached.
     */
    public void showProgress(String source) {
        Logger log = new Logger(mClass, "showProgress");

        Intent intent = new Intent();
        intent.setClass(this, ProgressActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);


    }

    private void selectedLeafNode(Link link) {


        Logger log = new Logger(mClass, "selectedLeafNode");

        log.info("URL >" + link.mUrlString + "<");

        if (link == null || link.mUrlString == null) {
            log.error("Null Leaf String");
        } else {
            if (link.mUrlString.equalsIgnoreCase("app://showlocation")) {
                log.info("Show Location");
                locationActivity();
            }
            else if (link.mUrlString.startsWith("app://map")) {
                int startIndex = link.mUrlString.indexOf('=');
                String data;

                if (startIndex != -1) {
                    data = link.mUrlString.substring(startIndex + 1);
                    String parts[] = data.split(",");

                    if (parts.length == 5) {
                        String name=parts[0];
                        String addr1=parts[1];
                        String addr2=parts[2];
                        String lat=parts[3];
                        String lon=parts[4];
                        log.info("Show map: name >" + name + "< addr1 >" + addr1 + "< addr2 >" + addr2 + "< lat >" + lat + "< lon >" + lon + "<");
                        mapActivity(name,addr1,addr2,lat,lon);

                    } else
                        log.error("undexpected no of map params " + parts.length + " expected 5");
                } else
                    log.error("Unable to parse any map details");
            }

            else if (link.mUrlString.startsWith("app://gcal")) {
                log.info("Show GCAL ");

                // The calendar id after '=' is turned into JSON by requestCalendar. On success,
                // the current list is pushed so back can return to it, and after loadDynamicModel
                // the list in StartActivity.gDynamicModel becomes the visible list, without the
                // user-type filter.
                int startIndex = link.mUrlString.indexOf('=');
                String data;

                if (startIndex != -1) {
                    data = link.mUrlString.substring(startIndex + 1);
                    log.info("CalId >" + data + "<");
                    if (data != null && data.trim().length() > 0) {
                        String json = StartActivity.requestCalendar(data);
                        log.info("CalJson >" + json + "<");
                        if (json != null) {

                            mStack.push(mCurrentLinks);
                            int version = Model.getInstance().loadDynamicModel(json, "calendar");
                            log.info("version " + version);
                            mCurrentLinks = StartActivity.gDynamicModel;
                            showHideDescription();

                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } else
                    log.error("Missing calId");

            }
            else if (link.mUrlString.equalsIgnoreCase("app://assist")) {
                log.info("Show Assistance Screen");
                assistActivity();
            }
            else if (link.mUrlString.startsWith("app://call")) {
                int startIndex = link.mUrlString.indexOf('=');
                String data;
                data = link.mUrlString.substring(startIndex + 1);

                log.info("no >" + data + "<");
                if (data != null && data.trim().length() > 0)
                    makeACall(data.trim());
                else
                    log.warn("Empty phone Number");
            }
            else if (link.mUrlString.startsWith("app://email")) {
                // Same '=' parsing as for calls; a blank address is only logged.
                int startIndex = link.mUrlString.indexOf('=');
                String data;
                data = link.mUrlString.substring(startIndex + 1);

                log.info("no >" + data + "<");
                if (data != null && data.trim().length() > 0)
                    sendEmail(data.trim());
                else
                    log.warn("Empty email");
            }
            else {

                // Online, a PDF is fetched through the cache, with the progress screen shown only
                // when the file is not yet cached, and any other URL opens in the web view.
                // Offline, only a PDF already in the cache can be opened; everything else shows
                // the nonetwork toast.
                boolean connected = Comms.isNetworkAvailable(Utils.getContext());
                log.info("network " + connected);
                if (connected) {
                    if (link.mUrlString.endsWith(".pdf")) {
                        log.info("HAS NETWORK and IS PDF >" + link.mUrlString + "<");

                        if (!mCache.inCache(link.mUrlString))
                            showProgress("selectedLeafNode");

                        else // Loading from cache should be quick enough to not need a progress indicator
                            Dratavel.gProgressActivity = null;

                        // gCache is published before the request, and eventReceived clears it
                        // again on completion or failure.
                        StartActivity.gCache = mCache;
                        if (!StartActivity.gCache.requestFile(link.mUrlString, this, link.mSize)) {
                            log.warn("Network coverage lost, failed to retrieve >" + link.mUrlString + "<");
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } else { //open in the web view
                        log.info("WEBSITE >" + link.mUrlString + "<");
                        showWebsite(link.mUrlString, link.mName);
                    }
                } else {
                    if (link.mUrlString.endsWith(".pdf") && mCache.inCache(link.mUrlString)) {
                        StartActivity.gCache = mCache;
                        if (!StartActivity.gCache.requestFile(link.mUrlString, this, link.mSize)) {
                            log.warn("Network coverage lost, failed to retrieve >" + link.mUrlString + "<");
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                    else {
                        log.warn("No network coverage to retrieve >" + link.mUrlString + "<");
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Keeps the links visible to a user-type bit mask. A link mask of 0 means visible to everyone;
     * otherwise the link must share at least one bit with the mask. For example, a link mask of 6
     * with user mask 2 gives 2 and is kept, while user mask 1 gives 0 and the link is dropped. A
     * new vector is returned, empty for null input.
     */
    Vector<Link> filterLinks(int userTypes, Vector<Link> links) {
        Logger log = new Logger(mClass, "filterLinks");
        Vector<Link> justThisUser = new Vector<Link>();

        if (links != null) {
            for (int i = 0; i < links.size(); i++) {
                Link link = links.elementAt(i);

                if (link.mUserTypes == 0) {
                    justThisUser.add(link);
                } else if ((link.mUserTypes & userTypes) > 0) {
                    justThisUser.add(link);
                }


            }
        }
        return justThisUser;
    }

    /**
     * The first link's description is shown above the list, wrapped in a minimal html body on a
     * transparent background, and a blank description hides the view. A null or empty list returns
     * early without touching the view, so whatever it showed before stays visible.
     */
    void showHideDescription() {
        Logger log = new Logger(mClass, "showHideDesc");
        Link firstLink;


        //  Check if there is a description to be presented in the first link
        if (mCurrentLinks == null) {
            log.warn("mCurrentLinks is null");
            return;
        }
        if (mCurrentLinks.size() < 1) {
            log.warn("mCurrentLinks.size <  1");
            return;
        }
        firstLink = mCurrentLinks.elementAt(0);

        if (firstLink != null && mDescWV != null) {
            String desc = firstLink.getDescription();
            if (desc != null && desc.trim().length() > 0) {
                desc = "<html><body>" + desc + "</body></html>";
                mDescWV.loadDataWithBaseURL(null, desc, "text/html; charset=utf-8", "utf-8", null);

                mDescWV.setBackgroundColor(0x00000000);

                mDescWV.setVisibility(View.VISIBLE);
            } else {
                mDescWV.setVisibility(View.GONE);
            }
        } else
            log.warn("firstlink " + firstLink + " mDescWV " + mDescWV);
    }




    /**
     * Tints the menu icons with the nav bar text colour at alpha 204 of 255, about 80 percent,
     * then recolours the up arrow to match.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger log = new Logger (mClass,"onCreateOptionsMenu");

        MenuTint.on( menu )
                .setMenuItemIconColor( StartActivity.gNavBarTextColour )
                .setMenuItemIconAlpha( 204 )
                .apply( this );
        try {

            // Dropping the first two hex digits removes the alpha byte: 0xFF336699 becomes
            // "ff336699" and then "#336699". The colour needs an alpha byte of at least 0x10 to
            // give eight digits; a string Color.parseColor rejects throws into the catch below.
            final String swatchHex = "#" + Integer.toHexString(StartActivity.gNavBarTextColour).substring(2);


            Drawable myIcon = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            myIcon.setColorFilter(Color.parseColor(swatchHex), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(myIcon);
        }
        catch (Exception e) {
            log.error("Exc; " + e.getMessage());

        }
        return true;
    }

    /**
     * Steps run in this order: the layout is chosen by choice style, title and filename are read,
     * and the toolbar is styled. The list is then filtered from StartActivity.gCurrentChoicesList
     * and attached. Last, a given filename is opened as a PDF or a website.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Toast toast;
        Logger log = new Logger(mClass, "onCreate");


        mShowFile = false;
        if (StartActivity.gShowChoiceStyle == 1) {
            log.info("USING choicestyle1.xml");
            setContentView(R.layout.choicestyle1);
        }
        else {
            log.info("USING services.xml");
            setContentView(R.layout.services);
        }
        RelativeLayout rl = (findViewById(R.id.se_details));
        if (rl != null)
            rl.setBackgroundColor(StartActivity.gChoiceViewBackgroundColour);
        mRowBackground = StartActivity.gMenuButtonBGColour;
        mBackground = 0x00000000;
        /* If Parameters passed ... */
        if (bundle == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                mTitle = null;

            } else {
                mTitle = extras.getString("title");
                mFilename = extras.getString("filename");

            }
        } else {
            mTitle = (String) bundle.getSerializable("title");
            mFilename = (String) bundle.getSerializable("filename");

        }

        Toolbar toolbar = findViewById(R.id.choicetoolbar);
        if (toolbar != null) {
            // The status bar is coloured from API level 21.
            if (Build.VERSION.SDK_INT >= 21) {
              Window window = this.getWindow();
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(StartActivity.gNavBarColour);
                }
            }
            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);

            toolbar.setTitleTextColor(StartActivity.gNavBarTextColour);
            toolbar.setBackgroundColor(StartActivity.gNavBarColour);
            toolbar.setTitle(mTitle);

            StartActivity.applyFontForToolbarTitle(toolbar, StartActivity.gLato);
            setSupportActionBar(toolbar);

            //sets icon as home button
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
        } else log.error("Unable to retrieve choicetoolbar");

        // A new empty stack on each creation means folder depth is not kept across recreation; the
        // list restarts from the top-level choices.
        mStack = new Stack<Vector<Link>>();
        mDescWV = findViewById(R.id.servicesDesc);

        if (mDescWV != null)
            mDescWV.setBackgroundColor(StartActivity.gChoiceViewBackgroundColour);
        // The type mask is the T2 one when gUseT2Categories is set, otherwise the T1 one.
        mCurrentLinks = filterLinks((StartActivity.gUseT2Categories ? StartActivity.getT2UserTypes() : StartActivity.getT1UserTypes()), StartActivity.gCurrentChoicesList);
        mFileBeingDownloaded = null;
        if (mCurrentLinks != null) {
            showHideDescription();
            ListView lv = findViewById(R.id.servicesList);
            // Without the list view, onCreate returns before the adapter is created or any
            // filename is opened.
            if (lv == null) {
                log.error("lv is null");
                return;
            }
            mAdapter = new ChoicesActivity.ServicesAdapter(this, android.R.layout.simple_expandable_list_item_1);
            // The separator is either a 2 pixel grey line or a 10 pixel transparent gap between
            // rows.
            if (StartActivity.gShowChoiceSeparatorLine) {
                lv.setDivider(new ColorDrawable(Color.GRAY));
                lv.setDividerHeight(2);
            } else {
                log.info("Show Gap between items");
                lv.setDivider(new ColorDrawable(0x00000000));
                lv.setDividerHeight(10);

            }


            lv.setAdapter(mAdapter);
            lv.setOnItemClickListener(this);




        /*
            If we were given a filename, then open the file
        */
            boolean connected = Comms.isNetworkAvailable(Utils.getContext());
            log.info("network " + connected);


            log.info("Title >" + mTitle + "< Filename >" + mFilename + "<");

            if (mFilename != null && mFilename.trim().length() > 0) {
                if (mFilename.endsWith(".pdf")) {
                    log.info("IS PDF >" + mFilename + "<");

                    // Progress is shown only when the file must come over the network; cached or
                    // offline cases clear gProgressActivity instead.
                    if (!mCache.inCache(mFilename) && connected)
                        showProgress("onCreate");

                    else // Loading from cache should be quick enough to not need a progress indicator
                        Dratavel.gProgressActivity = null;

                    StartActivity.gCache = mCache;
                    mShowFile = true;
                    // mShowFile is already set at this point, so onResume finishes this screen
                    // whether or not the request starts.
                    if (!StartActivity.gCache.requestFile(mFilename, this, 82000)) {
                        log.warn("Network coverage lost, failed to retrieve >" + mFilename + "<");
                        toast = Toast.makeText(getApplicationContext(), getString(R.string.nonetwork), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    log.info("WEBSITE >" + mFilename + "<");
                    showWebsite(mFilename, mTitle);
                }
            }
        } else {
            log.error("Null choices");
            finish();
        }

    }
    /**
     * Stores title and filename so onCreate can read them back from the bundle after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("title", mTitle);
        outState.putSerializable("filename", mFilename);
    }
    /**
     * Each press pops one level and redraws; at the top level it finishes the activity. From two
     * folders deep, two presses return to the top list and a third closes the screen.
     */
    @Override
    public void onBackPressed() {
        Logger log = new Logger(mClass, "onBackPressed");

        if (mStack != null && mStack.size() > 0) {
            mCurrentLinks = mStack.pop();


            if (mCurrentLinks != null) {
                showHideDescription();
                mAdapter.notifyDataSetChanged();
            }
        } else
            finish();
    }

    /**
     * workFinished pairs with the working call made in showWebsite.
     */
    @Override
    public void onResume() {
        super.onResume();

        StartActivity.workFinished();
        if (mShowFile) finish();


    }

    /**
     * Cancelling the dialog this listens to ends the work state and closes the activity.
     */
    @Override
    public void onCancel(DialogInterface arg0) {
        Logger log = new Logger(mClass, "onCancel");
        StartActivity.workFinished();
        finish();
    }

    /**
     * Routes a view click to the same stack-popping back handling.
     */
    public void onBackClick(View view) {
        onBackPressed();

    }

    public void onMenuClick (View view) {
        Logger log = new Logger(mClass, "onMenuClick");

    }
    /**
     * A non-null child list is treated as a folder even when empty. The current list is pushed and
     * the filtered children are shown; an empty result shows the noitems toast but still opens the
     * empty level. A link without children only logs if it is a leaf. Otherwise it goes to
     * selectedLeafNode when it has a URL, to noteView when it has text, and to a toast when it has
     * neither.
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int pos, long id) {
        Logger log = new Logger(mClass, "onItemClicked");

        Vector<Link> childs = mCurrentLinks.elementAt(pos).mLinks;
        if (childs != null) {

            mStack.push(mCurrentLinks);
            mCurrentLinks = filterLinks((StartActivity.gUseT2Categories ? StartActivity.getT2UserTypes() : StartActivity.getT1UserTypes()), childs);

             if ( mCurrentLinks == null || mCurrentLinks.size() == 0) {
                log.warn("No items in current folder >" + mTitle + "<");
                Toast.makeText(getApplicationContext(), R.string.noitems, Toast.LENGTH_LONG).show();
            }

            showHideDescription();
            mAdapter.notifyDataSetChanged();
        } else { // We have got a leaf
            Link link = mCurrentLinks.elementAt(pos);
            if (link == null)
                log.error("Current link is null");
            else if (link.isLeaf())
                log.info("isLeaf");
            else if (link.mUrlString != null)
                selectedLeafNode(link);
            else if (link.mText != null)
                noteView(link.getText(), link.mName);
            else {
                Toast.makeText(getApplicationContext(), "Missing Document Link", Toast.LENGTH_LONG).show();
                log.error("Url is null for >" + link.mName + "<");
            }
        }
    }
    /**
     * Passes the note text under the "uri" extra and the title under "name" to NoteviewActivity.
     */
    public void noteView(String txt, String title) {
        Logger log = new Logger(mClass, "urlView");
        log.info("URL >" + txt + "< Title >" + title + "<");

        Intent gotoNote = new Intent();
        gotoNote.setClass(this, NoteviewActivity.class);
        gotoNote.putExtra("uri", txt);
        gotoNote.putExtra("name", title);


        log.info("Called >" + txt + "<");
        startActivity(gotoNote);


    }

    // Show the 'assistance' screen
    public void assistActivity() {
         Logger log = new Logger(mClass, "assistActivity");
        log.info("called");
        Intent gotoAssistView = new Intent();
        gotoAssistView.setClass(Utils.getContext(), AssistViewActivity.class);
        startActivity(gotoAssistView);
    }

    /**
     * Builds a single ContactDetails from the app's own address and coordinates. The list must be
     * handed to ResultMapViewActivity through its static setter before the intent starts, because
     * the intent carries no extras.
     */
    public void locationActivity() {
         Logger log = new Logger(mClass, "locationActivity");

        ContactDetails cd = new ContactDetails();
        cd.setAddress(StartActivity.gAppAddress1);
        cd.setCity(StartActivity.gAppAddress2);
        cd.setLatitude(StartActivity.gAppLatitude);
        cd.setLongitude(StartActivity.gAppLongitude);
        cd.setCompany(StartActivity.gAppFullName);
        cd.setGeoReference(StartActivity.gAppFullName);

        ArrayList<ContactDetails> resultList = new ArrayList<>();
        resultList.add(cd);
        ResultMapViewActivity.setResultList(resultList);

        Intent mapIntent = new Intent();
        mapIntent.setClass(Utils.getContext(), ResultMapViewActivity.class);
        startActivity(mapIntent);
    }
    /**
     * Same hand-over as locationActivity, but filled from the map link's fields, with the name
     * used for both company and geo reference.
     */
    public void mapActivity(String name,String addr1,String addr2,String lat, String lon) {
        Logger log = new Logger(mClass, "mapActivity");

        ContactDetails cd = new ContactDetails();

        cd.setAddress(addr1);
        cd.setCity(addr2);
        cd.setLatitude(lat);
        cd.setLongitude(lon);
        cd.setCompany(name);
        cd.setGeoReference(name);

        ArrayList<ContactDetails> resultList = new ArrayList<>();
        resultList.add(cd);
        ResultMapViewActivity.setResultList(resultList);

        Intent mapIntent = new Intent();
        mapIntent.setClass(Utils.getContext(), ResultMapViewActivity.class);
        startActivity(mapIntent);

    }


    /**
     * Calls through to super first; an exception while reading the runtime heap sizes is printed
     * rather than thrown.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger log = new Logger(mClass, "onTrimMemory");
        try {
            Runtime rt = Runtime.getRuntime();

            long freeSize = rt.freeMemory();
            long totalSize = rt.totalMemory();
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

}
