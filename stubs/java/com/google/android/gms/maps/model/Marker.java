// Stand-in for Google Maps' Marker: a marker on the stand-in map, shown as an image view of its icon.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {
    private final ImageView view;
    private LatLng position;

    public Marker(ImageView view, MarkerOptions options) {
        this.view = view;
        position = options.getPosition();
        setIcon(options.icon);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setImageResource(icon == null ? 0 : icon.resourceId);
    }
}
