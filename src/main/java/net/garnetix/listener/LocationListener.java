package net.garnetix.listener;

import com.google.android.gms.maps.model.LatLng;

/**
 * Location updates plus the last known point of the screen that receives them.
 */
public interface LocationListener extends com.google.android.gms.location.LocationListener {

    /**
     * May return null when the screen keeps no last point.
     */
    LatLng getLastKnownLocation();

    void onLastLocationDetected(LatLng latLng);
}
