package net.garnetix.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.data.Api;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.firebase.FCMService;
import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support of part 5: the signed-in main screen, its drawer, rows of its lists, pushes through
 * the app's FCM service and the server's own API for what the store holds.
 */
public final class MainScreen {
    public static final String TOKEN = "seed-token-katya";
    /** A session of the DM Studio administrator (user 1001), the other side of dialog 601. */
    public static final String STAFF_TOKEN = "seed-token-dm-admin";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private MainScreen() {
    }

    /**
     * A fresh store, sounds the host can play (the chat plays its own), and Katya signed in as
     * LoginActivity.authenticate does it: the data of the server's sign-in answer.
     */
    public static void setUp() {
        TestBackend.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn("79161234567", "secret1");
    }

    public static void signIn(String number, String password) {
        JSON answer = call("login/auth/user/login", null, "number", number, "password", password);
        Preferences.getInstance().setUserData(answer.getJSONObject("data"));
        Preferences.getInstance().setUserAuthentication(true);
    }

    /**
     * The main activity as the user first sees it: its drawer built for the user and the
     * app shown once the app-type answer has opened the catalog, or the company of a
     * single-company app (a screen opened before that answer would be replaced by it).
     */
    public static MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * The same, of an activity whose lifecycle the test then drives through its controller.
     */
    public static MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        TestBackend.await(() -> drawer(activity).getAdapter().getItemCount() > 3
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) != null
                && activity.findViewById(R.id.main_parent_view).isShown());
        return activity;
    }

    public static RecyclerView drawer(MainActivity activity) {
        return activity.findViewById(R.id.navigation_list);
    }

    /**
     * Taps the drawer row of a partition, as the user does.
     */
    public static void openDrawerItem(MainActivity activity, int partition) {
        RecyclerView list = drawer(activity);
        int position = ((net.garnetix.adapter.DrawerAdapter) list.getAdapter()).getPositionById(partition);
        click(list, position);
    }

    /**
     * Opens the company of the catalog row with that name and waits for its page.
     */
    public static void openCompany(MainActivity activity, String name) {
        RecyclerView catalog = catalog(activity);
        int position = 0;
        while (!text(row(catalog, position), R.id.name).equals(name)) position++;
        click(catalog, position);
        TestBackend.await(() -> activity.findViewById(R.id.company_layout) != null
                && activity.findViewById(R.id.company_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * The catalog, once it shows its companies.
     */
    public static RecyclerView catalog(Activity activity) {
        TestBackend.await(() -> activity.findViewById(R.id.beauty_shop_list) instanceof RecyclerView
                && ((RecyclerView) activity.findViewById(R.id.beauty_shop_list)).getAdapter().getItemCount() > 0);
        return activity.findViewById(R.id.beauty_shop_list);
    }

    /**
     * Says yes in the confirmation that the fragment shows.
     */
    public static void confirm(Fragment parent) {
        TestBackend.await(() -> parent.getChildFragmentManager().findFragmentByTag("DeleteDialog") != null);
        DialogFragment dialog = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag("DeleteDialog");
        TestBackend.await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.turn_on_button).performClick();
    }

    /**
     * Taps a view of the row at the position.
     */
    public static void tap(RecyclerView list, int position, int viewId) {
        list.scrollToPosition(position);
        TestBackend.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    /**
     * The titles of the items the popup menu that is open shows.
     */
    public static List<String> popupItems() {
        ListView items = popupList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /**
     * Taps the item of the open popup menu that has the title of the string resource.
     */
    public static void choose(int title) {
        int position = popupItems().indexOf(string(title));
        if (position < 0) throw new AssertionError("no popup item " + string(title));
        popupList().performItemClick(null, position, 0);
    }

    private static ListView popupList() {
        TestBackend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
    }

    /**
     * Lets the app's own short delays pass (the chat reads what it shows 50 ms after a change).
     */
    public static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * A string of the app in the language it shows.
     */
    public static String string(int id, Object... args) {
        return Garnetix.getStr(id, args);
    }

    /**
     * Drags the list by dy pixels, slowly enough that it stops where the finger lifts.
     */
    public static void drag(RecyclerView list, int dy) {
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 100, 0));
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 1000, MotionEvent.ACTION_MOVE, 10, 100 + step * dy / 10f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 12000, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
    }

    /**
     * The list of the open screen, once it holds the number of rows.
     */
    public static RecyclerView list(Activity activity, int id, int rows) {
        TestBackend.await(() -> activity.findViewById(id) instanceof RecyclerView
                && ((RecyclerView) activity.findViewById(id)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount() == rows);
        return activity.findViewById(id);
    }

    /**
     * Taps the row at the position, once the list has laid it out.
     */
    public static void click(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestBackend.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The row at the position as the adapter binds it, whether or not it is on screen.
     */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Delivers a data message to the app's FCM service, as Firebase does.
     */
    public static void push(String params, String message) {
        Bundle data = new Bundle();
        data.putString("params", params);
        if (message != null) data.putString("message", message);
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * The messages of a dialog as the server holds them, newest first.
     */
    public static net.garnetix.http.json.JSONArray messages(int dialog) {
        return call("chat/dialog/get", TOKEN, "dialog", String.valueOf(dialog), "messages", "1")
                .getJSONObject("data").getJSONObject("messages").getArray("list");
    }

    /**
     * A small picture in the app's cache, as a picker hands one over.
     */
    public static File photo(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        return file;
    }

    /**
     * A picture uploaded to the file server by the user of the token; its id there.
     */
    public static int upload(String token) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", token)
                .addFormDataPart("file", "photo.png", RequestBody.create(MediaType.parse("image/png"), photo("upload.png"))).build();
        Request request = new Request.Builder().url(Api.INSTANCE.getFile() + "upload").post(body).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            return new JSON(response.body().string()).getArray("data").getJSONObject(0).getInt("id");
        }
    }

    /**
     * A request to the backend replacement (form fields in pairs), answered with its JSON.
     */
    public static JSON call(String path, String token, String... form) {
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
}
