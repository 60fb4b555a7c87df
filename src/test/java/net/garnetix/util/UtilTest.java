/*
 * Runs app helpers under Robolectric against TestBackend: opening a company's chat through
 * CreateDialogUtil, PhoneChecker's recovery and registration checks, a chat screen's typing
 * notice, and DateUtil and AmPmUtils formatting. Each test starts from TestBackend.reset and ends
 * on TestBackend.awaitAnswers. Asynchronous results land in one-element arrays or in the server's
 * request log, and TestBackend.await waits on a condition over them.
 */
package net.garnetix.util;

import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.fragment.login.CaptchaFragment;
import net.garnetix.model.Company;
import net.garnetix.model.Dialog;
import net.garnetix.model.User;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The shared helpers screens rest on: opening a company's chat, the phone check, the typing
 * notice and the forms of times and dates.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * A company's dialog comes with its users and messages; a company without one (777) gives an
     * empty chat with the signed-in user; another error is shown and opens nothing.
     */
    @Test
    public void chatWithCompany() {
        MainScreen.setUp();
        // Company 1 has a dialog, so the bundle names dialog 601 and carries 3 messages and two
        // distinct users, 1 and 1001.
        Bundle found = openChat(1, "DM Studio");
        assertEquals(323, found.getInt("mode"));
        assertEquals(601, found.getInt("dialog_id"));
        assertEquals(1, found.getInt("bsID"));
        assertEquals("DM Studio", found.getString("title"));
        assertEquals(601, ((Dialog) found.getParcelable("dialog")).getId());
        assertEquals(List.of(1, 1001), ids(found.getParcelableArrayList("users")));
        assertEquals(3, found.getParcelableArrayList("messages").size());

        // Company 3 has no dialog, so the bundle has dialog id 0, the company name as the dialog
        // name, no messages, and user 1 twice in the users list.
        Bundle empty = openChat(3, "Елена Кузнецова");
        assertEquals(0, empty.getInt("dialog_id"));
        assertEquals(3, empty.getInt("bsID"));
        assertEquals("Елена Кузнецова", ((Dialog) empty.getParcelable("dialog")).getDialogName());
        assertEquals(List.of(1, 1), ids(empty.getParcelableArrayList("users")));
        assertEquals(0, empty.getParcelableArrayList("messages").size());

        // Logs the stored token out on the server, so the next createDialog is refused; the test
        // then expects the session-expired toast and no bundle.
        MainScreen.call("login/auth/user/logout", Preferences.getInstance().getToken());
        Bundle[] opened = new Bundle[1];
        CreateDialogUtil util = new CreateDialogUtil(company(1, "DM Studio"));
        util.createDialog();
        // The listener is set only after createDialog, so the answer must arrive after that call
        // returns, and openChat relies on the same order.
        util.setDialogListener(bundle -> opened[0] = bundle);
        // The condition is the toast, because no bundle ever comes in this case; the assertNull
        // below then shows that no chat was opened.
        TestBackend.await(() -> "Сессия истекла, войдите снова".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(opened[0]);
    }

    private static Bundle openChat(int id, String name) {
        // A lambda cannot assign a local variable, so the listener writes into this one-slot
        // array.
        Bundle[] opened = new Bundle[1];
        CreateDialogUtil util = new CreateDialogUtil(company(id, name));
        util.createDialog();
        util.setDialogListener(bundle -> opened[0] = bundle);
        TestBackend.await(() -> opened[0] != null);
        return opened[0];
    }

    private static Company company(int id, String name) {
        Company company = new Company();
        company.setId(id);
        company.setName(name);
        return company;
    }

    /**
     * Sorting in natural order (null comparator) makes the check independent of insertion order,
     * so [1001, 1] becomes [1, 1001].
     */
    private static List<Integer> ids(ArrayList<User> users) {
        List<Integer> ids = new ArrayList<>();
        for (User user : users) ids.add(user.getId());
        ids.sort(null);
        return ids;
    }

    /**
     * Recovery: the first codes go on; a number that asked too often gets the captcha screen with
     * the check's type and phone. A refused check is shown and still goes on.
     */
    @Test
    public void phoneCheck() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] checked = {0};
        PhoneChecker checker = new PhoneChecker(login, login.getSupportFragmentManager());
        checker.setType(PhoneChecker.RECOVERY);
        // The first two checks of one number pass and each runs the callback; expected copies
        // times because the lambda needs an effectively final value.
        for (int times = 1; times <= 2; times++) {
            checker.checkPhone("79161234567", () -> checked[0]++, null);
            int expected = times;
            TestBackend.await(() -> checked[0] == expected);
        }
        // The third check of the same number is refused as too frequent, so the callback does not
        // run and a CaptchaFragment fills R.id.container instead; checked stays at 2.
        checker.checkPhone("79161234567", () -> checked[0]++, null);
        TestBackend.await(() -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CaptchaFragment);
        Bundle captcha = login.getSupportFragmentManager().findFragmentById(R.id.container).getArguments();
        assertEquals("recovery", captcha.getString("type"));
        assertEquals("79161234567", captcha.getString("phone"));
        assertTrue(captcha.getString("callback").contains("check/captcha"));
        // The server maps the captcha's url to its text, and the test expects that text to be five
        // characters long.
        assertEquals(5, TestBackend.server().captchaText(captcha.getString("url")).length());
        assertEquals(2, checked[0]);

        // Registers a number that is already registered: the refusal is shown as a toast, yet the
        // callback still runs and takes the count to 3.
        new PhoneChecker(login, login.getSupportFragmentManager())
                .checkPhoneRegistration("79031112233", "Дмитрий", "qwerty7", () -> checked[0]++, null);
        TestBackend.await(() -> checked[0] == 3);
        assertEquals("Этот номер уже зарегистрирован", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Typing in a chat tells the server once, then not again within 5 s of its answer; a sent
     * message lets the next typing tell it at once. Each letter waits for the answer to the one
     * before, as typing by hand does.
     */
    @Test
    public void typingNotice() {
        MainScreen.setUp();
        MainActivity activity = MainScreen.start();
        MainScreen.openCompany(activity, "DM Studio");
        activity.findViewById(R.id.write_button).performClick();
        MainScreen.list(activity, R.id.messageList, 3);
        EditText text = activity.findViewById(R.id.messageText);

        text.setText("Добр");
        TestBackend.await(() -> writing() == 1);
        long first = System.currentTimeMillis();
        // Each poll adds one letter and waits for its answers before counting, so letters come at
        // hand-typing pace until the 5 s window lets a second notice through.
        TestBackend.await(() -> {
            text.append("о");
            TestBackend.awaitAnswers();
            return writing() >= 2;
        });
        long window = System.currentTimeMillis() - first;
        // 4500 leaves slack below 5 s, because first is read only after the await has seen the
        // first request, not at the moment of its answer.
        assertTrue("notified again after " + window + " ms", window >= 4500);
        assertEquals(2, writing());

        // After a send, the next typing must notify at once; a gap under 4500 ms shows it did not
        // wait out the 5 s window.
        activity.findViewById(R.id.sendButton).performClick();
        long sent = System.currentTimeMillis();
        text.setText("Ещё вопрос");
        TestBackend.await(() -> writing() == 3);
        assertTrue(System.currentTimeMillis() - sent < 4500);
    }

    private static long writing() {
        // Counts every request made so far whose text contains the writing path.
        return TestBackend.server().requests().stream().filter(request -> request.contains("/chat/dialog/writing/")).count();
    }

    /**
     * Durations of services, entry times in the 24-hour form, the start of a month, and the
     * 12-hour form of times, which a machine timestamp never takes.
     */
    @Test
    public void timesAndDates() {
        // getUiTime takes minutes; true picks the long words, and false the short ones (shortHour,
        // shortMin).
        assertEquals("45 " + word(R.string.of_minutes), DateUtil.getUiTime(45, true));
        assertEquals("1 " + word(R.string.hour), DateUtil.getUiTime(60, true));
        assertEquals("1 " + word(R.string.shortHour), DateUtil.getUiTime(60, false));
        // The hour word follows the number: 1 takes hour, 2 of_hour and 5 of_hours, while whole
        // hours (60, 120) drop the minutes part.
        assertEquals("2 " + word(R.string.of_hour), DateUtil.getUiTime(120, true));
        assertEquals("2 " + word(R.string.of_hour) + " 30 " + word(R.string.of_minutes), DateUtil.getUiTime(150, true));
        // 89 minutes gives 89 / 60 = 1 hour and 89 % 60 = 29 minutes.
        assertEquals("1 " + word(R.string.shortHour) + " 29 " + word(R.string.shortMin), DateUtil.getUiTime(89, false));
        assertEquals("5 " + word(R.string.of_hours) + " 5 " + word(R.string.of_minutes), DateUtil.getUiTime(305, true));

        // Sets the 24-hour system setting, so the entry shows 09:05 and 10:35 rather than a
        // 12-hour form.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        long start = DateUtil.createDateTime("2024-03-05", "09:05");
        long end = DateUtil.createDateTime("2024-03-05", "10:35");
        // The duration comes from the 90 passed in, written as 1 h 30 min in the short words after
        // the Russian date and weekday.
        assertEquals("05 марта, вт, 09:05 - 10:35 (1 " + word(R.string.shortHour) + " 30 " + word(R.string.shortMin) + ")",
                DateUtil.formatDateForEntry(start, end, 90));
        assertEquals("2024-03-05", DateUtil.createDate(start));
        assertEquals("05.03.2024", DateUtil.createDottedDate(start));
        assertEquals("09:05", DateUtil.createTime(start));
        // A month starts at midnight, whatever the time given or left by the call before.
        long march = DateUtil.getMillis("2024-03-01");
        assertEquals(march, DateUtil.clearMonth("2024-03-15 14:30"));
        DateUtil.createDateTime("2024-03-05", "14:05");
        assertEquals(march, DateUtil.getMillisFromMonthDate("2024-03"));

        String afternoon = AmPmUtils.convertToAmPm("14:05");
        assertTrue(afternoon, afternoon.startsWith("2:05 "));
        assertEquals("14:05", AmPmUtils.convertFromAmPm(afternoon));
        assertTrue(AmPmUtils.convertToAmPmDate("2024-03-05 14:05:09").startsWith("2024-03-05 2:05:09 "));
        // Switches the system to 12-hour; the machine form below must still give 14:05:00, with
        // seconds 00 because only hours and minutes were given.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("2024-03-05 14:05:00", DateUtil.createFullUnixDateTime(DateUtil.createDateTime("2024-03-05", "14:05")));
    }

    private static String word(int id) {
        return Garnetix.getStr(id);
    }
}
