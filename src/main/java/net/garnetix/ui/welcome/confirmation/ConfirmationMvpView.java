/*
 * View callback that receives the activated user's data wrapped as JSON.
 */
package net.garnetix.ui.welcome.confirmation;

import net.garnetix.http.json.JSON;
import net.garnetix.ui.base.MvpView;

public interface ConfirmationMvpView extends MvpView {
    void openGarnetixActivity(JSON userData);
}
