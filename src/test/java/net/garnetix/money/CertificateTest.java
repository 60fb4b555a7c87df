/*
 * Buys a gift certificate from a company's dashboard on the main screen, with the test backend's
 * billing deciding each payment. templates opens the certificate templates through the discounts
 * drawer item and the company page; the tests then pick a price, fill the recipient with
 * toPayment, and pay, which loads the billing page, submits a card over HTTP and hands the final
 * address to the payment web view. screen waits for a fragment by name to have a view, so each
 * step also checks that the screen was reached. The app reads the payment result about 3 s after
 * the page reports it, which is why pass(3000) follows each payment.
 */
package net.garnetix.money;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.adapter.DashboardAdapter;
import net.garnetix.chat.MainScreen;
import net.garnetix.dmstudio.MainActivity;
import net.garnetix.view.company.CertificatesWidget;
import net.garnetix.view.company.DashboardWidget;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static net.garnetix.chat.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    @Before
    public void setUp() {
        MainScreen.setUp();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * J31: the company's certificates → all its templates → a template with fixed prices, the
     * second picked → a recipient whose address holds a "+" → the confirmation → the payment page,
     * paid (the billing here takes the payment) → the success screen names the recipient.
     */
    @Test
    public void buyCertificate() {
        // The confirmation's final price for the 5000 ₽ picked below is 4500, and billing takes
        // only that amount, so any other charge would fail.
        TestBackend.server().setBilling((order, amount) -> amount == 4500);
        MainActivity activity = templates();
        MainScreen.click(MainScreen.list(activity, R.id.rv_templates, 4), 0);
        // Second fixed price of the template; the price line below must read 5000 ₽.
        MainScreen.click(MainScreen.list(activity, R.id.rv_denomination_list, 2), 1);
        assertEquals("5000 ₽", text(screen(activity, "CertificateTemplateFragment"), R.id.tv_price));
        screen(activity, "CertificateTemplateFragment").findViewById(R.id.btn_continue).performClick();

        View recipient = screen(activity, "ChooseRecipientFragment");
        // The recipient field starts with the signed-in user's email.
        assertEquals("katya@example.com", text(recipient, R.id.et_recipient_email));
        // The "+" in the address must survive all the way to the success screen.
        toPayment(activity, "friend+gift@example.com");
        assertEquals("4500", text(screen(activity, "PaymentCertificateFragment"), R.id.tv_price_final));
        String result = pay(activity, "4500 ₽");
        // Lets the app's delay before reading the payment result pass.
        MainScreen.pass(3000);
        assertTrue(result, result.endsWith("/success"));

        View success = screen(activity, "CertificateSuccessPayment");
        assertTrue(text(success, R.id.tv_payment_email).endsWith(" на friend+gift@example.com"));
        // Order id from the success address: ".../pay/abc/success" gives "abc".
        String order = result.replaceAll(".*/pay/([^/]+)/success", "$1");
        // The backend, not only the screens, must report the order as paid.
        assertTrue(MainScreen.call("garnetix/certificate/check", null, "certificate", order)
                .getJSONObject("data").getBoolean("paid"));
    }

    /**
     * A free amount out of the template's range and a malformed recipient address are refused; a
     * payment the billing declines brings the confirmation back with its warning.
     */
    @Test
    public void refusedInputAndDeclinedPayment() {
        MainActivity activity = templates();
        MainScreen.click(MainScreen.list(activity, R.id.rv_templates, 4), 1);
        View template = screen(activity, "CertificateTemplateFragment");
        // Only the second template offers a free amount; its input is awaited before typing.
        TestBackend.await(() -> template.findViewById(R.id.cv_input_denomination).getVisibility() == View.VISIBLE);
        ((EditText) template.findViewById(R.id.tv_input_price)).setText("500");
        // 500 is below the template's range, so the warning text shows while typing and continue
        // is refused.
        assertEquals(Garnetix.getStr(R.string.text_certificate_template_warning_input), text(template, R.id.tv_price_discount));
        template.findViewById(R.id.btn_continue).performClick();
        assertEquals(Garnetix.getStr(R.string.title_denomination_attention), ShadowToast.getTextOfLatestToast());
        ((EditText) template.findViewById(R.id.tv_input_price)).setText("3000");
        // 3000 is in range and moves on to the recipient.
        template.findViewById(R.id.btn_continue).performClick();

        View recipient = screen(activity, "ChooseRecipientFragment");
        ((EditText) recipient.findViewById(R.id.et_recipient_email)).setText("friend@example");
        // "friend@example" has no dot in its domain and is refused with a toast.
        recipient.findViewById(R.id.btn_continue).performClick();
        assertEquals(Garnetix.getStr(R.string.error_incorrect_email_input), ShadowToast.getTextOfLatestToast());
        toPayment(activity, "friend@example.com");
        // No billing rule is set in this test, and the payment lands on /failure.
        assertTrue(pay(activity, "3000 ₽").endsWith("/failure"));
        MainScreen.pass(3000);

        // Back from the payment page returns to the confirmation, which must now show its warning.
        activity.onBackPressed();
        TestBackend.await(() -> activity.findFragment("CertificatePayFragment") == null);
        assertEquals(View.VISIBLE, screen(activity, "PaymentCertificateFragment").findViewById(R.id.cv_warning).getVisibility());
    }

    /**
     * A free amount typed in range and then cleared is refused. A payment that succeeds while the
     * app is away (paused within the 3 s the app waits) shows its success once the app is back.
     */
    @Test
    public void clearedAmountAndPaidWhileAway() {
        TestBackend.server().setBilling((order, amount) -> true);
        MainActivity activity = templates();
        MainScreen.click(MainScreen.list(activity, R.id.rv_templates, 4), 1);
        View template = screen(activity, "CertificateTemplateFragment");
        TestBackend.await(() -> template.findViewById(R.id.cv_input_denomination).getVisibility() == View.VISIBLE);
        ((EditText) template.findViewById(R.id.tv_input_price)).setText("3000");
        ((EditText) template.findViewById(R.id.tv_input_price)).setText("");
        // A cleared amount is refused just like an out-of-range one.
        template.findViewById(R.id.btn_continue).performClick();
        assertEquals(Garnetix.getStr(R.string.title_denomination_attention), ShadowToast.getTextOfLatestToast());
        ((EditText) template.findViewById(R.id.tv_input_price)).setText("3000");
        template.findViewById(R.id.btn_continue).performClick();

        toPayment(activity, "friend@example.com");
        pay(activity, "3000 ₽");
        Fragment page = activity.findFragment("CertificatePayFragment");
        // Capping the payment page at STARTED keeps it paused for the whole 3 s wait, as if the
        // app were away.
        page.getParentFragmentManager().beginTransaction().setMaxLifecycle(page, Lifecycle.State.STARTED).commitNow();
        MainScreen.pass(3000);
        // Resumed again, the page gets another 3 s, after which the success screen must show.
        page.getParentFragmentManager().beginTransaction().setMaxLifecycle(page, Lifecycle.State.RESUMED).commitNow();
        MainScreen.pass(3000);
        // The screen call itself is the check: it waits for the success fragment to have a view.
        screen(activity, "CertificateSuccessPayment");
    }

    /**
     * DM Studio's page, reached from the user's discounts, and the "more" of its certificates.
     */
    private static MainActivity templates() {
        MainActivity activity = MainScreen.start();
        MainScreen.openDrawerItem(activity, DrawerActivity.DISCOUNTS);
        MainScreen.click(MainScreen.list(activity, R.id.rv_discounts, 2), 0);
        MoneyTest.companyPage(activity, "DM Studio");
        RecyclerView widgets = activity.findViewById(R.id.company_widgets);
        // Widgets arrive from the backend; -1 means the certificates widget isn't in the adapter
        // yet.
        TestBackend.await(() -> certificates(widgets) >= 0);
        int position = certificates(widgets);
        // A view holder exists only once its row is laid out, so the list scrolls there and waits.
        widgets.scrollToPosition(position);
        TestBackend.await(() -> widgets.findViewHolderForAdapterPosition(position) != null);
        View more = widgets.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.more_button);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        return activity;
    }

    /**
     * Index of the first CertificatesWidget in the adapter, or -1 if there is none.
     */
    private static int certificates(RecyclerView widgets) {
        List<DashboardWidget> items = ((DashboardAdapter) widgets.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) if (items.get(i) instanceof CertificatesWidget) return i;
        return -1;
    }

    private static void toPayment(MainActivity activity, String email) {
        View recipient = screen(activity, "ChooseRecipientFragment");
        ((EditText) recipient.findViewById(R.id.et_recipient_email)).setText(email);
        recipient.findViewById(R.id.btn_continue).performClick();
        screen(activity, "PaymentCertificateFragment");
    }

    /**
     * Pay on the confirmation, then what the user does on the payment page: it names the amount;
     * the card form is sent; the page the billing leads to is the one the web view reports (the
     * app takes the result 3 s later). Answers that page's address.
     */
    private static String pay(MainActivity activity, String amount) {
        screen(activity, "PaymentCertificateFragment").findViewById(R.id.btn_pay).performClick();
        // The payment screen's fragment view is itself the WebView, so it is cast directly.
        WebView page = (WebView) screen(activity, "CertificatePayFragment");
        // The address the app loaded is the billing page for this order.
        String url = shadowOf(page).getLastLoadedUrl();
        OkHttpClient client = new OkHttpClient();
        // Both calls run in the try header, GET first: the shown page must name the amount, and
        // the POST sends the card.
        try (Response shown = client.newCall(new Request.Builder().url(url).build()).execute();
             Response sent = client.newCall(new Request.Builder().url(url)
                     .post(new FormBody.Builder().add("card", "4111111111111111").build()).build()).execute()) {
            assertTrue(shown.body().string().contains(amount));
            // OkHttp follows redirects, so the POST's final request address is the page billing
            // led to, /success or /failure.
            String result = sent.request().url().toString();
            // Handed to the web view client as the page navigating there, which is what the app
            // reacts to.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, result);
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The view of the screen (fragment) of that name, once it shows.
     */
    private static View screen(MainActivity activity, String name) {
        // Needs both the fragment and its view, since a fragment can be added before its view
        // exists.
        TestBackend.await(() -> activity.findFragment(name) != null && activity.findFragment(name).getView() != null);
        return activity.findFragment(name).getView();
    }
}
