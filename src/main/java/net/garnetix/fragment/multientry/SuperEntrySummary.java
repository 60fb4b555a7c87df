/*
 * Builds one summary row per entry from the bundled MultiEntries. Each row's comment field and
 * reminder spinner go into two lists in that same order, and confirm copies their values back into
 * the entries before posting them all. In move mode the rows hide those inputs, and confirm sends
 * an update of the moved record instead; the answer becomes the result entry. A confirm answer
 * either finishes the activity or adds the payment page as a child, and that page's callbacks
 * finish it too. The lists are cleared and refilled whenever the activity is created, so their
 * indexes match the rows of the current view.
 */
package net.garnetix.fragment.multientry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.multientry.prepayment.PrepaymentFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Currency;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Worker;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last screen of booking: every reserved entry with its worker, services, price and time, and
 * a comment and a reminder for each. Confirming books them (record/multi_reservation_confirm);
 * when the reservation asked for prepayment ("ARGUMENT_ACQUIRING"), the payment page follows.
 * Moving an entry (create mode 32) confirms with record/update instead and returns the moved
 * entry. The activity finishes with RESULT_OK and a result intent.
 */
public class SuperEntrySummary extends ChildFragment implements PrepaymentFragment.Callback {

    /**
     * Reminder choices of R.array.remind_labels, in seconds before the start.
     */
    private static final int[] REMIND_SECONDS = {0, 3600, 7200, 86400};

    /**
     * Kept from onCreateView so onActivityCreated can find the company name, the rows area and the
     * confirm button.
     */
    private View fragmentView;
    private ArrayList<MultiEntry> multiEntries;
    private String acquiringUrl;

    /**
     * Parallel to the entries of all MultiEntries, in order.
     */
    private final ArrayList<EditText> comments = new ArrayList<>();
    /**
     * Index i holds the spinner of the i-th entry. Its selected position indexes REMIND_SECONDS,
     * so position 2 stores 7200 seconds.
     */
    private final ArrayList<Spinner> reminders = new ArrayList<>();

    @Override
    public void onResume() {
        // Set on every resume, so the title comes back whenever this screen shows again.
        super.onResume();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.entry_confirmation_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_super_entry_summary, container, false);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once here; confirm later writes comments and reminders into these same objects
        // before they are serialized into the POST parameters.
        multiEntries = getArguments().getParcelableArrayList("super_entry");
        // Null or empty means there is nothing to prepay, and a successful confirm finishes at
        // once.
        acquiringUrl = getArguments().getString("ARGUMENT_ACQUIRING");

