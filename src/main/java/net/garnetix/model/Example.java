/*
 * Holds one work example read from server JSON or from a Parcel. The identity, worker and company
 * fields are final; only the favorite flag and the like count change after creation, through
 * setFavorite and addCount. The thumb and full image come from the nested image object and stay
 * null when it is missing. writeToParcel and the Parcel constructor use the same field order.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

/**
 * A work example: a photo of a company or of one of its masters, with its likes. Read from
 * {id, is_master, master_id, master_name, master_icon, company_id, company_name, company_icon,
 * address, image:{thumb, origin}, infav, favorites}.
 */
public class Example implements Parcelable {

    private final int id;
    private final boolean isWorker;
    private final int workerId;
    private final String workerName, workerIcon;
    private final int companyId;
    private final String companyName, companyIcon, address;
    /**
     * Not final, because the JSON constructor assigns them only inside the image check.
     */
    private String thumb, image;
    private boolean favorite;
    private int count;

    public Example(JSON object) {
        id = object.getInt("id");
        isWorker = object.getBoolean("is_master");
        workerId = object.getInt("master_id");
        workerName = object.getString("master_name");
        workerIcon = object.getString("master_icon");
        companyId = object.getInt("company_id");
        companyName = object.getString("company_name");
        companyIcon = object.getString("company_icon");
        address = object.getString("address");
        JSON images = object.getJSONObject("image");
        if (images != null) {
            thumb = images.getString("thumb");
            // The "origin" URL is the full-size image returned by getImage.
            image = images.getString("origin");
        }
        favorite = object.getBoolean("infav");
        // "favorites" is the number of likes; addCount later shifts it by a delta.
        count = object.getInt("favorites");
    }

    protected Example(Parcel in) {
        id = in.readInt();
        // A non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        isWorker = in.readByte() != 0;
        workerId = in.readInt();
        workerName = in.readString();
        workerIcon = in.readString();
        companyId = in.readInt();
        companyName = in.readString();
        companyIcon = in.readString();
        address = in.readString();
        thumb = in.readString();
        image = in.readString();
        favorite = in.readByte() != 0;
        count = in.readInt();
    }

    public static final Creator<Example> CREATOR = new Creator<Example>() {
        @Override
        public Example createFromParcel(Parcel in) {
            return new Example(in);
        }

        @Override
        public Example[] newArray(int size) {
            return new Example[size];
        }
    };

    public int getId() {
        return id;
    }

    public boolean isWorker() {
        return isWorker;
    }

    public int getWorkerId() {
        return workerId;
    }

    public String getWorkerName() {
        return workerName;
    }

    public String getWorkerIcon() {
        return workerIcon;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyIcon() {
        return companyIcon;
    }

    public String getAddress() {
        return address;
    }

    public String getThumb() {
        return thumb;
    }

    public String getImage() {
        return image;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getCount() {
        return count;
    }

    /**
     * The delta is added as given, e.g. a count of 3 with -1 gives 2, and with +1 gives 4.
     */
    public void addCount(int delta) {
        count += delta;
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match Example(Parcel); each boolean goes as one byte, 1 for true.
        dest.writeInt(id);
        dest.writeByte((byte) (isWorker ? 1 : 0));
        dest.writeInt(workerId);
        dest.writeString(workerName);
        dest.writeString(workerIcon);
        dest.writeInt(companyId);
        dest.writeString(companyName);
        dest.writeString(companyIcon);
        dest.writeString(address);
        dest.writeString(thumb);
        dest.writeString(image);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeInt(count);
    }
}
