package net.garnetix.shell;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.firebase.FCMService;
import net.garnetix.firebase.MigrateToFcmService;
import net.garnetix.fragment.wrapper.DialogsWrapper;
import net.garnetix.preferences.Preferences;
import net.garnetix.server.StoreRows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: the device's push token on the server, and messages through the app's FCM service: a
 * notification while the app is in the background, whose tap opens its screen; a snackbar while
 * the main screen is open.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * The first start registers the device: its FCM token reaches user/device with the user, app
     * and version; a start of a new version sends it again.
     */
    @Test
    public void deviceTokenReachesServer() {
        MainScreen.start();
        Intent migrate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MigrateToFcmService.class.getName(), migrate.getComponent().getClassName());
        Robolectric.buildService(MigrateToFcmService.class, migrate).create().startCommand(0, 1);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        TestBackend.await(() -> devices().size() == 1);
        JsonObject device = devices().get(0).getAsJsonObject();
        assertEquals(token, device.get("device_token").getAsString());
        assertEquals(1, device.get("user").getAsInt());
        assertEquals("garnetix.dmstudio", device.get("app").getAsString());
        assertEquals("17", device.get("version").getAsString());
        assertTrue(Preferences.getInstance().isRegisterOnFcm());

        Preferences.getInstance().setCurrentVersion(16);
        MainScreen.start();
        TestBackend.await(() -> TestBackend.server().requests().stream().filter(request -> request.contains("/user/device")).count() == 2);
        assertEquals(1, devices().size());
    }

    /**
     * A message for a dialog while no screen is open posts a notification; its tap opens the
     * dialogs.
     */
    @Test
    public void notificationTapOpensItsScreen() {
        deliver("{\"t\":\"msg\",\"id\":803,\"d\":601}", "Конечно! Выберите удобное время в приложении.");
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("Конечно! Выберите удобное время в приложении.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        MainScreen.list(activity, R.id.dialogs, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DialogsWrapper);
        assertEquals(DrawerActivity.MESSAGES, activity.getDrawerFragment().getCurrentID());
    }

    /**
     * An entry push while the main screen is open shows a snackbar instead of a notification; its
     * action opens the entry. A notice ("n") is posted even then.
     */
    @Test
    public void snackbarWhileOpen() {
        MainActivity activity = MainScreen.start();
        deliver("{\"t\":\"ur\",\"r\":503}", "Запись перенесена");
        View screen = activity.getWindow().getDecorView();
        TestBackend.await(() -> screen.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Запись перенесена", MainScreen.text(screen, com.google.android.material.R.id.snackbar_text));
        assertTrue(notifications().isEmpty());

        TextView action = screen.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.go_to_entry), action.getText().toString());
        action.performClick();
        TestBackend.await(() -> activity.findFragment("EntryFragment") != null && activity.findFragment("EntryFragment").getView() != null
                && MainScreen.text(activity.findFragment("EntryFragment").getView(), R.id.comment_text).equals("Френч"));

        deliver("{\"t\":\"n\"}", "Скидка 10% в эти выходные");
        assertEquals(1, notifications().size());
    }

    /**
     * Delivers a data message as Firebase does: the service started with MESSAGING_EVENT and the
     * payload as string extras.
     */
    private static void deliver(String params, String message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("params", params).putExtra("message", message);
        Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1);
        TestBackend.await(() -> true);
    }

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static JsonArray devices() {
        return StoreRows.db().has("devices") ? StoreRows.db().getAsJsonArray("devices") : new JsonArray();
    }
}
