/*
 * Holds one chat dialog, built from server JSON, from a Parcel, or locally as a support dialog not
 * yet on the server. The JSON constructor turns the server's seconds into millis for updated, and
 * falls back to the last message's time when updated is 0; getSeconds turns millis back into
 * seconds for paging. Favorite and badges are not read from JSON, so they start as false and 0 and
 * are set later through their setters. Parcel reading and writing use the same field order.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import net.garnetix.http.json.JSON;
import net.garnetix.util.FormatUtils;

/**
 * One chat dialog. Server JSON: id, name (HTML), icon, online, users (member count), group,
 * concept ("support" for a client's chat with a company), is_notify, updated (unix seconds) and
 * msg (the last message).
 */
public class Dialog implements Parcelable {

    private static final String SUPPORT = "support";

    private int id;
    private String name;
    private String icon;
    private boolean online;
    private int userCount;
    private boolean group;
    private boolean client;
    private boolean notifyEnabled;
    private boolean favorite;
    private long updated;
    private int badges;
    private Message message;

    public Dialog(JSON object) {
        id = object.getInt("id");
        name = object.getString("name");
        // A null name becomes "" so getShortName has text to parse.
        if (name == null) name = "";
        icon = object.getString("icon");
        online = object.getBoolean("online");
        userCount = object.getInt("users");
        group = object.getBoolean("group");
        // Only the concept "support" marks a client dialog; a missing concept gives false.
        client = SUPPORT.equals(object.getString("concept"));
        notifyEnabled = object.getBoolean("is_notify");
        // The server sends unix seconds and the dialog keeps millis, e.g. 1500 becomes 1500000.
        updated = object.getLong("updated") * 1000;

        if (object.contains("msg")) {
            message = new Message(object.getJSONObject("msg"));
            // With no update time from the server, the last message's added time is used unchanged
            // as the sort key.
            if (updated == 0) updated = message.getAdded();
        }
    }

    /**
     * A support dialog that does not exist on the server yet (id 0).
     */
    public Dialog(String name, boolean online) {
        // Id stays 0, the mark of a dialog not created on the server yet; the current time gives
        // it a sort key.
        this.name = name == null ? "" : name;
        this.online = online;
        this.client = true;
        this.updated = System.currentTimeMillis();
    }

    protected Dialog(Parcel in) {
        id = in.readInt();
        name = in.readString();
        icon = in.readString();
        online = in.readByte() != 0;
        userCount = in.readInt();
        group = in.readByte() != 0;
        client = in.readByte() != 0;
        notifyEnabled = in.readByte() != 0;
        favorite = in.readByte() != 0;
        updated = in.readLong();
        badges = in.readInt();
        // Uses Message's class loader; a null written by writeToParcel reads back as null.
        message = in.readParcelable(Message.class.getClassLoader());
    }

    public static final Creator<Dialog> CREATOR = new Creator<Dialog>() {
        @Override
        public Dialog createFromParcel(Parcel in) {
            return new Dialog(in);
        }

        @Override
        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must stay in step with Dialog(Parcel).
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeInt(userCount);
        dest.writeByte((byte) (group ? 1 : 0));
        dest.writeByte((byte) (client ? 1 : 0));
        dest.writeByte((byte) (notifyEnabled ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeLong(updated);
        dest.writeInt(badges);
        dest.writeParcelable(message, flags);
    }

    public int getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getDialogName() {
        return name;
    }

    public String getShortName() {
        // Strips HTML from the name before FormatUtils.getShortName shortens it with the argument
        // 2.
        return FormatUtils.getShortName(Html.fromHtml(name).toString(), 2);
    }

    public boolean isClient() {
        return client;
    }

    public boolean isGroup() {
        return group;
    }

    public int getUserCount() {
        return userCount;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * The paging cursor, in the server's unit (seconds).
     */
    public long getSeconds() {
        // Integer division drops the leftover millis, e.g. 1500999 gives 1500.
        return updated / 1000;
    }

    /**
     * Time of the last change in milliseconds, the sort key of the dialog list.
     */
    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public int getBadges() {
        return badges;
    }

    public void setBadges(int badges) {
        this.badges = badges;
    }
}
