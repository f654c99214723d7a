// Stand-in for the Google Maps Android API: callback for a map that is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
