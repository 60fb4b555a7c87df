package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's personal discount at one company (not a promotion, see model.Discount). The id is the
 * company id.
 */
public class Discount {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("image")
    private String image;
    // Percent, shown as is.
    @SerializedName("discount")
    private String discount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDiscount() {
        return discount;
    }
}
