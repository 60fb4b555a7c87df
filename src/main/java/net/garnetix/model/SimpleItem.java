package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

/**
 * An id with a display name: a city, a district or a metro station.
 */
public class SimpleItem implements Parcelable {

    private final int id;
    private final String value;

    public SimpleItem(int id, String value) {
        this.id = id;
        this.value = value;
    }

    /**
     * A city list item, {id, city}. An item without a name gets an empty one, since the city
     * search compares names.
     */
    public SimpleItem(JSON object) {
        id = object.getInt("id");
        String city = object.getString("city");
        value = city == null ? "" : city;
    }

    protected SimpleItem(Parcel in) {
        id = in.readInt();
        value = in.readString();
    }

    public static final Creator<SimpleItem> CREATOR = new Creator<SimpleItem>() {
        @Override
        public SimpleItem createFromParcel(Parcel in) {
            return new SimpleItem(in);
        }

        @Override
        public SimpleItem[] newArray(int size) {
            return new SimpleItem[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(value);
    }
}
