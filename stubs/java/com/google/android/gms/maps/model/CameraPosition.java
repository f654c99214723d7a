// Stand-in for the Google Maps Android API: where the camera points.
package com.google.android.gms.maps.model;

public final class CameraPosition
{
    public final LatLng target;
    public final float  zoom;

    public CameraPosition(LatLng pTarget, float pZoom)
    {
        target = pTarget;
        zoom = pZoom;
    }
}
