package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;

/**
 * A company review. Server JSON: id, stars, text, added (unix seconds), user {name, icon}, images
 * (album items) and my (true for the signed-in user's own review, which may be deleted).
 */
public class Review implements Parcelable {

    private int id;
    private float rating;
    private String text;
    private long date;
    private String authorName;
    private String authorIcon;
    private boolean mine;
    private ArrayList<ImagesURL> images = new ArrayList<>();

    public Review(JSON object) {
        id = object.getInt("id");
        rating = object.getFloat("stars");
        text = object.getString("text");
        date = object.getLong("added") * 1000;
        mine = object.getBoolean("my");

        JSON user = object.getJSONObject("user");
        if (user != null) {
            authorName = user.getString("name");
            authorIcon = user.getString("icon");
        }

        JSONArray array = object.getArray("images");
        if (array != null)
            for (int i = 0; i < array.size(); i++)
                images.add(new ImagesURL(array.getJSONObject(i)));
    }

    protected Review(Parcel in) {
        id = in.readInt();
        rating = in.readFloat();
        text = in.readString();
        date = in.readLong();
        authorName = in.readString();
        authorIcon = in.readString();
        mine = in.readByte() != 0;
        in.readList(images, ImagesURL.class.getClassLoader());
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must stay in step with Review(Parcel).
        dest.writeInt(id);
        dest.writeFloat(rating);
        dest.writeString(text);
        dest.writeLong(date);
        dest.writeString(authorName);
        dest.writeString(authorIcon);
        dest.writeByte((byte) (mine ? 1 : 0));
        dest.writeList(images);
    }

    public int getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public String getText() {
        return text;
    }

    /**
     * Time the review was written, in milliseconds.
     */
    public long getDate() {
        return date;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorIcon() {
        return authorIcon;
    }

    /**
     * True for the signed-in user's own review, the only one that may be deleted.
     */
    public boolean isMine() {
        return mine;
    }

    public ArrayList<ImagesURL> getImages() {
        return images;
    }
}
