/*
 * Loads one company's bonus or balance operations a page at a time and hands the growing result to
 * an OperationsMvpView. init has to run first, since loadOperations reads the stored token,
 * company id and type. Each page is requested on the io scheduler and handled on the ui scheduler.
 * Results are appended to mOperations, and the view receives the full list and its size on every
 * success. The loading indicator is shown only until the first successful response.
 */
package net.garnetix.ui.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garnetix.Garnetix;
import net.garnetix.data.model.Operation;
import net.garnetix.preferences.Preferences;
import net.garnetix.ui.base.BasePresenter;

public class OperationsPresenter<V extends OperationsMvpView> extends BasePresenter<V>
        implements OperationsMvpPresenter<V> {

    /**
     * Keeps every page received so far. It is never cleared, so the list only grows over the
     * presenter's lifetime.
     */
    private final List<Operation> mOperations = new ArrayList<>();

    /**
     * Stays true until a request succeeds. Because an error does not clear it, the next attempt
     * after a failed first load shows the loading indicator again.
     */
    private boolean mFirstLaunch = true;

    private String mUserToken;
    private String mOperationType;
    private String mCompanyId;

    @Override
    public void init(String companyId, String operationType) {
        // The token is read once here, so later requests reuse the value from the time init ran.
        mUserToken = Preferences.getInstance().getToken();
        mOperationType = operationType;
        mCompanyId = companyId;
    }

    @Override
    public void loadOperations(int requestLimit, int requestOffset) {
        Map<String, String> params = new HashMap<>();
        params.put("token", mUserToken);
        // The paging values are sent as decimal strings. For example, limit 20 and offset 40
        // become "20" and "40".
        params.put("limit", String.valueOf(requestLimit));
        params.put("offset", String.valueOf(requestOffset));
        params.put("company_id", mCompanyId);

        // Matches the adapter's rule: only "bonus" picks the bonus endpoint, and every other type
        // goes to the balance endpoint.
        if (mOperationType.equals("bonus")) {
            getBonusOperations(params);
        } else {
            getBalanceOperations(params);
        }
    }

    private void getBalanceOperations(Map<String, String> params) {
        if (mFirstLaunch) {
            getMvpView().showLoading();
        }

        // Adding the subscription to the composite disposable ties its lifetime to the presenter,
        // and the isViewAttached check stops callbacks from touching a view that has gone away.
        getCompositeDisposable().add(getRepository()
                .getBalanceOperationsApiCall(Garnetix.string(), params)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    // Casos em que a view pode ter sido destroída antes de a requisição terminar
                    if (!isViewAttached()) {
                        return;
                    }

                    getMvpView().hideLoading();

                    mFirstLaunch = false;

                    // New rows are appended, so after pages of 20 and 20 the view gets all 40 rows
                    // and updatePaging(40).
                    mOperations.addAll(response.getData().getOperations());

                    if (mOperations == null || mOperations.isEmpty()) {
                        getMvpView().showEmptyView();
                    } else {
                        getMvpView().hideEmptyView();
                        getMvpView().updateView(mOperations);
                        getMvpView().updatePaging(mOperations.size());
                    }
                }, throwable -> {
                    // Casos em que a view pode ter sido destroída antes de a requisição terminar
                    if (!isViewAttached()) {
                        return;
                    }

                    getMvpView().hideLoading();
                    handleError(throwable);

                    // On failure, rows already shown stay in place, and the empty view appears
                    // only when nothing has been loaded yet.
                    if (mOperations == null || mOperations.isEmpty()) {
                        getMvpView().showEmptyView();
                    }
                }));
    }

    /**
     * Behaves like getBalanceOperations, and updates the same mFirstLaunch flag and list, but
     * calls the bonus endpoint.
     */
    private void getBonusOperations(Map<String, String> params) {
        if (mFirstLaunch) {
            getMvpView().showLoading();
        }

        getCompositeDisposable().add(getRepository()
                .getBonusOperationsApiCall(Garnetix.string(), params)
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe(response -> {
                    // Casos em que a view pode ter sido destroída antes de a requisição terminar
                    if (!isViewAttached()) {
                        return;
                    }

                    getMvpView().hideLoading();

                    mFirstLaunch = false;

                    mOperations.addAll(response.getData().getOperations());

                    if (mOperations == null || mOperations.isEmpty()) {
                        getMvpView().showEmptyView();
                    } else {
                        getMvpView().hideEmptyView();
                        getMvpView().updateView(mOperations);
                        getMvpView().updatePaging(mOperations.size());
                    }
                }, throwable -> {
                    // Casos em que a view pode ter sido destroída antes de a requisição terminar
                    if (!isViewAttached()) {
                        return;
                    }

                    getMvpView().hideLoading();
                    handleError(throwable);

                    if (mOperations == null || mOperations.isEmpty()) {
                        getMvpView().showEmptyView();
                    }
                }));
    }

    @Override
    public void onMenuClicked(String companyId, String companyTitle) {
        // Passes the values straight back to the view without checking them, so the view's parsing
        // rules still apply.
        getMvpView().openCompanyFragment(companyId, companyTitle);
    }
}
