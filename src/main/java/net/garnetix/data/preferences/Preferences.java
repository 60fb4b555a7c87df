package net.garnetix.data.preferences;

import io.reactivex.Observable;

import java.util.List;

import net.garnetix.data.model.MobileCode;
import net.garnetix.data.model.MobileCodeResponse;

/**
 * Local cache of the country list with phone codes.
 */
public interface Preferences {

    Observable<MobileCodeResponse> setMobileCodes(MobileCodeResponse response);

    List<MobileCode> getMobileCodes();
}
