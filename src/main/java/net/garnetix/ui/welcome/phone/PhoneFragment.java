/*
 * Shows the phone-number step of the login flow and passes the entered number to a PhonePresenter.
 * The presenter is created and attached in onCreate, asked to load mobile codes in
 * onActivityCreated and detached in onDestroy, so it outlives the view built in onCreateView. The
 * continue button calls the presenter only when PhoneView validates. The presenter answers through
 * updateView, openConfirmationFragment or openCaptchaFragment; the last two hand a new fragment,
 * with the code stored in the arguments, to the host LoginActivity.
 */
package net.garnetix.ui.welcome.phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.garnetix.R;
import net.garnetix.activity.LoginActivity;
import net.garnetix.data.model.MobileCode;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.ui.custom.view.PhoneView;
import net.garnetix.ui.welcome.captcha.CaptchaFragment;
import net.garnetix.ui.welcome.confirmation.ConfirmationFragment;

public class PhoneFragment extends BaseMvpFragment implements PhoneMvpView {

    /**
     * Bundle key under which newInstance stores the code; both open methods read it back from
     * getArguments.
     */
    private static final String ARGUMENT_CODE = "ARGUMENT_CODE";
    /**
     * Set in onCreate, so it is non-null in every later lifecycle callback and in the click
     * listener.
     */
    private PhonePresenter<PhoneMvpView> mPresenter;

    /**
     * Assigned in bindView; null until onCreateView has run.
     */
    PhoneView mPhoneView;

    /**
     * The code travels in the fragment arguments rather than a field, so it survives the fragment
     * being recreated; a null code is stored and later read back as null.
     */
    public static PhoneFragment newInstance(String code) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_CODE, code);
        PhoneFragment fragment = new PhoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity returns null while the fragment is detached, so the toolbar and title are
        // set only when a host exists.
        if (getContext() != null) {
            getContext().showToolbar();
            getContext().setCurrentTitle(getString(R.string.phone));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new PhonePresenter<>();
        // Attaching here, before any view exists, lets later presenter callbacks reach this
        // fragment through getMvpView.
        mPresenter.onAttach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auth_phone, container, false);
        bindView(rootView);
        setUp();
        return rootView;
    }

    private void bindView(View rootView) {
        mPhoneView = rootView.findViewById(R.id.view_phone);
        // Invalid input sends no request; only a number that passes PhoneView.validate reaches the
        // presenter.
        rootView.findViewById(R.id.btn_continue).setOnClickListener(v -> {
            if (mPhoneView.validate()) {
                mPresenter.onContinueClick(mPhoneView.getPhoneNumber());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching lets the presenter's callbacks see isViewAttached return false and skip view
        // updates after destruction.
        mPresenter.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init may start a load that calls showLoading on this view at once, so it runs only after
        // the view and activity exist.
        mPresenter.init();
    }

    @Override
    public void updateView(List<MobileCode> mobileCodes) {
        mPhoneView.setCodes(mobileCodes);
    }

    @Override
    public LoginActivity getContext() {
        return (LoginActivity) getActivity();
    }

    @Override
    public void openConfirmationFragment(String phoneNumber) {
        if (getContext() != null) {
            Bundle bundle = getArguments();
            // Without arguments nothing is opened, and the tap appears to do nothing.
            if (bundle != null) {
                String code = bundle.getString(ARGUMENT_CODE);
                getContext().setFragmentWithoutTransition(
                        ConfirmationFragment.newInstance(
                                phoneNumber,
                                code
                        ), null, true);
            }
        }
    }

    @Override
    public void openCaptchaFragment(String captcha, String callback) {
        if (getContext() != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String code = bundle.getString(ARGUMENT_CODE);
                // The number is read again from the view here because the presenter passes only
                // the captcha and callback values.
                String phoneNumber = mPhoneView.getPhoneNumber();
                getContext().setFragmentWithoutTransition(
                        CaptchaFragment.newInstance(
                                phoneNumber,
                                code,
                                captcha,
                                callback
                        ), null, true);
            }
        }
    }

    private void setUp() {

    }

}
