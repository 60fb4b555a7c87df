package net.garnetix.ui.web.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page in the app's own WebviewActivity when no browser supports Custom Tabs.
 */
public class WebViewFallback implements CustomTabFallback {

    @Override
    public void openUri(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra(WebviewActivity.ARGUMENT_URL, uri.toString());
        activity.startActivity(intent);
    }
}
