/*
 * Picks a browser package for Custom Tabs. Each app that opens web links is checked for the Custom
 * Tabs connection service. If the default browser is among the apps that offer the service, it is
 * chosen.
 */
package net.garnetix.ui.web.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

    /**
     * The package of a browser that supports Custom Tabs, the default browser when it does, or
     * null when none does.
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Any http address works here; it only serves to find the apps that handle web links.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        // With no default chosen, this can resolve to the system chooser, which is not one of the
        // browsers listed below.
        ResolveInfo defaultHandler = packageManager.resolveActivity(activityIntent, 0);
        String defaultPackage = defaultHandler == null ? null : defaultHandler.activityInfo.packageName;

        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(activityIntent, 0)) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null)
                packages.add(info.activityInfo.packageName);
        }

        if (packages.isEmpty()) return null;
        // Without a supporting default, the first supporting app in queryIntentActivities order is
        // returned.
        return packages.contains(defaultPackage) ? defaultPackage : packages.get(0);
    }
}
