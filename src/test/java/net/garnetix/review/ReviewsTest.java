package net.garnetix.review;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.text.DecimalFormat;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.http.json.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.chat.MainScreen.row;
import static net.garnetix.chat.MainScreen.string;
import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        MainScreen.setUp();
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = MainScreen.start(controller);
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * The company's reviews as the server lists them to the signed-in user.
     */
    private static JSON reviews(int company) {
        return MainScreen.call("api/reviews/list/" + company, MainScreen.TOKEN).getJSONObject("data");
    }

    /**
     * The review list that the company page's reviews widget opens, once it shows the rows.
     */
    private RecyclerView openReviews(String company, int rows) {
        MainScreen.openCompany(activity, company);
        TestBackend.await(() -> activity.findViewById(R.id.reviews_pager) instanceof ViewPager
                && ((ViewPager) activity.findViewById(R.id.reviews_pager)).getChildCount() > 0);
        ((ViewPager) activity.findViewById(R.id.reviews_pager)).getChildAt(0).findViewById(R.id.ll_review_layout).performClick();
        return MainScreen.list(activity, R.id.reviews, rows);
    }

    private TextView widgetRating() {
        TestBackend.await(() -> activity.findViewById(R.id.rating) != null && activity.findViewById(R.id.rating).isShown());
        return activity.findViewById(R.id.rating);
    }

    /**
     * J35: a review written from the company page with stars and photos; one photo removed before
     * sending stays off the review. Too short a text is refused without a request. The page's
     * rating follows.
     */
    @Test
    public void writeReview() throws Exception {
        MainScreen.openCompany(activity, "DM Studio");
        assertEquals(new DecimalFormat("##.#").format(4.5), widgetRating().getText().toString());
        activity.findViewById(R.id.add_review).performClick();
        TestBackend.await(() -> activity.findViewById(R.id.review_edit) != null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView photos = MainScreen.list(activity, R.id.images_list, 1);
        MainScreen.click(photos, 0);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(MainScreen.photo("hair.png")));
        picked.addItem(new ClipData.Item(Uri.fromFile(MainScreen.photo("nails.png"))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        MainScreen.list(activity, R.id.images_list, 3);
        MainScreen.click(photos, 1);
        MainScreen.choose(R.string.delete);
        MainScreen.list(activity, R.id.images_list, 2);

        ((EditText) activity.findViewById(R.id.review_edit)).setText("Хм");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(string(R.string.must_be_over_symbols, "5"), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.review_edit)).setText("Окрашивание получилось отлично");
        ((RatingBar) activity.findViewById(R.id.rating_bar)).setRating(4);
        activity.findViewById(R.id.send_button).performClick();

        TestBackend.await(() -> reviews(1).getArray("myReviews").size() == 1);
        JSON mine = reviews(1).getArray("myReviews").getJSONObject(0);
        assertEquals("Окрашивание получилось отлично", mine.getString("text"));
        assertEquals(4, (int) mine.getInt("stars"));
        assertEquals(1, mine.getArray("images").size());
        assertEquals(new DecimalFormat("##.#").format(13 / 3f), widgetRating().getText().toString());
    }

    /**
     * J35 rule: the first page of the company's reviews is asked for once, so each review is
     * listed once, under the invitation to write one.
     */
    @Test
    public void reviewsListedOnce() throws InterruptedException {
        RecyclerView list = openReviews("DM Studio", 3);
        Thread.sleep(500);
        MainScreen.pass(0);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(1, TestBackend.server().requests().stream().filter(request -> request.startsWith("GET /api/reviews/list/1")).count());
    }

    /**
     * J35: the company's review list shows the user's own review on top; deleting it leaves the
     * invitation to write one, and the server drops it.
     */
    @Test
    public void listAndDeleteOwnReview() {
        RecyclerView list = openReviews("Барбершоп «Борода»", 1);
        TestBackend.await(() -> row(list, 0).findViewById(R.id.delete_review) != null);
        assertEquals("Быстро и аккуратно.", text(row(list, 0), R.id.review_text));
        assertEquals("Екатерина Соколова", text(row(list, 0), R.id.author_name));

        MainScreen.tap(list, 0, R.id.delete_review);
        MainScreen.confirm(activity.findFragment("ReviewsFragment"));
        TestBackend.await(() -> reviews(2).getArray("myReviews").size() == 0);
        TestBackend.await(() -> row(list, 0).findViewById(R.id.invite_button) != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * J35 rule: a deletion confirmed just before the system destroys the screen is done all the
     * same, and its late answer is dropped.
     */
    @Test
    public void deleteAnsweredAfterTheScreenIsGone() throws InterruptedException {
        RecyclerView list = openReviews("Барбершоп «Борода»", 1);
        TestBackend.await(() -> row(list, 0).findViewById(R.id.delete_review) != null);
        MainScreen.tap(list, 0, R.id.delete_review);
        MainScreen.confirm(activity.findFragment("ReviewsFragment"));
        controller.pause().stop().destroy();
        TestBackend.await(() -> reviews(2).getArray("myReviews").size() == 0);
        Thread.sleep(500);
        MainScreen.pass(0);
    }
}
