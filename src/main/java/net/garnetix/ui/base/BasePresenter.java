/*
 * Shared presenter base that holds the attached view, the repository singleton, a scheduler
 * provider and a CompositeDisposable for subscriptions. Views attach with onAttach and leave with
 * onDetach. onDetach disposes every subscription added to the composite and clears the view, so
 * isViewAttached turns false. handleError turns HTTP failures into user messages and a logout on
 * 401, and network failures into an offline message.
 */
package net.garnetix.ui.base;

import io.reactivex.disposables.CompositeDisposable;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.garnetix.R;
import net.garnetix.data.RepositoryImpl;
import net.garnetix.data.model.ApiError;
import net.garnetix.util.GsonUnmarshaller;
import net.garnetix.util.rx.AppSchedulerProvider;
import net.garnetix.util.rx.SchedulerProvider;

import retrofit2.HttpException;

public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    private V mMvpView;
    private RepositoryImpl mRepository = RepositoryImpl.getInstance();
    private SchedulerProvider mSchedulerProvider = new AppSchedulerProvider();
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();


    @Override
    public void onAttach(V mvpView) {
        mMvpView = mvpView;
    }

    @Override
    public void onDetach() {
        // The composite is disposed, not just cleared, so any subscription added to it after
        // detach is disposed immediately.
        mCompositeDisposable.dispose();
        mMvpView = null;
    }

    public boolean isViewAttached() {
        return mMvpView != null;
    }

    public V getMvpView() {
        return mMvpView;
    }

    public RepositoryImpl getRepository() {
        return mRepository;
    }

    public SchedulerProvider getSchedulerProvider() {
        return mSchedulerProvider;
    }

    public CompositeDisposable getCompositeDisposable() {
        return mCompositeDisposable;
    }

    @Override
    public void handleError(Throwable error) {
        if (error instanceof HttpException) {
            HttpException exception = (HttpException) error;
            // custom error
            try {
                // The HTTP error body is parsed as ApiError, and its message is shown when
                // present; otherwise a generic string resource is shown. Any failure while reading
                // or parsing the body is swallowed, so the 401 check below still runs.
                ApiError apiError = GsonUnmarshaller.unmarshal(ApiError.class, exception.response().errorBody().string());
                if (apiError != null && apiError.getError() != null && apiError.getError().getMessage() != null)
                    getMvpView().showMessage(apiError.getError().getMessage());
                else
                    getMvpView().showMessage(R.string.error_something);
            } catch (Exception ignored) {
            }
            // A 401 logs the user out through the setUserAsLoggedOut hook and then asks the view
            // to react to the expired token, after the message above.
            if (exception.code() == 401) {
                setUserAsLoggedOut();
                getMvpView().openActivityOnTokenExpire();
            }
        }
        // Checked apart from the HTTP branch. Only the three socket-level exception types below
        // count as offline.
        if (isOffline(error)) {
            getMvpView().showMessage(R.string.error_0);
        }
    }


    public boolean isOffline(Throwable error) {
        return error instanceof UnknownHostException ||
                error instanceof SocketException ||
                error instanceof SocketTimeoutException;
    }

    /**
     * Empty default that subclasses override to perform the logout.
     */
    @Override
    public void setUserAsLoggedOut() {
    }
}
