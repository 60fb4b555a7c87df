package net.garnetix.fragment.entry;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;

/**
 * Hosts "My entries" and the screens opened from it (an entry's summary, the company page).
 */
public class EntriesWrapper extends WrapperFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new EntriesFragment(), getArguments(), false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() instanceof GarnetixActivity && !isDrawerEnabled()) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
    }
}
