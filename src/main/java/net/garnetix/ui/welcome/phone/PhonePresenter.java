/*
 * Runs the phone step: it fetches the list of mobile codes when the repository holds none, and
 * checks an entered number with the server. Each request shows loading first, runs on the io
 * scheduler, delivers on the ui scheduler and is added to the composite disposable. Both result
 * callbacks return early when the view is detached. A check either opens the captcha screen or the
 * confirmation screen, and on an HTTP error the body is parsed as ApiError to pick a message and
 * possibly still open confirmation.
 */
package net.garnetix.ui.welcome.phone;

import android.text.TextUtils;

import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.data.Api;
import net.garnetix.data.model.ApiError;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonUnmarshaller;

import retrofit2.HttpException;

public class PhonePresenter<V extends PhoneMvpView> extends BasePresenter<V> implements PhoneMvpPresenter<V> {

    /**
     * Language code taken once at construction, for example "en"; a later change of the default
     * locale does not reach the request URL until a new presenter is made.
     */
    private String locale;

    public PhonePresenter() {
        locale = Locale.getDefault().getLanguage();
    }

    @Override
    public void init() {
        // Skips the request when the repository already holds codes, so a cached list is never
        // refetched from here.
        if (getRepository().getMobileCodes().isEmpty()) {
            getMobileCodes();
        }
    }

    private void getMobileCodes() {
        // Called without an attachment check, so init must run while the view is attached.
        getMvpView().showLoading();
        getCompositeDisposable()
                .add(
                        getRepository().seedPreferencesCodes(
                                Garnetix.string(),
                                Api.INSTANCE.getGarnetix() + "country/list/?lang=" + locale
                        )
                                .subscribeOn(getSchedulerProvider().io())
                                .observeOn(getSchedulerProvider().ui())
                                .subscribe(
                                        response -> {
                                            // The response can arrive after the fragment is
                                            // destroyed; returning here keeps a detached view from
                                            // being touched.
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            getMvpView().hideLoading();
                                            getMvpView().updateView(response.getData().getMobileCodes());
                                        },

                                        throwable -> {
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            getMvpView().hideLoading();
                                            // Errors of the code list load go to BasePresenter's
                                            // handleError rather than the parsing used in
                                            // onContinueClick.
                                            handleError(throwable);
                                        }
                                )
                );
    }

    @Override
    public void onContinueClick(String phoneNumber) {
        // Like the load above, this touches the view unchecked, so it must be called while
        // attached; the fragment calls it only from its click listener.
        getMvpView().showLoading();
        getCompositeDisposable()
                .add(
                        getRepository().doCheckPhoneNumberApiCall(
                                Garnetix.string(),
                                phoneNumber,
                                "social-link"
                        ).subscribeOn(getSchedulerProvider().io())
                                .observeOn(getSchedulerProvider().ui())
                                .subscribe(
                                        response -> {
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            getMvpView().hideLoading();
                                            // TextUtils.isEmpty is true for null and for "", so a
                                            // missing or blank captcha leads straight to the
                                            // confirmation screen.
                                            if (!TextUtils.isEmpty(response.getData().getCaptcha())) {
                                                // The callback value is passed along as received and
                                                // may be null.
                                                getMvpView().openCaptchaFragment(response.getData().getCaptcha(), response.getData().getCallback());
                                            } else {
                                                getMvpView().openConfirmationFragment(phoneNumber);
                                            }
                                        },
                                        throwable -> {
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            getMvpView().hideLoading();

                                            // Only HTTP errors carry a parsable body; other
                                            // throwables skip to the offline check below.
                                            if (throwable instanceof HttpException) {
                                                HttpException httpError = (HttpException) throwable;
                                                try {
                                                    // Any failure while reading or parsing the error
                                                    // body lands in the catch below and shows no
                                                    // message.
                                                    ApiError apiError = GsonUnmarshaller.unmarshal(ApiError.class, httpError.response().errorBody().string());
                                                    if (apiError != null && apiError.getError() != null) {
                                                        String message = apiError.getError().getMessage();
                                                        String code = apiError.getError().getCode();

                                                        // Message and code are handled independently: a body
                                                        // with message text and code "SMS_LIMIT" shows the
                                                        // text and also opens the confirmation screen.
                                                        if (apiError.getError().getMessage() != null) {
                                                            getMvpView().showMessage(message);
                                                        }

                                                        if (apiError.getError().getCode() != null) {
                                                            // Only these two codes navigate; any other code
                                                            // leaves the user on this screen.
                                                            if (code.equals("SMS_LIMIT") ||
                                                                    code.equals("SMS_TIME_BLOCK")) {
                                                                getMvpView().openConfirmationFragment(phoneNumber);
                                                            }
                                                        }
                                                    } else {
                                                        // An unparsable body giving no ApiError, or an
                                                        // ApiError without an error object, gets the generic
                                                        // error string.
                                                        getMvpView().showMessage(R.string.error_something);
                                                    }

                                                } catch (Exception ignored) {

                                                }
                                            }


                                            // Runs for every throwable, after the HTTP branch, so
                                            // an error can show both a server message and the
                                            // offline message if isOffline returns true.
                                            if (isOffline(throwable)) {
                                                getMvpView().showMessage(R.string.error_0);
                                            }
                                        }
                                )
                );
    }

}
