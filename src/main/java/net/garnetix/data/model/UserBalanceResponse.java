/*
 * Each element of the "bonuses" array is read as a Balance. Without the key, getBonuses returns
 * null, since the field has no default.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserBalanceResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("bonuses")
        private List<Balance> bonuses;

        public List<Balance> getBonuses() {
            return bonuses;
        }
    }
}
