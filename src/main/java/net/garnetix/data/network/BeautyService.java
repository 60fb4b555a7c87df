/*
 * Declares the Retrofit HTTP endpoints for account data, app state and gift certificates. Retrofit
 * resolves each relative path against the base URL of the Retrofit instance that creates the
 * interface, except getCompanyInfoApiCall, which takes its URL from the caller. Calls that need
 * the user send the raw token in the Authorization header. The certificate calls send no header.
 */
package net.garnetix.data.network;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import net.garnetix.data.model.CertificateResultPaymentResponse;
import net.garnetix.data.model.CompanyInfoResponse;
import net.garnetix.data.model.GetCertificatePaymentResponse;
import net.garnetix.data.model.GetCertificateTemplateResponse;
import net.garnetix.data.model.GetCertificatesTemplatesResponse;
import net.garnetix.data.model.OperationResponse;
import net.garnetix.data.model.UserBalanceResponse;
import net.garnetix.data.model.UserBonusesResponse;
import net.garnetix.data.model.UserDiscountResponse;
import net.garnetix.data.model.UserInfoResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface BeautyService {

    /**
     * A Completable ignores any response body and reports only success or failure. The same holds
     * for the foreground call below.
     */
    @GET("app/background/")
    Completable doAppInBackgroundApiCall(
            @Header("Authorization") String token
    );

    @GET("app/active/")
    Completable doAppInForegroundApiCall(
            @Header("Authorization") String token
    );

    @GET("user/bonuses/")
    Single<UserBonusesResponse> getUserBonusesApiCall(
            @Header("Authorization") String token
    );

    @GET("user/bonus_operations/")
    Single<OperationResponse> getBonusOperationsApiCall(
            @Header("Authorization") String token,
            @QueryMap Map<String, String> map

    );

    @GET("user/balance/")
    Single<UserBalanceResponse> getUserBalanceApiCall(
            @Header("Authorization") String token
    );

    @GET("user/balance_operations/")
    Single<OperationResponse> getBalanceOperationsApiCall(
            @Header("Authorization") String token,
            @QueryMap Map<String, String> map
    );

    @GET("user/discount/")
    Single<UserDiscountResponse> getUserDiscountsApiCall(
            @Header("Authorization") String token
    );

    @FormUrlEncoded
    @POST
    Single<CompanyInfoResponse> getCompanyInfoApiCall(
            @Header("Authorization") String token,
            @Url String url,
            @Field("company_id") String company_id
    );

    @GET("user/info/")
    Single<UserInfoResponse> getUserInfoApiCall(
            @Header("Authorization") String user_token
    );

    /**
     * company is sent as a decimal query value, for example company=12.
     */
    @GET("certificate/templates/")
    Single<GetCertificatesTemplatesResponse> getCertificateTemplates(
            @Query("company") int company
    );

    @GET("certificate/template/")
    Single<GetCertificateTemplateResponse> getCertificateTemplate(
            @Query("company") int company,
            @Query("template_id") int template_id
    );

    /**
     * With encoded=true, Retrofit puts keys and values into the URL as given, without
     * percent-encoding them again.
     */
    @GET("certificate/prepare/")
    Single<GetCertificatePaymentResponse> getUrlPayment(
            @QueryMap(encoded=true) Map<String, String> params
    );

    /**
     * The certificate id goes out as the query parameter certificate.
     */
    @GET("certificate/check/")
    Observable<CertificateResultPaymentResponse> getResultPaymentCertificate(
            @Query("certificate") String id
    );
}
