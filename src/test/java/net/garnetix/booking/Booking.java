package net.garnetix.booking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.EntryActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support of part 4: the booking screen as the user walks through it, and the records the
 * server holds for Katya.
 */
final class Booking {

    private Booking() {
    }

    static EntryActivity start(Intent intent) {
        return Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
    }

    static CreateEntryWrapper wrapper(EntryActivity activity) {
        return (CreateEntryWrapper) activity.getSupportFragmentManager().findFragmentByTag(CreateEntryWrapper.TAG);
    }

    /**
     * The step the booking shows, once it is of that type and has its view.
     */
    static <T extends Fragment> T step(EntryActivity activity, Class<T> type) {
        TestBackend.await(() -> wrapper(activity) != null && type.isInstance(current(activity))
                && current(activity).getView() != null);
        return type.cast(current(activity));
    }

    private static Fragment current(EntryActivity activity) {
        return wrapper(activity).getChildFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The step bar's titles.
     */
    static List<String> steps(EntryActivity activity) {
        RecyclerView bar = wrapper(activity).getView().findViewById(R.id.progress_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getAdapter().getItemCount(); i++)
            titles.add(MainScreen.text(MainScreen.row(bar, i), R.id.step_title));
        return titles;
    }

    /**
     * Taps a row of a list, once the list holds it.
     */
    static void tap(EntryActivity activity, int list, int position) {
        TestBackend.await(() -> activity.findViewById(list) instanceof RecyclerView
                && ((RecyclerView) activity.findViewById(list)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount() > position);
        MainScreen.click(activity.findViewById(list), position);
    }

    /**
     * "Next" of a list's selection bar (action mode).
     */
    static void actionNext(EntryActivity activity) {
        activity.findViewById(R.id.action_next).performClick();
    }

    /**
     * "Next" of the toolbar's menu.
     */
    static void next(EntryActivity activity) {
        activity.getToolbar().getMenu().performIdentifierAction(R.id.menu_next, 0);
    }

    /**
     * The free times of the first worker the schedule shows on its first day (the page the pager
     * built first), once they show.
     */
    static List<TextView> slots(EntryActivity activity) {
        TestBackend.await(() -> activity.findViewById(R.id.schedule_pager) != null
                && ((ViewGroup) activity.findViewById(R.id.schedule_pager)).getChildCount() > 0);
        GridLayout grid = first(((ViewGroup) activity.findViewById(R.id.schedule_pager)).getChildAt(0), GridLayout.class);
        List<TextView> slots = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) slots.add((TextView) grid.getChildAt(i));
        return slots;
    }

    /**
     * The dialog shown under the tag, once it shows.
     */
    static Dialog dialog(FragmentManager manager, String tag) {
        TestBackend.await(() -> manager.findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /**
     * The summary's rows, once the summary shows.
     */
    static ViewGroup summary(EntryActivity activity) {
        TestBackend.await(() -> activity.findViewById(R.id.entries_area) != null
                && ((ViewGroup) activity.findViewById(R.id.entries_area)).getChildCount() > 0);
        return activity.findViewById(R.id.entries_area);
    }

    /**
     * Confirms the summary with a comment and a reminder (its position) on each entry; answers the
     * result the screen closes with.
     */
    static Intent confirm(EntryActivity activity, String comment, int remind) {
        ViewGroup rows = summary(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.comment)).setText(comment);
            ((Spinner) rows.getChildAt(i).findViewById(R.id.remind)).setSelection(remind);
        }
        activity.findViewById(R.id.confirm_button).performClick();
        return finished(activity);
    }

    static Intent finished(Activity activity) {
        TestBackend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Katya's coming records that the test booked (the seed's end at 505), as the server holds
     * them, soonest first.
     */
    static List<JSON> booked() {
        JSONArray records = MainScreen.call("api/v1/user/records", MainScreen.TOKEN).getJSONObject("data").getArray("records");
        List<JSON> booked = new ArrayList<>();
        for (int i = 0; i < records.size(); i++)
            if (records.getJSONObject(i).getInt("id") > 505) booked.add(records.getJSONObject(i));
        return booked;
    }

    /**
     * The first view of the type that shows under the root, once there is one.
     */
    static <T extends View> T first(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        TestBackend.await(() -> (found.isEmpty() ? find(root, type, found) : found).size() > 0);
        return found.get(0);
    }

    /**
     * The views of the type that show under the view, added to found.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (!view.isShown()) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * DM Studio's services of these ids, as the app reads them from the server.
     */
    static ArrayList<CategoryService> services(int... ids) {
        ArrayList<CategoryService> services = new ArrayList<>();
        for (int id : ids)
            services.add(new CategoryService(MainScreen.call("api/v1/service/info", MainScreen.TOKEN, "company", "1",
                    "id", String.valueOf(id)).getJSONObject("data")));
        return services;
    }

    /**
     * The company as its page reads it from the server.
     */
    static Company company(int id) {
        return new Company(MainScreen.call("api/v1/company/info", MainScreen.TOKEN, "company_id", String.valueOf(id))
                .getJSONObject("data"), false);
    }
}
