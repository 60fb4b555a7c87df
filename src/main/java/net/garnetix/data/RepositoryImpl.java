/*
 * Gives the rest of the app one object for all remote calls and for the stored list of mobile
 * codes. Most methods hand their arguments straight to AuthService, BeautyService or Preferences
 * and return the RxJava type unchanged, so no request starts until the caller subscribes. Two
 * methods do more: seedPreferencesCodes chains a network fetch into the preferences store, and
 * doSendDeviceToken subscribes by itself. The only instance comes from getInstance, and its
 * constructor takes the preferences and both service objects from their own shared instances.
 */
package net.garnetix.data;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import net.garnetix.data.model.CertificateResultPaymentResponse;
import net.garnetix.data.model.CheckNumberResponse;
import net.garnetix.data.model.CompanyInfoResponse;
import net.garnetix.data.model.EmptyResponse;
import net.garnetix.data.model.GetCertificatePaymentResponse;
import net.garnetix.data.model.GetCertificateTemplateResponse;
import net.garnetix.data.model.GetCertificatesTemplatesResponse;
import net.garnetix.data.model.LoginTypesResponse;
import net.garnetix.data.model.MobileCode;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.data.model.OperationResponse;
import net.garnetix.data.model.UserBalanceResponse;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.data.model.UserDiscountResponse;
import net.garnetix.data.model.UserInfoResponse;
import net.garnetix.data.model.UserResponse;
import net.garnetix.data.network.AuthService;
import net.garnetix.data.network.BeautyService;
import net.garnetix.data.network.RetrofitManager;
import net.garnetix.data.preferences.Preferences;
import net.garnetix.data.preferences.PreferencesImpl;

public final class RepositoryImpl implements Repository {

    /**
     * Shared instance, set on the first getInstance call and reused after that.
     */
    private static RepositoryImpl INSTANCE;

    private final Preferences mPreferences;

    private final AuthService mAuthService;
    private final BeautyService mBeautyService;

    /**
     * The first call runs the private constructor, so PreferencesImpl and RetrofitManager must be
     * ready to hand out their objects by then.
     */
    public static RepositoryImpl getInstance() {
        if (INSTANCE == null)
            INSTANCE = new RepositoryImpl();
        return INSTANCE;
    }

    /**
     * Private so that getInstance is the only way in. Both services come from the same
     * RetrofitManager instance, so they share whatever client setup it holds.
     */
    private RepositoryImpl() {
        mPreferences = PreferencesImpl.getInstance();
        mAuthService = RetrofitManager.getInstance().getAuthService();
        mBeautyService = RetrofitManager.getInstance().getBeautyService();
    }

    @Override
    public Single<UserResponse> addSocialTokenApiCall(String authorization, String type, String socialToken) {
        return mAuthService.addSocialTokenApiCall(authorization, type, socialToken);
    }

    @Override
    public Single<CheckNumberResponse> doCheckPhoneNumberApiCall(String authorization, String number, String type) {
        return mAuthService.doCheckPhoneNumberApiCall(authorization, number, type);
    }

    @Override
    public Single<EmptyResponse> doSendCaptchaCodeApiCall(String authorization, String url) {
        return mAuthService.doSendCaptchaCodeApiCall(authorization, url);
    }

    @Override
    public Single<UserResponse> doUserActivationApiCall(String authorization, String number, String key, String code) {
        return mAuthService.doUserActivationApiCall(authorization, number, key, code);
    }

    @Override
    public Observable<MobileCodeResponse> getMobileCodeApiCall(String authorization, String url) {
        // This call fetches codes from the server only; it writes nothing to storage.
        return mAuthService.getMobileCodeApiCall(authorization, url);
    }

    @Override
    public Observable<MobileCodeResponse> setMobileCodes(MobileCodeResponse response) {
        // Storing is done by the preferences object. seedPreferencesCodes places the Observable
        // returned here after the network fetch.
        return mPreferences.setMobileCodes(response);
    }

