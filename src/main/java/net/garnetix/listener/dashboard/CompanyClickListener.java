/*
 * Tap on a company, given by its id and title.
 */
package net.garnetix.listener.dashboard;

public interface CompanyClickListener {
    void onCompanyClicked(int id, String title);
}
