/*
 * package net.garnetix.view; Builds a titled ViewPager of month grids. Each page position is a
 * month offset from the current month, and that offset drives both the title and the listener's
 * onChangeMonth. setupFragments attaches an adapter whose MonthFragments call back into
 * createMonthView for their content. createMonthView lays out a week-day header and six week rows,
 * and lights up the days the model holds. Cell sizes come from the model's item height and from
 * customWidth, and refreshView has to run after the width changes before the pages are rebuilt
 * with it.
 */
package net.garnetix.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.CalendarModel;
import net.garnetix.pager.CalendarListener;
import net.garnetix.util.DateUtil;

/**
 * Month calendar paged from the current month on (six months, or twelve when the model is not
 * limited to six). Only days present in the model ("yyyy-MM-dd" keys) can be tapped. Each month
 * page is a fragment of the manager given to setupFragments.
 */
public class CalendarChooseView extends LinearLayout {

    /**
     * The view owns the model, and callers fill it in place through getModel; its item height,
     * flags and keys are read again each time a page is built.
     */
    private final CalendarModel model = new CalendarModel();
    private final TextView monthTitle;
    private final ViewPager pager;
    /**
     * May be null, so both callbacks check it before use.
     */
    private CalendarListener calendarListener;
    /**
     * 0 means no width is set, and cells then share each row by weight; shownWidth is the width of
     * the last rebuild and also starts at 0, so refreshView does nothing until a different width
     * is set.
     */
    private int customWidth;
    private int shownWidth;

