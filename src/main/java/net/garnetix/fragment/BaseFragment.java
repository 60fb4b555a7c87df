/*
 * Routes back presses through nested fragments. handleBackPressed offers the press to each visible
 * BaseFragment in a manager. Each fragment first recurses into its child manager, then pops its
 * own child back stack if it is visible to the user, and reports true once the press is consumed.
 */
package net.garnetix.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.garnetix.activity.NavigationActivity;

public class BaseFragment extends Fragment {

  public static boolean handleBackPressed(FragmentManager fragmentManager) {
    if (fragmentManager.getFragments() == null) {
      return false;
    }
    for (Fragment fragment : fragmentManager.getFragments()) {
      if (fragment == null || !fragment.isVisible()) {
        continue;
      }
      if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
        return true;
      }
    }
    return false;
  }

  protected boolean onBackPressed() {
    FragmentManager childFragmentManager = getChildFragmentManager();
    if (handleBackPressed(childFragmentManager)) {
      return true;
    }

    // A child entry is popped only when the fragment is user-visible and has something on its
    // child back stack.
    if (getUserVisibleHint() && childFragmentManager.getBackStackEntryCount() > 0) {
      childFragmentManager.popBackStack();
      return true;
    }

    return false;
  }

  @Override
  public NavigationActivity getContext() {
    return (NavigationActivity) getActivity();
  }
}
