/*
 * Stores the mobile-code response as one JSON string in the app's default SharedPreferences and
 * reads it back as a list. Writing is wrapped in an Observable so it happens only on subscription,
 * while reading is synchronous; both go through the single key below and one lazily created shared
 * instance.
 */
package net.garnetix.data.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.reactivex.Observable;

import java.util.Collections;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.model.MobileCode;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.util.GsonMarshaller;
import net.garnetix.util.GsonUnmarshaller;

public class PreferencesImpl implements Preferences {

    private static PreferencesImpl INSTANCE;

    private final SharedPreferences mPrefs;

    private static final String PREF_KEY_MOBILE_CODES = "PREF_KEY_MOBILE_CODES";

    public static PreferencesImpl getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PreferencesImpl();
        }
        return INSTANCE;
    }

    private PreferencesImpl() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(Garnetix.getAppContext());
    }

    @Override
    public Observable<MobileCodeResponse> setMobileCodes(MobileCodeResponse result) {
        // fromCallable defers the write until subscription and then emits the same response, so
        // callers can chain on it; apply() updates the in-memory prefs at once and writes to disk
        // asynchronously.
        return Observable.fromCallable(() -> {
            mPrefs.edit().putString(PREF_KEY_MOBILE_CODES, GsonMarshaller.marshal(result)).apply();
            return  result;
        });
    }

    @Override
    public List<MobileCode> getMobileCodes() {
        String mobileCodes = mPrefs.getString(PREF_KEY_MOBILE_CODES, "");
        // A missing key yields the default "", so with nothing stored the method returns the
        // immutable empty list instead of unmarshalling.
        if (!TextUtils.isEmpty(mobileCodes)) {
            return GsonUnmarshaller.unmarshal(MobileCodeResponse.class, mobileCodes)
                    .getData()
                    .getMobileCodes();
        }
        return Collections.emptyList();
    }
}
