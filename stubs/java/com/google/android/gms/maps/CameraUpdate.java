// Stand-in for the Google Maps Android API: a camera move, as a target and a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
    final LatLng mTarget;
    /**
     * Negative keeps the current zoom.
     */
    final float  mZoom;

    CameraUpdate(LatLng pTarget, float pZoom)
    {
        mTarget = pTarget;
        mZoom = pZoom;
    }
}
