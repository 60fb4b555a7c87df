/*
 * First step of password recovery: shows the formatted number the code will be sent to and, on the
 * send button, asks PhoneChecker to run a "recovery" phone check. If the check goes straight
 * through, or if a captcha it raises is solved, the user moves on to the code-entry screen with
 * the formatted and raw phone.
 */
package net.garnetix.fragment.login;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.garnetix.R;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.util.FormatUtils;
import net.garnetix.util.PhoneChecker;

public class ConfirmMessageFragment extends ChildFragment implements View.OnClickListener, CaptchaFragment.CaptchaListener {

    private View fragmentView;
    /**
     * Kept from setup so the next screen can show the same formatted number without rebuilding it.
     */
    private String uiPhoneNumber;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setTitle(R.string.confirmation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_confirm_message, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Button sendSms = fragmentView.findViewById(R.id.btn_send_code);
        sendSms.setOnClickListener(this);

        String localPhoneNumber = getArguments().getString("phone_number_without_code");
        String countryCode = getArguments().getString("country_code");
        uiPhoneNumber = FormatUtils.getUIPhoneNumber(countryCode, localPhoneNumber);
        ((TextView)fragmentView.findViewById(R.id.txt_send_code)).setText(Html.fromHtml(getString(R.string.confirmation_phone, uiPhoneNumber)));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_code:
                // The child fragment manager and this fragment, as CaptchaListener, go to the
                // checker. The method reference opens the next screen when no captcha is needed.
                PhoneChecker checker = new PhoneChecker(getContext(), getChildFragmentManager());
                checker.setType("recovery");
                // The phone here is the argument from the password screen, which has already
                // dropped its first character.
                checker.checkPhone(getArguments().getString("phone"), this::showConfirmRemindFragment, this);
                break;
            default:
                break;
        }
    }

    private void showConfirmRemindFragment() {
        Bundle args = new Bundle();
        args.putString("uiphone", uiPhoneNumber);
        args.putString("phone", getArguments().getString("phone"));
        getContext().setFragmentWithoutTransition(new ConfirmRemindFragment(), args, true);
    }

    @Override
    public void captchaSuccess() {
        showConfirmRemindFragment();
    }

    @Override
    public void captchaFailure() {

    }


}
