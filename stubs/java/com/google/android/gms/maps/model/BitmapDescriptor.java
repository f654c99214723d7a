// Stand-in for the Google Maps Android API: a marker image, here only the hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    final float mHue;

    BitmapDescriptor(float pHue)
    {
        mHue = pHue;
    }
}
