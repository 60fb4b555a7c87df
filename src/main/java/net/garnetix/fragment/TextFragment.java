/*
 * Shows the string from the "text" argument in one TextView under the full-description title,
 * disabling the drawer when the host is a GarnetixActivity.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;

public class TextFragment extends ChildFragment {

    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();

        // Only GarnetixActivity has a drawer to disable. Other hosts just get the title.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.full_description));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_text, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing "text" key yields null, which TextView displays as empty text.
        String text = getArguments().getString("text");
        ((TextView) fragmentView.findViewById(R.id.text)).setText(text);
    }
}
