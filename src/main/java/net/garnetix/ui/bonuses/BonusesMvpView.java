/*
 * What the bonuses presenter asks of its view: show a list or an empty state, open a bonus's
 * operations, and show the entry dialog for a company.
 */
package net.garnetix.ui.bonuses;

import java.util.List;

import net.garnetix.data.model.UserBonusesResponse.Bonuses;
import net.garnetix.model.Company;
import net.garnetix.ui.base.MvpView;

public interface BonusesMvpView extends MvpView {


    void updateView(List<Bonuses> newBonuses);

    void showEmptyView();

    void hideEmptyView();

    void openOperationsFragment(Bonuses bonuses);

    void showEntryDialog(Company company);

}
