package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.garnetix.fragment.WrapperFragment;
import net.garnetix.ui.discounts.DiscountsFragment;

/**
 * Hosts the user's own discounts (not the companies' promotions, which DiscountWrapper hosts).
 */
public class DiscountsWrapper extends WrapperFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(DiscountsFragment.newInstance(), null, false);
    }
}
