/*
 * Checks that the typed code is non-empty, then calls the activation API on the io scheduler and
 * observes the result on the ui scheduler. On success it serializes the response with
 * GsonMarshaller and passes it to the view as a JSON object. On failure it hides loading and calls
 * handleError.
 */
package net.garnetix.ui.welcome.confirmation;

import android.text.TextUtils;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonMarshaller;

public class ConfirmationPresenter<V extends ConfirmationMvpView> extends BasePresenter<V> implements ConfirmationMvpPresenter<V> {

    @Override
    public void onContinueClick(String phone, String enteredCode, String code) {
        // A null or empty code only shows the error_empty message: no loading indicator, no
        // request.
        if (TextUtils.isEmpty(enteredCode)) {
            getMvpView().onError(R.string.error_empty);
            return;
        }

        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository().doUserActivationApiCall(Garnetix.string(), phone, enteredCode, code)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(userResponse -> {
                    if (!isViewAttached()) {
                        return;
                    }
                    // The response is marshaled back into text so the view receives a JSON wrapper
                    // rather than the response type.
                    String json = GsonMarshaller.marshal(userResponse);
                    getMvpView().openGarnetixActivity(new JSON(json));
                }, throwable -> {
                    // Skips all view calls if the screen detached during the request.
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    handleError(throwable);
                }));
    }
}
