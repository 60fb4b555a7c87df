/*
 * Passes the URL given to init straight to the attached view's updateView.
 */
package net.garnetix.ui.web;

import net.garnetix.ui.base.BasePresenter;

public class WebPresenter<V extends WebMvpView> extends BasePresenter<V>
        implements WebMvpPresenter<V> {

    @Override
    public void init(final String url) {
        getMvpView().updateView(url);
    }
}
