/*
 * Sends a phone-check request to the server and routes the JSON answer either to a captcha screen
 * or to the caller's callback. The request kind comes from setType, which must be called before a
 * check because the POST parameters are built when the check starts. checkPhone and
 * checkPhoneRegistration store the phone, the listeners and, for registration, the name and
 * password in fields, then run an OkHttpQuery with this object as its response listener.
 * onAnswerReceived, onError and showCaptcha read those fields later, so a second check started
 * before the first answer arrives overwrites what that answer will see.
 */
package net.garnetix.util;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.NavigationActivity;
import net.garnetix.fragment.login.CaptchaFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneChecker implements HttpResponseListener {

	/**
	 * The two values for type, sent in the POST parameters and handed on to the captcha fragment.
	 */
	public static final String REGISTRATION = "registration";
	public static final String RECOVERY = "recovery";

	private final AppCompatActivity context;
	private final FragmentManager fragmentManager;
	private String name;

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Defaults to REGISTRATION when setType is never called.
	 */
	private String type = REGISTRATION;
	private String password;
	private String phoneNumber;
	private CaptchaFragment.CaptchaListener captchaListener;
	private PhoneCheckCallback checkCallback;

	public PhoneChecker(AppCompatActivity context, FragmentManager fragmentManager) {
		this.context = context;
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Leaves name and password as any earlier checkPhoneRegistration call set them, and
	 * showCaptcha puts whatever they hold into the Bundle.
	 */
	public void checkPhone(String phone, PhoneCheckCallback phoneCheckCallback, CaptchaFragment.CaptchaListener captchaListener) {
		this.phoneNumber = phone;
		this.captchaListener = captchaListener;
		this.checkCallback = phoneCheckCallback;
		new OkHttpQuery(Queries.checkPhone(), context, this, POST.checkPhoneParam(phone, type), Garnetix.getStr(R.string.validating_phone)).execute();
	}

	public void checkPhoneRegistration(String phone, String name, String password, PhoneCheckCallback phoneCheckCallback, CaptchaFragment.CaptchaListener captchaListener) {
		this.checkCallback = phoneCheckCallback;
		this.captchaListener = captchaListener;
		this.phoneNumber = phone;
		this.name = name;
		this.password = password;
		new OkHttpQuery(Queries.checkPhone(), context, this, POST.checkPhoneParamRegistration(phone, name, password, type), Garnetix.getStr(R.string.validating_phone)).execute();
	}

	@Override
	public void onAnswerReceived(JSONObject answer) throws JSONException {
		JSON jsonObject = new JSON(answer);
		JSON error = jsonObject.getJSONObject("error");
		// The error toast does not end processing: a captcha or message can still follow, and the
		// callback still fires unless a captcha screen opens.
		if (error != null && error.getString("code") != null && error.getString("message") != null) {
			Garnetix.showToast(error.getString("message"));
		}
		// A top-level captcha returns at once, skipping the message toast, the data block and the
		// callback.
		if (jsonObject.contains("captcha")) {
			showCaptcha(jsonObject);
			return;
		}

		if (jsonObject.contains("message")) {
			Garnetix.showToast(jsonObject.getString("message"));
		}

		boolean hasCaptcha = false;
		if (jsonObject.contains("data")) {
			JSON data = jsonObject.getJSONObject("data");
			// A captcha nested under data needs both captcha and callback keys before it counts.
			if (data.contains("captcha") && data.contains("callback")) {
				hasCaptcha = true;
				showCaptcha(data);
			}
		}

		// Fires only when no captcha screen was opened, because in that case the flow continues
		// through captchaListener.
		if (checkCallback != null && !hasCaptcha) {
			checkCallback.onPhoneChecked();
		}

	}

	@Override
	public void onError(String errorMessage, int errorCode) {
		// The callback also fires on failure, so the caller hears that the check ended either way.
		if (checkCallback != null) {
			checkCallback.onPhoneChecked();
		}
		// Falls back to a string resource when the request gives no message.
		Garnetix.showToast(errorMessage == null ? Garnetix.getStr(R.string.error_on_phone_checking) : errorMessage);
	}

	private void showCaptcha(JSON json) {
		String captcha = json.getString("captcha");
		String callback = json.getString("callback");
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("phone", phoneNumber);
		args.putString("url", captcha);
		args.putString("callback", callback);
		args.putString("name", name);
		args.putString("password", password);

		// The cast throws ClassCastException if the activity passed to the constructor is not a
		// NavigationActivity.
		NavigationActivity activity = (NavigationActivity) this.context;
		CaptchaFragment fragment = new CaptchaFragment(captchaListener);
		activity.setFragmentWithoutTransition(fragment, args, true);

	}

	public interface PhoneCheckCallback {
		void onPhoneChecked();
	}
}
