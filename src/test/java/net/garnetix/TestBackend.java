package net.garnetix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import com.facebook.internal.FacebookInitProvider;

import net.garnetix.data.Api;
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
}
