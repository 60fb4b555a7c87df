package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A service as the server sends it: price ("cost") and a discounted price in the company currency,
 * duration in minutes, and a floating flag meaning the price is a lower bound. Every service
 * object in the app is a CategoryService.
 */
public abstract class Service implements Parcelable {

    protected int id;
    protected String name;
    protected int price;
    protected int discountPrice;
    protected int time;
    protected boolean floating;

    /**
     * Ids of the workers who offer this service, as the keys of the masters_on_services answer.
     */
    protected ArrayList<String> workerIDs = new ArrayList<>();

    protected Service() {
    }

    protected Service(Parcel in) {
        id = in.readInt();
        name = in.readString();
        price = in.readInt();
        discountPrice = in.readInt();
        time = in.readInt();
        floating = in.readByte() != 0;
        in.readStringList(workerIDs);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(price);
        dest.writeInt(discountPrice);
        dest.writeInt(time);
        dest.writeByte((byte) (floating ? 1 : 0));
        dest.writeStringList(workerIDs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Minutes.
     */
    public int getTime() {
        return time;
    }

    public int getPrice() {
        return price;
    }

    public int getDiscountPrice() {
        return discountPrice;
    }

    public boolean hasDiscount() {
        return discountPrice != 0;
    }

    public boolean isFloating() {
        return floating;
    }

    public void setWorkerIDs(ArrayList<String> workerIDs) {
        this.workerIDs = workerIDs;
    }

    public ArrayList<String> getWorkerIDs() {
        return workerIDs;
    }
}
