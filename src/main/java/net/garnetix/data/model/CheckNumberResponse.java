package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the phone check. A captcha url, when present, has to be solved and sent to the
 * callback url before the SMS code is sent.
 */
public class CheckNumberResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("captcha")
        private String captcha;
        @SerializedName("callback")
        private String callback;

        public String getCaptcha() {
            return captcha;
        }

        public String getCallback() {
            return callback;
        }
    }
}
