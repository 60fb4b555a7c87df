/*
 * Builds a user record from a server JSON object. Flat fields are read first, then nested icon and
 * email objects are allowed to override them. Missing fields end up as 0 or null, following the
 * fallbacks of the JSON wrapper. The getters for email and icon prefer the values taken from the
 * nested objects when those are present.
 */
package net.garnetix.model;

import net.garnetix.data.Api;
import net.garnetix.http.json.JSON;

public class AppUser {
    private int    id;
    private String name, phone, email, icon, iconId, token, server, number;
    private String avatarLink;
    private JSON   avatar;
    private String avatarId;
    private JSON   userEmail;
    private String userEmailValue;

    public AppUser(JSON object) {
        id = object.getInt("id");
        name = object.getString("name");

        // The number key wins over phone. The number field below is filled in the same order, so
        // phone and number always hold the same value.
        phone = object.getString("number");
        if (phone == null) phone = object.getString("phone");

        iconId = object.getString("ico_id");
        email = object.getString("email");
        icon = object.getString("ico");

        token = object.getString("token");

        server = object.getString("fileServer");
        // Without a fileServer field, the file server address comes from Api.INSTANCE.getFile().
        if (server == null) {
            server = Api.INSTANCE.getFile();
        }


        number = object.getString("number");
        if (number == null) number = object.getString("phone");

        // A nested icon object replaces the flat ico and ico_id values with its own link and id,
        // even when those read as null.
        avatar = object.getJSONObject("icon");
        if (avatar != null) {
            avatarLink = avatar.getString("link");
            avatarId = avatar.getString("id");

            iconId = getAvatarId();
            icon = getAvatarLink();
        }

        // A nested email object likewise replaces the flat email with its value field.
        userEmail = object.getJSONObject("email");
        if (userEmail != null) {
            userEmailValue = userEmail.getString("value");
            email = getUserEmailValue();
        }


    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {

        if (userEmailValue != null) {
            return userEmailValue;
        }

        return email;
    }

    public String getIcon() {

        if (avatarLink != null) {
            return avatarLink;
        }

        return icon;
    }

    public String getIconId() {
        return iconId;
    }

    public String getToken() {
        return token;
    }

    public String getServer() {
        return server;
    }

    public String getNumber() {
        return number;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public JSON getAvatar() {
        return avatar;
    }

    public String getAvatarId() {
        return avatarId;
    }

    public JSON getUserEmail() {
        return userEmail;
    }

    public String getUserEmailValue() {
        return userEmailValue;
    }
}
