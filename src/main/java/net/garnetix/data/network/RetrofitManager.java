/*
 * Keeps one RetrofitManager and one OkHttpClient in static fields. The constructor copies Api.auth
 * and Api.garnetix once, so a later origin change reaches neither service. Both Retrofit instances
 * are built on the shared client.
 */
package net.garnetix.data.network;

import java.util.concurrent.TimeUnit;

import net.garnetix.data.Api;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one OkHttpClient of the app, shared by Retrofit and OkHttpQuery so that both send the
 * same cookies, and the Retrofit services built on it. Everything is built on first use, so
 * Api.updateDefault must run before.
 */
public class RetrofitManager {

    /**
     * Applied separately to connecting, reading and writing, so one slow call can take longer than
     * 30 seconds in total.
     */
    private static final int TIMEOUT_SECONDS = 30;

    private static RetrofitManager INSTANCE;
    private static OkHttpClient okHttpClient;

    private final AuthService authService;
    private final BeautyService beautyService;

    /**
     * Builds the manager, and with it both services, on the first call and returns the same one
     * afterwards.
     */
    public static RetrofitManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new RetrofitManager();
        return INSTANCE;
    }

    /**
     * Synchronized, so callers arriving together still get one client and one cookie jar.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // CookieStorage.INSTANCE is how Java reaches the Kotlin object.
            okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(CookieStorage.INSTANCE)
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    private RetrofitManager() {
        // Relative paths such as "check/number" resolve against Api.auth. Retrofit accepts the
        // base only because Api ends every base with "/".
        authService = create(Api.INSTANCE.getAuth()).create(AuthService.class);
        beautyService = create(Api.INSTANCE.getGarnetix()).create(BeautyService.class);
    }

    /**
     * A new Retrofit for each base, all on the same client. The Gson converter reads the models,
     * and the RxJava2 adapter lets services return Single, Observable or Completable.
     */
    private static Retrofit create(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public AuthService getAuthService() {
        return authService;
    }

    public BeautyService getBeautyService() {
        return beautyService;
    }
}
