package net.garnetix.model;

import net.garnetix.http.json.JSON;

/**
 * A recent visit to a company, offered for a review. withReview tells whether the user has already
 * reviewed that company during the last month.
 */
public class Visit {

    private int bsID;
    private String name, logo, date;
    private boolean withReview;

    /**
     * "date" is the visit's start as "yyyy-MM-dd HH:mm".
     */
    public Visit(JSON json) {
        bsID = json.getInt("company_id");
        name = json.getString("company_name");
        logo = json.getString("company_image");
        date = json.getString("date");
    }

    public int getBsID() {
        return bsID;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getDate() {
        return date;
    }

    public boolean isWithReview() {
        return withReview;
    }

    public void setWithReview(boolean withReview) {
        this.withReview = withReview;
    }
}
