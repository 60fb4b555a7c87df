package net.garnetix.util;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FragmentUtil {

    /**
     * The nearest parent fragment that implements the callback type, else the activity if it
     * does, else null.
     */
    @Nullable
    public static <T> T getCallback(Fragment fragment, Class<T> type) {
        Fragment parent = fragment.getParentFragment();
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent);
            parent = parent.getParentFragment();
        }
        if (type.isInstance(fragment.getActivity())) return type.cast(fragment.getActivity());
        return null;
    }
}
