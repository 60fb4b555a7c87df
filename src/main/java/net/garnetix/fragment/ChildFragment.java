package net.garnetix.fragment;

import androidx.fragment.app.Fragment;

/**
 * A screen shown inside a WrapperFragment's child stack, or straight in an activity.
 */
public class ChildFragment extends BaseFragment {

    /**
     * The parent wrapper, or null when the parent is not a WrapperFragment. Fragments nested
     * deeper override this.
     */
    public WrapperFragment getWrapper() {
        Fragment parent = getParentFragment();
        return parent instanceof WrapperFragment ? (WrapperFragment) parent : null;
    }

    /**
     * Pops the back stack of the manager that holds this fragment.
     */
    public void popBackStack() {
        getParentFragmentManager().popBackStack();
    }
}
