package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.ui.bonuses.BonusesFragment;

/**
 * Hosts the user's bonus cards and, on top of them, the operations of one card.
 */
public class BonusesWrapper extends WrapperFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(BonusesFragment.newInstance(), null, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opened from a bonus push this is the first screen, and an empty list would keep the
        // splash up.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).showApp();
        }
    }
}
