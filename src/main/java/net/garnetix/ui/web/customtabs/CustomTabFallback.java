package net.garnetix.ui.web.customtabs;

import android.app.Activity;
import android.net.Uri;

/**
 * To be used as a fallback to open the Uri when Custom Tabs is not available.
 */
public interface CustomTabFallback {

    /**
     * @param activity the activity used to call startActivity.
     * @param uri      the Uri to be opened.
     */
    void openUri(Activity activity, Uri uri);
}
