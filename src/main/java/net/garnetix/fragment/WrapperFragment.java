/*
 * Base for fragments that keep their own child-fragment stack in R.id.container and offer lookup
 * and result delivery through nested child managers. Active fragments are listed by getFragments,
 * which calls FragmentManager's non-public getActiveFragments through reflection. The search
 * methods then walk child managers depth first, matching by simple class name or by exact class.
 * The two setFragment methods tag and back-stack each child under its simple class name, which
 * popBackStackInclusive and the name lookups depend on.
 */
package net.garnetix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;

public abstract class WrapperFragment extends BaseFragment {
    protected Toolbar toolbar;
    private boolean drawerEnabled;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments must be present here; a missing "drawer_state" flag defaults to enabled.
        drawerEnabled = getArguments().getBoolean("drawer_state", true);
        return inflater.inflate(R.layout.fragment_wrapper, container, false);
    }

    public void setCurrentTitle(String currentTitle) {
        getContext().setCurrentTitle(currentTitle);
    }

    public Fragment findFragment(String fragmentClassName) {
        return getContext().findFragment(fragmentClassName);
    }

    /**
     * Depth first: each direct child is checked by simple name, then its whole subtree, before the
     * next sibling, so "VisitFragment" matches that class in any package and the first hit wins.
     */
    public Fragment fragmentInWrapper(String tag) {
        FragmentManager fragmentManager = getChildFragmentManager();
        for (Fragment fragment : getFragments(fragmentManager)) {
            if (fragment == null) {
                continue;
            }
            if (fragment.getClass().getSimpleName().equals(tag)) {
                return fragment;
            }
            Fragment found = findInFragmentManager(fragment.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void sendResultToTarget(Class clazz, int requestCode, int resultCode, Intent data) {
        sendResultToTarget(clazz, null, requestCode, resultCode, data);
    }

    /**
     * Delivers to a fragment whose class equals clazz exactly, so subclasses are not matched; the
     * list comes from the host's getFragments rather than this class's own.
     */
    private void sendResultToTarget(Class clazz, Fragment fragment, int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getContext().getFragments((fragment == null) ? getChildFragmentManager()
                : fragment.getChildFragmentManager());
        if (fragments == null) {
            return;
        }
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }

            if (f.getClass().equals(clazz)) {
                f.onActivityResult(requestCode, resultCode, data);
                return;
            }
            sendResultToTarget(clazz, f, requestCode, resultCode, data);
        }
    }

    /**
     * Reflection reaches the manager's active fragments, which are not exposed publicly; on any of
     * the caught failures the stack trace is printed and an empty list is returned.
     */
    public List<Fragment> getFragments(FragmentManager fragmentManager) {
        List<Fragment> fragments = new ArrayList<>();
        try {
            //noinspection TryWithIdenticalCatches
            Method method = Class.forName("androidx.fragment.app.FragmentManager").getDeclaredMethod("getActiveFragments");
            //noinspection JavaReflectionMemberAccess
            method.setAccessible(true);
            fragments = (List<Fragment>) method.invoke(fragmentManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return fragments;
    }

    /**
     * Only direct children receive the result; nested fragments are not visited.
     */
    protected void sendToChilds(int requestCode, int resultCode, @Nullable Intent data) {
        List<Fragment> fragments = getFragments(getChildFragmentManager());
        if (fragments == null) {
            return;
        }
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the first direct child that is currently visible, or null when none is.
     */
    public Fragment findVisibleFragment() {
        List<Fragment> fragments = getFragments(getChildFragmentManager());
        if (fragments == null) {
            return null;
        }

        for (Fragment f : fragments) {
            if (f == null || !f.isVisible()) {
                continue;
            }
            return f;
        }
        return null;
    }

    /**
     * Same depth-first walk as fragmentInWrapper, applied to one manager and its descendants.
     */
    private Fragment findInFragmentManager(FragmentManager fragmentManager, String tag) {
        List<Fragment> fragments = getFragments(fragmentManager);

        if (fragments == null) {
            return null;
        }
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }
            if (f.getClass().getSimpleName().equals(tag)) {
                return f;
            }
            Fragment found = findInFragmentManager(f.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pops entries down to and including the one named name, which setFragment records as a
     * fragment's simple class name.
     */
    public void popBackStackInclusive(String name) {
        getChildFragmentManager().popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void setFragmentWithoutTransition(final Fragment fragment, final Bundle args, final boolean addBackStack) {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        if(args != null) {
            fragment.setArguments(args);
        }
        // Once this wrapper is being removed no transaction is committed, though the arguments are
        // already set; commitAllowingStateLoss lets the commit go ahead even after state has been
        // saved.
        if (isRemoving()) {
            return;
        }
        transaction.replace(R.id.container, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    public void setFragment(final Fragment fragment, final Bundle args, final boolean addBackStack) {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (addBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            // Custom animations apply only to back-stacked changes, in order: enter, exit, pop
            // enter and pop exit.
            transaction.setCustomAnimations(R.anim.tr_child_up,
                    R.anim.transition_exit_left,
                    R.anim.tr_parent_back,
                    R.anim.tr_child_back);
        }
        if(args != null) {
            fragment.setArguments(args);
        }
        if (isRemoving()) {
            return;
        }
        transaction.replace(R.id.container, fragment, fragment.getClass().getSimpleName()).commitAllowingStateLoss();
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }
}
