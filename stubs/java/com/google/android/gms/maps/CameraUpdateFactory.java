// Stand-in for the Google Maps Android API: builds camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    public static CameraUpdate newLatLngZoom(LatLng pLatLng, float pZoom)
    {
        return new CameraUpdate(pLatLng, pZoom);
    }

    /**
     * Moves to the centre of the bounds and keeps the zoom; the padding is not used.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds pBounds, int pPadding)
    {
        LatLng centre = new LatLng((pBounds.southwest.latitude + pBounds.northeast.latitude) / 2,
                                   (pBounds.southwest.longitude + pBounds.northeast.longitude) / 2);
        return new CameraUpdate(centre, -1);
    }
}
