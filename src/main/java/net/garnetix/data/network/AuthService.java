package net.garnetix.data.network;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.Map;

import net.garnetix.data.model.CheckNumberResponse;
import net.garnetix.data.model.EmptyResponse;
import net.garnetix.data.model.LoginTypesResponse;
import net.garnetix.data.model.MobileCodeResponse;
import net.garnetix.data.model.UserResponse;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit interface of the sign-in server. Relative paths are resolved against Api.auth; the
 * calls given a full url go where the url says. The Authorization header carries the app key.
 */
public interface AuthService {

    /**
     * type is "vk", "google" or "facebook"; token is the access token the social network gave.
     */
    @FormUrlEncoded
    @POST("user/social/")
    Single<UserResponse> addSocialTokenApiCall(
            @Header("Authorization") String authorization,
            @Field("type") String type,
            @Field("token") String token
    );

    @FormUrlEncoded
    @POST("check/number")
    Single<CheckNumberResponse> doCheckPhoneNumberApiCall(
            @Header("Authorization") String authorization,
            @Field("number") String number,
            @Field("type") String type
    );

    /**
     * The url is the captcha callback with the typed text appended.
     */
    @GET
    Single<EmptyResponse> doSendCaptchaCodeApiCall(
            @Header("Authorization") String authorization,
            @Url String url
    );

    /**
     * key is the SMS code the user typed; code is the one the social sign-in answered with.
     */
    @FormUrlEncoded
    @POST("check/key/")
    Single<UserResponse> doUserActivationApiCall(
            @Header("Authorization") String authorization,
            @Field("number") String number,
            @Field("key") String key,
            @Field("code") String code
    );

    @GET
    Observable<MobileCodeResponse> getMobileCodeApiCall(
            @Header("Authorization") String authorization,
            @Url String url
    );

    @FormUrlEncoded
    @POST
    Completable doSendDeviceTokenApiCall(
            @Url String url,
            @FieldMap Map<String, String> params
    );

    @GET
    Single<LoginTypesResponse> getLoginTypes(
            @Url String url,
            @Query("country") String country,
            @Query("os") String os,
            @Query("app") String app
    );
}
