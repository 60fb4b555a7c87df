/*
 * Base fragment for MVP screens. It caches the hosting activity when that activity is a
 * BaseActivity, and forwards the MvpView loading, error and message calls to it. The reference is
 * set in onAttach and cleared in onDetach, so calls made outside that window are dropped without
 * effect. Subclasses hand a view-binding Unbinder to setUnBinder, and it is released in onDestroy.
 * Subclasses also get helpers for the soft keyboard and the navigation drawer.
 */
package net.garnetix.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.StringRes;

import butterknife.Unbinder;

import net.garnetix.Garnetix;
import net.garnetix.activity.BaseActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.ChildFragment;

public abstract class BaseMvpFragment extends ChildFragment implements MvpView{

    private BaseActivity mActivity;
    private Unbinder mUnBinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a BaseActivity leaves mActivity null, so every forwarding method
        // below does nothing for it.
        if (context instanceof BaseActivity) {
            this.mActivity = (BaseActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void showLoading() {
        if (mActivity!=null) {
            mActivity.showLoading();
        }
    }

    @Override
    public void hideLoading() {
        if (mActivity!=null) {
            mActivity.hideLoading();
        }
    }

    /**
     * Left empty here. Subclasses override it to react when BasePresenter gets a 401 response.
     */
    @Override
    public void openActivityOnTokenExpire() {
    }

    @Override
    public void onError(String message) {
        if (mActivity!=null) {
            mActivity.onError(message);
        }
    }

    @Override
    public void onError(@StringRes int resId) {
        if (mActivity!=null) {
            mActivity.onError(resId);
        }
    }

    @Override
    public void showMessage(@StringRes int resId) {
        if (mActivity!=null) {
            mActivity.showMessage(resId);
        }
    }

    @Override
    public void showMessage(String message) {
        if (mActivity!=null) {
            mActivity.showMessage(message);
        }
    }

    /**
     * Stored so onDestroy can release the bindings. A binder that was never set stays null and is
     * skipped there.
     */
    public void setUnBinder(Unbinder unBinder) {
        mUnBinder = unBinder;
    }

    @Override
    public void onDestroy() {
        if (mUnBinder != null) {
            mUnBinder.unbind();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Any loading indicator shown through this fragment is hidden on every pause, so one
        // started by an unfinished request does not stay up while the screen is away.
        hideLoading();
        super.onPause();
    }

    public void hideKeyboard() {
        if (getActivity() != null) {
            Garnetix.hideKeyboard(getActivity());
        }
    }

    public void showKeyboard() {
        if (getActivity() != null) {
            Garnetix.showKeyboard(getActivity());
        }
    }

    public void disableNavigationDrawer()
    {
        // Only a GarnetixActivity host has a drawer to toggle. With any other context, or none,
        // the call does nothing.
        if (getContext() instanceof GarnetixActivity)
            ((GarnetixActivity)getContext()).disableDrawer();
    }

    public void enableNavigationDrawer()
    {
        if (getContext() instanceof GarnetixActivity)
            ((GarnetixActivity)getContext()).enableDrawer();
    }

    /**
     * Sets the window to resize for the soft keyboard and asks for the keyboard to be shown.
     */
    public void adjustKeyboard()
    {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
