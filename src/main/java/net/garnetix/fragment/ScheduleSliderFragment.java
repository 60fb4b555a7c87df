/*
 * Lets the user pick a date and time slot for the first entry of a booking flow, reserves or edits
 * that slot on the server, then shows the chosen worker, price, duration and date. On activity
 * creation it either loads the available dates (executeQuery, createDatesResponse,
 * createHeaderBar, setupPager) into a ViewPager backed by WorkerScheduleAdapter, or, if the entry
 * already has a begin time, goes straight to the worker summary. A slot tap arrives in timeChoose:
 * in move mode it opens MoveDialog, whose confirmation returns through onActivityResult into
 * reserveTime; otherwise it reserves a new record or edits the existing one. Success handlers
 * update the shared MultiEntry and the parent CreateEntryWrapper, then switch between slider and
 * summary with setCheckedTime. The host must be an EntryActivity and the parent a
 * CreateEntryWrapper, because both are cast without checks.
 */
package net.garnetix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.WorkerScheduleAdapter;
import net.garnetix.data.model.ReservationResponse;
import net.garnetix.dialog.CalendarDialog;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.dialog.entry.MoveDialog;
import net.garnetix.dialog.entry.UpdateTimeDialog;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SingleTimeChooseListener;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.JournalDay;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Service;
import net.garnetix.model.Worker;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.GsonUnmarshaller;
import net.garnetix.view.DaysTabLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the toolbar "next" item and the retry, calendar and more_area buttons itself.
 */
