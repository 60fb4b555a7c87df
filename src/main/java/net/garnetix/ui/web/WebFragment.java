/*
 * Shows a web page in an embedded WebView, taking the URL and title from the arguments that
 * newInstance stores. onCreate attaches the presenter. Once the view exists, onViewCreated hands
 * the URL to the presenter, which calls back updateView to configure the WebView and load the
 * page. Each resume reports the title to analytics and shows it as the screen title.
 */
package net.garnetix.ui.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garnetix.R;
import net.garnetix.ui.base.BaseMvpFragment;
import net.garnetix.util.GoogleAnalyticsHelper;

public class WebFragment extends BaseMvpFragment implements WebMvpView {

    private static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    private static final String ARGUMENT_URL = "ARGUMENT_URL";
    private View fragmentView;
    private WebView viewWeb;

    private WebPresenter<WebMvpView> mPresenter;

    public static WebFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_URL, url);
        args.putString(ARGUMENT_TITLE, title);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped while detached, since the title is set on the host activity.
        if (getContext() != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                String title = bundle.getString(ARGUMENT_TITLE);
                GoogleAnalyticsHelper.sendView(title);
                getContext().setCurrentTitle(title);
            }
            enableNavigationDrawer();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new WebPresenter<>();
        mPresenter.onAttach(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the view has no parent and getRootView below
        // returns this same view.
        fragmentView = inflater.inflate(R.layout.fragment_web, container, false);
        viewWeb = (WebView) fragmentView.findViewById(R.id.view_web);

        return fragmentView.getRootView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String url = bundle.getString(ARGUMENT_URL);
            // An empty or missing URL leaves the WebView blank, because the presenter is never
            // asked to load anything.
            if (!TextUtils.isEmpty(url)) {
                // Runs here rather than in onCreate because updateView needs viewWeb, which exists
                // only after onCreateView.
                mPresenter.init(url);
            }
        }
    }

    @Override
    public void onDestroyView() {
        viewWeb.destroy();
        fragmentView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDetach();
    }

    @Override
    public void updateView(final String  url) {
        viewWeb.setOnKeyListener((view, keyCode, keyEvent) -> {
            // Reacts to the press only, not the release, so one back press steps back one page.
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                WebView webView = (WebView) view;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                            webView.goBack();
                            // Consumes the key while history remains; returning false lets the
                            // back press close the screen as usual.
                            return true;
                        }
                        break;
                }
            }
            return false;
        });
        viewWeb.getSettings().setJavaScriptEnabled(true);
        viewWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps link navigation inside this WebView.
                return false;
            }

        });
        viewWeb.loadUrl(url);
    }
}
