/*
 * Exercises the request layer without screens: Api's base URLs built from one origin, OkHttpQuery
 * requests with their added parameters and the routing of replies and errors to a listener, and
 * FileLoader uploads with progress callbacks and scaling. send runs one query and polls until the
 * Reply listener holds an answer or an error, with errors formatted as the message, a space and
 * the code. signIn uses the app's own authorization query and stores the returned user, which the
 * token and upload server later come from. The backend's request log is read by index, so the
 * order of calls in requestsAndReplies matters.
 */
package net.garnetix.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.data.Api;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.ServerImage;
import net.garnetix.preferences.Preferences;

import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The request layer every screen uses: the Api bases, OkHttpQuery's requests and the routing of
 * its replies, and the photo upload of FileLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    @Before
    public void setUp() {
        TestBackend.reset();
    }

    @After
    public void tearDown() {
        TestBackend.awaitAnswers();
    }

    /**
     * Every base hangs off one origin; a bare host gets https; only login and auth hold "login".
     */
    @Test
    public void apiBases() {
        // Saves the current origin so it can be put back.
        String origin = Api.INSTANCE.getMain();
        try {
            // A bare host becomes an https origin, and every base is that origin plus a path
            // ending in a slash.
            Api.INSTANCE.updateDefault("garnetix.net");
            assertEquals(Arrays.asList("https://garnetix.net/", "https://garnetix.net/api/", "https://garnetix.net/garnetix/",
                    "https://garnetix.net/login/", "https://garnetix.net/login/auth/", "https://garnetix.net/chat/",
                    "https://garnetix.net/file/"), bases());
            Api.INSTANCE.updateDefault(origin);
            assertEquals(origin + "chat/", Api.INSTANCE.getChat());
        } finally {
            // Restores the origin even when an assertion fails, so later tests use it.
            Api.INSTANCE.updateDefault(origin);
        }
    }

    /**
     * Same order as the expected list in apiBases.
     */
    private static List<String> bases() {
        Api api = Api.INSTANCE;
        return Arrays.asList(api.getMain(), api.getLegacy(), api.getGarnetix(), api.getLogin(), api.getAuth(), api.getChat(), api.getFile());
    }

    /**
     * POST and GET with the language and token added; success and errors in the login style
     * (auth host) and the beauty style (the others); a token that has ended; offline.
     */
    @Test
    public void requestsAndReplies() throws Exception {
        // Read by index after each call, so index 0 is the sign-in and index 1 the first message
        // request.
        List<String> requests = TestBackend.server().requests();
        signIn();
        String token = Preferences.getInstance().getToken();
        assertEquals("POST /login/auth/user/login/?lang=ru", requests.get(0));

        Reply message = send(Queries.getSingleMessage(803), null);
        assertEquals("Конечно! Выберите удобное время в приложении.", message.answer.getJSONObject("data").getString("text"));
        // A GET carries its own parameter, then lang, then the stored token.
        assertEquals("GET /chat/message/get/?id=803&lang=ru&token=" + token, requests.get(1));

        assertEquals("Номер не зарегистрирован 22", send(Queries.userCheck(), POST.checkParams("79250000001")).error());
        assertEquals("Сообщение не найдено 1", send(Queries.getSingleMessage(999), null).error());
        // A reply from a path outside the API gives a generic error with code 0.
        assertEquals("unexpected api error 0", send(Api.INSTANCE.getMain() + "pages/terms_of_use", null).error());

        assertNull(send(Queries.loggingOut(), null).error());
        // After logging out, the same message request that succeeded before now fails.
        assertEquals("Сессия истекла, войдите снова 666", send(Queries.getSingleMessage(803), null).error());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Counts requests so far; offline, the query fails without reaching the backend, leaving
        // the count unchanged.
        int sent = requests.size();
        assertEquals(Garnetix.getStr(R.string.error_0) + " 560", send(Queries.getSingleMessage(803), null).error());
        assertEquals(sent, requests.size());
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    /**
     * Photos go one request each to the user's file server; a large one is scaled so its longer
     * side is 1024 px; the listener gets every uploaded image once all have answered.
     */
    @Test
    public void photoUpload() throws Exception {
        signIn();
        // 2048 x 1536: the longer side is scaled to 1024, giving 1024 x 768; 300 x 200 stays as it
        // is.
        String large = photo("large.png", 2048, 1536);
        String small = photo("small.jpg", 300, 200);
        List<String> progress = new ArrayList<>();
        List<ServerImage> uploaded = new ArrayList<>();
        FileLoader loader = new FileLoader(new ArrayList<>(Arrays.asList(large, small)), uploaded::addAll);
        loader.setLoadingWrapper(new FileLoader.LoadingCallback() {
            public void onCreate(int count) { progress.add("create " + count); }
            public void onProgress(int loaded, int total) { progress.add(loaded + "/" + total); }
            public void onDestroy() { progress.add("destroy"); }
        });
        loader.upload(Preferences.getInstance().getUser().getServer());
        TestBackend.await(() -> progress.contains("destroy"));

        // One create with the count, one progress step per answered file, then destroy.
        assertEquals(Arrays.asList("create 2", "1/2", "2/2", "destroy"), progress);
        assertEquals(2, uploaded.size());
        List<Integer> widths = new ArrayList<>();
        for (ServerImage image : uploaded) {
            assertTrue(image.getLink(), image.getLink().startsWith(Api.INSTANCE.getFile() + "u/"));
            widths.add(ImageIO.read(new URL(image.getLink())).getWidth());
        }
        // Uploads can answer in any order, so widths are compared sorted.
        widths.sort(null);
        assertEquals(Arrays.asList(300, 1024), widths);

        // A file that is no picture, as a device decodes it (to null), is sent as it is.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Запись на пятницу".getBytes(StandardCharsets.UTF_8));
        new FileLoader(notes.getPath(), uploaded::addAll).upload(Preferences.getInstance().getUser().getServer());
        TestBackend.await(() -> uploaded.size() == 3);
        // The text file's bytes come back unchanged from the returned link.
        assertEquals("Запись на пятницу", new String(new URL(uploaded.get(2).getLink()).openStream().readAllBytes(), StandardCharsets.UTF_8));

        // A null path and, below, a null server are each refused with a toast.
        new FileLoader((String) null, images -> uploaded.clear()).upload(Api.INSTANCE.getFile());
        assertEquals(Garnetix.getStr(R.string.error_chat_attach_file), ShadowToast.getTextOfLatestToast());
        new FileLoader(small, images -> uploaded.clear()).upload(null);
        assertEquals(Garnetix.getStr(R.string.error_file_loading_denied), ShadowToast.getTextOfLatestToast());
        // Still three images: neither refused upload called its listener's clear.
        assertEquals(3, uploaded.size());
    }

    /**
     * Signs in through the app's own request and stores the user as LoginActivity does.
     */
    private static void signIn() throws Exception {
        // The same authorization query and parameters the app sends.
        Reply signIn = send(Queries.authorization(), POST.authParams("79161234567", "secret1"));
        Preferences.getInstance().setUserData(new JSON(signIn.answer.getJSONObject("data")));
        Preferences.getInstance().setUserAuthentication(true);
    }

    /**
     * A blank RGB image, written as PNG or JPEG by the name's extension.
     */
    private static String photo(String name, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
        return file.getPath();
    }

    private static Reply send(String url, RequestBody body) {
        Reply reply = new Reply();
        new OkHttpQuery(url, null, reply, body).execute();
        // Returns on the first of an answer or an error; the other field stays null.
        TestBackend.await(() -> reply.answer != null || reply.message != null);
        return reply;
    }

    private static final class Reply implements HttpResponseListener {
        JSONObject answer;
        String message;

        @Override
        public void onAnswerReceived(JSONObject answer) {
            this.answer = answer;
        }

        @Override
        public void onError(String error, int code) {
            // Joins message and code with a space, the form the assertions compare against.
            message = error + " " + code;
        }

        String error() {
            return message;
        }
    }
}
