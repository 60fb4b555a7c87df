package net.garnetix.ui.operations;

import net.garnetix.ui.base.MvpPresenter;

/**
 * Operations screen actions: setup, loading a page and the company menu item.
 */
public interface OperationsMvpPresenter<V extends OperationsMvpView> extends MvpPresenter<V> {

    void init(String companyId, String operationType);

    void loadOperations(int requestLimit, int requestOffset);

    void onMenuClicked(String companyId, String companyTitle);

}
