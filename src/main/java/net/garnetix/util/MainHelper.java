/*
 * Each public method starts its own independent request, and this helper keeps no state beyond the
 * activity and the callback. Results go to the callback, except the update and rating prompts,
 * which open on the activity. Preferences record the last offered version and the rating
 * conditions. getUserInfo must renew the session before the bonus and balance amounts are asked
 * for. Most errors are dropped without a message; logout and the app-type check handle theirs.
 */
package net.garnetix.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.data.model.Balance;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.dialog.rate.AddReviewDialog;
import net.garnetix.dmstudio.BuildConfig;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.MainCallback;
import net.garnetix.model.Company;
import net.garnetix.preferences.Preferences;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen's requests: update check, badges, the user's bonus and balance amounts, the
 * app's mode, logout and the rate prompt. Answers go to the MainCallback.
 */
public class MainHelper {

    /**
     * The application id is appended to open this app's own store listing.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    private final GarnetixActivity activity;
    private final MainCallback callback;

    public MainHelper(GarnetixActivity activity, MainCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The answer's data.version is the newest version code. An update is offered once for each
     * newer version.
     */
    public void checkVersion() {
        new OkHttpQuery(Queries.getVersion(Garnetix.getVersionCode()), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) {
                // An answer without a data object changes nothing. A missing version reads as 0
                // through optInt.
                JSONObject data = answer.optJSONObject("data");
                if (data == null) return;
                int version = data.optInt("version");
                // The version is saved before the dialog opens, so pressing Later still counts as
                // offered. For example, with 40 stored and 42 from the server, the dialog shows
                // and 42 is saved; another 42 shows nothing. A finishing activity gets no dialog
                // and saves nothing, so the offer returns next time.
                if (version > Preferences.getInstance().getLastUpdateVersion() && !activity.isFinishing()) {
                    Preferences.getInstance().setLastUpdateVersion(version);
                    showUpdateDialog();
                }
            }

            @Override
            public void onError(String message, int code) {
            }
        }).execute();
    }

    private void showUpdateDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.hint_update_app)
                .setPositiveButton(R.string.update_app, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE + BuildConfig.APPLICATION_ID))))
                .setNegativeButton(R.string.later, null)
                .show();
    }

    public void queryBadges() {
        new OkHttpQuery(Queries.getBadges(), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // getJSONObject throws JSONException when data is missing; the listener declares
                // it, and no badges reach the callback.
                callback.onBadgesReceived(new JSON(answer.getJSONObject("data")));
            }

            @Override
            public void onError(String message, int code) {
            }
        }).execute();
    }

    /**
     * The session is renewed first: the Retrofit calls carry no token, and the server knows their
     * user by the session cookie that this answer sets.
     */
    public void getUserInfo() {
        new OkHttpQuery(Queries.reLogin(), null, new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) {
                // The amounts are asked for only after a successful renewal; on an error neither
                // request is sent.
                queryAmounts();
            }

            @Override
            public void onError(String message, int code) {
            }
        }, POST.reloginParams()).execute();
    }

    /**
     * The drawer shows one amount each for bonuses and balance: the sum over the user's cards in
     * the currency of the first card.
     */
    private void queryAmounts() {
        // The two requests run independently on the io scheduler, and each answer is handled on
        // the main thread, so either callback may arrive first. Errors from both are dropped.
        RepositoryImpl.getInstance().getUserBonusesApiCall(Garnetix.string())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    List<UserBonusesResponse.Bonuses> bonuses = response.getData().getBonuses();
                    // A missing or empty list sends no callback, so no amount, not even zero, is
                    // reported.
                    if (bonuses == null || bonuses.isEmpty()) return;
                    String iso = bonuses.get(0).getCurrency().getIso();
                    float amount = 0;
                    for (UserBonusesResponse.Bonuses bonus : bonuses) {
                        // Cards in other currencies are skipped, not converted. For example, cards
                        // of 100 EUR, 50 USD and 20 EUR give 120 EUR.
                        if (iso.equals(bonus.getCurrency().getIso())) amount += bonus.getBonus().getBalance();
                    }
                    callback.onBonusBadgesReceived(amount, iso);
                }, error -> {
                });
        RepositoryImpl.getInstance().getUserBalanceApiCall(Garnetix.string())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The balance answer also keeps its list under getBonuses, and it is summed
                    // the same way as the bonuses.
                    List<Balance> balances = response.getData().getBonuses();
                    if (balances == null || balances.isEmpty()) return;
                    String iso = balances.get(0).getCurrency().getIso();
                    float amount = 0;
                    for (Balance balance : balances) {
                        if (iso.equals(balance.getCurrency().getIso())) amount += balance.getBalance();
                    }
                    callback.onBalanceBadgesReceived(amount, iso);
                }, error -> {
                });
    }

    /**
     * The app serves a single company when the list of its companies holds one and no more.
     * Errors 5 and 6 deny access; on any other error the catalog shows its own.
     */
    public void checkAppType(final Bundle savedInstanceState) {
        new OkHttpQuery(Queries.checkAppType(), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSON data = new JSON(answer.getJSONObject("data"));
                JSONArray catalog = data.getArray("catalog");
                // Exactly one entry with more set to false means a single company. One entry with
                // more set to true, or a missing catalog, goes to onMultiCompany.
                if (catalog != null && catalog.size() == 1 && !data.getBoolean("more")) {
                    callback.onSingleCompany(savedInstanceState, new Company(catalog.getJSONObject(0), false));
                } else {
                    callback.onMultiCompany(savedInstanceState);
                }
            }

            @Override
            public void onError(String message, int code) {
                // Any error code other than these still ends in onMultiCompany, so a failed check
                // does not stop start-up.
                if (code == 5 || code == 6) {
                    callback.onAccessDenied();
                } else {
                    callback.onMultiCompany(savedInstanceState);
                }
            }
        }).execute();
    }

    public void logout() {
        FormBody.Builder params = new FormBody.Builder();
        // The token is sent only when one is stored; otherwise the form goes out empty.
        if (Preferences.getInstance().getToken() != null) {
            params.add("token", Preferences.getInstance().getToken());
        }
        // Only this request passes the activity and the logging_out text to OkHttpQuery. onLogout
        // runs only on success; a failure shows the server's message and clears nothing here.
        new OkHttpQuery(Queries.loggingOut(), activity, new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) {
                callback.onLogout();
            }

            @Override
            public void onError(String message, int code) {
                Garnetix.showToast(message);
            }
        }, params.build(), Garnetix.getStr(R.string.logging_out)).execute();
    }

    /**
     * Asks for a rating after enough launches and days, unless the user has already answered.
     */
    public void detectNeedShowRateDialog() {
        Preferences preferences = Preferences.getInstance();
        // All three must hold: isUserNoReview is false, the launch count has reached LAUNCH_COUNT,
        // and getDaysFromLastShow has reached DAYS_INSTALL.
        if (!preferences.isUserNoReview() && preferences.getLaunchTimes() >= Constants.LAUNCH_COUNT
                && preferences.getDaysFromLastShow() >= Constants.DAYS_INSTALL) {
            new AddReviewDialog().show(activity.getSupportFragmentManager(), "AddReviewDialog");
        }
    }
}
