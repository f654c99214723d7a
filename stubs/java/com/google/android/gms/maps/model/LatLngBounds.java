// Stand-in for the Google Maps Android API: the rectangle holding a set of points.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng pSouthwest, LatLng pNortheast)
    {
        southwest = pSouthwest;
        northeast = pNortheast;
    }

    public static final class Builder
    {
        private double  mSouth = Double.POSITIVE_INFINITY;
        private double  mNorth = Double.NEGATIVE_INFINITY;
        private double  mWest  = Double.POSITIVE_INFINITY;
        private double  mEast  = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng pPoint)
        {
            mSouth = Math.min(mSouth, pPoint.latitude);
            mNorth = Math.max(mNorth, pPoint.latitude);
            mWest = Math.min(mWest, pPoint.longitude);
            mEast = Math.max(mEast, pPoint.longitude);
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included, as the real builder does.
         */
        public LatLngBounds build()
        {
            if (mSouth > mNorth)
            {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
