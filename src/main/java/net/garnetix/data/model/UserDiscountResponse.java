/*
 * Unwraps data.discounts into the personal data.model.Discount entries. The list is null if the
 * key is missing.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserDiscountResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("discounts")
        private List<Discount> discounts;

        public List<Discount> getDiscounts() {
            return discounts;
        }
    }
}
