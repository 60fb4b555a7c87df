package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.garnetix.fragment.WrapperFragment;
import net.garnetix.ui.balance.BalanceFragment;

/**
 * Hosts the user's balances and, on top of them, the operations of one company.
 */
public class BalanceWrapper extends WrapperFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(BalanceFragment.newInstance(), null, false);
    }
}
