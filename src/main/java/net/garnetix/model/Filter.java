/*
 * Holds catalog filter state that survives as a Parcelable. The two lists are handed out directly,
 * so callers can edit them in place; toDefaultInstanceState clears those same list objects and
 * resets the sort, so references held elsewhere see the reset. The sort type has no setter here.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Catalog filter: the sort order and the chosen districts and metro stations. The default asks
 * for the server's own order with no districts or stations.
 */
public class Filter implements Parcelable {

    private static final String DEFAULT_SORT = "default";

    private String sortType = DEFAULT_SORT;
    private ArrayList<SimpleItem> districts = new ArrayList<>();
    private ArrayList<SimpleItem> metros = new ArrayList<>();

    public Filter() {
    }

    protected Filter(Parcel in) {
        sortType = in.readString();
        // Lists are rebuilt with SimpleItem.CREATOR in the order they were written: districts,
        // then metros.
        districts = in.createTypedArrayList(SimpleItem.CREATOR);
        metros = in.createTypedArrayList(SimpleItem.CREATOR);
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    public String getSortType() {
        return sortType;
    }

    public ArrayList<SimpleItem> getDistricts() {
        return districts;
    }

    public ArrayList<SimpleItem> getMetros() {
        return metros;
    }

    public void toDefaultInstanceState() {
        sortType = DEFAULT_SORT;
        // clear keeps the list objects, so lists already handed out stay linked to this filter.
        districts.clear();
        metros.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sortType);
        dest.writeTypedList(districts);
        dest.writeTypedList(metros);
    }
}
