package net.garnetix;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.facebook.internal.FacebookInitProvider;

import net.garnetix.data.Api;
import net.garnetix.data.network.RetrofitManager;
import net.garnetix.server.GarnetixServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared test support: one backend replacement for the whole run, the remote-config setting that
 * points the app at it, a fresh store for each test, and a bounded wait for background work.
 */
public final class TestBackend {
    private static final long WAIT_MILLIS = 10_000;
    private static GarnetixServer server;

    private TestBackend() {
    }

    /**
     * Starts the server on first use. Api is pointed at it as well, for tests that do not begin
     * at StartActivity, where remote config would do it.
     */
    public static synchronized GarnetixServer server() {
        if (server == null) {
            server = new GarnetixServer();
            try {
                String url = server.start();
                System.setProperty("remote_config.api_base", url);
                Api.INSTANCE.updateDefault(url);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /**
     * Call before each test: the store goes back to the seed. The content provider that the
     * manifest declares is created, as Android does when the process starts and Robolectric does
     * not: Facebook's initialises its SDK, whose login button the welcome screen holds.
     */
    public static void reset() {
        server().reset();
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /**
     * Idles the main looper until the condition holds, while AsyncTask and Rx threads finish;
     * fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("background work did not finish within " + WAIT_MILLIS / 1000 + " s");
    }

    /**
     * Idles the main looper until the app has handled every answer it asked for: no call of its
     * HTTP client runs and no AsyncTask is left, twice in a row (an answer is read after its call
     * ends). Call after each test, so that no request of one test is answered in the next, after
     * reset has dropped its sessions.
     */
    public static void awaitAnswers() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean[] idle = {false};
        await(() -> {
            boolean now = RetrofitManager.getOkHttpClient().dispatcher().runningCallsCount() == 0
                    && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            boolean settled = idle[0] && now;
            idle[0] = now;
            return settled;
        });
        ShadowLooper.idleMainLooper();
    }
}
