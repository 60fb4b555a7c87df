/*
 * Holds one chat message. It is built either from a server object, where the sender, time and file
 * links are read and fromMe comes from comparing the sender with the stored user id, or locally
 * for a message being sent. It moves between Android components as a Parcelable, with its file
 * list written as a single Serializable list. Status changes in place through setters and through
 * the one-way makeSeen, setStatusRemoved and updateReadersCount.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.data.Api;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.preferences.Preferences;

/**
 * One chat message. Server JSON: id, text (HTML), added (unix seconds), user (sender id), files
 * (uploaded images), seen (read by me), readers (how many others read it), system, removed.
 * getAdded is in milliseconds.
 */
public class Message implements Parcelable {

    private int id;
    private String text;
    private long added;
    private int userId;
    /**
     * Fixed when the object is built. For a server message it is true when the sender id equals
     * the user id in Preferences at that moment; for a local message it is always true.
     */
    private boolean fromMe;
    /**
     * Stays false for every message read from JSON or built locally until setError changes it.
     */
    private boolean error;
    private boolean seen;
    private int readers;
    private boolean system;
    private boolean removed;
    private ArrayList<ServerImage> files = new ArrayList<>();

    public Message(JSON object) {
        id = object.getInt("id");
        text = object.getString("text");
        // Server messages never hold a null text; the local constructor and setText do not apply
        // this default.
        if (text == null) text = "";
        // Converts seconds to milliseconds, so added 1500 becomes 1500000.
        added = object.getLong("added") * 1000;
        userId = object.getInt("user");
        fromMe = userId == Preferences.getInstance().getUserId();
        seen = object.getBoolean("seen");
        readers = object.getInt("readers");
        system = object.getBoolean("system");
        removed = object.getBoolean("removed");

        // Each file is {id, link}, the shape of one entry of an upload answer.
        JSONArray array = object.getArray("files");
        if (array != null)
            for (int i = 0; i < array.size(); i++)
                files.add(new ServerImage(new JSONArray("[" + array.getJSONObject(i) + "]"), Api.INSTANCE.getFile()));
    }

    /**
     * A message written here and not yet confirmed by the server, under a local id.
     */
    public Message(int localId, String text) {
        // The local id stays until setId replaces it. Seen, readers, system and removed stay false
        // or 0, and files stays the empty list from its initializer.
        this.id = localId;
        this.text = text;
        // Time of creation on this device, already in milliseconds, unlike the server value.
        this.added = System.currentTimeMillis();
        this.userId = Preferences.getInstance().getUserId();
        this.fromMe = true;
    }

    protected Message(Parcel in) {
        id = in.readInt();
        text = in.readString();
        added = in.readLong();
        userId = in.readInt();
        fromMe = in.readByte() != 0;
        error = in.readByte() != 0;
        seen = in.readByte() != 0;
        readers = in.readInt();
        system = in.readByte() != 0;
        removed = in.readByte() != 0;
        // Unchecked cast of the list read back through Java serialization; this works because
        // ServerImage implements Serializable.
        files = (ArrayList<ServerImage>) in.readSerializable();
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must stay in step with Message(Parcel).
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeLong(added);
        dest.writeInt(userId);
        dest.writeByte((byte) (fromMe ? 1 : 0));
        dest.writeByte((byte) (error ? 1 : 0));
        dest.writeByte((byte) (seen ? 1 : 0));
        dest.writeInt(readers);
        dest.writeByte((byte) (system ? 1 : 0));
        dest.writeByte((byte) (removed ? 1 : 0));
        dest.writeSerializable(files);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ArrayList<ServerImage> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<ServerImage> files) {
        this.files = files;
    }

    public long getAdded() {
        return added;
    }

    public void setAdded(long added) {
        this.added = added;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isSeen() {
        return seen;
    }

    public void makeSeen() {
        // One-way: no member clears seen again.
        seen = true;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setStatusRemoved() {
        removed = true;
    }

    public int getReadCount() {
        return readers;
    }

    /**
     * One more user has read this message.
     */
    public void updateReadersCount() {
        // Only counts up, since no member lowers readers, so isMyReaded stays true once it turns
        // true.
        readers++;
    }

    /**
     * True when my own message has been read by someone.
     */
    public boolean isMyReaded() {
        return fromMe && readers > 0;
    }
}
