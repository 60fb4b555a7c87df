/*
 * Hosts a DiscountsFragment child built from this wrapper's arguments. On resume, it disables a
 * GarnetixActivity host's drawer when isDrawerEnabled() is false. Services and service-info
 * results are passed to the child found under the tag "DiscountFragment".
 */
package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.discount.DiscountsFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.util.GarnetixUtils;

public class DiscountWrapper extends WrapperFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new DiscountsFragment(), getArguments(), false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The drawer is disabled only inside GarnetixActivity, and only when isDrawerEnabled() is
        // false.
        if (getContext() instanceof GarnetixActivity && !isDrawerEnabled()) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ServicesFragment.SERVICES_CODE) {
            // A services result goes on only after GarnetixUtils.checkAuth passes for the child
            // manager, while a service-info result skips that check. Either result is dropped when
            // no child has the tag.
            if (!GarnetixUtils.checkAuth(getChildFragmentManager())) return;

            Fragment discountFragment = fragmentInWrapper("DiscountFragment");
            if (discountFragment == null) return;
            discountFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == ServicesFragment.SERVICE_INFO) {
            Fragment discountFragment = fragmentInWrapper("DiscountFragment");
            if (discountFragment == null) return;

            discountFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
