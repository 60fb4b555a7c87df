/*
 * Presenter contract for the web screen: init receives the URL.
 */
package net.garnetix.ui.web;

import net.garnetix.ui.base.MvpPresenter;

public interface WebMvpPresenter<V extends WebMvpView> extends MvpPresenter<V> {
    void init(final String url);
}
