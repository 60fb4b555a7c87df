/*
 * Shows a payment page in a WebView built in code. The URL passed to newInstance is stored in the
 * arguments, handed to the presenter's init in setUp, and updateView loads it when it is
 * non-empty. The WebViewClient checks each navigation: a URL containing "success" or "failure"
 * notifies the host's Callback and pops the back stack. The presenter is attached in onCreate and
 * detached in onDestroy; the WebView is destroyed in onDestroyView.
 */
package net.garnetix.fragment.multientry.prepayment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.util.FragmentUtil;

public class PrepaymentFragment extends BaseMvpFragment implements PrepaymentMvpView {

    private static final String ARGUMENT_URL = "ARGUMENT_URL";
    private PrepaymentPresenter<PrepaymentMvpView> mPresenter;

    private WebView mWebView;

    public static PrepaymentFragment newInstance(String url) {
        Bundle args = new Bundle();
        // The URL travels in the arguments so it is still there if the fragment is re-created.
        args.putString(ARGUMENT_URL, url);
        PrepaymentFragment fragment = new PrepaymentFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            getContext().setCurrentTitle("");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new PrepaymentPresenter<>();
        mPresenter.onAttach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is the whole view, with no layout file.
        mWebView = new WebView(getContext());
        return mWebView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWebView.computeScroll();
        mWebView.setWebViewClient(createPay());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport fits the page to the screen width.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        setUp();
    }

    private WebViewClient createPay() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wView, String url) {
                // "success" is checked first, so a URL containing both words counts as a success.
                // Returning false lets the WebView load the URL itself; with no Callback the page
                // simply keeps loading and nothing is popped.
                if (url.contains("success")) {
                    PrepaymentFragment.Callback callback = callback();
                    if (callback != null) {
                        callback.onSuccessPay();
                        popBackStack();
                    }
                    return false;
                } else if (url.contains("failure")) {
                    PrepaymentFragment.Callback callback = callback();
                    if (callback != null) {
                        callback.onFailurePay();
                        popBackStack();
                    }
                }
                return false;
            }
        };
    }

    private void setUp() {
        Bundle args = getArguments();

        if (args != null) {
            String url = args.getString(ARGUMENT_URL);
            // A missing or empty URL skips init, leaving the page blank.
            if (!TextUtils.isEmpty(url)) {
                mPresenter.init(url);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebView.destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(String url) {
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Nullable
    private PrepaymentFragment.Callback callback() {
        // Returns null when no host implements Callback; both callers check for that.
        return FragmentUtil.getCallback(this, PrepaymentFragment.Callback.class);
    }

    public interface Callback {
        void onSuccessPay();

        void onFailurePay();
    }
}
