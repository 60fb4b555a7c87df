/*
 * Final step of password recovery: the user types a new password twice and, after local checks, it
 * is posted to the recovery endpoint with the confirmation code and phone from the arguments. A
 * successful reply is passed to the activity to authenticate. The back stack is then cleared so
 * the recovery screens are no longer in history.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends ChildFragment implements View.OnClickListener {

    private EditText newPassword, repeatPassword;
    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.new_password);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_change_password, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newPassword = fragmentView.findViewById(R.id.new_password);
        repeatPassword = fragmentView.findViewById(R.id.repeat_password);
        fragmentView.findViewById(R.id.save_password).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_password:
                // Passwords shorter than 6 characters are rejected before the match check. For
                // example "abc12" has 5 characters, so it stops here with a toast and no request
                // is sent.
                if (newPassword.getText().toString().length() < 6) {
                    Garnetix.showToast("Минимальная длина 6 символов");
                    return;
                }
                // Exact string comparison, so a trailing space in either field makes the entries
                // differ.
                if (!repeatPassword.getText().toString().equals(newPassword.getText().toString())) {
                    Garnetix.showToast("Пароли не соответствуют");
                    return;
                }
                // savePassword is a field created with the fragment, so every save attempt reuses
                // the same listener object.
                new OkHttpQuery(Queries.passwordRecovery(), getContext(), savePassword, restoreParams(), "Обработка").execute();
                break;
            default:
                break;
        }
    }

    /**
     * The "confirm_code" and "phone" arguments must be present; the phone is sent under the form
     * key "number".
     */
    public RequestBody restoreParams() {
        FormBody.Builder b = new FormBody.Builder();
        b.add("key", getArguments().getString("confirm_code"));
        b.add("number", getArguments().getString("phone"));
        b.add("password", newPassword.getText().toString());
        return b.build();
    }

    private final HttpResponseListener savePassword = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject jo) throws JSONException {
            JSON json = new JSON(jo);
            ((LoginActivity) getContext()).authenticate(json);
            // Runs after authenticate, removing the recovery screens from the back history.
            getContext().clearBackStack();
        }

        @Override
        public void onError(String s, int errorCode) {
            // An error that carries no message is not shown to the user.
            if (s != null) Garnetix.showToast(s);
        }
    };
}
