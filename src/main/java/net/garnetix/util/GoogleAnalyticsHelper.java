package net.garnetix.util;

import android.util.Log;

/**
 * Stand-in for the analytics service, which no build here can reach: screen views only go to the
 * log.
 */
public class GoogleAnalyticsHelper {

    private static final String TAG = "GoogleAnalyticsHelper";

    public static void sendView(String screenName) {
        Log.d(TAG, "screen view: " + screenName);
    }
}
