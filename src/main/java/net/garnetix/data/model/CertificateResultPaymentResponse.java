package net.garnetix.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Result of a certificate payment check. Nothing in it is read yet.
 */
public class CertificateResultPaymentResponse {

    @SerializedName("data")
    private JsonObject data;
}
