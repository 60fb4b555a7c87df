package net.garnetix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.dialog.AuthenticationDialog;
import net.garnetix.model.Currency;
import net.garnetix.model.Worker;
import net.garnetix.preferences.Preferences;

/**
 * Small helpers shared by the screens.
 */
public final class GarnetixUtils {

    private GarnetixUtils() {
    }

    /**
     * Called when the main screen is created. Nothing is kept from it at present.
     */
    public static void init(Activity activity) {
    }

    /**
     * True for a signed-in user. Otherwise the dialog that offers to sign in is shown; its host
     * must be a GarnetixActivity.
     */
    public static boolean checkAuth(FragmentManager manager) {
        if (Preferences.getInstance().isUserAuthenticated()) return true;
        new AuthenticationDialog().show(manager, "AuthenticationDialog");
        return false;
    }

    /**
     * Null when no worker in the list has the id.
     */
    public static Worker findWorkerByID(int id, ArrayList<Worker> workers) {
        for (Worker worker : workers) {
            if (worker.getID() == id) return worker;
        }
        return null;
    }

    /**
     * A filled background with rounded corners and, for a stroke above 0, a border of that width
     * in the same colour. Radius and stroke are in dp.
     */
    public static Drawable createBackground(int color, int cornerRadius, int stroke) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(cornerRadius * Garnetix.getDensity());
        if (stroke > 0) background.setStroke((int) (stroke * Garnetix.getDensity()), color);
        return background;
    }

    /**
     * A file path for a picked content Uri: the content is copied into the cache directory, as a
     * picked document has no path of its own. Null when it cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    /**
     * A price as the lists show it: "from" before a floating one, the currency's abbreviation
     * after it when there is one.
     */
    public static String getPriceLabel(boolean floating, int price, Currency currency) {
        String abbr = currency == null || currency.getAbbr() == null ? "" : " " + currency.getAbbr();
        return (floating ? Garnetix.getStr(R.string.from_ot) + " " : "") + price + abbr;
    }

    /**
     * The label of an entry's reminder, given in minutes before the start.
     */
    public static String getRemindLabelByValue(int minutes) {
        if (minutes <= 0) return Garnetix.getStr(R.string.remind_none);
        if (minutes % (24 * 60) == 0) return Garnetix.getStr(R.string.remind_days, minutes / (24 * 60));
        if (minutes % 60 == 0) return Garnetix.getStr(R.string.remind_hours, minutes / 60);
        return Garnetix.getStr(R.string.remind_minutes, minutes);
    }

    /**
     * The part of the day: 0 night, 1 morning, 2 day, 3 evening.
     */
    public static String getLabel(int dayPart) {
        if (dayPart == 0) return Garnetix.getStr(R.string.night);
        if (dayPart == 1) return Garnetix.getStr(R.string.morning);
        if (dayPart == 2) return Garnetix.getStr(R.string.day);
        return Garnetix.getStr(R.string.evening);
    }
}
