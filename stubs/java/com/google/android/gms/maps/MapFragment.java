// Stand-in for the Google Maps Android API: a framework fragment whose view lists the map's camera and markers.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment
{
    private final GoogleMap mMap = new GoogleMap();

    /**
     * Calls back from the main looper. The map then reports its first camera position, as the
     * real map does once it is laid out.
     */
    public void getMapAsync(final OnMapReadyCallback pCallback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                pCallback.onMapReady(mMap);
                mMap.cameraChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        TextView view = new TextView(getActivity());

        mMap.setView(view);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        mMap.setView(null);
        super.onDestroyView();
    }
}
