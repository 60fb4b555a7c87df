/*
 * Holds app-wide settings assembled through its Builder, which supplies defaults: the request id
 * token is Constants.RequestIdToken.PERSONAL_APP7, showDiscounts is true, customLogo is false and
 * the rest are null or zero. The constructor copies every builder field once, so later builder
 * calls do not change a built Config. Setting the app id also creates a notification channel on
 * API 26 and above; the channel is only created here, not registered.
 */
package net.garnetix.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public final class Config {

    private final String string,
            pushTag,
            appID;

    private final boolean customLogo;
    /**
     * The builder's array reference is stored and bytes() returns the same array, so a change to
     * it by any holder is seen by all.
     */
    private final byte[] bytes;
    private final String version;
    private final int versionCode;
    private final Class mainActivity;
    /**
     * Null below API 26, or when appID was never called on the builder.
     */
    private final NotificationChannel channel;
    private final String requestIdToken;
    /**
     * Not final, but the class has no setters, so it keeps the builder's value.
     */
    private String onlineShopLink;
    private boolean showDiscounts;

    private Config(Builder builder) {
        string = builder.string;
        pushTag = builder.pushTag;
        appID = builder.appID;
        bytes = builder.byteCode;
        customLogo = builder.customLogo;
        version = builder.version;
        versionCode = builder.versionCode;
        mainActivity = builder.mainActivityClass;
        channel = builder.channel;
        requestIdToken = builder.requestIdToken;
        onlineShopLink = builder.onlineShopLink;
        showDiscounts = builder.showDiscounts;
    }


    public String string() {
        return string;
    }

    public String getRequestIdToken() {
        return requestIdToken;
    }

    public String getOnlineShopLink() {
        return onlineShopLink;
    }

    public String getPushTag() {
        return pushTag;
    }

    public String getAppID() {
        return appID;
    }

    public Class getMainActivityClass() {
        return mainActivity;
    }

    public byte[] bytes() {
        return bytes;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isCustomLogo() {
        return customLogo;
    }

    public boolean isShowDiscounts() {
        return showDiscounts;
    }

    public NotificationChannel getChannel() {
        return channel;
    }

    public static class Builder {

        /**
         * Unset strings stay null in the built Config; build performs no checks.
         */
        private String string = null, pushTag = null, appID = null;
        private boolean customLogo = false;
        private byte[] byteCode = null;
        private String version;
        /**
         * Stays 0 unless versionCode is called.
         */
        private int versionCode;
        private Class mainActivityClass;
        private NotificationChannel channel;
        private String requestIdToken = Constants.RequestIdToken.PERSONAL_APP7;
        private String onlineShopLink = null;
        private boolean showDiscounts = true;

        public Builder string(String string) {
            this.string = string;
            return this;
        }

        public Builder byteCode(byte[] bytes) {
            byteCode = bytes;
            return this;
        }


        public Builder pushTag(String tag) {
            pushTag = tag;
            return this;
        }

        public Builder customLogo(boolean custom) {
            customLogo = custom;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder versionCode(int code) {
            versionCode = code;
            return this;
        }

        /**
         * Calling this again replaces the earlier channel with one built from the new id.
         */
        public Builder appID(String id) {
            appID = id;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id and name derive from the app id: "shop" gives id "shop_01" and
                // name "shop_channel"; a null id yields "null_01" through string concatenation.
                channel = new NotificationChannel(appID + "_01", appID + "_channel", NotificationManager.IMPORTANCE_HIGH);
            }
            return this;
        }

        public Builder mainActivityClass(Class activityClass) {
            mainActivityClass = activityClass;
            return this;
        }

        public Builder requestIdToken(String requestIdToken) {
            this.requestIdToken = requestIdToken;
            return this;
        }

        public Builder onlineShopLink(String onlineShopLink) {
            this.onlineShopLink = onlineShopLink;
            return this;
        }

        public Builder showDiscounts(boolean showDiscounts) {
            this.showDiscounts = showDiscounts;
            return this;
        }

        /**
         * Any number of Configs can be built from one builder; each copies the builder's state at
         * that moment.
         */
        public Config build() {
            return new Config(this);
        }

    }

}
