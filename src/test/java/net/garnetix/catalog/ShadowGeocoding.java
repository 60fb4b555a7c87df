package net.garnetix.catalog;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoding service, which Robolectric leaves without answers: every point lies at
 * the address the test gives.
 */
@Implements(Geocoder.class)
public class ShadowGeocoding {
    static Address address;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return Collections.singletonList(address);
    }
}
