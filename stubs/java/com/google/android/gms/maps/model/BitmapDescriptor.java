// Stand-in for the Google Maps Android API: a marker image, which the text map does not show.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
}
