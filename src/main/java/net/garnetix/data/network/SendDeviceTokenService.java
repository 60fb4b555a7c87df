/*
 * Registers the device push token with the server, but only once one is stored in preferences.
 * start builds the request parameters from stored preferences and app details, then hands them to
 * RepositoryImpl.doSendDeviceToken, which sends the request in the background and drops the
 * result.
 */
package net.garnetix.data.network;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.garnetix.Garnetix;
import net.garnetix.data.Api;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.preferences.Preferences;

public class SendDeviceTokenService {

    public static void start(){
        // TextUtils.isEmpty is true for both null and "", so nothing is sent until a device token
        // is stored.
        if(!TextUtils.isEmpty(Preferences.getInstance().getDeviceToken())) {
            // The endpoint is the Api.INSTANCE.getGarnetix() value followed by "user/device/".
            RepositoryImpl.getInstance().doSendDeviceToken(Api.INSTANCE.getGarnetix() + "user/device/", getParams());
        }
    }

    private static Map<String, String> getParams(){
        String userToken = Preferences.getInstance().getToken();
        String token = Preferences.getInstance().getDeviceToken();
        String deviceId = Preferences.getInstance().getUUID();

        Map<String, String> params = new HashMap<>();
        // A missing user token is sent as an empty string so the key is always present.
        // device_token is non-empty when reached through start, but uuid is sent as stored.
        params.put("user_token", userToken!=null?userToken:"");
        params.put("source", "android");
        params.put("app", Garnetix.getAppId());
        // The numeric version code is turned into a string, because every parameter value is a
        // String.
        params.put("version", String.valueOf(Garnetix.getVersionCode()));
        params.put("device_token", token);
        params.put("uuid", deviceId);
        return params;
    }
}
