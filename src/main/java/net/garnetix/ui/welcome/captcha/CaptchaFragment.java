/*
 * Shows a captcha image whose URL comes from the fragment arguments, reads the user's answer, and
 * sends it to the presenter appended to a callback URL. After that request succeeds, it replaces
 * itself with a ConfirmationFragment that carries the phone and code arguments. The presenter is
 * created and attached in onCreate, views are bound in onCreateView, and onActivityCreated calls
 * init. That order matters: init calls back into updateView, which needs the bound image view.
 * onDestroy detaches the presenter again.
 */
package net.garnetix.ui.welcome.captcha;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.welcome.confirmation.ConfirmationFragment;

public class CaptchaFragment extends BaseMvpFragment implements CaptchaMvpView {

    /**
     * Bundle keys written by newInstance and read back by the continue handler, updateCaptcha and
     * openConfirmationFragment.
     */
    private static final String ARGUMENT_PHONE = "ARGUMENT_PHONE";
    private static final String ARGUMENT_CODE = "ARGUMENT_CODE";
    private static final String ARGUMENT_CAPTCHA = "ARGUMENT_CAPTCHA";
    private static final String ARGUMENT_CALLBACK = "ARGUMENT_CALLBACK";

    AppCompatEditText mEditText;
    ImageView mCaptchaImageView;

    private CaptchaPresenter<CaptchaMvpView> mPresenter;

    /**
     * All four values go into the arguments bundle rather than fields, so the framework restores
     * them if the fragment is recreated; null values are stored as they are.
     */
    public static CaptchaFragment newInstance(String phone, String code, String captcha, String callback) {
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString(ARGUMENT_PHONE, phone);
        fragmentArguments.putString(ARGUMENT_CODE, code);
        fragmentArguments.putString(ARGUMENT_CAPTCHA, captcha);
        fragmentArguments.putString(ARGUMENT_CALLBACK, callback);
        CaptchaFragment fragment = new CaptchaFragment();
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getContext is the host activity and is null once the fragment is detached, so every use
        // is guarded.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.confirmation));
            showKeyboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new CaptchaPresenter<>();
        mPresenter.onAttach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_captcha, container, false);
        bindView(view);
        setUp();
        return view;
    }

    private void bindView(View view) {
        mEditText = view.findViewById(R.id.et_code);
        mCaptchaImageView = view.findViewById(R.id.iv_captcha);
        // The continue handler does nothing unless both the arguments and the edit text's content
        // are present.
        view.findViewById(R.id.btn_continue).setOnClickListener(view1 -> {
            Bundle args = getArguments();
            if (args != null && mEditText.getText() != null) {

                String callback = args.getString(ARGUMENT_CALLBACK);
                // The answer is trimmed and upper-cased, so " ab3x " becomes "AB3X".
                String captcha = mEditText.getText().toString().trim().toUpperCase();

                // Without a callback argument, the tap sends no request.
                if (callback != null) {
                    String url = callback + "&captcha=" + captcha;
                    mPresenter.onContinueClick(url);
                }
            }
        });
        // Tapping the image makes the presenter call updateView again, which reloads the same URL.
        view.findViewById(R.id.iv_captcha).setOnClickListener(view1 -> mPresenter.onCaptchaClick());
    }

    private void setUp() {
        mEditText.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPresenter.init();
    }

    @Override
    public void updateView() {
        updateCaptcha();
    }

    private void updateCaptcha() {
        Bundle args = getArguments();
        if (args != null) {
            String captcha = args.getString(ARGUMENT_CAPTCHA);
            if (!TextUtils.isEmpty(captcha)) {
                // Disk and memory caching are both off, so each reload fetches a fresh image
                // instead of showing the cached one; an empty or missing URL leaves the image
                // unchanged.
                Glide.with(this)
                        .load(captcha)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .into(mCaptchaImageView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with showKeyboard in onResume, so the keyboard only shows while the screen is in
        // front.
        hideKeyboard();
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    @Override
    public void openConfirmationFragment() {
        if (getContext() != null) {
            Bundle args = getArguments();
            if (args != null) {
                String phone = args.getString(ARGUMENT_PHONE);
                String code = args.getString(ARGUMENT_CODE);
                // Passes on the original phone and code arguments; the typed captcha answer is not
                // forwarded.
                getContext().setFragmentWithoutTransition(ConfirmationFragment.newInstance(phone, code), null, true);
            }
        }
    }
}
