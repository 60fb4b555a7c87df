/*
 * Presenter contract: attach and detach a view, handle request errors, and log the user out.
 */
package net.garnetix.ui.base;

public interface MvpPresenter<V extends MvpView> {

    void onAttach(V mvpView);

    void onDetach();

    void handleError(Throwable error);

    void setUserAsLoggedOut();

}
