/*
 * Robolectric tests of the dialog list: its order and unread badges, typing and message pushes,
 * paging near the end, the reload after a return from the background, offline errors with Retry,
 * and the empty state. Server state is changed or read directly through MainScreen.call, with the
 * user's token or with the staff token of the other side, while the app learns of changes only
 * through pushes delivered by MainScreen.push and through its own requests. Tests that need
 * lifecycle steps keep their ActivityController and pass it to backFromTheBackground.
 */
package net.garnetix.chat;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.server.StoreRows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J32: the drawer's messages item lists the dialogs, favourites first, with their unread
     * counts; the company's typing, pushed, shows on its row; a company's message pushed meanwhile
     * becomes the row's last message with its unread count; a tap opens the chat, whose reading
     * clears the count.
     */
    @Test
    public void dialogsList() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.MESSAGES);
        RecyclerView dialogs = MainScreen.list(activity, R.id.dialogs, 2);
        // Row 0 is the other seeded dialog, with no unread messages; row 1 is dialog 601, with one
        // unread.
        assertEquals("Барбершоп «Борода»", text(row(dialogs, 0), R.id.dialog_name));
        assertEquals("Ждём вас снова!", text(row(dialogs, 0), R.id.last_message));
        assertEquals("DM Studio", text(row(dialogs, 1), R.id.dialog_name));
        // The badge is awaited rather than asserted at once, then checked to read 1.
        TestBackend.await(() -> row(dialogs, 1).findViewById(R.id.badge).getVisibility() == View.VISIBLE);
        assertEquals("1", text(row(dialogs, 1), R.id.badge));
        assertEquals(View.GONE, row(dialogs, 0).findViewById(R.id.badge).getVisibility());
        // The push names the type msg_writing, dialog 601 in d and user 1001 in u; no notification
        // text is passed.
        MainScreen.push("{\"t\":\"msg_writing\",\"d\":601,\"u\":1001}", null);
        TestBackend.await(() -> row(dialogs, 1).findViewById(R.id.typing).getVisibility() == View.VISIBLE);

        // The message is first stored on the server through the other side's token, so the push
        // below only carries its id and the app must fetch the message itself; its arrival raises
        // the badge from 1 to 2.
        JSON sent = MainScreen.call("chat/dialog/message", MainScreen.STAFF_TOKEN, "dialog", "601", "text", "Ждём вас в субботу");
        MainScreen.push("{\"t\":\"msg\",\"id\":" + sent.getJSONObject("data").getInt("id") + ",\"d\":601}", "Ждём вас в субботу");
        TestBackend.await(() -> text(row(dialogs, 1), R.id.badge).equals("2"));
        View studio = row(dialogs, 1);
        assertEquals("Ждём вас в субботу", text(studio, R.id.last_message));
        assertEquals(View.VISIBLE, studio.findViewById(R.id.badge).getVisibility());

        MainScreen.click(dialogs, 1);
        // The chat opens with four messages, the three seeded ones and the new one at row 3.
        RecyclerView messages = MainScreen.list(activity, R.id.messageList, 4);
        assertEquals("Ждём вас в субботу", text(row(messages, 3), R.id.message_text));
        // 100 ms on the looper covers the chat's 50 ms delay before it reads what it shows.
        MainScreen.pass(100);
        TestBackend.await(() -> row(dialogs, 1).findViewById(R.id.badge).getVisibility() == View.GONE);
        // The server counter for dialog 601 at zero shows that the read was sent, not only that
        // the badge was hidden.
        assertEquals(0, (int) MainScreen.call("login/dialogs/counters", MainScreen.TOKEN).getJSONObject("counters").getInt("601"));
    }

    /**
     * J32 rule: the next page loads when the list is scrolled near its end, and again after the
     * list, paged to its end, is reloaded on the return from the background; offline, that reload
     * says why it failed.
     */
    @Test
    public void pagingNearTheEnd() {
        for (int i = 0; i < 21; i++) {
            // Adds 21 dialogs, ids 650 to 670, each with one message added i + 1 hours ago: i = 0
            // gives one hour, i = 20 gives 21 hours; with the two seeded dialogs the store holds
            // 23.
            StoreRows.add("dialogs", "{id:" + (650 + i) + ",company:3,users:[1,1003],concept:'support',notify:true,favorite:false}");
            StoreRows.add("messages", "{id:" + (900 + i) + ",dialog:" + (650 + i) + ",user:1,text:'Вопрос " + i + "',added:"
                    + (StoreRows.now() - 3600 * (i + 1)) + ",read:{},files:[]}");
        }
        // The controller is kept so the test can later pause, stop and resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = MainScreen.start(controller);
        MainScreen.openDrawerItem(activity, DrawerActivity.MESSAGES);
        RecyclerView dialogs = MainScreen.list(activity, R.id.dialogs, 21);
        dialogs.scrollToPosition(20);
        TestBackend.await(() -> dialogs.findViewHolderForAdapterPosition(20) != null);
        // A drag of -50 px from the last laid-out row moves the list toward its end and triggers
        // the next page.
        MainScreen.drag(dialogs, -50);
        TestBackend.await(() -> dialogs.getAdapter().getItemCount() == 23);
        // The next page brings the last two rows: the oldest added dialog (i = 20) at row 21 and
        // dialog 601 at row 22.
        assertEquals("Вопрос 20", text(row(dialogs, 21), R.id.last_message));
        assertEquals("DM Studio", text(row(dialogs, 22), R.id.dialog_name));

        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // The online network info is kept so it can be restored after the offline part.
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network the app's reload on return fails and shows the error_0 text.
        connectivity.setActiveNetworkInfo(null);
        backFromTheBackground(controller);
        TestBackend.await(() -> Garnetix.getStr(R.string.error_0).equals(ShadowToast.getTextOfLatestToast()));
        connectivity.setActiveNetworkInfo(online);
        backFromTheBackground(controller);
        // Back online, the reload returns the list to its first page of 21 rows, so paging must
        // work again from that state.
        TestBackend.await(() -> dialogs.getAdapter().getItemCount() == 21);
        dialogs.scrollToPosition(20);
        TestBackend.await(() -> dialogs.findViewHolderForAdapterPosition(20) != null);
        MainScreen.drag(dialogs, -50);
        TestBackend.await(() -> dialogs.getAdapter().getItemCount() == 23);
    }

    /**
     * J32 rule: a pushed message that cannot be fetched offline shows the error, whose Retry, back
     * online, lists each dialog once.
     */
    @Test
    public void retryAfterAFailedMessage() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.MESSAGES);
        RecyclerView dialogs = MainScreen.list(activity, R.id.dialogs, 2);
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        NetworkInfo online = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        // The test's own client still reaches the backend, so the message is stored while the app,
        // seeing no network, cannot fetch it.
        JSON sent = MainScreen.call("chat/dialog/message", MainScreen.STAFF_TOKEN, "dialog", "601", "text", "Ждём вас в субботу");
        MainScreen.push("{\"t\":\"msg\",\"id\":" + sent.getJSONObject("data").getInt("id") + ",\"d\":601}", "Ждём вас в субботу");
        TestBackend.await(() -> activity.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);

        connectivity.setActiveNetworkInfo(online);
        // Counts counter requests before Retry, so the wait below ends only once Retry's reload
        // has sent a new one.
        long badges = TestBackend.server().requests().stream().filter(request -> request.contains("dialogs/counters")).count();
        activity.findViewById(R.id.retry_button).performClick();
        TestBackend.await(() -> TestBackend.server().requests().stream().filter(request -> request.contains("dialogs/counters")).count() > badges);
        // Two rows after the reload means neither dialog was added twice.
        assertEquals(2, dialogs.getAdapter().getItemCount());
    }

    /**
     * The user leaves the app for longer than a screen change takes, then comes back.
     */
    private static void backFromTheBackground(ActivityController<MainActivity> controller) {
        // Pausing first, then letting 2500 ms pass on the looper, then stopping and restarting,
        // follows the order of a real departure and return.
        controller.pause();
        MainScreen.pass(2500);
        controller.stop().restart().resume();
    }

    /**
     * J32: without dialogs the list's empty state leads to the catalog.
     */
    @Test
    public void emptyStateLeadsToCatalog() {
        // Signs in a second user without dialogs, replacing the session stored by setUp.
        MainScreen.signIn("79031112233", "qwerty7");
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.MESSAGES);
        TestBackend.await(() -> activity.findViewById(R.id.empty_layout) != null
                && activity.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.empty_button).performClick();
        MainScreen.catalog(activity);
        // The empty button must also move the drawer's current item to the catalog.
        assertEquals(DrawerActivity.CATALOG, activity.getDrawerFragment().getCurrentID());
    }
}
