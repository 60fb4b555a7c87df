/*
 * Gson model of the user's bonus cards: data.bonuses holds one Bonuses per company. Each one
 * carries the company fields, a currency, a Bonus with amount and cashback, and a Background
 * colour. There are no setters and no defaults, so any missing key leaves null or 0.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserBonusesResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("bonuses")
        private List<Bonuses> bonuses;

        public List<Bonuses> getBonuses() {
            return bonuses;
        }
    }

    /**
     * The user's bonus card at one company. The id is the company id.
     */
    public static class Bonuses {

        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("image")
        private String image;
        /**
         * Reuses Balance.Currency, so the "iso" code parses the same way as in the balance list.
         */
        @SerializedName("currency")
        private Balance.Currency currency;
        @SerializedName("bonus")
        private Bonus bonus;
        @SerializedName("background")
        private Background background;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public Balance.Currency getCurrency() {
            return currency;
        }

        public Bonus getBonus() {
            return bonus;
        }

        public Background getBackground() {
            return background;
        }
    }

    /**
     * Not ClientInfo.Bonus. It has the same two JSON keys but is not Parcelable, so it can't be
     * put in an Intent as is.
     */
    public static class Bonus {

        @SerializedName("balance")
        private double balance;
        @SerializedName("cashback")
        private String cashback;

        public double getBalance() {
            return balance;
        }

        public String getCashback() {
            return cashback;
        }
    }

    public static class Background {

        // Hex colour without '#', e.g. "FFAA00".
        @SerializedName("color")
        private String color;

        /**
         * The value has no leading '#', so '#' has to be prepended before Android's
         * Color.parseColor accepts it.
         */
        public String getColor() {
            return color;
        }
    }
}
