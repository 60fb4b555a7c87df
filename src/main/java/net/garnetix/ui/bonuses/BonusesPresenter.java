/*
 * Presenter for the bonuses screen. init fetches the user's bonuses, and onEntryClicked fetches
 * company info for a tapped bonus. Both requests run on the io scheduler and deliver results on
 * the ui scheduler. Each shows the loading indicator first and hides it on success or failure, and
 * both subscriptions go into the shared composite so onDetach cancels them. Callbacks return early
 * once the view has detached, and errors go to BasePresenter.handleError.
 */
package net.garnetix.ui.bonuses;

import java.util.Collections;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.data.Api;
import net.garnetix.data.model.UserBonusesResponse.Bonuses;
import net.garnetix.http.json.JSON;
import net.garnetix.model.Company;
import net.garnetix.ui.base.BasePresenter;
import net.garnetix.util.GsonMarshaller;

public class BonusesPresenter<V extends BonusesMvpView> extends BasePresenter<V> implements BonusesMvpPresenter<V> {

    /**
     * The last loaded list, kept so that a failed reload shows the empty view only when nothing
     * was loaded before.
     */
    private List<Bonuses> mBonuses;

    @Override
    public void init() {
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository()
                .getUserBonusesApiCall(Garnetix.string())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(result -> {
                    // Stops callbacks that arrive after onDetach has cleared the view.
                    if (!isViewAttached())
                        return;

                    getMvpView().hideLoading();

                    mBonuses = result.getData().getBonuses();

                    // A null or empty list shows the empty view over an emptied adapter.
                    if (mBonuses == null || mBonuses.isEmpty()) {
                        getMvpView().updateView(Collections.emptyList());
                        getMvpView().showEmptyView();
                        return;
                    }

                    getMvpView().hideEmptyView();
                    getMvpView().updateView(mBonuses);
                }, error -> {
                    if (!isViewAttached())
                        return;
                    getMvpView().hideLoading();
                    handleError(error);
                    // After a failure the previous list stays on screen if there was one;
                    // otherwise the empty view appears. For example, a first load that times out
                    // shows the offline message and the empty view.
                    if (mBonuses == null || mBonuses.isEmpty())
                        getMvpView().showEmptyView();
                }));
    }

    @Override
    public void onBonusesClicked(Bonuses bonuses) {
        getMvpView().openOperationsFragment(bonuses);
    }

    @Override
    public void onEntryClicked(Bonuses bonuses) {
        getMvpView().showLoading();
        getCompositeDisposable().add(getRepository()
                .getCompanyInfoApiCall(Garnetix.string(), Api.INSTANCE.getLegacy() + "v1/company/info/", bonuses.getId())
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(result -> {
                    if (!isViewAttached())
                        return;

                    getMvpView().hideLoading();

                    // The response data is serialized back to JSON text and wrapped in JSON, so
                    // Company's JSON constructor can build the object.
                    JSON json = new JSON(GsonMarshaller.marshal(result.getData()));
                    Company company = new Company(json, false);

                    getMvpView().showEntryDialog(company);
                }, error -> {
                    if (!isViewAttached())
                        return;
                    getMvpView().hideLoading();
                    handleError(error);
                }));
    }

}
