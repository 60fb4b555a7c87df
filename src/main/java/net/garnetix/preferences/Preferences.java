/*
 * Persists app settings and the signed-in user's data in the app's default SharedPreferences,
 * reached through one lazily created shared instance. Each getter reads the stored value afresh
 * with a fixed fallback, and each setter opens its own editor and writes at once, mostly with
 * commit and with apply for the device token, UUID and token count. The user is kept as one JSON
 * string under a single key: getUser parses it into an AppUser on each call, the field setters
 * rewrite the whole string, and some getters fall back to separate keys. clearPreferences ends a
 * session by logging out of Facebook, clearing the auth flag and removing the user data.
 */
package net.garnetix.preferences;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

import net.garnetix.Garnetix;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.AppUser;
import net.garnetix.model.SimpleItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class Preferences {
    /**
     * Created on the first getInstance call and then reused; it holds no state of its own, because
     * every call reads through getPreferences.
     */
    private static Preferences preferenceInstance;
    /**
     * Public so other code can read or write the language under the same key that getAppLang and
     * setAppLang use.
     */
    public static final String APP_LANG = "app_lang";

    // Keys
    private static final String IS_AUTHENTICATED = "is_authenticated";
    private static final String IS_STARTED = "is_started";
    /**
     * Holds the whole user as one JSON string, written by setUserData and by the field setters
     * below.
     */
    private static final String USER = "user";
    private static final String CITY_ID = "city_id";
    private static final String CITY = "city";
    private static final String LAST_LAT = "last_lat";
    private static final String LAST_LNG = "last_lng";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String DEVICE_UUID = "device_uuid";
    private static final String CURRENT_VERSION = "current_version";
    private static final String ACCOUNT_NAME = "account_name";

    private static final String CHECKED_COUNTRY_CODE = "checked_country_code";

    private static final String TOKEN_UPDATE_COUNT = "token_update_count";

    private static final String IS_REGISTER_ON_FCM = "is_register_on_fcm";

    private static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";
    private static final String LAST_SHOW_RATE_DATE = "last_show_rate_date";
    private static final String IS_NO_RATE = "is_rate";

    private static final String IS_FIRST_LAUNCH = "is_first";

    private static final String PREF_KEY_START_DAY_OF_WEEK = "PREF_KEY_START_DAY_OF_WEEK";
    // App update
    private static final String UPDATE_DIALOG_SHOWN = "update_dialog_shown";
    private static final String LAST_UPDATE_VERSION = "last_update_version";

    /**
     * Private so that instances come only from getInstance.
     */
    private Preferences() {
    }

    /**
     * Once the field is set, every later call returns that same object.
     */
    public static Preferences getInstance() {
        if (preferenceInstance != null)
            return preferenceInstance;
        preferenceInstance = new Preferences();
        return preferenceInstance;
    }

    public boolean isUserAuthenticated() {
        return getPreferences().getBoolean(IS_AUTHENTICATED, false);
    }

    /**
     * Prefers the token inside the stored user JSON and falls back to the separate "user_token"
     * key, which deleteUser also clears. getUser parses the JSON again on each of its two calls
     * here.
     */
    public String getToken() {
        String token = getUser() == null ? null : getUser().getToken();
        if (token != null) {
            return token;
        } else {
            return getPreferences().getString("user_token", null);
        }
    }

    /**
     * Uses the same fallback as getToken: the name from the user JSON, then the "user_name" key.
     */
    public String getUserName() {
        String name = getUser() == null ? null : getUser().getName();
        if (name != null) {
            return name;
        } else {
            return getPreferences().getString("user_name", null);
        }
    }

    /**
     * Falls back in three steps: the user's phone, then the user's number, then the "user_phone"
     * key. For example, a user with no phone but a number set returns the number without reading
     * the key.
     */
    public String getUserPhone() {
        String phone = getUser() == null ? null : getUser().getPhone();
        if (phone != null) {
            return phone;
        }

        if (getUser() != null && getUser().getNumber() != null) {
            return getUser().getNumber();
        }

        return getPreferences().getString("user_phone", null);
    }

    /**
     * 0 stands for no stored user.
     */
    public int getUserId() {
        return getUser() == null ? 0 : getUser().getId();
    }

    public String getUserEmail() {
        return getUser() == null ? null : getUser().getEmail();
    }

    /**
     * Rewrites the whole stored user JSON with only the email changed, so other fields already
     * stored are kept.
     */
    public void setUserEmail(String email) {
        String userJS = getPreferences().getString(USER, "");
        JSON userJSON = new JSON(userJS);
        userJSON.setString("email", email);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, userJSON.toString());
        editor.commit();
    }

    /**
     * Does the same read-modify-write as setUserEmail, for the name field.
     */
    public void setUserName(String userName) {
        String userJS = getPreferences().getString(USER, "");
        JSON userJSON = new JSON(userJS);
        userJSON.setString("name", userName);
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, userJSON.toString());
        editor.commit();
    }

    public void setUserIcon(String iconURL) {
        String userJS = getPreferences().getString(USER, "");
        JSON userJSON = new JSON(userJS);
        // Only an existing icon object gets its link changed; without one, the user JSON is
        // written back unchanged.
        if (userJSON.getJSONObject("icon") != null) {
            userJSON.getJSONObject("icon").setString("link", iconURL);
        }

        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, userJSON.toString());
        editor.commit();
    }

    public void setUserAuthentication(boolean isAuthenticated) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_AUTHENTICATED, isAuthenticated);
        editor.commit();
    }

    /**
     * Passing null to putString removes the key, so getUser then reads the empty default and
     * returns null.
     */
    public void setUserData(JSON userData) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(USER, userData == null ? null : userData.toString());
        editor.commit();
    }

    /**
     * Returns null when nothing is stored. Otherwise it builds a new AppUser from freshly parsed
     * JSON on each call, so changes made to that object are not saved back.
     */
    public AppUser getUser() {
        String userJS = getPreferences().getString(USER, "");
        if (userJS.isEmpty()) return null;
        JSON userJSON = new JSON(userJS);
        return new AppUser(userJSON);
    }

    /**
     * Clears both the JSON user and the separate keys that getToken, getUserName and getUserPhone
     * fall back to, so none of them can return an old value.
     */
    public void deleteUser() {
        setUserData(null);
        SharedPreferences.Editor editor = getEditor();
        editor.putString("user_token", null);
        editor.putString("user_phone", null);
        editor.putString("user_name", null);
        editor.commit();
    }

    /**
     * Looked up from Garnetix.getAppContext() on each call, so the class needs no setup of its
     * own.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Garnetix.getAppContext());
    }

    /**
     * Returns a new editor. Nothing is written until the caller calls commit or apply.
     */
    public SharedPreferences.Editor getEditor() {
        SharedPreferences preferences = getPreferences();
        return preferences.edit();
    }

    /**
     * The double is narrowed to float before storing, which keeps about seven significant digits;
     * getLastGeoPoint widens it back.
     */
    public void setLastLat(double lat) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(LAST_LAT, (float) lat);
        editor.commit();
    }

    public float getLastLat() {
        // Returns this fixed latitude until setLastLat is first called.
        return getPreferences().getFloat(LAST_LAT, 55.754030F);
    }

    public void setLastLng(double lng) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(LAST_LNG, (float) lng);
        editor.commit();
    }

    public float getLastLng() {
        // Returns this fixed longitude until setLastLng is first called.
        return getPreferences().getFloat(LAST_LNG, 37.619040F);
    }


    /**
     * Never returns null: with nothing stored, it gives id 0 and an empty name.
     */
    public SimpleItem getCity() {
        int cityId = getPreferences().getInt(CITY_ID, 0);
        String cityName = getPreferences().getString(CITY, "");
        return new SimpleItem(cityId, cityName);
    }

    /**
     * The city is committed locally before the request is sent, so the local choice stands
     * whatever the server answers. city must not be null.
     */
    public void setCity(SimpleItem city) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(CITY, city.getValue());
        editor.putInt(CITY_ID, city.getId());
        editor.commit();

        //  Set new city in back-end
        new OkHttpQuery(Queries.changeCity(city.getId()), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonAnswer) throws JSONException {

            }

            @Override
            public void onError(String mes, int code) {

            }
        }).execute();
    }

    /**
     * false until setStarted(true) is stored.
     */
    public boolean isStarted() {
        return getPreferences().getBoolean(IS_STARTED, false);
    }

    public void setStarted(boolean isStarted) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_STARTED, isStarted);
        editor.commit();
    }

    /**
     * Saves token to preferences
     */
    public void setDeviceToken(String deviceToken) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // token can be read right after this returns.
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(PROPERTY_REG_ID, deviceToken);
        editor.apply();
    }

    /**
     * Get token from preferences
     */
    public String getDeviceToken() {
        final SharedPreferences prefs = getPreferences();
        // Returns an empty string, not null, when no token is stored.
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    /**
     * Sets unique mDeviceUuid
     */
    public void setUUID(String deviceUuid) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(DEVICE_UUID, deviceUuid);
        editor.apply();
    }

    /**
     * Gets unique mDeviceUuid
     */
    public String getUUID() {
        // Creates a random UUID on the first call and stores it, so later calls return the same
        // value. clearPreferences leaves this key in place.
        final SharedPreferences prefs = getPreferences();
        String uuid = prefs.getString(DEVICE_UUID, "");

        if (uuid.equals("")) {
            //  If uuid isnt gathered so creates it baset on RandomUUID() and save to preferences
            uuid = UUID.randomUUID().toString();
            setUUID(uuid);
        }
        return uuid;
    }

    public void setCurrentVersion(int version) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(CURRENT_VERSION, version);
        editor.commit();
    }

    /**
     * Returns the stored version code, or the app's version code if none is stored
     */
    public int getCurrentVersion() {
        return getPreferences().getInt(CURRENT_VERSION, Garnetix.getVersionCode());
    }

    /**
     * Runs in this order: Facebook logout, then the auth flag, then the user data. City, device
     * token, UUID, versions and the other flags are kept.
     */
    public void clearPreferences() {
        sdkLogout();
        setUserAuthentication(false);

        deleteUser();
    }

    private void sdkLogout() {
        //  Logout from facebook
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Returns "ru" while nothing is stored.
     */
    public String getAppLang() {
        return getPreferences().getString(APP_LANG, "ru");
    }

    public void setCheckedCountry(String countryCode) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(CHECKED_COUNTRY_CODE, countryCode);
        editor.commit();
    }

    public String getCheckedCountryCode() {
        return getPreferences().getString(CHECKED_COUNTRY_CODE, "RU");
    }

    /**
     * Returns last LatLng for last stored Geopoints in preferences
     *
     * @return the LatLng
     */
    public LatLng getLastGeoPoint() {
        return new LatLng(getLastLat(), getLastLng());
    }

    /**
     * Increments times of token sending
     */
    public void incrementTokenUpdateCount() {
        // Reads the current count through getUpdatesCount and stores it plus one; for example, 2
        // becomes 3.
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(TOKEN_UPDATE_COUNT, getUpdatesCount() + 1);
        editor.apply();
    }

    /**
     * Return times of token sending
     */
    public int getUpdatesCount() {
        // 0 before the first increment.
        return getPreferences().getInt(TOKEN_UPDATE_COUNT, 0);
    }

    /**
     * Marks the device as registered on FCM
     */
    public void setRegistered() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_REGISTER_ON_FCM, true);
        editor.commit();
    }

    /**
     * Return true if the device has been marked as registered on FCM
     */
    public boolean isRegisterOnFcm() {
        return getPreferences().getBoolean(IS_REGISTER_ON_FCM, false);
    }


    /**
     * Each call adds one to the stored launch count, so 4 becomes 5; no value is passed in.
     */
    public void setLaunchTimes() {
        int launchTimes = getPreferences().getInt(PREF_KEY_LAUNCH_TIMES, 0);
        launchTimes++;

        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PREF_KEY_LAUNCH_TIMES, launchTimes);
        editor.commit();
    }

    public int getLaunchTimes() {
        return getPreferences().getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }

    public int getDaysFromLastShow() {
        // Gives whole days since the time from getInstallTime. It divides milliseconds by
        // 86,400,000 (24 × 60 × 60 × 1000) and truncates, so 36 hours gives 1.
        return (int) ((System.currentTimeMillis() - getInstallTime()) / (86400000));
    }

    /**
     * Returns the date saved by setLastShowRateDate when one is stored, else the first install
     * time from PackageManager. If the package lookup fails it returns 0 without reading the
     * stored date.
     */
    public long getInstallTime() {
        long installTime = 0;
        try {
            PackageManager packageManager = Garnetix.getAppContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(Garnetix.getAppContext().getPackageName(), 0);
            installTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        return getPreferences().getLong(LAST_SHOW_RATE_DATE, installTime);
    }

    public void setLastShowRateDate(long dateTime) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(LAST_SHOW_RATE_DATE, dateTime);
        editor.commit();
    }

    public void setUserChooseNoReview(boolean userChooseNoReview) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_NO_RATE, userChooseNoReview);
        editor.commit();
    }

    public boolean isUserNoReview() {
        return getPreferences().getBoolean(IS_NO_RATE, false);
    }

    public void setUserFirstLaunch(boolean isFirst) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(IS_FIRST_LAUNCH, isFirst);
        editor.commit();
    }

    /**
     * false until setUserFirstLaunch(true) is called.
     */
    public boolean isFirstLaunch() {
        return getPreferences().getBoolean(IS_FIRST_LAUNCH, false);
    }

    /**
     * Flag whether the update dialog has been shown
     *
     * @param isShown true if dialog shown
     */
    public void setUpdateDialogShow(boolean isShown) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(UPDATE_DIALOG_SHOWN, isShown);
        editor.commit();
    }

    /**
     * Last version code of app for storing info when update dialog was shown
     */
    public void setLastUpdateVersion(int version) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(LAST_UPDATE_VERSION, version);
        editor.commit();
    }

    public int getLastUpdateVersion() {
        // Falls back to Garnetix.getVersionCode() until setLastUpdateVersion is called.
        return getPreferences().getInt(LAST_UPDATE_VERSION, Garnetix.getVersionCode());
    }

    public boolean isUpdateDialogShown() {
        return getPreferences().getBoolean(UPDATE_DIALOG_SHOWN, false);
    }

    public void setAccountName(String accountName) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(ACCOUNT_NAME, accountName);
        editor.commit();
    }

    public String getAccountName() {
        // Returns an empty string when no account name is stored.
        return getPreferences().getString(ACCOUNT_NAME, "");
    }

    public void setAppLang(String localeCode) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(APP_LANG, localeCode);
        editor.commit();
    }

    public void setStartDayOfWeek(int startDayOfWeek) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(PREF_KEY_START_DAY_OF_WEEK, startDayOfWeek);
        editor.commit();
    }

    public int getCurrentStartDayOfWeek() {
        // 0 when no start day has been set.
        return getPreferences().getInt(Preferences.PREF_KEY_START_DAY_OF_WEEK, 0);
    }
}
