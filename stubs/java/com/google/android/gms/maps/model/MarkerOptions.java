// Stand-in for Google Maps' MarkerOptions: position and icon of a marker to add; parcelable like the real one.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class MarkerOptions implements Parcelable {
    private LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    private MarkerOptions(Parcel in) {
        position = new LatLng(in.readDouble(), in.readDouble());
        int resourceId = in.readInt();
        if (resourceId != 0) icon = new BitmapDescriptor(resourceId);
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only position and icon go into the parcel, while the real options also carry title,
        // snippet, anchor and more.
        dest.writeDouble(position.latitude);
        dest.writeDouble(position.longitude);
        dest.writeInt(icon == null ? 0 : icon.resourceId);
    }

    public static final Creator<MarkerOptions> CREATOR = new Creator<MarkerOptions>() {
        @Override
        public MarkerOptions createFromParcel(Parcel in) {
            return new MarkerOptions(in);
        }

        @Override
        public MarkerOptions[] newArray(int size) {
            return new MarkerOptions[size];
        }
    };
}
