// Stand-in for the Google Maps Android API: the settings of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng            mPosition;
    private String            mTitle;

    public MarkerOptions position(LatLng pPosition)
    {
        mPosition = pPosition;
        return this;
    }

    public MarkerOptions title(String pTitle)
    {
        mTitle = pTitle;
        return this;
    }

    /**
     * The text map shows no marker image.
     */
    public MarkerOptions icon(BitmapDescriptor pIcon)
    {
        return this;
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
