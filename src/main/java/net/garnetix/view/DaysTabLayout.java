/*
 * package net.garnetix.view; Puts one TextView tab per JournalDay into a horizontal LinearLayout
 * and links that row both ways with a ViewPager. Tapping a tab sets the pager's current item, and
 * a page listener calls selectTab, which recolours every tab and scrolls the chosen one to the
 * centre. The tab index equals the page index, so the day list and the pager's pages must have the
 * same order and length. Either setter can run first, and each ends by selecting the pager's
 * current item, or tab 0 when there is no pager.
 */
package net.garnetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.JournalDay;

/**
 * Scrolling row of day tabs (short week day and day of month) kept in step with a ViewPager that
 * has a page per day. Both setters may be called again for a new list of days.
 */
public class DaysTabLayout extends HorizontalScrollView {

    private final LinearLayout tabs;
    private ViewPager viewPager;
    /**
     * Kept in a field so that exactly this listener can be removed when another pager is set.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public DaysTabLayout(Context context) {
        this(context, null);
    }

    public DaysTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabModel(ArrayList<JournalDay> days) {
        tabs.removeAllViews();
        // The pattern gives the short week day, a line break and the day of month in the app's
        // locale, for example "Mon\n5" in English.
        SimpleDateFormat format = new SimpleDateFormat("EE\nd", Garnetix.getLocale());
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < days.size(); i++) {
            // Copied into a final for the lambda. The pager is read at tap time, so a tap before
            // setViewPager does nothing.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setText(format.format(new Date(days.get(i).getMillis())));
            tab.setOnClickListener(v -> {
                if (viewPager != null) viewPager.setCurrentItem(position);
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // The new tabs start unselected, so the current page is selected again.
        selectTab(viewPager == null ? 0 : viewPager.getCurrentItem());
    }

    public void setViewPager(@NonNull ViewPager viewPager) {
        // Detaches from the previous pager, so its page changes no longer move these tabs.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageListener);
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(Garnetix.getClr(i == position ? R.color.white : R.color.body_text_4));
            tab.setBackgroundColor(Garnetix.getClr(i == position ? R.color.step_selected : R.color.transparent));
        }
        // getChildAt returns null when the position has no tab, for example with an empty list;
        // nothing is scrolled then.
        final View selected = tabs.getChildAt(position);
        if (selected != null) {
            // Posted so that it runs after layout, when the tab's left edge and the widths are
            // real. The target is left - (viewport - tab) / 2: a tab at 300 px that is 100 px
            // wide, in a 400 px view, gives 150. The scroll view clamps targets past its ends.
            post(() -> smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0));
        }
    }
}
