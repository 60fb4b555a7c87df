package net.garnetix.listener;

import android.os.Bundle;

import net.garnetix.http.json.JSON;
import net.garnetix.model.Company;

/**
 * Answers of MainHelper's requests, handled by the main screen.
 */
public interface MainCallback {

    /**
     * Gets the "data" object of the badges answer: "journal" and "chat" counts.
     */
    void onBadgesReceived(JSON data);

    void onAccessDenied();

    void onLogout();

    void onSingleCompany(Bundle savedInstanceState, Company company);

    void onMultiCompany(Bundle savedInstanceState);

    void onBonusBadgesReceived(float amount, String iso);

    void onBalanceBadgesReceived(float amount, String iso);
}
