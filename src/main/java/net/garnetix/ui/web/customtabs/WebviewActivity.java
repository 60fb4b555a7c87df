/*
 * Hosts a WebFragment that shows the URL from the intent's ARGUMENT_URL extra, with a close icon
 * in the toolbar. The same URL is passed as both the fragment's URL and its title.
 */
package net.garnetix.ui.web.customtabs;

import android.os.Bundle;

import net.garnetix.R;
import net.garnetix.activity.BaseActivity;
import net.garnetix.ui.web.WebFragment;

public class WebviewActivity extends BaseActivity {

    public static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    public static final String ARGUMENT_URL = "ARGUMENT_URL";

    @Override
    public int getLayoutId() {
        return R.layout.screen_web_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setNavigationIcon(R.drawable.ic_action_close);
        String url = getIntent().getStringExtra(ARGUMENT_URL);
        setFragmentWithoutTransition(WebFragment.newInstance(url, url), null, false);
    }
}
