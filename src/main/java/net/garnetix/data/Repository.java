/*
 * Data layer the screens call. It extends Preferences, so one object serves both the server calls
 * and the cached country list. Calls that return one answer use Single. The country list and the
 * payment result check use Observable. Calls whose body does not matter use Completable. Most
 * calls take the app key or the user's token as their first argument.
 */
package net.garnetix.data;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import net.garnetix.data.model.CertificateResultPaymentResponse;
import net.garnetix.data.model.CheckNumberResponse;
import net.garnetix.data.model.CompanyInfoResponse;
import net.garnetix.data.model.EmptyResponse;
import net.garnetix.data.model.GetCertificatePaymentResponse;
import net.garnetix.data.model.GetCertificateTemplateResponse;
import net.garnetix.data.model.GetCertificatesTemplatesResponse;
import net.garnetix.data.model.LoginTypesResponse;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.data.model.OperationResponse;
import net.garnetix.data.model.UserBalanceResponse;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.data.model.UserDiscountResponse;
import net.garnetix.data.model.UserInfoResponse;
import net.garnetix.data.model.UserResponse;
import net.garnetix.data.preferences.Preferences;

/**
 * Data access of the MVP screens: server calls through Retrofit and the local cache of the
 * country list.
 */
public interface Repository extends Preferences {

    /**
     * The returned user has id 0 when the social account has no phone yet. Its code is then passed
     * to doUserActivationApiCall.
     */
    Single<UserResponse> addSocialTokenApiCall(String authorization, String type, String socialToken);

    Single<CheckNumberResponse> doCheckPhoneNumberApiCall(String authorization, String number, String type);

    /**
     * Only success or failure matters here; EmptyResponse has no fields to read.
     */
    Single<EmptyResponse> doSendCaptchaCodeApiCall(String authorization, String url);

    /**
     * key is the SMS code the user typed. code is the one the social sign-in answered with; it is
     * present only on that path.
     */
    Single<UserResponse> doUserActivationApiCall(String authorization, String number, String key, String code);

    /**
     * Only fetches the list. seedPreferencesCodes also stores it, so getMobileCodes can read it
     * later without the network.
     */
    Observable<MobileCodeResponse> getMobileCodeApiCall(String authorization, String url);

    /**
     * Fetches the country list from url and stores it.
     */
    Observable<MobileCodeResponse> seedPreferencesCodes(String authorization, String url);

    /**
     * Completable: the app only learns whether the server accepted the call, with no body.
     */
    Completable doAppInBackgroundApiCall(String token);

    Completable doAppInForegroundApiCall(String token);

    Single<UserBonusesResponse> getUserBonusesApiCall(String token);

    Single<OperationResponse> getBonusOperationsApiCall(String token, Map<String, String> params);

    Single<UserBalanceResponse> getUserBalanceApiCall(String token);

    Single<OperationResponse> getBalanceOperationsApiCall(String token, Map<String, String> params);

    Single<UserDiscountResponse> getUserDiscountsApiCall(String token);

    Single<CompanyInfoResponse> getCompanyInfoApiCall(String token, String url, String companyId);

    Single<UserInfoResponse> getUserInfoApiCall(String userToken);

    /**
     * The caller subscribes and sees the outcome, unlike doSendDeviceToken below, which returns
     * nothing.
     */
    Completable doSendDeviceTokenApiCall(String url, Map<String, String> params);

    Single<LoginTypesResponse> getLoginTypes(String url, String country, String os, String app);

    /**
     * Sends the device token in the background without reporting the result.
     */
    void doSendDeviceToken(String url, Map<String, String> params);

    /**
     * Company ids are ints here, while the balance, bonus and discount models carry them as
     * strings.
     */
    Single<GetCertificatesTemplatesResponse> getCertificateTemplates(int company);

    Single<GetCertificateTemplateResponse> getCertificateTemplate(int company, int templateId);

    Single<GetCertificatePaymentResponse> getUrlPayment(Map<String, String> params);

    /**
     * CertificateResultPaymentResponse exposes no getters, so a subscriber learns only that the
     * check answered, or failed.
     */
    Observable<CertificateResultPaymentResponse> getResultPaymentCertificate(String id);
}
