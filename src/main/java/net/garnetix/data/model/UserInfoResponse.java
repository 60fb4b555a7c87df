package net.garnetix.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's info. Nothing in it is read yet.
 */
public class UserInfoResponse {

    @SerializedName("data")
    private JsonObject data;
}
