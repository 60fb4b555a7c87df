package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

/**
 * A company's currency: {id, abbr}. The id (e.g. "RUB") is shown as a currency label, the
 * abbreviation (e.g. "руб.") after prices.
 */
public class Currency implements Parcelable {

    private String id;
    private String abbr;

    /**
     * A missing currency object (null) gives a currency without id and abbreviation.
     */
    public Currency(JSON object) {
        if (object == null) return;
        id = object.getString("id");
        abbr = object.getString("abbr");
    }

    protected Currency(Parcel in) {
        id = in.readString();
        abbr = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(abbr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Currency> CREATOR = new Creator<Currency>() {
        @Override
        public Currency createFromParcel(Parcel in) {
            return new Currency(in);
        }

        @Override
        public Currency[] newArray(int size) {
            return new Currency[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getAbbr() {
        return abbr;
    }
}
