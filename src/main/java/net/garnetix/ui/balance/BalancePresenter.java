package net.garnetix.ui.balance;

import java.util.Collections;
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
                    // A null or empty list also empties the adapter, so no earlier item stays
                    // under the empty view.
                    if (mBalances != null && !mBalances.isEmpty()) {
                        getMvpView().hideEmptyView();
                        getMvpView().updateView(mBalances);
                    } else {
                        getMvpView().updateView(Collections.emptyList());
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
        // NO_POSITION (-1), given while the layout changes, is ignored. Otherwise the position
        // indexes mBalances because the adapter's items were copied from this same list.
        if (mBalances != null && position >= 0) {
            Balance data = mBalances.get(position);
            getMvpView().openOperationsFragment(data);
        }
    }
}
