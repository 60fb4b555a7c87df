/*
 * Lets the user pick between one shared time and a time for each entry, and stores the choice in
 * the parent CreateEntryWrapper. The wrapper also holds the entries, their reservation ids, their
 * times and the payment link. Mode 1 hosts a slider child. Mode 2 builds a row per entry that
 * loads that entry's dates, shows a MultiEntryTimeView for the first date and reloads it when the
 * calendar picks another. Picking a time posts a new reservation or an edit of the existing one,
 * and the answer writes the id, time and link back to the wrapper. The toolbar "next" exists only
 * in mode 2 and moves on only when the wrapper validates every entry's time.
 */
package net.garnetix.fragment.multientry;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.data.model.ReservationResponse;
import net.garnetix.dialog.CalendarDialog;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.dialog.entry.UpdateTimeDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Worker;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GsonUnmarshaller;
import net.garnetix.view.time.MultiEntryTimeView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 38: time for several entries. Mode 1 books them all at one time (OneTimeSliderFragment,
 * hosted as a child here); mode 2 gives every entry a time of its own: a date from the calendar,
 * then one of that worker's free times, reserved for that entry alone. Switching the mode drops
 * the reservations made so far.
 */
public class TimeTypeFragment extends ChildFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * These values are compared with MultiEntry.getMode and handed to the wrapper's setMode.
     */
    private static final int ONE_TIME = 1;
    private static final int DIFF_TIME = 2;

    private View fragmentView;
    /**
     * Decides which container is shown, whether the toolbar gets a "next" item, and whether a
     * radio change counts as a switch.
     */
    private int mode;

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_a_time));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_time_type, container, false);
        return fragmentView;
    }

    /**
     * In mode 1 the hosted OneTimeSliderFragment brings its own "next".
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mode == DIFF_TIME) {
            // The listener goes on the activity's toolbar so that a click on "next" reaches
            // onMenuItemClick here.
            getContext().getToolbar().setOnMenuItemClickListener(this);
            inflater.inflate(R.menu.next_menu, menu);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Moves to the next step only when the wrapper accepts every entry's time; otherwise a
        // toast asks for the missing times.
        if (getWrapper().validateEntriesTimes()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The mode chosen before stays; anything but 2 starts with one time for all.
        mode = getWrapper().getMultiEntries().get(0).getMode() == DIFF_TIME ? DIFF_TIME : ONE_TIME;
        RadioGroup timeType = fragmentView.findViewById(R.id.time_type);
        timeType.check(mode == DIFF_TIME ? R.id.diff_time : R.id.one_time);
        // The listener is attached after check, so the initial check does not run switchMode and
        // clear the wrapper's state.
        timeType.setOnCheckedChangeListener((group, checkedId) -> switchMode(checkedId == R.id.diff_time ? DIFF_TIME : ONE_TIME));
        showMode();
    }

    private void switchMode(int newMode) {
        // Re-selecting the current mode keeps the reservations.
        if (newMode == mode) return;
        mode = newMode;
        // State is cleared before the new mode is stored, so reservations and times from the old
        // mode are dropped.
        getWrapper().clearState();
        getWrapper().setMode(mode);
        showMode();
        // Rebuilds the menu, so the "next" item appears in mode 2 and disappears in mode 1.
        getContext().invalidateOptionsMenu();
    }

    private void showMode() {
        fragmentView.findViewById(R.id.time_container).setVisibility(mode == ONE_TIME ? View.VISIBLE : View.GONE);
        fragmentView.findViewById(R.id.diff_area).setVisibility(mode == DIFF_TIME ? View.VISIBLE : View.GONE);

        if (mode == ONE_TIME) {
            // Replace installs a fresh slider each time mode 1 is shown, instead of stacking a
            // second one.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.time_container, new OneTimeSliderFragment())
                    .commitAllowingStateLoss();
        } else {
            // Leaving mode 1 removes the slider, so none stays attached inside the hidden
            // container.
            OneTimeSliderFragment oneTime = (OneTimeSliderFragment) getChildFragmentManager().findFragmentById(R.id.time_container);
            if (oneTime != null) {
                getChildFragmentManager().beginTransaction().remove(oneTime).commitAllowingStateLoss();
            }
            setupEntries();
        }
    }

    /**
     * A row per entry: workers and services, the chosen time, a date button and the free times.
     */
    private void setupEntries() {
        LinearLayout area = fragmentView.findViewById(R.id.entries_times);
        // Cleared first, so showing mode 2 again does not duplicate the rows.
        area.removeAllViews();
        ArrayList<Entry> entries = getWrapper().getEntries();
        for (int i = 0; i < entries.size(); i++) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_entry_time, area, false);
            area.addView(row);
            // i is the entry's index in the wrapper; the time view and reserveTime later use it to
            // find this entry.
            setupRow(row, entries.get(i), i);
        }
    }

    private void setupRow(View row, Entry entry, int position) {
        Worker worker = getContext().getWorkerById(entry.getWorkerID());
        // The worker's name and ": " lead the title when the worker is known; otherwise only the
        // services are listed, joined by ", ".
        StringBuilder title = new StringBuilder(worker == null ? "" : worker.getName() + ": ");
        for (int i = 0; i < entry.getServices().size(); i++) {
            CategoryService service = entry.getServices().get(i);
            title.append(i == 0 ? "" : ", ").append(service.getName());
        }
        ((TextView) row.findViewById(R.id.title)).setText(title.toString());
        // Shows any time already chosen for this entry, for example after coming back to this
        // step.
        showEntryTime(row, entry);

        // Dates are asked for this entry alone, as if it were booked by itself.
        MultiEntry single = new MultiEntry();
        single.setCompany(getContext().getCompany());
        single.addEntryCopy(entry);
        new OkHttpQuery(Queries.getDates(single, entry.getWorkerID(), getContext().getDiscountID()),
                createDatesListener(row, entry, position), row).execute();
    }

    private void showEntryTime(View row, Entry entry) {
        ((TextView) row.findViewById(R.id.time)).setText(entry.getTimeBegin() == 0 ? ""
                : DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd(), entry.calculateLength()));
    }

    private HttpResponseListener createDatesListener(final View row, final Entry entry, final int position) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) {
                // A detached fragment ignores the answer, since getContext would be null.
                if (!isAdded()) return;
                JSONArray array = new JSON(answer).getArray("data");
                final ArrayList<String> dates = new ArrayList<>();
                // A missing "data" array is treated as no dates.
                for (int i = 0; array != null && i < array.size(); i++) {
                    dates.add(array.getString(i));
                }
                // With no dates the button shows the error text and gets no click handler, and no
                // time view is added.
                if (dates.isEmpty()) {
                    ((TextView) row.findViewById(R.id.date_button)).setText(R.string.empty_schedule_error);
                    return;
                }

                // Each row gets its own view over a one-entry list, in per-entry mode.
                final MultiEntryTimeView timeView = new MultiEntryTimeView(getContext(), getContext().getCompanyId());
                ArrayList<Entry> entries = new ArrayList<>();
                entries.add(entry);
                timeView.setDiffTime(true);
                timeView.setEntries(entries);
                timeView.setDiscountId(getContext().getDiscountID());
                // The position comes back in onTimeChoose, which is how a chosen time is tied to
                // the right entry.
                timeView.setAdapterPosition(position);
                timeView.setTimeChooseListener(createTimeListener(row));
                // The first returned date is shown and loaded by default.
                showDate(row, timeView, dates.get(0));
                ((FrameLayout) row.findViewById(R.id.times_area)).addView(timeView);

                // The calendar offers only the dates the server returned for this entry.
                row.findViewById(R.id.date_button).setOnClickListener(v -> showCalendar(row, timeView, dates));
            }

            @Override
            public void onError(String error, int code) {
                // A null error gives no toast.
                if (error != null) {
                    Garnetix.showToast(error);
                }
            }
        };
    }

    private void showDate(View row, MultiEntryTimeView timeView, String date) {
        ((TextView) row.findViewById(R.id.date_button)).setText(DateUtil.createUiDateWithoutTime(date));
        timeView.setDate(date);
    }

    private void showCalendar(final View row, final MultiEntryTimeView timeView, final ArrayList<String> dates) {
        CalendarDialog calendarDialog = new CalendarDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("date", dates);
        calendarDialog.setArguments(bundle);
        // The picked date is converted, shown on the button, set on the view, and the view is
        // asked to query again.
        calendarDialog.setDateSelectedListener(date -> {
            showDate(row, timeView, DateUtil.createDate(date));
            timeView.queryDates(true);
        });
        calendarDialog.show(getChildFragmentManager(), "CalendarDialog");
    }

    private TimeChooseListener createTimeListener(final View row) {
        return new TimeChooseListener() {
            @Override
            public void onTimeChoose(String day, String time, int position) {
                // The time is converted out of AM/PM form before it is reserved.
                reserveTime(row, day, AmPmUtils.convertFromAmPm(time), position);
            }

            @Override
            public void onAddClicked(int position) {
            }

            @Override
            public void onHeaderClicked(int position) {
            }

            @Override
            public void onDeleteClicked(int position) {
            }
        };
    }

    /**
     * An entry without a reservation id is reserved, one that has an id is moved to the new time.
     */
    private void reserveTime(View row, String date, String time, int position) {
        // The time view can call back after the fragment has left its activity.
        if (getContext() == null) return;
        // The entry is read fresh from the wrapper, so its id reflects any reservation made
        // earlier in this row.
        Entry entry = getWrapper().getEntries().get(position);
        int companyId = getContext().getCompanyId();

        // An id of 0 means nothing is reserved yet. After the first answer stores an id, later
        // choices for this entry become edits.
        if (entry.getId() == 0) {
            new OkHttpQuery(Queries.megaReservation(companyId), getContext(),
                    createReservationListener(row, date, time, position, true),
                    POST.diffTimeReservationParams(entry, date, time, companyId, getContext().getDiscountID()),
                    Garnetix.getStr(R.string.time_reservation)).execute();
        } else {
            // The edit moves the existing reservation to the new date and time for the same
            // worker.
            new OkHttpQuery(Queries.megaEditReservation(companyId, entry.getId()), getContext(),
                    createReservationListener(row, date, time, position, false),
                    POST.createEditParams(date, time, entry.getId(), companyId, entry.getWorkerID()),
                    Garnetix.getStr(R.string.time_reservation)).execute();
        }
    }

    /**
     * A reservation answer carries the new id; an edit answer is read only when it mentions a
     * payment link, as in the other time steps.
     */
    private HttpResponseListener createReservationListener(final View row, final String date, final String time,
                                                           final int position, final boolean isNew) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // The wrapper is null once the fragment is detached, and then the answer is
                // ignored.
                if (getWrapper() == null) return;
                String acquiring = null;
                // A new reservation is always parsed; an edit answer is parsed only when its text
                // contains "acquiring".
                if (isNew || answer.toString().contains("acquiring")) {
                    ReservationResponse response = GsonUnmarshaller.unmarshal(ReservationResponse.class, answer.toString());
                    if (isNew) {
                        // The first record id of the answer is stored for this entry.
                        getWrapper().setReserveID(response.getData().getRecord().get(0), position);
                    }
                    acquiring = response.getData().getAcquiring();
                }
                // An empty string replaces any earlier link when the answer has none. For example,
                // a reservation that returned a link, followed by an edit without "acquiring",
                // leaves "".
                getWrapper().setAcquiringUrl(TextUtils.isEmpty(acquiring) ? "" : acquiring);
                // The time is stored first, so the row is redrawn from the wrapper's updated
                // entry.
                getWrapper().setEntryTime(date, time, position);
                showEntryTime(row, getWrapper().getEntries().get(position));
            }

            @Override
            public void onError(String error, int code) {
                // Code 606 opens UpdateTimeDialog; any other error shows its message in an
                // ErrorDialog.
                if (code == 606) {
                    new UpdateTimeDialog().show(getChildFragmentManager(), "UpdateTimeDialog");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", error);
                    ErrorDialog dialog = new ErrorDialog();
                    dialog.setArguments(bundle);
                    dialog.show(getChildFragmentManager(), "ErrorDialog");
                }
            }
        };
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // The parent is assumed to be a CreateEntryWrapper; it is null once the fragment is
        // detached.
        return (CreateEntryWrapper) getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        // Null once the fragment is detached, which is why the callbacks check before using it.
        return (EntryActivity) getActivity();
    }
}
