package net.garnetix.data;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.chat.MainScreen;
import net.garnetix.data.model.MobileCode;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.preferences.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import retrofit2.HttpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The Retrofit side: the phone-code cache the phone fields read, and a presenter's handling of an
 * HTTP error body.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * The codes fetched at the start are stored and read back whole; a failed refresh keeps them.
     */
    @Test
    public void mobileCodesCache() {
        TestBackend.reset();
        RepositoryImpl repository = RepositoryImpl.getInstance();
        repository.seedPreferencesCodes(Garnetix.string(), Api.INSTANCE.getGarnetix() + "country/list/").blockingLast();
        List<String> codes = new ArrayList<>();
        for (MobileCode code : repository.getMobileCodes())
            codes.add(code.getTag() + " " + code.getName() + " " + code.getCode() + " " + code.getMask() + " " + code.getLimit());
        assertEquals(List.of("RU Россия +7 (###) ###-##-## 10", "BY Беларусь +375 (##) ###-##-## 9"), codes);

        try {
            repository.seedPreferencesCodes(Garnetix.string(), Api.INSTANCE.getGarnetix() + "country/lists/").blockingLast();
            fail("a missing page must fail");
        } catch (HttpException e) {
            assertEquals(404, e.code());
        }
        assertEquals(2, repository.getMobileCodes().size());
    }

    /**
     * A Retrofit call whose session has ended elsewhere gets 401 with an error body: the screen
     * shows the server's message and its empty view.
     */
    @Test
    public void errorBodyOfARetrofitCall() {
        MainScreen.setUp();
        MainActivity activity = MainScreen.start();
        MainScreen.call("login/auth/user/logout", Preferences.getInstance().getToken());
        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNTS);
        TestBackend.await(() -> "Сессия истекла, войдите снова".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_discounts)).getAdapter().getItemCount());
    }
}
