package net.garnetix.util;

import android.graphics.Color;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;
import java.util.regex.Pattern;

import net.garnetix.preferences.Preferences;

public class FormatUtils {

    public static final Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;

    public static String parenthesesWrap(String text) {
        return "(" + text + ")";
    }

    /**
     * The color with its alpha replaced, 0 (clear) to 255 (opaque).
     */
    public static int alpha(int alpha, int color) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Display form of a full number, e.g. "79161234567" or "8 916 123 45 67" gives
     * "+7 916 123-45-67". A number without "+" is read in the chosen country, or, when it is no
     * number there, as digits with a country code ("380501234567"). Null stays null, and a number
     * that cannot be read is shown as it is.
     */
    public static String getUIPhone(String phone) {
        if (phone == null) return null;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phone, Preferences.getInstance().getCheckedCountryCode());
            if (!util.isValidNumber(number)) {
                Phonenumber.PhoneNumber withCountryCode = util.parse("+" + getDigitPhone(phone), null);
                if (util.isValidNumber(withCountryCode)) number = withCountryCode;
            }
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return phone;
        }
    }

    /**
     * Display form of a local number of the country with that ISO code, e.g. ("RU", "9161234567")
     * gives "+7 916 123-45-67".
     */
    public static String getUIPhoneNumber(String countryIsoTag, String localNumber) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(localNumber, countryIsoTag), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return localNumber;
        }
    }

    /**
     * Only the digits; null gives "".
     */
    public static String getDigitPhone(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    /**
     * Up to letters initials in capitals: the first letters of the first words, or the first
     * letters of a single word, e.g. "Anna Petrova" and "Anna" give "AP" and "AN". Null gives "".
     */
    public static String getShortName(String name, int letters) {
        if (name == null || name.trim().isEmpty()) return "";
        String[] words = name.trim().split("\\s+");
        StringBuilder shortName = new StringBuilder();
        if (words.length == 1) {
            shortName.append(words[0], 0, Math.min(letters, words[0].length()));
        } else {
            for (int i = 0; i < words.length && i < letters; i++) shortName.append(words[i].charAt(0));
        }
        return shortName.toString().toUpperCase(Locale.getDefault());
    }

    public static String toLowerCase(String text) {
        return text.toLowerCase(Locale.getDefault());
    }
}
