/*
 * The operations the operations presenter calls on its screen: show loaded items, report how many
 * items are shown for paging, open the company, and show or hide the empty placeholder.
 */
package net.garnetix.ui.operations;

import java.util.List;

import net.garnetix.data.model.Operation;
import net.garnetix.ui.base.MvpView;

/**
 * Screen operations of one company's operation list.
 */
public interface OperationsMvpView extends MvpView {

    void updateView(List<Operation> items);

    void updatePaging(int currentItems);

    void openCompanyFragment(String companyId, String companyTitle);

    void showEmptyView();

    void hideEmptyView();

}
