/*
 * Provides the base for activities that host a single fragment container under a toolbar. onCreate
 * inflates the subclass layout, installs the toolbar as the action bar and wires its navigation
 * icon to onBackPressed, which first offers the press to BaseFragment.handleBackPressed.
 * setFragment and setFragmentWithoutTransition replace whatever is in R.id.container and tag the
 * new fragment with its simple class name, which is the tag that findWrapperByTag and
 * getFragmentByTag later look up. Activity results and permission results are pushed recursively
 * to every active fragment and all of its descendants, which are listed through the reflective
 * getFragments.
 */
package net.garnetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.fragment.BaseFragment;
import net.garnetix.fragment.WrapperFragment;

public abstract class NavigationActivity extends AppCompatActivity {
    protected ActionBar actionBar;
    protected Toolbar toolbar;
    protected CharSequence currentTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Must come after setContentView, since the toolbar view is looked up in the inflated
        // layout.
        initToolbar();
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        setupActionBar();
        toolbar.setNavigationOnClickListener(createDrawerClick());
    }

    private View.OnClickListener createDrawerClick() {
        return v -> onBackPressed();
    }

    public void setCurrentTitle(String title) {
        actionBar.setTitle(title);
        this.currentTitle = title;
    }

    public Fragment findFragment(String className) {
        // This is a depth-first search: each top-level fragment is checked by simple class name
        // before its children, and the first match in manager order wins.
        for (Fragment fragment : getFragments((getSupportFragmentManager()))) {
            if (fragment == null)
                continue;
            if (fragment.getClass().getSimpleName().equals(className))
                return fragment;
            else {
                Fragment child = findInFragmentManager(fragment.getChildFragmentManager(), className);
                if (child != null) return child;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The system back handling runs only when no fragment consumes the press.
        if (!BaseFragment.handleBackPressed(getSupportFragmentManager()))
            super.onBackPressed();
    }

    private Fragment findInFragmentManager(FragmentManager manager, String className) {
        List<Fragment> list = getFragments((manager));
        // A null list can only come from the reflective call returning null; in that case this
        // branch is treated as having no fragments.
        if (list == null)
            return null;
        for (Fragment fragment : list) {
            if (fragment == null)
                continue;
            if (fragment.getClass().getSimpleName().equals(className))
                return fragment;
            Fragment child = findInFragmentManager(fragment.getChildFragmentManager(), className);
            if (child != null) return child;
        }
        return null;
    }

    public void clearBackStack() {
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getBackStackEntryCount() != 0) {
            // Popping inclusively back to the first entry undoes every addToBackStack and leaves
            // only the fragments committed without the back stack.
            int rootId = getSupportFragmentManager().getBackStackEntryAt(0).getId();
            getSupportFragmentManager().popBackStack(rootId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Same as setFragment but without custom animations. transaction only decides whether the
     * replacement can be undone with back.
     */
    public void setFragmentWithoutTransition(Fragment fragment, Bundle data, boolean transaction) {
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (transaction) {

            mFragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        if (data != null) {
            fragment.setArguments(data);
        }
        // When the activity is finishing, the arguments are still attached but nothing is
        // committed.
        if (this.isFinishing())
            return;
        // commitAllowingStateLoss lets this run after onSaveInstanceState, at the cost that the
        // change may be lost if the state is restored.
        mFragmentTransaction.replace(R.id.container, fragment,
                fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }


    public void setFragment(Fragment fragment, Bundle data, boolean transaction) {
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (transaction) {

            mFragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
            // The animations are set only for back-stacked replacements, so a root replacement
            // (transaction false) appears without animation.
            mFragmentTransaction
                    .setCustomAnimations(R.anim.tr_child_up, R.anim.transition_exit_left, R.anim.tr_parent_back, R.anim.tr_child_back);
        }
        if (data != null) {
            fragment.setArguments(data);
        }
        if (this.isFinishing())
            return;
        mFragmentTransaction.replace(R.id.container, fragment,
                fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each fragment in the tree receives the same request code, so a fragment must ignore
        // codes it did not issue.
        sendResultToFragments(requestCode, resultCode, data);
    }

    private void sendResultToFragments(int requestCode, int resultCode, Intent data) {
        List<Fragment> list = getFragments((getSupportFragmentManager()));
        if (list == null)
            return;
        for (Fragment fragment : list) {
            if (fragment == null) continue;
            fragment.onActivityResult(requestCode, resultCode, data);
            // Recursion covers nested managers at any depth, and every level receives the result.
            sendToChildes(fragment, requestCode, resultCode, data);
        }
    }

    private void sendToChildes(Fragment fragment, int requestCode, int resultCode, Intent data) {
        List<Fragment> list = getFragments(fragment.getChildFragmentManager());
        if (list == null) return;
        for (Fragment child : list) {
            if (child == null) continue;
            child.onActivityResult(requestCode, resultCode, data);
            sendToChildes(child, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding here lets fragments in nested managers see permission results as well.
        sendPermissionToFragment(requestCode, permissions, grantResults);

    }

    private void sendPermissionToFragment(int requestCode, String[] permissions, int[] grantResults) {
        List<Fragment> list = getFragments((getSupportFragmentManager()));
        if (list == null)
            return;
        for (Fragment fragment : list) {
            if (fragment == null) continue;
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            sendToChildes(fragment, requestCode, permissions, grantResults);
        }
    }

    /**
     * This overload is the permission counterpart of the activity-result sendToChildes above and
     * walks the tree the same way.
     */
    private void sendToChildes(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        List<Fragment> list = getFragments(fragment.getChildFragmentManager());
        if (list == null) return;
        for (Fragment child : list) {
            if (child == null) continue;
            child.onRequestPermissionsResult(requestCode, permissions, grantResults);
            sendToChildes(child, requestCode, permissions, grantResults);
        }
    }

    // Reads the manager's active fragments through its non-public getActiveFragments method
    public List<Fragment> getFragments(FragmentManager manager) {
        // The list starts out empty, so a reflection failure yields no fragments rather than null;
        // a successful call replaces it with the manager's list as-is, which may hold null slots
        // that the callers skip.
        List<Fragment> fragments = new ArrayList<>();
        Class fmClass = null;
        Method getFragments = null;
        try {
            fmClass = Class.forName("androidx.fragment.app.FragmentManager");
            getFragments = fmClass.getDeclaredMethod("getActiveFragments");
            getFragments.setAccessible(true);
            fragments = (List<Fragment>) getFragments.invoke(manager);
        } catch (NoSuchMethodException | IllegalAccessException
                | InvocationTargetException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return fragments;
    }

    /**
     * Called from initToolbar right after actionBar is assigned; subclasses can override it to
     * change the action bar setup.
     */
    protected void setupActionBar() {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_up);
    }

    public Fragment getFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }


    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * DialogsWrapper takes precedence over CompanyWrapper. When neither tag is present in the
     * top-level manager, the result is null.
     */
    public WrapperFragment specifyCurrentWrapperFragment() {
        WrapperFragment wrapperFragment = null;
        if ((wrapperFragment = findWrapperByTag("DialogsWrapper")) != null)
            return wrapperFragment;
        if ((wrapperFragment = findWrapperByTag("CompanyWrapper")) != null)
            return wrapperFragment;
        return null;
    }

    protected WrapperFragment findWrapperByTag(String tag) {
        // A fragment stored under this tag that is not a WrapperFragment makes this cast throw
        // ClassCastException.
        return (WrapperFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }


    /**
     * Subclasses supply the layout that onCreate inflates; it must contain toolbar_actionbar and
     * the container used by setFragment.
     */
    public abstract int getLayoutId();


}
