/*
 * Runs the sign-in screen's requests and routing: it loads the login types that shape the screen
 * and exchanges a social token for a user. It also turns a raw user response into the same
 * outcome. A user id above zero is marshalled to JSON and passed to the view to authenticate;
 * otherwise the server's code opens the phone screen. Requests run on the io scheduler and deliver
 * on the ui scheduler, with each subscription added to the composite disposable.
 */
package net.garnetix.ui.welcome;

import com.google.gson.Gson;

import net.garnetix.Garnetix;
import net.garnetix.data.model.UserResponse;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonMarshaller;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePresenter<V extends WelcomeMvpView> extends BasePresenter<V>
        implements WelcomeMvpPresenter<V> {

    @Override
    public void getLoginTypes(String countryCode, String os, String appId) {
        // Content stays hidden until the types arrive; on error it is shown anyway without any
        // added buttons.
        getMvpView().hideContent();
        getCompositeDisposable().add(getRepository().getLoginTypes(Queries.authTypes(), countryCode, os, appId)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    // Only a phone flag of exactly 1 shows the phone button. This runs before
                    // setSocialTypes, which checks that button to decide on the divider.
                    if (response.getData().getPhone() == 1)
                        getMvpView().showBtnPhone();
                    getMvpView().setSocialTypes(response.getData().getSocialTypes());
                    getMvpView().showContent();
                }, throwable -> {
                    getMvpView().showContent();
                    handleError(throwable);
                }));
    }

    @Override
    public void sendSocialTokenToServer(String token, String type) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository().addSocialTokenApiCall(Garnetix.string(), type, token)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    // Responses that arrive after the view detaches are dropped.
                    if (!isViewAttached()) {
                        return;
                    }
                    // For example, id 42 logs in directly, while id 0 with a code sends that code
                    // to the phone screen.
                    if (response.getData().getId() > 0) {
                        login(response);
                    } else {
                        getMvpView().openPhoneFragment(response.getData().getCode());
                        getMvpView().hideLoading();
                    }
                }, throwable -> {
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    handleError(throwable);
                }));
    }

    @Override
    public void sendConfirmationCodeToServer(String code) {
        // Makes no request: the code goes straight to the phone screen.
        getMvpView().openPhoneFragment(code);
    }

    @Override
    public void handleUserResponseData(String response) {
        // Malformed JSON or a missing data object throws JSONException, which is caught below with
        // no view call.
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONObject dataObj = jsonObj.getJSONObject("data");
            // Wraps a non-null email value into an object with value and confirmed fields
            if (!dataObj.isNull("email")) {
                dataObj.put("email", new JSONObject().put("value", dataObj.get("email")).put("confirmed", 1));
            }
            UserResponse.Data data = new Gson().fromJson(dataObj.toString(), UserResponse.Data.class);
            UserResponse userResponse = new UserResponse();
            userResponse.setData(data);
            if (userResponse.getData().getId() > 0)
                login(userResponse);
            else {
                getMvpView().openPhoneFragment(userResponse.getData().getCode());
                getMvpView().hideLoading();
            }
        } catch (JSONException ignored) {
        }
    }

    private void login(final UserResponse response) {
        final String jsonUser = GsonMarshaller.marshal(response);
        getMvpView().openGarnetixActivity(new JSON(jsonUser));
    }

    @Override
    public void onVkClick() {
        getMvpView().openVkAuthDialog();
    }

    @Override
    public void onPhoneClick() {
        // The phone button opens the older authorization screen, not the phone fragment.
        getMvpView().openOldAuthorization();
    }

    @Override
    public void onGoogleClick() {
        getMvpView().openGoogleAuthDialog();
    }

    @Override
    public void onFacebookClick() {
        getMvpView().openFacebookAuthDialog();
    }

    @Override
    public void onTermsOfUseClick() {
        getMvpView().openTermsOfUse();
    }
}
