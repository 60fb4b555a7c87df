package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.garnetix.activity.EntryActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.service.ServicesFragment;
import net.garnetix.fragment.worker.WorkerFragment;
import net.garnetix.model.Company;
import net.garnetix.util.GarnetixUtils;

/**
 * Holds the worker page and what opens from it (services, service description, texts, album).
 * Arguments: "beauty_shop" and "master_id".
 */
public class WorkerWrapper extends WrapperFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new WorkerFragment(), getArguments(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 22213 (service info) is opened by the worker page itself.
        if (requestCode == ServicesFragment.SERVICE_INFO) {
            Fragment workerFragment = fragmentInWrapper("WorkerFragment");
            if (workerFragment == null) return;
            workerFragment.onActivityResult(requestCode, resultCode, data);
        }

        // 231: services were chosen (services list or service description). Booking is started
        // with them unless this page is already inside the booking screen.
        if (requestCode == ServicesFragment.SERVICES_CODE) {
            if (getActivity() instanceof EntryActivity) return;
            if (!GarnetixUtils.checkAuth(getChildFragmentManager())) return;
            startEntryActivity(data);
        }
    }

    /**
     * The worker is the chosen master of the result if there is one, else the worker of this page.
     */
    private void startEntryActivity(Intent data) {
        Company company = getArguments().getParcelable("beauty_shop");
        Intent intent = new Intent(getActivity(), EntryActivity.class);
        intent.putExtra("beauty_shop", company);
        intent.putExtra("master_id", data.getIntExtra("master_id", getArguments().getInt("master_id")));
        intent.putExtra("discount_id", data.getIntExtra("discount_id", 0));
        intent.putParcelableArrayListExtra("services", data.getParcelableArrayListExtra("services"));
        getActivity().startActivityForResult(intent, 2002);
    }
}
