package net.garnetix.catalog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.data.Api;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support of part 3: the main screen opened on its catalog, the toolbar menu, popup menus
 * and dialogs as the user reaches them.
 */
final class CatalogScreen {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private CatalogScreen() {
    }

    /**
     * Signs Katya in as LoginActivity.authenticate does: the data of the server's sign-in answer.
     */
    static void signIn() {
        JSON answer = call("login/auth/user/login", null, "number", "79161234567", "password", "secret1");
        Preferences.getInstance().setUserData(answer.getJSONObject("data"));
        Preferences.getInstance().setUserAuthentication(true);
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
                && text(row(list(activity), 0), R.id.name).equals(company));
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

    /**
     * Taps the row at the position, once the list has laid it out.
     */
    static void click(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestBackend.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The row at the position as the adapter binds it, whether or not it is on screen.
     */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Whether the screen holds the view, visible.
     */
    static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A request to the backend replacement (form fields in pairs), answered with its JSON.
     */
    static JSON call(String path, String token, String... form) {
        FormBody.Builder body = new FormBody.Builder();
        if (token != null) body.add("token", token);
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request request = new Request.Builder().url(Api.INSTANCE.getMain() + path).post(body.build()).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            return new JSON(response.body().string());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
