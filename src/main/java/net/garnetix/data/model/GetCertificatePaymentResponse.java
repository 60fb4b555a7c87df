package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the url of the payment page for a certificate.
 */
public class GetCertificatePaymentResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
