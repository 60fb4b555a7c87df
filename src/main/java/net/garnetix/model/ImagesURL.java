/*
 * Holds the addresses of one image: either a server thumb and origin pair from JSON, or a local
 * file path, with the other fields left null. All three fields travel through a Parcel in the same
 * order, so either kind survives.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

/**
 * A photo on the server, {thumb, origin}, or a local file picked on the device.
 */
public class ImagesURL implements Parcelable {

    private String thumb;
    private String big;
    private String file;

    public ImagesURL(JSON object) {
        thumb = object.getString("thumb");
        // The server's "origin" key is kept as big and returned by getBig.
        big = object.getString("origin");
    }

    public ImagesURL(String file) {
        // A local file has no thumb or big URL.
        this.file = file;
    }

    protected ImagesURL(Parcel in) {
        thumb = in.readString();
        big = in.readString();
        file = in.readString();
    }

    public static final Creator<ImagesURL> CREATOR = new Creator<ImagesURL>() {
        @Override
        public ImagesURL createFromParcel(Parcel in) {
            return new ImagesURL(in);
        }

        @Override
        public ImagesURL[] newArray(int size) {
            return new ImagesURL[size];
        }
    };

    public String getThumb() {
        return thumb;
    }

    public String getBig() {
        return big;
    }

    public String getFile() {
        return file;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumb);
        dest.writeString(big);
        dest.writeString(file);
    }
}
