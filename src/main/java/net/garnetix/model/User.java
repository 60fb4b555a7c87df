/*
 * Holds the id, name and online flag of a chat user. It is read either from the signed-in user's
 * stored preferences or from a server object, and passed between Android components as a
 * Parcelable. The values are set once at construction, and no member changes them afterwards.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;

/**
 * A participant of a chat dialog.
 */
public class User implements Parcelable {

    private int id;
    private String name;
    private boolean online;

    /**
     * The signed-in user, who is online while using the app.
     */
    public User(Preferences preferences) {
        id = preferences.getUserId();
        name = preferences.getUserName();
        online = true;
    }

    public User(JSON object) {
        id = object.getInt("id");
        name = object.getString("name");
        online = object.getBoolean("online");
    }

    protected User(Parcel in) {
        // Read order must match writeToParcel: id, then name, then online as one byte, where 0
        // means false.
        id = in.readInt();
        name = in.readString();
        online = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (online ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }
}
