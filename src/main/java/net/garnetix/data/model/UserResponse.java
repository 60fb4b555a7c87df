package net.garnetix.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user after a social sign-in or a phone confirmation. Marshalled again, it is the JSON that
 * the sign-in reads into AppUser, so the field names follow the user object of the server.
 */
public class UserResponse {

    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        // 0 for a social account not yet linked to a phone; code then leads to the phone step.
        @SerializedName("id")
        private int id;
        @SerializedName("code")
        private String code;
        @SerializedName("name")
        private String name;
        @SerializedName("number")
        private String number;
        @SerializedName("email")
        private Email email;
        @SerializedName("token")
        private String token;
        @SerializedName("icon")
        private Icon icon;
        @SerializedName("fileServer")
        private String fileServer;

        public int getId() {
            return id;
        }

        public String getCode() {
            return code;
        }
    }

    public static class Email {

        @SerializedName("value")
        private String value;
        @SerializedName("confirmed")
        private int confirmed;
    }

    public static class Icon {

        @SerializedName("id")
        private String id;
        @SerializedName("link")
        private String link;
    }
}
