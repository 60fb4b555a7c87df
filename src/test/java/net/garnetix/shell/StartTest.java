package net.garnetix.shell;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.activity.StartActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.data.Api;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;
import net.garnetix.server.StoreRows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app (J1) and the update check the main screen makes on start (J7).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J1: the first run takes the API origin from remote config, loads the phone codes and leads to
     * sign-in; the next run, with the codes stored, resolves a city saved by name alone and opens
     * the main screen without loading the codes again.
     */
    @Test
    public void firstRunThenMainScreen() {
        List<String> requests = TestBackend.server().requests();
        String origin = Api.INSTANCE.getMain();
        StartActivity first;
        try {
            Api.INSTANCE.updateDefault("garnetix.net");
            first = Robolectric.buildActivity(StartActivity.class).setup().get();
            TestBackend.await(first::isFinishing);
            assertEquals(origin, Api.INSTANCE.getMain());
        } finally {
            Api.INSTANCE.updateDefault(origin);
        }
        assertEquals(LoginActivity.class.getName(), startedBy(first).getComponent().getClassName());
        assertFalse(RepositoryImpl.getInstance().getMobileCodes().isEmpty());

        Preferences.getInstance().setStarted(true);
        Preferences.getInstance().setCity(new SimpleItem(0, "Санкт-Петербург"));
        StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestBackend.await(next::isFinishing);
        assertEquals(MainActivity.class.getName(), startedBy(next).getComponent().getClassName());
        SimpleItem city = Preferences.getInstance().getCity();
        assertEquals(2, city.getId());
        assertEquals("Санкт-Петербург", city.getValue());
        assertEquals(1, requests.stream().filter(request -> request.contains("/country/list")).count());
    }

    /**
     * J1 rule: a returning user whose phone codes are not stored yet (a fresh process) has them
     * loaded before the main screen opens.
     */
    @Test
    public void returningUserLoadsCodes() {
        Preferences.getInstance().setStarted(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestBackend.await(start::isFinishing);
        assertEquals(MainActivity.class.getName(), startedBy(start).getComponent().getClassName());
        assertFalse(RepositoryImpl.getInstance().getMobileCodes().isEmpty());
    }

    /**
     * J1 rule: a saved name the server does not know keeps the city and still opens the main
     * screen; with no network the start says so and stays.
     */
    @Test
    public void unknownCityAndOffline() {
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestBackend.await(first::isFinishing);
        Preferences.getInstance().setStarted(true);
        Preferences.getInstance().setCity(new SimpleItem(0, "Атлантида"));
        StartActivity unknown = Robolectric.buildActivity(StartActivity.class).setup().get();
        TestBackend.await(unknown::isFinishing);
        assertEquals(MainActivity.class.getName(), startedBy(unknown).getComponent().getClassName());
        assertEquals(0, Preferences.getInstance().getCity().getId());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowToast.reset();
        try {
            StartActivity offline = Robolectric.buildActivity(StartActivity.class).setup().get();
            TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(Garnetix.getStr(R.string.error_0), ShadowToast.getTextOfLatestToast());
            assertFalse(offline.isFinishing());
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    /**
     * J7: the main screen asks the server for the newest version; a newer one than the app's is
     * offered, and "update" opens the app's store page; the next start does not offer it again.
     */
    @Test
    public void updateOfferedOncePerVersion() {
        StoreRows.db().getAsJsonObject("app").addProperty("version", 18);
        MainActivity older = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> true);
        Intent store = startedBy(older);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.garnetix.dmstudio", store.getDataString());
        older.finish();

        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The catalog's first page comes after the version's answer.
        MainScreen.catalog(again);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The activity the app started last.
     */
    private static Intent startedBy(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
