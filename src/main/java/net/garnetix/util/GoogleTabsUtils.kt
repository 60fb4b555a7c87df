package net.garnetix.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.ui.web.customtabs.CustomTabsHelper
import net.garnetix.ui.web.customtabs.WebViewFallback

class GoogleTabsUtils {

    companion object {

        @JvmStatic
        fun openGoogleTabs(activity: Activity, url: String?) {
            openGoogleTabs(activity, url, -1)
        }

        @JvmStatic
        fun openGoogleTabs(activity: Activity, url: String?, requestCode: Int) {
            val defaultColors = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(Garnetix.getClr(R.color.color_primary))
                .setNavigationBarColor(Garnetix.getClr(R.color.color_primary))
                .build()

            val customTabsIntent = CustomTabsIntent.Builder()
                .setUrlBarHidingEnabled(false)
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(defaultColors)
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()

            customTabsIntent.intent.putExtra(
                Intent.EXTRA_REFERRER,
                Uri.parse("android-app://" + Garnetix.getAppContext().packageName)
            )

            customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY

            val uri = Uri.parse(url)
            customTabsIntent.intent.data = uri

            val packageName = CustomTabsHelper.getPackageNameToUse(activity)

            if (packageName == null) {
                WebViewFallback().openUri(activity, uri)
            } else {
                customTabsIntent.intent.`package` = packageName
                // The two-argument overload passes -1 here, and a negative request code makes
                // startActivityForResult act like startActivity, so no result is delivered.
                activity.startActivityForResult(customTabsIntent.intent, requestCode)
            }

        }
    }
}
