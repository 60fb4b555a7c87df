/*
 * Screen where the user types the code that was sent to their phone. It shows the formatted number
 * inside an HTML message and forwards the phone, the typed code and the code argument to the
 * presenter. When activation succeeds, it hands the returned user data to
 * LoginActivity.authenticate. Its lifecycle follows the captcha screen: the presenter is attached
 * in onCreate, views are bound and set up in onCreateView, and the presenter is detached in
 * onDestroy.
 */
package net.garnetix.ui.welcome.confirmation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;

import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.custom.HtmlTextView;
import net.garnetix.util.phoneformat.PhoneFormat;

public class ConfirmationFragment extends BaseMvpFragment implements ConfirmationMvpView {

    private static final String ARGUMENT_PHONE = "ARGUMENT_PHONE";
    private static final String ARGUMENT_CODE = "ARGUMENT_CODE";

    AppCompatEditText mEditText;
    HtmlTextView mConfirmationTextView;

    /**
     * Shared formatter obtained from getInstance, used only to display the number in setUp.
     */
    private final PhoneFormat mPhoneFormat = PhoneFormat.getInstance();

    private ConfirmationPresenter<ConfirmationMvpView> mPresenter;

    public static ConfirmationFragment newInstance(String phone, String code) {
        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString(ARGUMENT_PHONE, phone);
        fragmentArguments.putString(ARGUMENT_CODE, code);
        ConfirmationFragment fragment = new ConfirmationFragment();
        fragment.setArguments(fragmentArguments);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.phone_confirmation));
            showKeyboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new ConfirmationPresenter<>();
        mPresenter.onAttach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);
        bindView(view);
        setUp();
        return view;
    }

    private void bindView(View view) {
        mConfirmationTextView = view.findViewById(R.id.tv_confirmation_title);
        mEditText = view.findViewById(R.id.et_code);
        view.findViewById(R.id.btn_continue).setOnClickListener(view1 -> {
            Bundle args = getArguments();
            // Nothing is sent unless both the arguments and the edit text's content exist.
            if (args != null && mEditText.getText() != null) {
                String phone = args.getString(ARGUMENT_PHONE);
                String code = args.getString(ARGUMENT_CODE);
                // Only trimmed, with no case change; the empty check happens in the presenter.
                String enteredCode = mEditText.getText().toString().trim();
                // The order is phone, typed code, then stored code, matching the presenter
                // signature; swapping the two codes would send each in the other's place.
                mPresenter.onContinueClick(phone, enteredCode, code);
            }
        });
    }

    private void setUp() {
        Bundle args = getArguments();
        if (args != null) {
            String phone = args.getString(ARGUMENT_PHONE);
            // The message shows "+" followed by whatever PhoneFormat.format returns for the stored
            // number.
            phone = "+" + mPhoneFormat.format(phone);
            // The phone string fills the placeholder in sent_code_message, and setHtmlText renders
            // the result as HTML.
            mConfirmationTextView.setHtmlText(getString(R.string.sent_code_message, phone));
            // Focus is requested only when arguments exist, inside the same guard.
            mEditText.requestFocus();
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
        hideKeyboard();
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    /**
     * Does nothing if the fragment has already left its activity.
     */
    @Override
    public void openGarnetixActivity(JSON userData) {
        if (getContext() != null) {
            getContext().authenticate(userData);
        }
    }
}
