package net.garnetix.ui.balance;

import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.model.Balance;
import net.garnetix.ui.base.BasePresenter;

public class BalancePresenter<V extends BalanceMvpView> extends BasePresenter<V> implements BalanceMvpPresenter<V> {

    private List<Balance> mBalances;

    /**
     * Fetches on the io scheduler and delivers on the ui scheduler.
     */
    @Override
    public void init() {
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository().getUserBalanceApiCall(Garnetix.string())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    // The answer can arrive after the view is detached. It is dropped then.
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    mBalances = response.getData().getBonuses();
                    // For a null or empty list, updateView is not called, so the adapter keeps
                    // earlier items.
                    if (mBalances != null && !mBalances.isEmpty()) {
                        getMvpView().hideEmptyView();
                        getMvpView().updateView(mBalances);
                    } else {
                        getMvpView().showEmptyView();
                    }
                }, throwable -> {
                    if (!isViewAttached()) {
                        return;
                    }
                    getMvpView().hideLoading();
                    handleError(throwable);
                    // After an error, data from an earlier successful load stays shown. The empty
                    // view appears only if nothing was ever loaded.
                    if (mBalances == null || mBalances.isEmpty()) {
                        getMvpView().showEmptyView();
                    }
                })
        );
    }

    @Override
    public void onBalanceClicked(int position) {
        // The position is not range-checked. It indexes mBalances because the adapter's items were
        // copied from this same list.
        if (mBalances != null) {
            Balance data = mBalances.get(position);
            getMvpView().openBalanceFragment(data);
        }
    }
}
