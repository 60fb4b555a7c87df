package net.garnetix.catalog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static net.garnetix.chat.MainScreen.click;
import static net.garnetix.chat.MainScreen.row;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support of part 3: the main screen opened on its catalog, the toolbar menu, popup menus
 * and dialogs as the user reaches them.
 */
final class CatalogScreen {
    private CatalogScreen() {
    }

    /**
     * The main activity in multi-company mode, once its catalog shows the given number of rows.
     */
    static ActivityController<MainActivity> start(int companies) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestBackend.await(() -> list(controller.get()) != null && list(controller.get()).getAdapter().getItemCount() == companies);
        return controller;
    }

    /**
     * Waits until the catalog lists just this company.
     */
    static void awaitOnly(MainActivity activity, String company) {
        TestBackend.await(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 1
                && MainScreen.text(row(list(activity), 0), R.id.name).equals(company));
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.beauty_shop_list);
    }

    /**
     * Taps an item of the toolbar's menu.
     */
    static void menu(MainActivity activity, int id) {
        activity.getToolbar().getMenu().performIdentifierAction(id, 0);
        TestBackend.await(() -> true);
    }

    /**
     * Opens the company of a catalog row and waits for its page.
     */
    static void openCompany(MainActivity activity, int position) {
        click(list(activity), position);
        TestBackend.await(() -> shows(activity, R.id.company_layout));
    }

    /**
     * Taps the item of the popup menu shown last.
     */
    static void popupItem(String title) {
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title)) items.performItemClick(null, i, i);
        TestBackend.await(() -> true);
    }

    /**
     * The dialog of the fragment shown under the tag, once it shows.
     */
    static Dialog dialog(MainActivity activity, String tag) {
        TestBackend.await(() -> activity.findFragment(tag) != null && ((DialogFragment) activity.findFragment(tag)).getDialog() != null);
        return ((DialogFragment) activity.findFragment(tag)).getDialog();
    }

    static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    static String text(MainActivity activity, int id) {
        return MainScreen.text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Whether the screen holds the view, visible.
     */
    static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
