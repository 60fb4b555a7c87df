package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The country list with phone codes. It is also stored as is in the preferences.
 */
public class MobileCodeResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("list")
        private List<MobileCode> mobileCodes;

        public List<MobileCode> getMobileCodes() {
            return mobileCodes;
        }
    }
}
