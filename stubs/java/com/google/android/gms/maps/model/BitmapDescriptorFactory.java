// Stand-in for the Google Maps Android API: builds marker images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
    public static BitmapDescriptor defaultMarker(float pHue)
    {
        return new BitmapDescriptor();
    }
}
