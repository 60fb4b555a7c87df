/*
 * Holds a company promotion read once from server JSON; every field except company is final. The
 * display getters format values: the type decides the percent sign and the background, the end
 * date goes through DateUtil, and the view count becomes text. The company getters pass through to
 * the nested Company, which is null when the JSON had no company object, so those getters need it
 * to be present.
 */
package net.garnetix.model;

import androidx.annotation.DrawableRes;

import net.garnetix.R;
import net.garnetix.http.json.JSON;
import net.garnetix.util.DateUtil;

/**
 * A company promotion ("share"). Server JSON: id, name, icon, value with type ("percent" or an
 * amount), date_end ("yyyy-MM-dd"), records, views, link and company (company JSON).
 */
public class Discount {

    private static final String PERCENT = "percent";

    private final int id;
    private final String name;
    private final String icon;
    private final int value;
    private final String type;
    private final String endDate;
    private final int entryCount;
    private final int viewedCount;
    private final String link;
    private Company company;

    public Discount(JSON object) {
        id = object.getInt("id");
        name = object.getString("name");
        icon = object.getString("icon");
        value = object.getInt("value");
        type = object.getString("type");
        endDate = object.getString("date_end");
        entryCount = object.getInt("records");
        viewedCount = object.getInt("views");
        link = object.getString("link");

        JSON companyJSON = object.getJSONObject("company");
        // Company stays null when the promotion JSON has no company object.
        if (companyJSON != null)
            company = new Company(companyJSON, false);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * For example "-20%" for a percent discount and "-500" for an amount.
     */
    public String getDiscountValue() {
        return "-" + value + (isPercent() ? "%" : "");
    }

    @DrawableRes
    public int getBackgroundRes() {
        // Any type other than "percent", null included, gets the amount background.
        return isPercent() ? R.drawable.discount_percent_background : R.drawable.discount_amount_background;
    }

    private boolean isPercent() {
        return PERCENT.equals(type);
    }

    /**
     * The last day of the promotion for display, e.g. "31 мая".
     */
    public String getEndDate() {
        // A missing end date gives an empty string without calling DateUtil.
        return endDate == null ? "" : DateUtil.createUiDateWithoutTime(endDate);
    }

    public int getEntryCount() {
        return entryCount;
    }

    public String getViewedCount() {
        return String.valueOf(viewedCount);
    }

    public String getLink() {
        return link;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * This and the getters below read the nested company and require one, as set in the
     * constructor.
     */
    public int getCompanyId() {
        return company.getId();
    }

    public String getCompanyName() {
        return company.getName();
    }

    public String getCompanyIcon() {
        return company.getThumb();
    }

    public String getAddress() {
        return company.getAddress();
    }
}
