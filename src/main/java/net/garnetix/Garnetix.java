package net.garnetix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.vk.sdk.VKSdk;

import java.util.Locale;

import net.garnetix.dmstudio.BuildConfig;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.Config;
import net.garnetix.util.LocaleHelper;

/**
 * The application: holds the app's Config and gives the whole tree static access to resources,
 * toasts, the keyboard and the image options. Its timers tell the screens whether the app has
 * been in the background.
 */
public class Garnetix extends Application {

    /**
     * Fields as well as getters, because Kotlin reads Garnetix.config and Garnetix.density.
     */
    public static Config config;
    public static float density;

    /**
     * The delay after which a paused screen counts as the app gone to the background, and the time
     * in the background after which the main screen is restarted.
     */
    private static final long TRANSITION_DELAY = 2000;
    private static final long RESTART_DELAY = 30 * 60 * 1000;

    private static Garnetix instance;
    /**
     * Context in the app language, read by getStr and the other resource getters. It is made in
     * onCreate rather than in attachBaseContext: the host may still set its own configuration on
     * the application's resources after attaching it.
     */
    private static Context localized;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True until the first screen resumes, so pushes that start the process post their
     * notifications.
     */
    private boolean wasInBackground = true;
    private boolean timeIsOver;
    private final Runnable transitionTask = () -> wasInBackground = true;
    private final Runnable timerTask = () -> timeIsOver = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localized = LocaleHelper.onAttach(this);
        density = getResources().getDisplayMetrics().density;
        config = new Config.Builder()
                .appID("garnetix.dmstudio")
                .version(BuildConfig.VERSION_NAME)
                .versionCode(BuildConfig.VERSION_CODE)
                .mainActivityClass(MainActivity.class)
                .pushTag(BuildConfig.APPLICATION_ID + ".PUSH")
                // The app key is not in the code; the app id stands in for it.
                .string("garnetix.dmstudio")
                .build();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        VKSdk.initialize(this);
    }

    /**
     * Applies the stored app language to the resources read by getStr and the other getters.
     */
    public static void updateLocale() {
        localized = LocaleHelper.onAttach(instance);
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Config getConfig() {
        return config;
    }

    /**
     * The app key sent in the Authorization header of the Retrofit calls.
     */
    public static String string() {
        return config.string();
    }

    public static String getAppId() {
        return config.getAppID();
    }

    public static int getVersionCode() {
        return config.getVersionCode();
    }

    public static String getOnlineShopLink() {
        return config.getOnlineShopLink();
    }

    public static String getRequestIdToken() {
        return config.getRequestIdToken();
    }

    /**
     * The action of the broadcast by which FCMService hands pushes to the open main screen.
     */
    public static String getPushIntent() {
        return config.getPushTag();
    }

    public static boolean isDebuggable() {
        return BuildConfig.DEBUG;
    }

    /**
     * Without arguments the text is returned as it is, so a "%" in it needs no escaping.
     */
    public static String getStr(@StringRes int id, Object... args) {
        return args.length == 0 ? localized.getString(id) : localized.getString(id, args);
    }

    public static int getClr(@ColorRes int id) {
        return ContextCompat.getColor(localized, id);
    }

    public static Drawable getImage(@DrawableRes int id) {
        return ContextCompat.getDrawable(localized, id);
    }

    public static float getDimen(@DimenRes int id) {
        return localized.getResources().getDimension(id);
    }

    public static float getDensity() {
        return density;
    }

    public static Locale getLocale() {
        return new Locale(Preferences.getInstance().getAppLang());
    }

    public static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(instance);
    }

    /**
     * A null message, as an exception without one gives, shows nothing.
     */
    public static void showToast(String message) {
        if (message == null) return;
        Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(@StringRes int id) {
        showToast(getStr(id));
    }

    public static void showSnack(AppCompatActivity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static DisplayImageOptions getRoundOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
    }

    public static DisplayImageOptions getLogoOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Captcha images change on every request, so nothing is cached.
     */
    public static DisplayImageOptions getDisplayImageOptions() {
        return DisplayImageOptions.createSimple();
    }

    public static DisplayImageOptions getPhotoOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            instance.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void shareUserAction(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, getStr(R.string.app_share)));
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isConnectionAvailable() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Called when a screen pauses. Unless another screen resumes within the delay, the app counts
     * as gone to the background.
     */
    public void startActivityTransitionTimer() {
        handler.postDelayed(transitionTask, TRANSITION_DELAY);
    }

    public void stopActivityTransitionTimer() {
        handler.removeCallbacks(transitionTask);
        wasInBackground = false;
    }

    public boolean fromBackground() {
        return wasInBackground;
    }

    public void startTimer() {
        handler.postDelayed(timerTask, RESTART_DELAY);
    }

    public void cancelTimer() {
        handler.removeCallbacks(timerTask);
        timeIsOver = false;
    }

    public boolean isPossibleTimeIsOver() {
        return timeIsOver;
    }
}