    @Override
    public List<MobileCode> getMobileCodes() {
        // A plain synchronous read from preferences that does no network work and returns whatever
        // was last stored.
        return mPreferences.getMobileCodes();
    }

    @Override
    public Observable<MobileCodeResponse> seedPreferencesCodes(String authorization, String url) {
        // concatMap sends each response from the fetch, in order, into setMobileCodes, and the
        // caller sees what the preferences Observable emits. If the fetch fails, setMobileCodes is
        // never called and the error reaches the subscriber.
        return getMobileCodeApiCall(authorization, url).concatMap(this::setMobileCodes);
    }

    @Override
    public Completable doAppInBackgroundApiCall(String token) {
        return mBeautyService.doAppInBackgroundApiCall(token);
    }

    @Override
    public Completable doAppInForegroundApiCall(String token) {
        return mBeautyService.doAppInForegroundApiCall(token);
    }

    @Override
    public Single<UserBonusesResponse> getUserBonusesApiCall(String token) {
        return mBeautyService.getUserBonusesApiCall(token);
    }

    @Override
    public Single<OperationResponse> getBonusOperationsApiCall(String token, Map<String, String> params) {
        // The map entries become query parameters of the bonus operations request, as declared in
        // BeautyService.
        return mBeautyService.getBonusOperationsApiCall(token, params);
    }

    @Override
    public Single<UserBalanceResponse> getUserBalanceApiCall(String token) {
        return mBeautyService.getUserBalanceApiCall(token);
    }

    @Override
    public Single<OperationResponse> getBalanceOperationsApiCall(String token, Map<String, String> params) {
        return mBeautyService.getBalanceOperationsApiCall(token, params);
    }

    @Override
    public Single<UserDiscountResponse> getUserDiscountsApiCall(String token) {
        return mBeautyService.getUserDiscountsApiCall(token);
    }

    @Override
    public Single<CompanyInfoResponse> getCompanyInfoApiCall(String token, String url, String company_id) {
        // The url argument is the full request address, because BeautyService takes it through
        // @Url and not a fixed path.
        return mBeautyService.getCompanyInfoApiCall(token, url, company_id);
    }

    @Override
    public Single<UserInfoResponse> getUserInfoApiCall(String user_token) {
        return mBeautyService.getUserInfoApiCall(user_token);
    }

    @Override
    public Completable doSendDeviceTokenApiCall(String url, Map<String, String> params) {
        // Unlike the BeautyService calls, this request takes its address from the caller. The
        // returned Completable only says whether the request succeeded or failed.
        return mAuthService.doSendDeviceTokenApiCall(url, params);
    }

    @Override
    public Single<LoginTypesResponse> getLoginTypes(String url, String country, String os, String app) {
        return mAuthService.getLoginTypes(url, country, os, app);
    }

    @Override
    public void doSendDeviceToken(String url, Map<String, String> params) {
        // Subscribes here on Schedulers.io, so the request runs off the calling thread and the
        // method returns at once. Both handlers are empty, so the caller gets no result and no
        // error.
        doSendDeviceTokenApiCall(url, params)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        () -> { },
                        (error) -> { });
    }

    @Override
    public Single<GetCertificatesTemplatesResponse> getCertificateTemplates(int company) {
        // No Authorization header is sent for any of the certificate calls.
        return mBeautyService.getCertificateTemplates(company);
    }

    @Override
    public Single<GetCertificateTemplateResponse> getCertificateTemplate(int company, int template_id) {
        return mBeautyService.getCertificateTemplate(company, template_id);
    }

    @Override
    public Single<GetCertificatePaymentResponse> getUrlPayment(Map<String, String> params) {
        // BeautyService sends these entries as already encoded, so the values must be
        // percent-encoded before they get here.
        return mBeautyService.getUrlPayment(params);
    }

    @Override
    public Observable<CertificateResultPaymentResponse> getResultPaymentCertificate(String id) {
        // Returns an Observable, not a Single like the other certificate calls.
        return mBeautyService.getResultPaymentCertificate(id);
    }


}
