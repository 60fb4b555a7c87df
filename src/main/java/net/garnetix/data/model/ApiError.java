/*
 * Gson model of an error body. getError is null when the body has no "error" key, and code and
 * message stay null when they are absent.
 */
package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a failed Retrofit call: {"error":{"code":"SMS_LIMIT","message":"..."}}.
 */
public class ApiError {

    @SerializedName("error")
    private Error error;

    public Error getError() {
        return error;
    }

    public static class Error {

        @SerializedName("code")
        private String code;
        @SerializedName("message")
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
