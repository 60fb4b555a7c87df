package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;

/**
 * A worker (master) of a company. Read from the JSON object {id, name, thumb, post, category,
 * description, services}; "services" is the list of his popular services and is only sent with
 * the worker's own page.
 */
public class Worker implements Parcelable {

    private int id;
    private String name;
    private String thumb;
    private String post;
    private String category;
    private String description;
    private ArrayList<CategoryService> popularServices = new ArrayList<>();

    public Worker(JSON object) {
        id = object.getInt("id");
        name = object.getString("name");
        thumb = object.getString("thumb");
        post = object.getString("post");
        // Workers are sorted and grouped by category, so it is never null.
        category = object.getString("category");
        if (category == null) {
            category = "";
        }
        description = object.getString("description");

        JSONArray services = object.getArray("services");
        for (int i = 0; services != null && i < services.size(); i++) {
            popularServices.add(new CategoryService(services.getJSONObject(i)));
        }
    }

    /**
     * For the worker page, whose answer may leave the id out.
     */
    public Worker(JSON object, int id) {
        this(object);
        this.id = id;
    }

    protected Worker(Parcel in) {
        id = in.readInt();
        name = in.readString();
        thumb = in.readString();
        post = in.readString();
        category = in.readString();
        description = in.readString();
        popularServices = in.createTypedArrayList(CategoryService.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(thumb);
        dest.writeString(post);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeTypedList(popularServices);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Worker> CREATOR = new Creator<Worker>() {
        @Override
        public Worker createFromParcel(Parcel in) {
            return new Worker(in);
        }

        @Override
        public Worker[] newArray(int size) {
            return new Worker[size];
        }
    };

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Same value as getName().
     */
    public String getUsername() {
        return name;
    }

    /**
     * Photo URL.
     */
    public String getThumb() {
        return thumb;
    }

    public String getPost() {
        return post;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDescription() {
        return description != null;
    }

    public ArrayList<CategoryService> getPopularServices() {
        return popularServices;
    }
}
