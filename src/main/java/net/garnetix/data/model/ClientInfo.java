/*
 * Gson fills it from JSON, and Parcelable lets it travel inside an Intent or Bundle. The nested
 * Bonus is parceled through its own CREATOR.
 */
package net.garnetix.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's balance and bonuses at a company, read from the company's "client_info".
 */
public class ClientInfo implements Parcelable {

    @SerializedName("balance")
    private double balance;
    @SerializedName("bonus")
    private Bonus bonus;

    /**
     * Reads in the same order writeToParcel writes: the balance double, then the bonus. Swapping
     * either side would scramble the values. Bonus's class loader lets readParcelable find
     * Bonus.CREATOR.
     */
    protected ClientInfo(Parcel in) {
        balance = in.readDouble();
        bonus = in.readParcelable(Bonus.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(balance);
        // A null bonus is written as a null marker and read back as null, so a ClientInfo without
        // bonus survives the round trip.
        dest.writeParcelable(bonus, flags);
    }

    @Override
    public int describeContents() {
        // 0 because neither class holds file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR when it rebuilds the object from a
     * Parcel.
     */
    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

    public double getBalance() {
        return balance;
    }

    public Bonus getBonus() {
        return bonus;
    }

    public static class Bonus implements Parcelable {

        /**
         * The bonus balance is kept apart from the money balance of the outer class, even though
         * both JSON keys are "balance".
         */
        @SerializedName("balance")
        private double balance;
        // Shown as is next to a percent sign.
        @SerializedName("cashback")
        private String cashback;

        /**
         * Must mirror writeToParcel: the double first, then the string. readString restores a null
         * cashback as null.
         */
        protected Bonus(Parcel in) {
            balance = in.readDouble();
            cashback = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(balance);
            dest.writeString(cashback);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Bonus> CREATOR = new Creator<Bonus>() {
            @Override
            public Bonus createFromParcel(Parcel in) {
                return new Bonus(in);
            }

            @Override
            public Bonus[] newArray(int size) {
                return new Bonus[size];
            }
        };

        public double getBalance() {
            return balance;
        }

        public String getCashback() {
            return cashback;
        }
    }
}
