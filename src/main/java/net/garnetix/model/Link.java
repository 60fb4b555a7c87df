package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

/**
 * A company link, {type, value}: value is the address opened in the web view, type names the
 * kind of link (site, social network) and labels it.
 */
public class Link implements Parcelable {

    private final String type;
    private final String value;

    public Link(JSON object) {
        type = object.getString("type");
        value = object.getString("value");
    }

    protected Link(Parcel in) {
        type = in.readString();
        value = in.readString();
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    /**
     * Falls back to the address when the link has no type.
     */
    public String getTitle() {
        return type == null ? value : type;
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
        dest.writeString(type);
        dest.writeString(value);
    }
}
