package net.garnetix.fragment.wrapper;

import android.os.Bundle;

import androidx.annotation.Nullable;

import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.dashboard.CatalogFragment;

/**
 * Hosts the catalog of companies and the screens opened from it. The catalog shows the app itself
 * once its first page has loaded.
 */
public class DashboardWrapper extends WrapperFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new CatalogFragment(), getArguments(), false);
    }
}
