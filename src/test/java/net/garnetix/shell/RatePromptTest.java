package net.garnetix.shell;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.DrawerAdapter;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: the rate-the-app prompt that follows a booking once the app has been started often enough.
 * The app serves one private master, so the drawer's "book" goes straight to booking.
 */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
        TestBackend.server().serveOnly(3);
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * A booking at the ninth launch brings no prompt; at the tenth it does, and "like" then "rate"
     * opens the app's store page and ends the prompts.
     */
    @Test
    public void likeLeadsToStorePage() {
        launchedBefore(8);
        MainActivity ninth = start();
        book(ninth);
        dialog(ninth, "GoToEntryDialog");
        assertNull(ninth.findFragment("AddReviewDialog"));

        MainActivity tenth = start();
        book(tenth);
        dialog(tenth, "AddReviewDialog").findViewById(R.id.btn_like_app).performClick();
        button(tenth, "ActionLikeDialog", DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(tenth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.garnetix.dmstudio", store.getDataString());
        assertTrue(Preferences.getInstance().isUserNoReview());
    }

    /**
     * "Like" then "later" leaves the choice open: the prompt comes back three days after it was
     * shown; "dislike" there offers a letter and ends the prompts.
     */
    @Test
    public void laterThenDislike() {
        launchedBefore(9);
        MainActivity activity = start();
        book(activity);
        dialog(activity, "AddReviewDialog").findViewById(R.id.btn_like_app).performClick();
        button(activity, "ActionLikeDialog", DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Preferences.getInstance().isUserNoReview());

        Preferences.getInstance().setLastShowRateDate(System.currentTimeMillis() - 3 * 86400000L);
        book(activity);
        dialog(activity, "AddReviewDialog").findViewById(R.id.btn_dislike_app).performClick();
        button(activity, "SendLetterDialog", DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent letter = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, letter.getAction());
        assertEquals("mailto:", letter.getDataString());
        assertTrue(Preferences.getInstance().isUserNoReview());
    }

    private static void launchedBefore(int launches) {
        for (int i = 0; i < launches; i++) Preferences.getInstance().setLaunchTimes();
    }

    /**
     * The main screen, once it knows it serves one company.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> activity.isSingle()
                && ((DrawerAdapter) MainScreen.drawer(activity).getAdapter()).getPositionById(DrawerActivity.BOOK) >= 0);
        return activity;
    }

    /**
     * Drawer → book; the booking screen (taken off the started ones) answers that an entry was
     * made.
     */
    private static void book(MainActivity activity) {
        MainScreen.openDrawerItem(activity, DrawerActivity.BOOK);
        ShadowActivity.IntentForResult booking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EntryActivity.class.getName(), booking.intent.getComponent().getClassName());
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(booking.intent, Activity.RESULT_OK, new Intent());
    }

    private static Dialog dialog(MainActivity activity, String tag) {
        TestBackend.await(() -> activity.findFragment(tag) != null && ((DialogFragment) activity.findFragment(tag)).getDialog() != null
                && ((DialogFragment) activity.findFragment(tag)).getDialog().isShowing());
        return ((DialogFragment) activity.findFragment(tag)).getDialog();
    }

    private static void button(MainActivity activity, String tag, int which) {
        ((AlertDialog) dialog(activity, tag)).getButton(which).performClick();
        TestBackend.await(() -> true);
    }
}
