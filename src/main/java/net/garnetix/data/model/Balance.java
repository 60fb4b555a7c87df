/*
 * One element of UserBalanceResponse's list, filled only by Gson, with no setters.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's money balance at one company. The id is the company id.
 */
public class Balance {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("image")
    private String image;
    /**
     * A double, so fractional amounts such as 150.5 are kept. A missing key leaves 0.
     */
    @SerializedName("balance")
    private double balance;
    @SerializedName("currency")
    private Currency currency;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public double getBalance() {
        return balance;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Also used for the currency of UserBonusesResponse.Bonuses, so both lists parse the same
     * "iso" shape.
     */
    public static class Currency {

        @SerializedName("iso")
        private String iso;

        public String getIso() {
            return iso;
        }
    }
}