public class ScheduleSliderFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Built once in onCreate, so it outlives view recreation and keeps the slot callback;
     * setupPager attaches it and feeds it the date list.
     */
    private WorkerScheduleAdapter adapter;
    private View fragmentView;
    private ViewPager pager;
    /**
     * Date strings in server order; a pager page index equals the index here, which moveToDate
     * relies on, and showCalendar hands this list to CalendarDialog.
     */
    private final ArrayList<String> availableDateList = new ArrayList<>();
    /**
     * One JournalDay per date in availableDateList, in the same order, for the DaysTabLayout
     * header.
     */
    private final ArrayList<JournalDay> tabModel = new ArrayList<>();
    private TextView cost;
    /**
     * First MultiEntry from the wrapper, assigned in onActivityCreated; the listeners and menu
     * handling read it, so they assume that step has run.
     */
    private MultiEntry entry;
    /**
     * Service of the last tapped slot; assigned only in timeChoose and read by setupWorkerView and
     * both price setters.
     */
    private Service selectedService;
    private TextView timeText;
    /**
     * Company currency captured in onActivityCreated and used for the abbreviation in setupService
     * and setupDiscountService.
     */
    private Currency currency;

    /**
     * Visible only for discounted services; setupService hides it again.
     */
    private RelativeLayout oldPriceArea;
    private TextView oldPriceText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the next menu never appears.
        setHasOptionsMenu(true);
        adapter = new WorkerScheduleAdapter(createTimeSelectListener());
    }

    private SingleTimeChooseListener createTimeSelectListener() {
        // Adapts timeChoose to the listener the adapter calls when a slot is tapped.
        return this::timeChoose;
    }

    private void timeChoose(String date, String time, int workerID, Service service) {
        selectedService = service;
        // Normalises the slot time to 24-hour form before any branch uses it.
        if (!Garnetix.is24HourFormat()) {
            time = AmPmUtils.convertFromAmPm(time);
        }
        // create mode 32: moving an existing entry
        if (getContext().getCreateMode() == EntryActivity.MOVE_MODE) {
            showConfirmDialog(date, time, workerID);
            return;
        } else {
            // The first wrapper entry's record id picks the path: 0 means nothing is reserved yet,
            // so a new reservation is posted; any other id edits that record.
            long id = getWrapper().getEntries().get(0).getId();
            // The tapped worker is written to the MultiEntry's first entry before either request
            // is sent, whatever its outcome.
            entry.getEntryAt(0).setWorkerId(workerID);
            if (id == 0) {
                reserveTime(getWrapper().getEntries().get(0), date, time, workerID);
            } else {
                editReservation(id, date, time, workerID);
            }
        }
    }

    /**
     * Posts a reservation for one entry to the company's reservation endpoint with the activity's
     * discount id; the listener receives the same date, converted time and worker so it can store
     * them on success. Does nothing once detached from the activity.
     */
    private void reserveTime(Entry entry, String date, String time, int workerID) {
        if (getContext() == null) return;
        OkHttpQuery query = new OkHttpQuery(Queries.megaReservation(getContext().getCompanyId()), getContext(),
                createReservationListener(date, AmPmUtils.convertFromAmPm(time), workerID),
                POST.diffTimeReservationParams(entry, date, AmPmUtils.convertFromAmPm(time), getContext().getCompanyId(), getContext().getDiscountID()),
                Garnetix.getStr(R.string.time_reservation)
        );
        query.execute();
    }

    /**
     * Success stores the returned record id and time, the acquiring URL, refreshes the date and
     * worker summary, hides the slider and tries to advance the flow; both error paths go to
     * processReservationError.
     */
    private HttpResponseListener createReservationListener(final String date, final String time, final int workerID) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                // A screen rebuilt meanwhile, e.g. turned, has detached this fragment from its
                // wrapper and views.
                if (!isAdded()) {
                    return;
                }
                ReservationResponse response = GsonUnmarshaller.unmarshal(ReservationResponse.class, jsonObject.toString());
                // Writes begin time and record id before the views below read them.
                saveIDs(response.getData().getRecord(), date, time);
                setAcquiringUrl(response.getData().getAcquiring());
                setupDate();
                setupWorkerView(workerID);
                setCheckedTime(true);
                // Advances only if the wrapper accepts all entry times, otherwise a toast is shown
                // and the summary stays.
                nextStep();
            }

            @Override
            public void onError(String errorMessage, int code) {
                processReservationError(errorMessage, code);
            }
        };
    }

    /**
     * TextUtils.isEmpty is true for null and "", so the wrapper gets "" rather than null in both
     * cases. No-op without a parent wrapper.
     */
    private void setAcquiringUrl(final String acquiring) {
        if(getWrapper() == null) {
            return;
        }

        if (TextUtils.isEmpty(acquiring)) {
            getWrapper().setAcquiringUrl("");
        } else {
            getWrapper().setAcquiringUrl(acquiring);
        }
    }

    /**
     * Only the first returned record id is kept, at position 0; an empty id list throws
     * IndexOutOfBoundsException at get(0).
     */
    private void saveIDs(List<Integer> reserveIdArr, String date, String time) {
        ArrayList<Integer> recordsId = new ArrayList<>(reserveIdArr);
        // A non-zero begin time here is what lets onMenuItemClick pass its check.
        entry.setTimeBegin(DateUtil.createDateTime(date, time));
        getWrapper().setReserveID(recordsId.get(0), 0);
        getWrapper().setEntryTime(date, time, 0);
        adapter.notifyDataSetChanged();
    }

    private void setupDate() {
        TextView dateText = (TextView) fragmentView.findViewById(R.id.date);
        Entry entry = this.entry.getEntryAt(0);
        // A begin time of 0 means no slot is chosen, so the label is blanked instead of formatted.
        if (entry.getTimeBegin() == 0L) {
            dateText.setText("");
            return;
        }
        dateText.setText(DateUtil.formatDateForEntry(entry.getTimeBegin(), entry.getTimeEnd(), entry.calculateLength()));
    }

    /**
     * Moves an existing record to a new date, time and worker; unlike reserveTime it sends no
     * progress text and its listener does not advance the flow.
     */
    public void editReservation(long recordID, String date, String time, int workerID) {
        if(getContext() == null) {
            return;
        }

        OkHttpQuery query = new OkHttpQuery(
                Queries.megaEditReservation(getContext().getCompanyId(), recordID),
                    getContext(),
                createEditListener(date, AmPmUtils.convertFromAmPm(time), workerID),
                POST.createEditParams(date, AmPmUtils.convertFromAmPm(time), recordID, getContext().getCompanyId(), workerID));
        query.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Re-registered whenever the menu is built so toolbar taps reach onMenuItemClick.
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    /**
     * Success updates the acquiring URL, begin time, date and worker summary but keeps the
     * existing record id and stays on this step.
     */
    private HttpResponseListener createEditListener(final String date, final String time, final int workerID) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                if (!isAdded()) {
                    return;
                }
                // A null response leaves the stored acquiring URL untouched.
                if(jsonObject != null) {
                    // Any response whose JSON text contains "acquiring" anywhere is parsed for the
                    // URL; any other non-null response clears it to "".
                    if (jsonObject.toString().contains("acquiring")) {
                        ReservationResponse response = GsonUnmarshaller.unmarshal(ReservationResponse.class,
                                jsonObject.toString());
                        setAcquiringUrl(response.getData().getAcquiring());
                    } else {
                        setAcquiringUrl("");
                    }
                }
                entry.setTimeBegin(DateUtil.createDateTime(date, time));
                getWrapper().setEntryTime(date, time, 0);
                setupDate();
                setupWorkerView(workerID);
                setCheckedTime(true);
            }

            @Override
            public void onError(String errorMessage, int code) {
                processReservationError(errorMessage, code);
            }
        };
    }

    /**
     * Skipped once detached, since both dialogs need this fragment's managers.
     */
    private void processReservationError(String errorMessage, int code) {
        if (!isAdded()) {
            return;
        }
        // Code 606 gets UpdateTimeDialog on the child manager; every other code gets ErrorDialog
        // with the server message under "error_message" on the parent manager.
        if (code == 606) {
            new UpdateTimeDialog().show(getChildFragmentManager(), "UpdateTimeDialog");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("error_message", errorMessage);
            ErrorDialog dialog = new ErrorDialog();
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "ErrorDialog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_schedule_slider, container, false);
        return fragmentView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Begin time 0 means no slot chosen, so the flow is blocked with a toast. Returning false
        // in both branches leaves the event unconsumed.
        if (entry.getTimeBegin() == 0) {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
            return false;
        }

        getWrapper().nextStep();
        return false;
    }

    /**
     * The picked date comes back in onActivityResult under CalendarDialog.CHOSEN_DATE.
     */
    private void showCalendar() {
        CalendarDialog calendarDialog = new CalendarDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("date", availableDateList);
        calendarDialog.setArguments(bundle);
        calendarDialog.show(getChildFragmentManager(), "CalendarDialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.choose_a_time));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In move mode the date label is hidden for the whole screen.
        if (getContext().getCreateMode() == EntryActivity.MOVE_MODE) {
            fragmentView.findViewById(R.id.date).setVisibility(View.GONE);
        }

        // Must run before the reads below and before any listener fires, as all of them
        // dereference entry.
        entry = getWrapper().getMultiEntries().get(0);
        currency = entry.getCompany().getCurrency();

        this.cost = fragmentView.findViewById(R.id.service_cost);
        this.timeText = fragmentView.findViewById(R.id.service_time);

        oldPriceArea = fragmentView.findViewById(R.id.old_cost_area);
        oldPriceText = fragmentView.findViewById(R.id.old_cost);

        fragmentView.findViewById(R.id.retry_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.calendar_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.more_area).setOnClickListener(this);

        // An entry with a begin time shows the summary directly; with 0 the dates are fetched and
        // the slider is built.
        if (entry.getEntryAt(0).getTimeBegin() != 0) {
            setupWorkerView(entry.getWorkerIDAt(0));
        } else {
            executeQuery();
        }
    }

    @Override
    public void onClick(View v) {
        // Retry hides the error view and refetches; more_area reopens the slider and refetches
        // through setCheckedTime(false).
        if (v.getId() == R.id.retry_button) {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            executeQuery();
        }

        if (v.getId() == R.id.calendar_button) {
            showCalendar();
        }

        if (v.getId() == R.id.more_area) {
            setCheckedTime(false);
        }
    }

    private void executeQuery() {
        if (getContext() == null) {
            return;
        }

        // Asks for dates of this entry for its first worker with the activity's discount id;
        // unlike the other queries, it is given fragmentView.
        new OkHttpQuery(
                Queries.getDates(entry, entry.getWorkerIDAt(0), getContext().getDiscountID()),
                createDatesResponse(),
                fragmentView
        ).execute();
    }

    /**
     * Fills the summary card for the worker looked up on the activity. Price and duration are
     * first written from the selected service, then setupItem rewrites the same service_cost and
     * service_time views with discount-aware text, so setupItem decides what stays visible.
     */
    private void setupWorkerView(int workerID) {
        fragmentView.findViewById(R.id.worker_area).setVisibility(View.VISIBLE);
        Worker worker = getContext().getWorkerById(workerID);
        ImageView icon = (ImageView) fragmentView.findViewById(R.id.worker_icon);
        TextView workerName = (TextView) fragmentView.findViewById(R.id.worker_name);

        TextView serviceCost = (TextView) fragmentView.findViewById(R.id.service_cost);
        TextView serviceTime = (TextView) fragmentView.findViewById(R.id.service_time);

        // Example: price 50 with abbreviation "USD" gives "50 USD", prefixed by the from_ot string
        // when the price is floating.
        String cost = selectedService.getPrice() + " " + entry.getCompany().getCurrency().getAbbr();
        serviceCost.setText(selectedService.isFloating()
                ? Garnetix.getStr(R.string.from_ot) + " " + cost
                : cost);
        serviceTime.setText(DateUtil.getUiTime(selectedService.getTime(), true));

        ImageLoader.getInstance().displayImage(worker.getThumb(), icon, Garnetix.getRoundOptions());

        workerName.setText(worker.getName());
        setupItem(selectedService);
        setupDate();
    }

    private void setupItem(Service service) {
        if (service.hasDiscount()) {
            setupDiscountService();
        } else {
            setupService();
        }
    }

    /**
     * Discount price becomes the current cost and the full price moves to the old-price area.
     * Example: price 100, discount price 80, abbreviation "USD" gives cost "80 USD" and old price
     * "100 USD", each prefixed by from_ot when floating.
     */
    private void setupDiscountService() {
        timeText.setText(DateUtil.getUiTime(selectedService.getTime(), true));
        cost.setText(
                (selectedService.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + selectedService.getDiscountPrice() :
                        String.valueOf(selectedService.getDiscountPrice()))
                        + " " + currency.getAbbr());
        oldPriceText.setText(
                (selectedService.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + selectedService.getPrice() :
                        String.valueOf(selectedService.getPrice()))
                        + " " + currency.getAbbr());
        oldPriceArea.setVisibility(View.VISIBLE);
    }

    private void setupService() {
        cost.setText((selectedService.isFloating() ? Garnetix.getStr(R.string.from_ot) + " " + selectedService.getPrice() :
                String.valueOf(selectedService.getPrice()))
                + " " + currency.getAbbr());
        timeText.setText(DateUtil.getUiTime(selectedService.getTime(), true));
        // Hides an old price a previous discounted service may have left visible.
        oldPriceArea.setVisibility(View.GONE);
    }

    /**
     * Success reads the "data" date array, sets the error view, shows the slider on white and
     * rebuilds the lists and pager; the slider is shown even when the array is empty, with the
     * empty-schedule message over it.
     */
    private HttpResponseListener createDatesResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                if(!isAdded()) {
                    return;
                }

                JSON json = new JSON(jsonObject);
                JSONArray dates = json.getArray("data");
                setupError(dates);
                fragmentView.findViewById(R.id.slider_layout).setVisibility(View.VISIBLE);
                fragmentView.findViewById(R.id.slider_layout).setBackgroundColor(
                        Garnetix.getClr(R.color.white)
                );
                // Both lists are appended to by createHeaderBar, so they must be emptied first or
                // a reload would duplicate dates.
                clearData();
                createHeaderBar(dates);
                setupPager();
            }

            @Override
            public void onError(String errorMessage, int code) {
                if (errorMessage != null) {
                    Garnetix.showToast(errorMessage);
                }

                // A positive code puts the server message on the error view and hides retry; 0 or
                // below keeps the current message and retry visible.
                if (code > 0) {
                    ((TextView) fragmentView.findViewById(R.id.message)).setText(errorMessage);
                    fragmentView.findViewById(R.id.retry_button).setVisibility(View.GONE);
                }
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Builds an Entry from the response's "data" object, returns it to the caller under "entry"
     * with RESULT_OK and finishes the activity.
     */
    private HttpResponseListener createMoveResponse() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject jsonObject) throws JSONException {
                JSON json = new JSON(jsonObject.getJSONObject("data"));
                Entry entry = new Entry(json);
                Intent intent = new Intent();
                intent.putExtra("entry", entry);
                getContext().setResult(Activity.RESULT_OK, intent);
                getContext().finish();
            }

            @Override
            public void onError(String errorMessage, int code) {
                Garnetix.showToast(errorMessage);
            }
        };
    }

    /**
     * true shows the worker summary and hides the slider; false does the reverse and refetches
     * dates so the slider reflects current availability.
     */
    private void setCheckedTime(boolean makeVisible) {
        fragmentView.findViewById(R.id.slider_layout).setVisibility(
                makeVisible ? View.GONE : View.VISIBLE
        );

        fragmentView.findViewById(R.id.worker_area).setVisibility(
                makeVisible ? View.VISIBLE : View.GONE
        );

        if (!makeVisible) {
            executeQuery();
        }
    }

    /**
     * Packs worker id, name, date and time for MoveDialog; the confirmation returns in
     * onActivityResult under MoveDialog.MOVE_CONFIRMED with the keys date, time and master_id.
     */
    private void showConfirmDialog(String date, String time, int workerID) {
        Bundle bundle = new Bundle();
        Worker worker = GarnetixUtils.findWorkerByID(workerID, getContext().getWorkerList());
        bundle.putInt("master_id", workerID);
        bundle.putString("worker", worker.getName());
        bundle.putString("date", date);
        bundle.putString("time", AmPmUtils.convertFromAmPm(time));
        MoveDialog moveDialog = new MoveDialog();
        moveDialog.setArguments(bundle);
        moveDialog.show(getChildFragmentManager(), "MoveDialog");
    }

    private void nextStep() {
        if (getWrapper().validateEntriesTimes()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
        }
    }

    /**
     * An empty array shows the empty-schedule message with retry hidden; otherwise the default
     * loading-error text and retry button are restored for later failures and the error view is
     * hidden.
     */
    private void setupError(JSONArray dates) {
        if(dates.size() == 0) {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.message)).setText(Garnetix.getStr(R.string.empty_schedule_error));
            fragmentView.findViewById(R.id.retry_button).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.message)).setText(Garnetix.getStr(R.string.error_loading));
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
        }
    }

    private void clearData() {
        availableDateList.clear();
        tabModel.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chosen date arrives as millis under "date"; DateUtil.createDate must produce a
        // string present in availableDateList for the pager to move there.
        if (resultCode == Activity.RESULT_OK && requestCode == CalendarDialog.CHOSEN_DATE) { // choose date
            String time = DateUtil.createDate(data.getLongExtra("date", 0));
            moveToDate(time);
        }

        if (resultCode == Activity.RESULT_OK && requestCode == MoveDialog.MOVE_CONFIRMED) { // choose time for move

            if(getContext() == null) {
                return;
            }

            // Turned into AM/PM form on 12-hour devices because reserveTime converts it back from
            // AM/PM before sending.
            String time = Garnetix.is24HourFormat() ? data.getStringExtra("time")
                    : AmPmUtils.convertToAmPm(data.getStringExtra("time"));

            String date = data.getStringExtra("date");
            int workerID = data.getIntExtra("master_id", 0);
            // Move parameters are kept on the activity, with the record id from the launching
            // intent's "entry_id", 0 if absent.
            getContext().setMoveTime(time);
            getContext().setMoveDate(date);
            getContext().setMoveWorkerId(workerID);
            getContext().setMoveRecordId(getContext().getIntent().getLongExtra("entry_id", 0));
            entry.getEntryAt(0).setWorkerId(workerID);
            reserveTime(entry.getEntryAt(0), date, time, workerID);
        }
    }

    private void moveToDate(String date) {
        // indexOf returns -1 for an unknown date, and ViewPager clamps a negative index to the
        // first page.
        pager.setCurrentItem(availableDateList.indexOf(date));
    }

    /**
     * Appends each date string and a JournalDay built from its millis; one Calendar instance is
     * reset for every date.
     */
    private void createHeaderBar(JSONArray dates) throws JSONException {
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < dates.size(); i++) {
            String date = dates.getString(i);
            availableDateList.add(dates.getString(i));
            calendar.setTimeInMillis(DateUtil.getMillis(date));
            tabModel.add(new JournalDay(calendar));
        }
    }

    private void setupPager() {
        pager = (ViewPager) fragmentView.findViewById(R.id.schedule_pager);
        pager.setAdapter(adapter);
        // Keeps one page on each side of the current day alive.
        pager.setOffscreenPageLimit(1);
        DaysTabLayout header = (DaysTabLayout) fragmentView.findViewById(R.id.header);
        header.setTabModel(tabModel);
        header.setViewPager(pager);
        // The adapter gets the dates, first entry, discount id, company and first worker id after
        // being attached to the pager.
        adapter.setModel(availableDateList, entry.getEntryAt(0), getContext().getDiscountID(), entry.getCompany(), entry.getWorkerIDAt(0));
    }

    /**
     * Narrows the host to EntryActivity; getActivity is null while detached, which the null checks
     * above rely on.
     */
    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    public CreateEntryWrapper getWrapper() {
        return (CreateEntryWrapper) getParentFragment();
    }
}
