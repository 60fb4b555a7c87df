package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The ways of signing in offered in the user's country: phone (1 = offered) and social networks.
 */
public class LoginTypesResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("phone")
        private int phone;
        @SerializedName("social_types")
        private List<String> socialTypes;

        public int getPhone() {
            return phone;
        }

        public List<String> getSocialTypes() {
            return socialTypes;
        }
    }
}
