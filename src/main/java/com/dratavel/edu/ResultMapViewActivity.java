/*
 * Shows a list of ContactDetails results as markers on a Google map and fetches full details for a
 * chosen result. The list is handed over through setResultList into the static mResultList, which
 * must be set before the map becomes ready, since onMapReady reads it once to place markers. A
 * context menu choice looks up the result, stores its index with Dratavel and calls
 * requestDetails. That method sends a retrieve request registered under id 152, and the reply
 * arrives in handleRequest, which stores the details on StartActivity and posts a message to its
 * handler. Back, dialog cancel, and the context menu when opened from a details page all finish
 * the screen.
 */
package com.dratavel.edu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dratavel.dratavel.R;
import com.dratavel.lib.comms.Comms;
import com.dratavel.lib.comms.CommsManager;
import com.dratavel.lib.comms.CommsStatus;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.request.IRequestHandler;
import com.dratavel.lib.request.RequestManager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ResultMapViewActivity extends Activity implements IRequestHandler, LocationListener, Callback, OnMapReadyCallback,
                                                               DialogInterface.OnCancelListener
{
    // ----------------------------------------------------- Constants ------------------------------------------------------

    private static final String         mClass             = "ResultMapViewActivity";
    private static final long           MIN_TIME           = 400;
    private static final float          MIN_DISTANCE       = 1000;

    // -------------------------------------------------- Instance Variables--------------------------------------------------
    private RequestManager              mRequestManager;
    /**
     * Static, so it outlives any one instance and is shared by every ResultMapViewActivity;
     * setResultList keeps the list object it is given, so later changes by the caller show up
     * here.
     */
    private static ArrayList<ContactDetails> mResultList;
    private GoogleMap mMap;
    private LocationManager             mLocationManager;
    /**
     * Index into mResultList of the result whose details were last requested, taken from
     * Dratavel's selected refine index.
     */
    private int                         mRequestIdx = 0;
    private boolean                     mFromDetailsPage = false;

    //------------------------------------------------- Interface Methods -------------------------------------------------
    @Override
    public void eventReceived(int iEvent, String iData)
    {
        Logger logger = new Logger(mClass, "eventReceived");

        logger.warn("Unexpected event " + iEvent + " ref >" + iData + "<");
    }	// eventReceived

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger        logger;

        super.onCreate(savedInstanceState);
        logger = new Logger(mClass,"onCreate");
        logger.info("Called");
        setContentView(R.layout.resultmapview);
        // The map arrives asynchronously through onMapReady; until then mMap is null.
        mRequestManager = new RequestManager(this);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.resultsmap)).getMapAsync(this);
    }   // onCreate

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        Logger    logger = new Logger(mClass, "onMapReady");
        LatLngBounds.Builder builder;

        logger.info("Called");
        mMap = googleMap;
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        builder = new LatLngBounds.Builder();

        // With one result, its marker is placed and the camera zooms straight to it at level 14,
        // without the zero-coordinate check used for longer lists. A null or empty list takes the
        // else branch and leaves the map with no markers and no camera move.
        if ((mResultList != null) && (mResultList.size() == 1))
        {
            ContactDetails details;
            LatLng         latLng;
            CameraUpdate   cu;

            details = mResultList.get(0);
            logger.info("SINGLELOCATION: " + details.getCompany() + "< lat " + details.getLat() + " lon " + details.getLong());
            latLng = new LatLng(details.getLat(), details.getLong());
            mMap.addMarker(new MarkerOptions().position(latLng).title(details.getGeoReference()).icon(BitmapDescriptorFactory.defaultMarker(0f)));
            cu = CameraUpdateFactory.newLatLngZoom(latLng, 14);
            mMap.animateCamera(cu);
        }
        else
        {
            HashSet<String> addressSet = new HashSet<>();
            ContactDetails details;
            LatLng         latLng;

            for (int i=0; (mResultList != null) && (i < mResultList.size()); i++)
            {
                details = mResultList.get(i);

                if (details != null)
                {
                    // Entries with a latitude or longitude of exactly 0 are skipped as having no
                    // position, which also drops any real point on the equator or prime meridian.
                    if ((details.getLat() != 0) && (details.getLong() != 0))
                    {
                        // Markers are de-duplicated by the "lat,long" text of their coordinates,
                        // so two results at 10.5,20.25 get one marker titled from the first, while
                        // 10.5,20.26 gets its own.
                        String uniqAddress = details.getLat() + "," + details.getLong();

                        logger.info(i + " " + details.getCompany() + "< lat " + details.getLat() + " lon " +
                                    details.getLong() + " uniqaddr >" + uniqAddress + "<");

                        if (addressSet.contains(uniqAddress))
                        {
                            logger.info("Address >" + uniqAddress + "< already in set");
                        }
                        else
                        {
                            logger.info("Address >" + uniqAddress + "< not in set - add it");
                            addressSet.add(uniqAddress);

                            latLng = new LatLng(details.getLat(), details.getLong());
                            builder.include(latLng);
                            mMap.addMarker(new MarkerOptions().position(latLng).title(details.getGeoReference()).icon(BitmapDescriptorFactory.defaultMarker(0f)));
                        }
                    }
                    else
                    {
                        logger.info(i + " " + details.getCompany() + "< lat " + details.getLat() + " lon " +
                                details.getLong() + " has invalid co-ordinates - ignore");
                    }
                }
            }

           // The fit to all markers waits for the first camera change, and the listener then
           // removes itself, so later pans and zooms are left alone. The emptiness check matters
           // because LatLngBounds.Builder.build throws when no point was included; 50 is the
           // padding in pixels around the bounds.
           mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
           {
               @Override
               public void onCameraChange(CameraPosition cameraPosition)
               {
                   if (!addressSet.isEmpty())
                   {
                       mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                   }
                   mMap.setOnCameraChangeListener(null);
               }
           });
        }
    }   // onMapReady

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onLocationChanged(Location location)
    {
    }	// onLocationChanged

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onProviderDisabled(String provider)
    {
    }	// onProviderDisabled

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onProviderEnabled(String provider)
    {
    }	// onProviderEnabled

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }	// onStatusChanged

    //------------------------------------------------------------------------------------------------------------------------------------
    public static void setResultList(ArrayList<ContactDetails> pMapList)
    {
        Logger logger = new Logger(mClass, "setResultList");

        if (pMapList != null)
        {
            logger.info("size " + pMapList.size());
        }
        else
        {
            logger.error("Resultlist is null");
        }

        mResultList = pMapList;
    }   // setResultList

    //-------------------------------------------------------------------------------------------------------------------------
    public void requestDetails()   // get details for Request Idx
    {
        Logger logger;
        Comms  comms;

        logger = new Logger(mClass,"requestDetails");
        logger.info("Called");
        // Registers request id 152 so the reply is routed to the matching case in handleRequest.
        mRequestManager.setRequestHandlerData(mRequestManager.new RequestHandlerData(152, "nexia.MapView"));
        comms = StartActivity.getComms(this, mClass, null);
        // The connection is reopened when CommsStatus reports zero or less, before the event is
        // built and sent.
        if (CommsStatus.get() <= 0)
        {
            comms.reopen();
        }
        comms.createEvent(CommsManager.CM_NEXIA_RETRIEVE_REQ);
        // Requires mResultList to be set and the selected index to lie inside it, or get throws.
        // The request carries that result's match reference, and the same result is stored as the
        // current contact details right after sending.
        mRequestIdx = Dratavel.getSelectedRefineIndex();
        comms.addParam(mResultList.get(mRequestIdx).getMatchReference());
        comms.send();
        Dratavel.setCurrentContactDetails(mResultList.get(mRequestIdx));
    }   // requestDetails

    //-------------------------------------------------------------------------------------------------------------------------
    public boolean isFromDetailsPage()
    {
        return (mFromDetailsPage);
    }   // isFromDetailsPage

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Logger logger = new Logger(mClass, "onContextItemSelected");
        long   id;

        logger.info("Called");

        if (! mFromDetailsPage)
        {
            id = item.getItemId();
            // The lookup builds a ContactDetails from the menu item id, so indexOf finds a result
            // only if ContactDetails.equals matches on that id; a miss (-1) does nothing.
            int index = mResultList.indexOf(new ContactDetails(id));

            if (index > -1)
            {
                Dratavel.setSelectedRefineIndex(index);
                requestDetails();
            }
        }
        else
        {
            finish();
        }

        return (true);
    }   // onContextItemSelected

    //------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void handleRequest(int iRequestId, List<Object> iArgs)
    {
        Logger logger;

        logger = new Logger(mClass,"handleRequest");
        logger.info("pRequestId " + iRequestId);

        switch (iRequestId)
        {
            case 152:
                if (iArgs != null)
                {
                    // Only the first argument is used, cast to ContactDetails. Handler message 6
                    // is posted with zero delay whether or not details arrived, and other request
                    // ids are ignored.
                    StartActivity.gContactDetails = (ContactDetails) iArgs.get(0);
                }
                else
                {
                    logger.warn("pArgs is null");
                }

                StartActivity.getHandler().sendEmptyMessageDelayed(6, 0);
                break;

        }   // switch
    }	// handleRequest

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // Back finishes the screen; every other key returns false without calling the superclass,
        // so this activity does no default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            handled = true;
        }

        return (handled);
    }   // onKeyDown

    //-------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCancel(DialogInterface pDialog)
    {
        Logger logger;

        logger = new Logger(mClass,"onCancel");
        logger.info("Cancel called");
        // StartActivity.workFinished is called before this screen closes.
        StartActivity.workFinished();
        finish();    // Remove the results screen from the back stack
    }   // onCancel

}
