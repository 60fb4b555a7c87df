/*
 * View contract: updateView receives the URL to load.
 */
package net.garnetix.ui.web;

import net.garnetix.ui.base.MvpView;

public interface WebMvpView extends MvpView {
    void updateView(final String  url);
}
