/*
 * Lets the user enter the code sent during password recovery and checks it with the server before
 * moving on to setting a new password. The arguments carry the number twice: "uiphone" is only
 * shown in the hint, and "phone" is sent with every request. The continue button posts the code
 * with type "recovery", and onAnswerReceived opens ChangePasswordFragment when the server confirms
 * it. The retry button runs the phone check again, and a successful captcha there returns to the
 * previous screen.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.util.PhoneChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmRemindFragment extends ChildFragment implements View.OnClickListener, HttpResponseListener, CaptchaFragment.CaptchaListener {

    private EditText codeField;
    private String key;
    private View fragmentView;
    private String phone;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.confirmation);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_confirm_remind, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // "uiphone" is the display form of the number, inserted into the HTML-formatted sent-code
        // message; the raw "phone" used for requests is read separately below.
        String uiphone = getArguments().getString("uiphone");
        ((TextView) fragmentView.findViewById(R.id.phone_hint)).setText(Html.fromHtml(getString(R.string.sent_code_message, uiphone)));

        fragmentView.findViewById(R.id.retry_sent_code).setOnClickListener(this::onClick);
        fragmentView.findViewById(R.id.btn_continue).setOnClickListener(this::onClick);

        codeField = fragmentView.findViewById(R.id.code_text);
        phone = getArguments().getString("phone");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry_sent_code) {
            PhoneChecker phoneChecker = new PhoneChecker(getContext(), getChildFragmentManager());
            phoneChecker.setType("recovery");
            // Passing this as the captcha listener routes a solved captcha to captchaSuccess,
            // which leaves this screen so the flow can restart with the new code.
            phoneChecker.checkPhone(getArguments().getString("phone"), null, this);
        }

        // An empty field sends nothing; the typed text is kept in key so onAnswerReceived can
        // forward it once the server accepts it.
        if (view.getId() == R.id.btn_continue && !codeField.getText().toString().equals("")) {
            key = codeField.getText().toString();

            OkHttpQuery query = new OkHttpQuery(Queries.checkKey(), getContext(), this, POST.checkKeyParam(
                    phone, "recovery", key), Garnetix.getStr(R.string.validating_phone));
            query.execute();
        }
    }

    @Override
    public void onAnswerReceived(JSONObject answer) throws JSONException {
        // The server answers under data.check, and only the exact string "1" counts as a correct
        // code; any other value shows an error toast.
        String check = new JSON(answer).getJSONObject("data").getString("check");

        if (check.equals("1")) {
            Bundle bundle = new Bundle();
            // The accepted code and the raw phone are handed to ChangePasswordFragment under these
            // keys, and the switch happens without a transition animation.
            bundle.putString("confirm_code", key);
            bundle.putString("phone", phone);
            getContext().setFragmentWithoutTransition(new ChangePasswordFragment(), bundle, true);
        } else
            Garnetix.showToast("Неправильный код");
    }

    @Override
    public void onError(String error, int resultCode) {
        // A null error message shows no toast, so such failures pass silently.
        if (error != null)
            Garnetix.showToast(error);
    }

    @Override
    public void captchaSuccess() {
        getContext().onBackPressed();
    }

    @Override
    public void captchaFailure() {
    }
}
