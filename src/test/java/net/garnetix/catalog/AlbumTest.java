/*
 * Robolectric test of the photo album opened from a company page's gallery widget. It opens the
 * catalog, a company page and the second gallery photo, checks that the toolbar subtitle follows
 * the pager, and checks that the subtitle and photo come back after the activity is paused and
 * resumed. shows() reaches the current page's fragment through the pager's IconsAdapter and
 * reports whether its image holds a loaded bitmap.
 */
package net.garnetix.catalog;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.adapter.IconsAdapter;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J19: a gallery photo of the company page opens the album at that photo, "n of N" in the
     * subtitle; after the app has been in the background the album still names the page shown
     * and shows its photo again.
     */
    @Test
    public void album() {
        ActivityController<MainActivity> controller = CatalogScreen.start(4);
        MainActivity activity = controller.get();
        CatalogScreen.openCompany(activity, 0);
        // Clicks the second photo, index 1, so the pager must open at item 1 and the subtitle read
        // "2 … 2".
        MainScreen.click(CompanyTest.widget(activity, "InteriorWidget").findViewById(R.id.interior), 1);
        // The pager doesn't exist until the album opens, hence the null check before
        // getCurrentItem().
        TestBackend.await(() -> activity.findViewById(R.id.garnetix_ad_pager) != null
                && ((ViewPager) activity.findViewById(R.id.garnetix_ad_pager)).getCurrentItem() == 1);
        ViewPager pager = activity.findViewById(R.id.garnetix_ad_pager);
        assertEquals("2 " + Garnetix.getStr(R.string.from_iz) + " 2", activity.getToolbar().getSubtitle().toString());
        pager.setCurrentItem(0);
        assertEquals("1 " + Garnetix.getStr(R.string.from_iz) + " 2", activity.getToolbar().getSubtitle().toString());
        // Waits for the photo to load before pausing, so the false check after pause shows that
        // pausing cleared it.
        TestBackend.await(() -> shows(pager));

        controller.pause();
        assertFalse(shows(pager));
        controller.resume();
        // Resuming keeps the page the user had moved to (item 0), not the photo the album opened
        // at.
        assertEquals("1 " + Garnetix.getStr(R.string.from_iz) + " 2", activity.getToolbar().getSubtitle().toString());
        TestBackend.await(() -> shows(pager));
    }

    /**
     * Whether the page shown shows its photo.
     */
    private static boolean shows(ViewPager pager) {
        // requireView() throws if the page's fragment has no view yet, so only call this once the
        // pager shows that page.
        ImageView photo = ((IconsAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView().findViewById(R.id.photo);
        // A BitmapDrawable whose bitmap is null counts as not shown.
        return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null;
    }
}
