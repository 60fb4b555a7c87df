/*
 * Holds one country dialling-code entry, filled by Gson from JSON fields and passed between
 * Android components as a Parcelable. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order, or every value after the first mismatch is read into the wrong
 * field. The getters adjust some raw values: a "+" prefix for the code, a boolean for the is_used
 * flag, and a fallback from the iso tag to the flag value.
 */
package net.garnetix.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class MobileCode implements Parcelable {

    @SerializedName("id")
    private int id;
    @SerializedName("iso")
    private String tag;
    @SerializedName("value")
    private String name;
    @SerializedName("is_used")
    private int isUsed;
    @SerializedName("number_code")
    private String code;
    @SerializedName("number_max")
    private int limitMax;
    @SerializedName("number_used")
    private int limit;
    @SerializedName("number_mask")
    private String mask;
    @SerializedName("currency")
    private String currencyTag;
    @SerializedName("image")
    private String image;
    @SerializedName("flag")
    private String flag;

    /**
     * Reads id, tag, name, isUsed, code, limitMax, limit, mask, currencyTag and image in that
     * order, the same order writeToParcel writes them. flag is not in the parcel, so a copy built
     * here has flag null.
     */
    public MobileCode(Parcel in){
        this.id = in.readInt();
        this.tag = in.readString();
        this.name = in.readString();
        this.isUsed = in.readInt();
        this.code = in.readString();
        this.limitMax = in.readInt();
        this.limit = in.readInt();
        this.mask = in.readString();
        this.currencyTag = in.readString();
        this.image = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.tag);
        dest.writeString(this.name);
        dest.writeInt(this.isUsed);
        dest.writeString(this.code);
        dest.writeInt(this.limitMax);
        dest.writeInt(this.limit);
        dest.writeString(this.mask);
        dest.writeString(this.currencyTag);
        dest.writeString(this.image);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<MobileCode> CREATOR = new Creator<MobileCode>() {
        @Override
        public MobileCode createFromParcel(Parcel source) {
            return new MobileCode(source);
        }

        @Override
        public MobileCode[] newArray(int size) {
            return new MobileCode[size];
        }
    };

    public String getCurrencyTag() {
        return currencyTag;
    }

    /**
     * The code exactly as received, with no prefix, for example "7".
     */
    public String getClearCode(){
        return code;
    }

    /**
     * Adds the plus sign, so "7" becomes "+7". A null code gives "+null", because string
     * concatenation turns null into text.
     */
    public String getCode(){
        return "+"+code;
    }

    public String getName() {
        return name;
    }

    /**
     * Uses the iso value and falls back to flag only when iso was absent or null.
     */
    public String getTag() {
        return tag!=null?tag:flag;
    }

    /**
     * Comes from the JSON field number_used, while getLimitMax comes from number_max.
     */
    public int getLimit() {
        return limit;
    }

    public int getLimitMax() {
        return limitMax;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getMask(){
        return mask;
    }

    /**
     * True only when is_used is exactly 1. A 0, a 2 or a missing field (which leaves 0) all give
     * false.
     */
    public Boolean getIsUsed(){
        return isUsed==1;
    }
}
