// Stand-in for Google Maps' GoogleMap: keeps its markers (image views in the MapView), camera and settings; a marker click reaches the listener.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(mapView.getContext());
        Marker marker = new Marker(icon, options);
        icon.setOnClickListener(view -> {
            // The listener's result is ignored here; the real map, on false, moves the camera to
            // the marker and shows its info window.
            if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
        });
        // Icons stack at the frame's top left whatever their position, unlike the real map.
        mapView.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
    }

    /**
     * The stand-in draws no frames, so an animation ends where it starts: at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}
