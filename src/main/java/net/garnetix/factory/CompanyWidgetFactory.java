/*
 * Turns a widget name from a company dashboard layout into the matching DashboardWidget view, and
 * hands every widget it creates the same callback list. Names are matched exactly and
 * case-sensitively. An unknown name yields null with no callbacks set, so callers must skip null
 * results.
 */
package net.garnetix.factory;

import android.content.Context;

import java.util.ArrayList;

import net.garnetix.listener.dashboard.DashboardEvent;
import net.garnetix.view.company.CertificatesWidget;
import net.garnetix.view.company.DashboardWidget;
import net.garnetix.view.company.DescriptionWidget;
import net.garnetix.view.company.DiscountsWidget;
import net.garnetix.view.company.ExamplesWidget;
import net.garnetix.view.company.InteriorWidget;
import net.garnetix.view.company.LinksWidget;
import net.garnetix.view.company.ReviewsWidget;
import net.garnetix.view.company.ServicesWidget;
import net.garnetix.view.company.WorkersWidget;

public class CompanyWidgetFactory {
    /**
     * Equal to the key matched for ReviewsWidget in createWidget.
     */
    public static final String REVIEWS = "reviews";

    /**
     * The list is not copied here; the same instance is passed to each widget.
     */
    private final ArrayList<DashboardEvent> callbacks;

    public CompanyWidgetFactory(ArrayList<DashboardEvent> callbacks) {
        this.callbacks = callbacks;
    }

    public DashboardWidget createWidget(String widgetName, Context context) {
        DashboardWidget widget = null;

        // widgetName must not be null, since equals is called on it. For example, "gallery" gives
        // InteriorWidget and "masters" gives WorkersWidget, while "Gallery" returns null.
        if (widgetName.equals("shares"))
            widget = new DiscountsWidget(context);
        else if (widgetName.equals("certificates"))
            widget = new CertificatesWidget(context);
        else if (widgetName.equals("gallery"))
            widget = new InteriorWidget(context);
        else if (widgetName.equals("description"))
            widget = new DescriptionWidget(context);
        else if (widgetName.equals("links"))
            widget = new LinksWidget(context);
        else if (widgetName.equals("services"))
            widget = new ServicesWidget(context);
        else if (widgetName.equals("masters"))
            widget = new WorkersWidget(context);
        else if (widgetName.equals("reviews"))
            widget = new ReviewsWidget(context);
        else if (widgetName.equals("examples"))
            widget = new ExamplesWidget(context);

        if (widget != null) widget.setEvents(callbacks);
        return widget;
    }

}
