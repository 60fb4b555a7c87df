/*
 * Shows a captcha image and submits the typed answer to the server. The image URL and a callback
 * value come from the "url" and "callback" arguments; the send button builds a query from the text
 * and that callback and runs it through OkHttpQuery with captchaVerify as listener. A successful
 * reply notifies the parent fragment with CAPTCHA_SUCCESS and closes the dialog; an error only
 * shows a toast, leaving the dialog open for another try.
 */
package net.garnetix.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaDialog extends StateLossDialog {

    /**
     * Request code passed to the parent fragment's onActivityResult when the server accepts the
     * answer.
     */
    public final static int CAPTCHA_SUCCESS = 12321;

    private ImageView captchaView;

    private EditText captchaText;

    private Button sendButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_captcha, null);
        captchaText = dialogView.findViewById(R.id.captcha_text);
        captchaView = dialogView.findViewById(R.id.captcha_image);
        sendButton = dialogView.findViewById(R.id.sent_button);
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        setCancelable(true);
        setupDialogView();
        return dialog;
    }

    private void setupDialogView() {
        // Both arguments are read straight from getArguments(), so the dialog must be created with
        // a Bundle holding them.
        final String url = getArguments().getString("url");
        final String callback = getArguments().getString("callback");
        ImageLoader.getInstance().displayImage(url, captchaView, Garnetix.getDisplayImageOptions());
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = captchaText.getText().toString();
                // The text is sent as typed, empty included; each tap starts a new query.
                new OkHttpQuery(Queries.captchaGenerate(text, callback), getContext(), captchaVerify, null, Garnetix.getStr(R.string.checking)).execute();
            }
        });
    }

    /**
     * Created with the fragment, so it exists before any button tap can use it.
     */
    private final HttpResponseListener captchaVerify = new HttpResponseListener() {
        @Override
        public void onAnswerReceived(JSONObject answer) throws JSONException {
            getParentFragment().onActivityResult(CAPTCHA_SUCCESS, Activity.RESULT_OK, null);
            dismiss();
        }

        @Override
        public void onError(String errorMsg, int errorNum) {
            // A null message produces no toast; the dialog stays open either way.
            if (errorMsg != null) {
                Garnetix.showToast(errorMsg);
            }
        }
    };

    @Override
    public AppCompatActivity getContext() {
        return (AppCompatActivity) getActivity();
    }
}