    public CalendarChooseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        monthTitle = new TextView(context);
        monthTitle.setGravity(Gravity.CENTER);
        monthTitle.setTextColor(Garnetix.getClr(R.color.body_text_1));
        int padding = dp(8);
        monthTitle.setPadding(padding, padding, padding, padding);
        addView(monthTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pager = new ViewPager(context);
        // The fragment manager places month fragments into the pager by this id, so the pager
        // needs one before an adapter is set.
        pager.setId(R.id.calendar_pager);
        // Uses the model's item height as it is at construction; refreshView recomputes the height
        // later.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, pagerHeight()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position is an offset in months: page 2 opened in January gives March.
                Calendar month = getMonth(position);
                showMonthTitle(month);
                if (calendarListener != null) {
                    calendarListener.onChangeMonth(month.get(Calendar.MONTH), month.get(Calendar.YEAR));
                }
            }
        });
    }

    public void setupFragments(FragmentManager fragmentManager) {
        pager.setAdapter(new MonthPagerAdapter(fragmentManager));
        // onPageSelected does not fire for the page shown first, so its title is set here.
        showMonthTitle(getMonth(0));
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    public CalendarModel getModel() {
        return model;
    }

    /**
     * Width of the calendar in pixels; a day cell takes a seventh of it.
     */
    public void setCustomWidth(int customWidth) {
        this.customWidth = customWidth;
    }

    /**
     * Rebuilds the month pages from the model and the sizes. CalendarDialog refreshes after every
     * layout and a rebuild lays out again, so only a new width rebuilds: the calendar settles.
     */
    public void refreshView() {
        if (customWidth == shownWidth) return;
        shownWidth = customWidth;
        monthTitle.setVisibility(model.isShowMonthArea() ? VISIBLE : GONE);
        // The height is updated on the existing params so the pager keeps its place in this
        // layout.
        pager.getLayoutParams().height = pagerHeight();
        pager.requestLayout();
        if (pager.getAdapter() != null) {
            // Because getItemPosition returns POSITION_NONE, this drops every live month fragment
            // and builds it again with the new width.
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * A row of week day names and six rows of weeks, so every month has the same height.
     */
    private int pagerHeight() {
        // Seven rows of dp(itemHeight) each, matching createRow exactly even after truncation: an
        // item height of 40 at density 2 gives 7 * 80 = 560 px.
        return 7 * dp(model.getItemHeight());
    }

    private int dp(int value) {
        // Truncates toward zero, so 8 at density 1.5 gives 12 px, and 7 at 1.5 gives 10 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The day is set to 1 before adding months, because adding a month to 31 January would clamp
     * to the end of February. createMonthView also relies on starting from the 1st.
     */
    private Calendar getMonth(int page) {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, page);
        return month;
    }

    private void showMonthTitle(Calendar month) {
        monthTitle.setText(DateUtil.getFullMonth(month.get(Calendar.MONTH)) + " " + month.get(Calendar.YEAR));
    }

    View createMonthView(int page) {
        Calendar day = getMonth(page);
        int month = day.get(Calendar.MONTH);
        // Comes from the default locale, so the columns start on Sunday or Monday depending on the
        // device.
        int firstDayOfWeek = day.getFirstDayOfWeek();

        LinearLayout monthView = new LinearLayout(getContext());
        monthView.setOrientation(VERTICAL);

        LinearLayout header = createRow(monthView);
        for (int i = 0; i < 7; i++) {
            TextView name = createCell(header);
            // Maps column i to Calendar's 1..7 day constants starting at firstDayOfWeek. With
            // Monday (2) first, column 0 gives (1 % 7) + 1 = 2 and column 6 gives (7 % 7) + 1 = 1,
            // which is Sunday.
            name.setText(DateUtil.getDayName((firstDayOfWeek - 1 + i) % 7 + 1));
            name.setTextColor(Garnetix.getClr(R.color.body_text_4));
        }

        // Back to the first cell of the first week.
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
        // Six rows of seven cells cover 42 days, enough for a 31-day month whose 1st falls in the
        // last column. If the 1st is a Wednesday (4) and weeks start on Monday (2), the grid began
        // (4 - 2 + 7) % 7 = 2 days earlier.
        for (int week = 0; week < 6; week++) {
            LinearLayout row = createRow(monthView);
            for (int i = 0; i < 7; i++) {
                TextView cell = createCell(row);
                // Cells of the neighbouring months stay blank but keep their space, so the columns
                // stay aligned.
                if (day.get(Calendar.MONTH) == month) {
                    setupDay(cell, day);
                }
                // Advances after every cell, blank or not, so the Calendar walks across month
                // ends.
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return monthView;
    }

    private void setupDay(TextView cell, Calendar day) {
        // The Calendar still carries the current time of day from getMonth. One value is computed
        // here, and it both builds the model key and is the value handed to onSelectDate.
        final long millis = DateUtil.resetTimeToMidnight(day.getTimeInMillis());
        cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        // Only days whose key is in the model get a click listener; the others cannot be tapped.
        if (model.containsKey(DateUtil.createDate(millis))) {
            cell.setTextColor(Garnetix.getClr(R.color.white));
            cell.setBackgroundColor(Garnetix.getClr(R.color.step_selected));
            cell.setOnClickListener(v -> {
                if (calendarListener != null) calendarListener.onSelectDate(millis);
            });
        } else {
            cell.setTextColor(Garnetix.getClr(R.color.body_text_4));
        }
    }

    private LinearLayout createRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Each row has the fixed height dp(itemHeight), so seven rows fill pagerHeight exactly.
        parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(model.getItemHeight())));
        return row;
    }

    private TextView createCell(LinearLayout row) {
        TextView cell = new TextView(getContext());
        cell.setGravity(Gravity.CENTER);
        // With a width set, each cell gets a seventh of it, truncated: 700 px gives 100 px cells,
        // and 703 px also gives 100 px, with 3 px left unused. Without a width, zero width and
        // weight 1 split the row equally.
        LayoutParams params = customWidth > 0
                ? new LayoutParams(customWidth / 7, LayoutParams.MATCH_PARENT)
                : new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        row.addView(cell, params);
        return cell;
    }

    private class MonthPagerAdapter extends FragmentStatePagerAdapter {

        MonthPagerAdapter(FragmentManager fragmentManager) {
            // Only the page on screen reaches the resumed state; the neighbouring fragments kept
            // by the pager stay started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return MonthFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // The count is read whenever the adapter asks for it, so a change to isSixMonth shows
            // only after notifyDataSetChanged.
            return model.isSixMonth() ? 6 : 12;
        }

        /**
         * Months are rebuilt on refreshView.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * One month page; the calendar it belongs to is the parent of its pager.
     */
    public static class MonthFragment extends Fragment {

        /**
         * The page number is stored in the arguments, so a fragment that the manager recreates
         * from saved state still knows its month.
         */
        static MonthFragment newInstance(int page) {
            Bundle args = new Bundle();
            args.putInt("page", page);
            MonthFragment fragment = new MonthFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The container is the pager, and its parent is this view because the pager was added
            // to it directly. The grid reflects the model as it is when the fragment creates its
            // view.
            return ((CalendarChooseView) container.getParent()).createMonthView(getArguments().getInt("page"));
        }
    }
}
