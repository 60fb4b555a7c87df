/*
 * Hosts a CompanyFragmentV2 child built from this wrapper's arguments, and keeps the "mode" and
 * "bsID" values for callers through isMultiMode and getBsID. Results are routed by request code.
 * CLEAR only sets a flag, and the next onResume acts on it by popping the child back stack.
 * Services and service-info results go on to the child tagged "CompanyFragmentV2"; the services
 * result goes on only when GarnetixUtils.checkAuth passes.
 */
package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.CompanyFragmentV2;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.util.GarnetixUtils;

/**
 * Wrapper is {@link Fragment}, that holds other {@link Fragment}s
 *
 * @link {@link CompanyFragmentV2}
 */
public class CompanyWrapper extends WrapperFragment {

    public static final String SINGLE_MODE = "single";
    public static final String MULTI_MODE = "multi";
    public static final String TAG = "CompanyWrapper";
    public static final int CLEAR = 232;
    /**
     * Set by a CLEAR result and reset on the next onResume, which then does the pop.
     */
    private boolean clear = false;
    private String mode = MULTI_MODE;
    private int id;

    @Override
    public void onResume() {
        super.onResume();
        if (clear) {
            clear = false;

            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                return;
            }
            // getBackStackEntryAt(0) needs at least one entry, which is why an empty stack returns
            // above. The bottom entry's name is passed to the inclusive pop.
            popBackStackInclusive(getChildFragmentManager().getBackStackEntryAt(0).getName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here. A missing "mode" falls back to MULTI_MODE, and a
        // missing "bsID" reads as 0.
        mode = getArguments().getString("mode", MULTI_MODE);
        id = getArguments().getInt("bsID");
        setFragment(new CompanyFragmentV2(), getArguments(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CLEAR) {
            clear = true;
        }

        if (requestCode == ServicesFragment.SERVICES_CODE) {
            Fragment companyFragment = fragmentInWrapper("CompanyFragmentV2");
            if (companyFragment == null) return;
            if (!GarnetixUtils.checkAuth(getChildFragmentManager())) return;

            companyFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == ServicesFragment.SERVICE_INFO) {
            Fragment companyFragment = fragmentInWrapper("CompanyFragmentV2");
            if (companyFragment == null) return;
            companyFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public int getBsID() {
        return id;
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    public boolean isMultiMode() {
        return mode.equals(MULTI_MODE);
    }
}
