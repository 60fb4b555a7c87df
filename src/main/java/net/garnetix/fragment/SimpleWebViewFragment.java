/*
 * Shows the page from the "link" argument in a WebView, hiding the host toolbar from onResume
 * until onPause brings it back. JavaScript is on and the page is fitted to the screen width.
 */
package net.garnetix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garnetix.R;

public class SimpleWebViewFragment extends ChildFragment {

    private View fragmentView;

    @Override
    public void onResume() {
        super.onResume();
        getContext().getToolbar().setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_web_view, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebView webView = fragmentView.findViewById(R.id.web_view);

        webView.computeScroll();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // Requires arguments with a "link" string; without an arguments bundle getArguments
        // returns null.
        webView.loadUrl(getArguments().getString("link"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().getToolbar().setVisibility(View.VISIBLE);
    }
}
