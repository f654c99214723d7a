// Stand-in for the Google Maps Android API: a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker
{
    private final LatLng mPosition;
    private final String mTitle;

    public Marker(MarkerOptions pOptions)
    {
        mPosition = pOptions.getPosition();
        mTitle = pOptions.getTitle();
    }

    public LatLng getPosition()
    {
        return mPosition;
    }

    public String getTitle()
    {
        return mTitle;
    }
}
