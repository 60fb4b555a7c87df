package net.garnetix.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.garnetix.R;
import net.garnetix.TestBackend;
import net.garnetix.activity.LoginActivity;
import net.garnetix.data.Api;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Steps the sign-in tests share: the way in from the welcome screen, the screen on top, and
 * calls to the backend replacement as another client (to sign in or to use up a number's codes).
 */
public final class LoginSteps {

    private LoginSteps() {
    }

    /**
     * LoginActivity once the server's login types are shown.
     */
    public static LoginActivity welcome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.await(() -> login.findViewById(R.id.btn_phone).getVisibility() == View.VISIBLE);
        return login;
    }

    /**
     * Welcome → phone button → the number (local digits, Russia), once the countries show →
     * continue.
     */
    public static LoginActivity enterPhone(String digits) {
        LoginActivity login = welcome();
        login.findViewById(R.id.btn_phone).performClick();
        TestBackend.await(() -> login.findViewById(R.id.login) != null
                && ((Spinner) login.findViewById(R.id.country_names)).getCount() > 0);
        ((EditText) login.findViewById(R.id.login)).setText(digits);
        login.findViewById(R.id.btn_continue).performClick();
        return login;
    }

    public static Fragment top(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Types into an EditText, or into the one a TextInputLayout holds.
     */
    public static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    public static void type(View root, int id, String text) {
        View view = root.findViewById(id);
        ((EditText) (view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : view)).setText(text);
    }

    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * POSTs a form to {auth}path and answers with the reply, whatever its status.
     */
    public static JSONObject post(String path, String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2)
                form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(Api.INSTANCE.getAuth() + path).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
