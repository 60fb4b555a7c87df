package net.garnetix.util.phoneformat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Groups the digits of a full phone number the way its country writes them.
 */
public class PhoneFormat {

    private static PhoneFormat INSTANCE;

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    public static PhoneFormat getInstance() {
        if (INSTANCE == null)
            INSTANCE = new PhoneFormat();
        return INSTANCE;
    }

    /**
     * Digits with the country code and without "+", e.g. "79161234567" gives "7 916 123-45-67";
     * digits that are no known number are given back as they are.
     */
    public String format(String digits) {
        try {
            String international = phoneNumberUtil.format(phoneNumberUtil.parse("+" + digits, null),
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            return international.substring(1);
        } catch (NumberParseException e) {
            return digits;
        }
    }
}
