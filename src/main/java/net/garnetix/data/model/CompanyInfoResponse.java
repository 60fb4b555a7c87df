package net.garnetix.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Company info. The data is kept as raw JSON, so marshalling it again gives the company object
 * that model.Company reads.
 */
public class CompanyInfoResponse {

    @SerializedName("data")
    private JsonObject data;

    public JsonObject getData() {
        return data;
    }
}
