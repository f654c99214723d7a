// Stand-in for the Google Maps Android API: a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double pLatitude, double pLongitude)
    {
        latitude = pLatitude;
        longitude = pLongitude;
    }
}