        ((TextView) fragmentView.findViewById(R.id.company_name)).setText(getContext().getCompany().getName());
        LinearLayout area = fragmentView.findViewById(R.id.entries_area);
        // Emptied before the rows are built again, so both lists stay parallel to the entries if
        // this instance gets a new view.
        comments.clear();
        reminders.clear();
        // The same nested order as in confirm, which is what keeps the list indexes matched to the
        // entries.
        for (MultiEntry multiEntry : multiEntries) {
            for (Entry entry : multiEntry.getEntries()) {
                area.addView(createEntryView(area, multiEntry, entry));
            }
        }
        fragmentView.findViewById(R.id.confirm_button).setOnClickListener(v -> confirm());
    }

    private View createEntryView(ViewGroup parent, MultiEntry multiEntry, Entry entry) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_summary_entry, parent, false);
        // An unknown worker id leaves the name blank instead of failing.
        Worker worker = getContext().getWorkerById(entry.getWorkerID());
        ((TextView) view.findViewById(R.id.worker_name)).setText(worker == null ? "" : worker.getName());

        Currency currency = multiEntry.getCompany().getCurrency();
        // The abbreviation gets a leading space, so a price of 500 with "EUR" shows as "500 EUR";
        // with no currency or abbreviation the number stands alone.
        String abbr = currency == null || currency.getAbbr() == null ? "" : " " + currency.getAbbr();
        StringBuilder services = new StringBuilder();
        int cost = 0;
        boolean floating = false;
        for (CategoryService service : entry.getServices()) {
            // A discounted service counts at its discount price, both in its own line and in the
            // total.
            int price = service.hasDiscount() ? service.getDiscountPrice() : service.getPrice();
            cost += price;
            // One floating-priced service is enough to put the from_ot label before the total.
            floating |= service.isFloating();
            if (services.length() > 0) services.append("\n");
            services.append(service.getName()).append(" — ").append(price).append(abbr)
                    .append(", ").append(DateUtil.getUiTime(service.getTime(), true));
        }
        ((TextView) view.findViewById(R.id.services)).setText(services.toString());
        ((TextView) view.findViewById(R.id.cost)).setText(
                (floating ? Garnetix.getStr(R.string.from_ot) + " " : "") + cost + abbr);

        // Entries booked at one time take the time of their MultiEntry.
        long begin = multiEntry.getTime() != null ? multiEntry.getTimeBegin() : entry.getTimeBegin();
        // With a shared time the end is derived from the entry's length in minutes: a 90-minute
        // entry ends 90 × 60000 = 5,400,000 ms after begin. The 60000L keeps that product in long.
        long end = multiEntry.getTime() != null ? begin + entry.calculateLength() * 60000L : entry.getTimeEnd();
        ((TextView) view.findViewById(R.id.date_time)).setText(
                DateUtil.formatDateForEntry(begin, end, entry.calculateLength()));

        EditText comment = view.findViewById(R.id.comment);
        Spinner remind = view.findViewById(R.id.remind);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.remind_labels, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        remind.setAdapter(adapter);
        // Added in build order; confirm reads them back by that position.
        comments.add(comment);
        reminders.add(remind);

        // A moved entry keeps its comment and reminder.
        if (getContext().getCreateMode() == EntryActivity.MOVE_MODE) {
            // The inputs are only hidden and are still registered, but confirm in move mode
            // returns before it reads them.
            view.findViewById(R.id.comment_area).setVisibility(View.GONE);
        }
        return view;
    }

    private void confirm() {
        if (getContext().getCreateMode() == EntryActivity.MOVE_MODE) {
            // Moving sends no comments or reminders, since the existing record keeps its own.
            updateEntry();
            return;
        }

        // Runs along the parallel lists while the loops walk the entries in the order the rows
        // were built.
        int i = 0;
        for (MultiEntry multiEntry : multiEntries) {
            for (Entry entry : multiEntry.getEntries()) {
                String comment = comments.get(i).getText().toString().trim();
                // A comment that is blank after trimming is stored as null instead of "".
                entry.setComment(comment.isEmpty() ? null : comment);
                entry.setRemind(REMIND_SECONDS[reminders.get(i).getSelectedItemPosition()]);
                i++;
            }
        }

        // The parameters are built from the entries just updated, together with the company id.
        new OkHttpQuery(Queries.megaConfirmReservation(), getContext(), createConfirmListener(),
                POST.createConfirmParams(multiEntries, getContext().getCompanyId()),
                Garnetix.getStr(R.string.entry_confirmation)).execute();
    }

    private HttpResponseListener createConfirmListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) {
                // The answer can arrive after the fragment has left its activity; getContext would
                // then be null.
                if (!isAdded()) return;
                // Without a payment link the booking is complete and the activity returns an empty
                // result intent.
                if (TextUtils.isEmpty(acquiringUrl)) {
                    finishWithResult(new Intent());
                } else {
                    // The payment page is a child, so it finds this fragment as its callback.
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.prepayment_container, PrepaymentFragment.newInstance(acquiringUrl))
                            .addToBackStack("PrepaymentFragment")
                            .commitAllowingStateLoss();
                }
            }

            @Override
            public void onError(String error, int code) {
                // Only a toast is shown; the screen stays open, so confirm can be pressed again.
                Garnetix.showToast(error);
            }
        };
    }

    /**
     * The old record takes the new reservation's time and worker.
     */
    private void updateEntry() {
        EntryActivity activity = getContext();
        // The reservation id is taken from the first entry of the first MultiEntry; the other
        // entries play no part in a move.
        long reservationId = multiEntries.get(0).getEntryAt(0).getId();
        // The move time is converted out of AM/PM form before it is sent, together with the
        // record, date and worker chosen for the move.
        new OkHttpQuery(Queries.updateEntry(activity.getMoveRecordId(), reservationId, activity.getMoveDate(),
                AmPmUtils.convertFromAmPm(activity.getMoveTime()), activity.getMoveWorkerId()),
                activity, createUpdateListener(), null, Garnetix.getStr(R.string.entry_confirmation)).execute();
    }

    private HttpResponseListener createUpdateListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // Same guard as the confirm answer: a detached fragment ignores it.
                if (!isAdded()) return;
                Intent intent = new Intent();
                // The moved entry is rebuilt from the answer's "data" object; if that key is
                // missing, JSONException leaves this method.
                intent.putExtra("entry", new Entry(new JSON(answer.getJSONObject("data"))));
                finishWithResult(intent);
            }

            @Override
            public void onError(String error, int code) {
                Garnetix.showToast(error);
            }
        };
    }

    private void finishWithResult(Intent intent) {
        // The result is set before finish so the caller receives RESULT_OK with this intent.
        getContext().setResult(Activity.RESULT_OK, intent);
        getContext().finish();
    }

    @Override
    public void onSuccessPay() {
        // A paid prepayment ends the screen exactly as a confirm without payment would.
        finishWithResult(new Intent());
    }

    /**
     * The entries are booked already; only the prepayment is missing.
     */
    @Override
    public void onFailurePay() {
        Garnetix.showToast(Garnetix.getStr(R.string.prepayment_failure));
        finishWithResult(new Intent());
    }

    @Override
    public EntryActivity getContext() {
        // Null once the fragment is detached, which is why the listeners check isAdded first.
        return (EntryActivity) getActivity();
    }
}
