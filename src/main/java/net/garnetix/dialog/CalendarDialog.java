/*
 * Shows a calendar in which only the dates passed in the "date" argument list can be picked, and
 * reports the picked date as epoch milliseconds. onCreateView inflates the layout, drops the title
 * bar and wires the calendar view: its child fragments, its listener, a sorted map of the allowed
 * dates for its model, and a width that follows the dialog's laid-out width. A tap on an allowed
 * date goes to the listener from setDateSelectedListener if one is set, otherwise to the parent
 * fragment's onActivityResult under CHOSEN_DATE.
 */
package net.garnetix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.TreeMap;

import net.garnetix.R;
import net.garnetix.listener.SelectDateListener;
import net.garnetix.model.CalendarModel;
import net.garnetix.model.DayCharge;
import net.garnetix.pager.CalendarListener;
import net.garnetix.util.DateUtil;
import net.garnetix.view.CalendarChooseView;

public class CalendarDialog extends DialogFragment {

    public static final int CHOSEN_DATE = 999;

    private View dialogView;

    /**
     * Must hold strings in the form DateUtil.createDate produces, since onSelectDate matches
     * picked days against this list by string equality.
     */
    private ArrayList<String> availableDates = new ArrayList<>();

    private SelectDateListener dateSelectedListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.dialog_calendar, container, false);
        // requestFeature has to run before the window's content is set, which DialogFragment does
        // only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setupCalendarView();
        return dialogView;
    }

    private void setupCalendarView() {
        final CalendarChooseView calendarView = dialogView.findViewById(R.id.calendar_view);
        calendarView.setupFragments(getChildFragmentManager());
        calendarView.setCalendarListener(calendarListener());
        CalendarModel calendarModel = calendarView.getModel();
        // The TreeMap keeps the allowed date strings in string order, each mapped to an empty
        // DayCharge.
        TreeMap<String, DayCharge> calendar = new TreeMap<>();
        if (getArguments() != null) {
            availableDates = getArguments().getStringArrayList("date");
            for (String date : availableDates) {
                calendar.put(date, new DayCharge());
            }
        }
        setupWidth(calendarView);
        calendarModel.setCalendarModel(calendar);
    }

    private void setupWidth(final CalendarChooseView calendarView) {
        ViewTreeObserver vto = dialogView.getViewTreeObserver();
        // The listener is never removed, so it runs after every layout pass; posting defers
        // reading the width until that pass has finished, then resizes and redraws the calendar.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                calendarView.post(new Runnable() {
                    @Override
                    public void run() {
                        int width = dialogView.getWidth();
                        calendarView.setCustomWidth(width);
                        calendarView.refreshView();
                    }
                });
            }
        });
    }

    private CalendarListener calendarListener() {
        return new CalendarListener() {
            @Override
            public void onSelectDate(long date) {
                // Taps on days outside availableDates are ignored and the dialog stays open.
                if (availableDates.contains(DateUtil.createDate(date))) {
                    sendResult(date);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {
            }
        };
    }

    private void sendResult(long date) {
        if (dateSelectedListener != null) {
            dateSelectedListener.onSelectDate(date);
        } else {
            Intent intent = new Intent();
            intent.putExtra("date", date);
            // The date travels as the long extra "date"; this path needs the dialog to have been
            // shown from a parent fragment's child FragmentManager.
            getParentFragment().onActivityResult(CHOSEN_DATE, Activity.RESULT_OK, intent);
        }
    }

    public void setDateSelectedListener(SelectDateListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }
}
