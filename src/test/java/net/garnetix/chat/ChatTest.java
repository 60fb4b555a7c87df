/*
 * Robolectric tests of the chat that a company page's write button opens, with TestBackend
 * standing in for the server. A staff token writes to dialog 601 through MainScreen.call, and
 * MainScreen.push delivers JSON payloads with a type t, a message id and a dialog d to the running
 * app. The tests confirm server state through MainScreen.messages(601), whose element 0 is the
 * latest message in these assertions. The online helper cuts and restores the network through the
 * shadow ConnectivityManager and keeps the saved info in the network field, so online(true) must
 * follow an online(false).
 */
package net.garnetix.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.string;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The activity is created once per test in setUp and shared by the helpers.
     */
    private MainActivity activity;
    /**
     * This holds the network info saved by online(false), and only online(true) reads it back.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        MainScreen.setUp();
        activity = MainScreen.start();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * The chat that the company page's "write" button opens, with the messages it shows.
     */
    private RecyclerView openChat(String company, int messages) {
        MainScreen.openCompany(activity, company);
        activity.findViewById(R.id.write_button).performClick();
        // The list helper returns only once the message list holds exactly that many rows.
        return MainScreen.list(activity, R.id.messageList, messages);
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.messageText)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
    }

    /**
     * Takes the device's network away, or gives it back.
     */
    private void online(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The current info is saved only when going offline, so calling online(true) twice
        // restores the same saved object both times.
        if (!online) network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private static int staffMessage(String text) {
        // The message is posted as staff on dialog 601, and the new message's id is returned.
        return MainScreen.call("chat/dialog/message", MainScreen.STAFF_TOKEN, "dialog", "601", "text", text)
                .getJSONObject("data").getInt("id");
    }

    /**
     * J33: the chat with the company, its message with a photo pushed while it is open, read
     * receipts both ways, typing and a sent text; the company removes its message, and the chat
     * opened again shows it removed.
     */
    @Test
    public void chatWithCompany() throws Exception {
        RecyclerView messages = openChat("DM Studio", 3);
        assertEquals("DM Studio", ((TextView) activity.getToolbar().findViewById(R.id.title_action)).getText().toString());
        assertEquals("Хочу записаться на окрашивание.", text(row(messages, 1), R.id.myMessage));

        int photo = MainScreen.upload(MainScreen.STAFF_TOKEN);
        // The staff message is first stored on the server with the uploaded photo as its file. The
        // push that follows only names its id and dialog, and the open chat shows the fourth row
        // after receiving it.
        int pushed = MainScreen.call("chat/dialog/message", MainScreen.STAFF_TOKEN, "dialog", "601", "text", "Есть окно в субботу",
                "files[]", String.valueOf(photo)).getJSONObject("data").getInt("id");
        MainScreen.push("{\"t\":\"msg\",\"id\":" + pushed + ",\"d\":601}", "Есть окно в субботу");
        TestBackend.await(() -> messages.getAdapter().getItemCount() == 4);
        assertEquals("Есть окно в субботу", text(row(messages, 3), R.id.message_text));
        assertEquals("Администратор DM Studio", text(row(messages, 3), R.id.sender_name));
        assertEquals(1, ((ViewGroup) row(messages, 3).findViewById(R.id.message_images)).getChildCount());
        MainScreen.pass(100);
        // The counter for dialog 601 falling to 0 on the user's token shows that the app marked
        // the pushed message read.
        TestBackend.await(() -> MainScreen.call("login/dialogs/counters", MainScreen.TOKEN).getJSONObject("counters").getInt("601") == 0);

        ((EditText) activity.findViewById(R.id.messageText)).setText("Запишите");
        // Setting the text alone, without sending, must lead the server to receive a GET for
        // chat/dialog/writing.
        TestBackend.await(() -> TestBackend.server().requests().stream().anyMatch(request -> request.startsWith("GET /chat/dialog/writing")));
        send("Запишите меня на 12:00");
        // Element 0 of dialog 601 is the newest message, so once it has this text the send has
        // reached the server.
        TestBackend.await(() -> "Запишите меня на 12:00".equals(MainScreen.messages(601).getJSONObject(0).getString("text")));
        assertEquals("Запишите меня на 12:00", text(row(messages, 4), R.id.myMessage));
        assertEquals(View.GONE, row(messages, 4).findViewById(R.id.error_mark).getVisibility());

        int mine = MainScreen.messages(601).getJSONObject(0).getInt("id");
        // The check mark is visible while the company has not yet read the message. The staff read
        // call and the msg_read push must then hide it.
        assertEquals(View.VISIBLE, row(messages, 4).findViewById(R.id.checked_msg).getVisibility());
        MainScreen.call("chat/dialog/read", MainScreen.STAFF_TOKEN, "dialog", "601", "msg[]", String.valueOf(mine));
        MainScreen.push("{\"t\":\"msg_read\",\"id\":[" + mine + "],\"d\":601}", null);
        TestBackend.await(() -> row(messages, 4).findViewById(R.id.checked_msg).getVisibility() == View.GONE);

        MainScreen.call("chat/message/remove", MainScreen.STAFF_TOKEN, "id", String.valueOf(pushed));
        MainScreen.push("{\"t\":\"msg_remove\",\"id\":" + pushed + ",\"d\":601}", null);
        // The company's removal arrives by push, and the row keeps its place with the
        // removed-message text.
        TestBackend.await(() -> "Сообщение удалено".equals(text(row(messages, 3), R.id.message_text)));
        activity.onBackPressed();
        TestBackend.await(() -> activity.findViewById(R.id.write_button) != null && activity.findViewById(R.id.write_button).isShown());
        activity.findViewById(R.id.write_button).performClick();
        // The reopened chat still holds 5 rows, so a removed message stays in the history as a
        // removed entry.
        RecyclerView reopened = MainScreen.list(activity, R.id.messageList, 5);
        assertEquals("Сообщение удалено", text(row(reopened, 3), R.id.message_text));
    }

    /**
     * J33: a picked photo is uploaded and sent as the message's file; an own message is deleted;
     * another's message info lists who read it.
     */
    @Test
    public void photoDeleteAndMessageInfo() throws Exception {
        RecyclerView messages = openChat("DM Studio", 3);
        // Storage permission is granted first so the attach button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.attach_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // The picker's result is fed back with a file URI, and the chat then shows that file as
        // one pending attachment.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(MainScreen.photo("salon.png"))));
        RecyclerView attachments = activity.findViewById(R.id.attachments);
        TestBackend.await(() -> attachments.getVisibility() == View.VISIBLE && attachments.getAdapter().getItemCount() == 1);

        activity.findViewById(R.id.sendButton).performClick();
        // The latest server message must carry exactly one file, and after sending the attachment
        // strip is hidden.
        TestBackend.await(() -> MainScreen.messages(601).getJSONObject(0).contains("files")
                && MainScreen.messages(601).getJSONObject(0).getArray("files").size() == 1);
        assertEquals(View.VISIBLE, row(messages, 3).findViewById(R.id.message_images).getVisibility());
        assertEquals(View.GONE, attachments.getVisibility());

        MainScreen.tap(messages, 3, R.id.myMessage);
        // An own message's popup offers message info and delete, in that order.
        assertEquals(Arrays.asList(string(R.string.info_about_message), string(R.string.delete)), MainScreen.popupItems());
        MainScreen.choose(R.string.delete);
        MainScreen.confirm(activity.findFragment("ChatFragment"));
        TestBackend.await(() -> "Сообщение удалено".equals(text(row(messages, 3), R.id.myMessage)));
        // On the server, the deleted message stays in the list and is flagged removed.
        assertTrue(MainScreen.messages(601).getJSONObject(0).getBoolean("removed"));
        assertEquals(View.GONE, row(messages, 3).findViewById(R.id.message_images).getVisibility());

        MainScreen.tap(messages, 1, R.id.myMessage);
        MainScreen.choose(R.string.info_about_message);
        // The info screen for message 1 must list exactly one reader.
        RecyclerView readers = MainScreen.list(activity, R.id.readers_list, 1);
        assertEquals("Хочу записаться на окрашивание.", text(activity.findViewById(R.id.my_message), R.id.myMessage));
        assertEquals(string(R.string.message_read), text(row(readers, 0), R.id.action_name));
    }

    /**
     * J33: scrolling to the top of a long chat opened from the company page loads the older page.
     */
    @Test
    public void historyPaging() {
        // Thirty-one staff messages plus the 3 seeded ones give 34. The first page shows the
        // latest 30, numbers 5 to 34, so row 0 is reminder 2.
        for (int i = 1; i <= 31; i++) staffMessage("Напоминание " + i);
        RecyclerView messages = openChat("DM Studio", 30);
        assertEquals("Напоминание 2", text(row(messages, 0), R.id.message_text));
        // Dragging far toward the top loads the older page. That brings the list to all 34 rows,
        // with the seeded greeting at row 0 and reminder 1 at row 3.
        MainScreen.drag(messages, 20000);
        TestBackend.await(() -> messages.getAdapter().getItemCount() == 34);
        assertEquals("Здравствуйте! Чем можем помочь?", text(row(messages, 0), R.id.message_text));
        assertEquals("Напоминание 1", text(row(messages, 3), R.id.message_text));
        assertEquals("Напоминание 2", text(row(messages, 4), R.id.message_text));
    }

    /**
     * J33: the company's typing, pushed, shows its name until it stops, each time it types.
     */
    @Test
    public void typingIndicator() {
        openChat("DM Studio", 3);
        TextView typing = activity.findViewById(R.id.typing_indicator);
        // The push is repeated so the test also checks that the indicator comes back after it has
        // hidden once.
        for (int times = 0; times < 2; times++) {
            MainScreen.push("{\"t\":\"msg_writing\",\"d\":601,\"u\":1001}", null);
            TestBackend.await(() -> typing.getVisibility() == View.VISIBLE && typing.getText().length() > 0);
            assertEquals(string(R.string.typing_message, "Администратор DM Studio"), typing.getText().toString());
            // No stop push is sent, so the indicator must hide by itself.
            TestBackend.await(() -> typing.getVisibility() != View.VISIBLE);
        }
    }

    /**
     * J33: a text sent offline is marked failed; its popup offers a retry that sends it.
     */
    @Test
    public void retryFailedSend() {
        RecyclerView messages = openChat("DM Studio", 3);
        online(false);
        send("Вы работаете в праздники?");
        // The offline send still adds a row at position 3, marked with the error mark.
        TestBackend.await(() -> row(messages, 3).findViewById(R.id.error_mark).getVisibility() == View.VISIBLE);

        online(true);
        MainScreen.tap(messages, 3, R.id.myMessage);
        // A failed message's popup offers retry and delete instead of message info.
        assertEquals(Arrays.asList(string(R.string.retry_send), string(R.string.delete)), MainScreen.popupItems());
        MainScreen.choose(R.string.retry_send);
        TestBackend.await(() -> "Вы работаете в праздники?".equals(MainScreen.messages(601).getJSONObject(0).getString("text")));
        TestBackend.await(() -> row(messages, 3).findViewById(R.id.error_mark).getVisibility() == View.GONE);
        // The retry reuses the failed row, so the list stays at 4 rows instead of adding a fifth.
        assertEquals(4, messages.getAdapter().getItemCount());
    }

    /**
     * Rules: a company without a dialog (error 777) opens an empty chat under the company's name;
     * the first messages go into the empty list in step with its rows; the first one that reaches
     * the server creates the dialog.
     */
    @Test
    public void newDialog() {
        // Opening with 0 rows means the chat appears even though the company has no dialog yet.
        RecyclerView messages = openChat("Елена Кузнецова", 0);
        assertEquals("Елена Кузнецова", ((TextView) activity.getToolbar().findViewById(R.id.title_action)).getText().toString());

        online(false);
        send("Первое");
        send("Второе");
        // Both offline sends appear as rows, in the order they were sent.
        TestBackend.await(() -> messages.getAdapter().getItemCount() == 2);
        MainScreen.tap(messages, 1, R.id.myMessage);
        MainScreen.choose(R.string.delete);
        // Deleting the second message changes only its row, and the first keeps its text.
        TestBackend.await(() -> text(row(messages, 1), R.id.myMessage).equals("Сообщение удалено"));
        assertEquals("Первое", text(row(messages, 0), R.id.myMessage));

        online(true);
        send("Здравствуйте, Елена");
        // The wait needs a single row with a time and no error mark. This means the two offline
        // rows are gone once the dialog exists.
        TestBackend.await(() -> messages.getAdapter().getItemCount() == 1 && !text(row(messages, 0), R.id.timeText).isEmpty()
                && row(messages, 0).findViewById(R.id.error_mark).getVisibility() == View.GONE);
        // Asking for company 3's dialog with its messages shows exactly one message and a dialog
        // with a positive id.
        JSON dialog = MainScreen.call("chat/dialog/get", MainScreen.TOKEN, "company", "3", "messages", "1").getJSONObject("data");
        JSONArray sent = dialog.getJSONObject("messages").getArray("list");
        assertEquals(1, sent.size());
        assertEquals("Здравствуйте, Елена", sent.getJSONObject(0).getString("text"));
        assertTrue(dialog.getJSONObject("dialog").getInt("id") > 0);
    }
}
