// Stand-in for the Google Maps Android API: keeps markers and the camera, and shows them as text.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition cameraPosition);
    }

    private final Handler               mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker>          mMarkers = new ArrayList<>();
    private CameraPosition              mCamera  = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener      mCameraChangeListener;
    private TextView                    mView;

    GoogleMap()
    {
    }

    /**
     * The text map has one look only.
     */
    public void setMapType(int pType)
    {
    }

    public Marker addMarker(MarkerOptions pOptions)
    {
        Marker marker = new Marker(pOptions);

        mMarkers.add(marker);
        show();
        return marker;
    }

    /**
     * Moves the camera at once and reports the new position to the listener afterwards, from the
     * main looper, as the real map does when an animation ends.
     */
    public void animateCamera(CameraUpdate pUpdate)
    {
        float zoom = (pUpdate.mZoom < 0) ? mCamera.zoom : pUpdate.mZoom;

        mCamera = new CameraPosition(pUpdate.mTarget, zoom);
        show();
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                cameraChanged();
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener pListener)
    {
        mCameraChangeListener = pListener;
    }

    /**
     * Reports the current camera position to the listener set now, if any.
     */
    void cameraChanged()
    {
        if (mCameraChangeListener != null)
        {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    void setView(TextView pView)
    {
        mView = pView;
        show();
    }

    /**
     * First line the camera, then one line per marker title.
     */
    private void show()
    {
        if (mView != null)
        {
            StringBuilder text = new StringBuilder();

            text.append("Camera ").append(mCamera.target.latitude).append(",").append(mCamera.target.longitude)
                .append(" zoom ").append(mCamera.zoom);
            for (Marker marker : mMarkers)
            {
                text.append("\n").append(marker.getTitle());
            }
            mView.setText(text.toString());
        }
    }
}
