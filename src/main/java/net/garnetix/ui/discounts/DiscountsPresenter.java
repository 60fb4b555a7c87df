/*
 * Loads the user's discounts and passes them to the view. init shows loading, runs the repository
 * call on the io scheduler and handles the result on the ui scheduler. Both callbacks return early
 * once the view is detached. The received list is kept in mDiscounts so onDiscountClicked can map
 * a position back to a Discount.
 */
package net.garnetix.ui.discounts;

import java.util.Collections;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.model.Discount;
import net.garnetix.ui.base.BasePresenter;

public class DiscountsPresenter<V extends DiscountsMvpView> extends BasePresenter<V> implements DiscountsMvpPresenter<V> {

    private List<Discount> mDiscounts;

    @Override
    public void init() {
        getMvpView().showLoading();
        // Adding the subscription to the composite disposable lets it be disposed along with the
        // presenter's other subscriptions.
        getCompositeDisposable().add(getRepository().getUserDiscountsApiCall(Garnetix.string())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    if (!isViewAttached()) return;
                    getMvpView().hideLoading();
                    mDiscounts = response.getData().getDiscounts();
                    // A null or empty list shows the empty view over an emptied adapter; the list
                    // is kept for click lookups.
                    if (mDiscounts == null || mDiscounts.isEmpty()) {
                        getMvpView().updateView(Collections.emptyList());
                        getMvpView().showEmptyView();
                    } else {
                        getMvpView().updateView(mDiscounts);
                        getMvpView().hideEmptyView();
                    }
                }, throwable -> {
                    if (!isViewAttached()) return;
                    getMvpView().hideLoading();
                    handleError(throwable);
                    // After a failure, a list from an earlier success stays on screen; the empty
                    // view appears only if none was loaded.
                    if (mDiscounts == null || mDiscounts.isEmpty())
                        getMvpView().showEmptyView();
                }));
    }

    @Override
    public void onDiscountClicked(int position) {
        // Clicks before the first successful load, and NO_POSITION (-1) while the layout
        // changes, are ignored.
        if (mDiscounts != null && position >= 0) {
            // The adapter holds the same elements as mDiscounts, so a clicked position is within
            // its bounds.
            Discount discount = mDiscounts.get(position);
            getMvpView().openCompanyFragment(discount);
        }
    }
}
