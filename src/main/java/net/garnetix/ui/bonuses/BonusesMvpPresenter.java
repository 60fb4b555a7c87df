/*
 * Bonuses presenter contract: init loads the list, and the two click handlers react to taps on a
 * bonus card and on its entry view.
 */
package net.garnetix.ui.bonuses;

import net.garnetix.data.model.UserBonusesResponse.Bonuses;
import net.garnetix.ui.base.MvpPresenter;

public interface BonusesMvpPresenter<V extends BonusesMvpView> extends MvpPresenter<V> {

    void init();

    void onBonusesClicked(Bonuses bonuses);

    void onEntryClicked(Bonuses bonuses);

}
