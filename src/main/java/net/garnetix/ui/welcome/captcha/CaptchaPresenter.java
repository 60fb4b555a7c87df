/*
 * Runs the captcha screen's logic. init and an image tap both just ask the view to redraw.
 * Continue shows loading and sends the URL through the repository on the io scheduler, with the
 * result delivered on the ui scheduler. Success hides loading and opens confirmation; an error
 * hides loading and goes to handleError.
 */
package net.garnetix.ui.welcome.captcha;

import net.garnetix.Garnetix;
import net.garnetix.ui.base.BasePresenter;

public class CaptchaPresenter<V extends CaptchaMvpView> extends BasePresenter<V> implements CaptchaMvpPresenter<V> {

    @Override
    public void init() {
        getMvpView().updateView();
    }

    @Override
    public void onCaptchaClick() {
        getMvpView().updateView();
    }

    @Override
    public void onContinueClick(String url) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository().doSendCaptchaCodeApiCall(Garnetix.string(), url)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(emptyResponse -> {
                    // The view may detach while the request runs, so neither branch touches it
                    // afterwards.
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    getMvpView().openConfirmationFragment();
                }, throwable -> {
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    handleError(throwable);
                }));
    }
}
