/*
 * Lets the user choose a day and time for each multi-entry in the wrapper, and books it on the
 * server as soon as a time is picked. OneTimeAdapter reports time picks and add, header and delete
 * taps through a single listener. Each handler changes the wrapper's multi-entries and then
 * redraws the whole list. If an entry's first source has ID 0, a new reservation is made,
 * otherwise the existing record is edited. Both answers store an acquiring URL in the wrapper and
 * then the chosen time. Deleting cancels server records before removing the entry locally.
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
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.adapter.multientry.OneTimeAdapter;
import net.garnetix.data.model.ReservationResponse;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.dialog.entry.UpdateTimeDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.CreateEntryWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Entry;
import net.garnetix.model.MultiEntry;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.GsonUnmarshaller;

import org.json.JSONException;
import org.json.JSONObject;

public class OneTimeSliderFragment extends ChildFragment
        implements Toolbar.OnMenuItemClickListener {

    private OneTimeAdapter adapter;
    private View fragmentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created in onCreate, before any view exists, so the adapter outlives view recreation.
        // Its model is bound in onActivityCreated.
        adapter = new OneTimeAdapter(createAddClickListener(), getChildFragmentManager());
    }

    private TimeChooseListener createAddClickListener() {
        return new TimeChooseListener() {
            @Override
            public void onTimeChoose(String day, String time, int position) {
                timeChoose(day, time, position);
            }

            @Override
            public void onAddClicked(int position) {
                addClicked(position);
            }

            @Override
            public void onHeaderClicked(int position) {
                headerClicked(position);
            }

            @Override
            public void onDeleteClicked(int position) {
                deleteClicked(position);
            }
        };
    }

    private void headerClicked(int position) {
        getWrapper().setupVisibilities(position);
        // The whole list is redrawn after every wrapper change, because the adapter shows the
        // wrapper's multi-entries.
        adapter.notifyDataSetChanged();
    }

    private void deleteClicked(int position) {
        // The cancel request must run first, since it reads the entry's sources by position. After
        // removal, that index points to another entry or is out of range.
        cancelReservation(position);
        getWrapper().removeMultiEntry(position);
        adapter.notifyDataSetChanged();
    }

    private void addClicked(int position) {
        getWrapper().addMultiCopy();
        getWrapper().setupVisibilities(position);
        adapter.notifyDataSetChanged();
    }

    private void timeChoose(String day, String time, int position) {
        getWrapper().setupVisibilities(position);
        // The first source's ID chooses the path. 0 means nothing is reserved yet and leads to
        // reserveTime. A value such as 1234 leads to editReservation with record 1234.
        long id = getWrapper().getMultiEntries().get(position).getSources().get(0).getId();

        if (id == 0) {
            reserveTime(getWrapper().getMultiEntries().get(position), day, time, position);
        } else {
            editReservation(getWrapper().getMultiEntries().get(position).getSources(),
                    day, time, position, id);
        }
    }

    public void editReservation(ArrayList<Entry> sources, String day,
                                String time, int position, long recordID) {
        // getContext() returns null once the fragment is detached, and then no request is sent.
        if (getContext() == null) return;

        // The time goes through AmPmUtils.convertFromAmPm both for the request and for the
        // listener, so the wrapper stores the converted form.
        new OkHttpQuery(Queries.megaEditReservation(getContext().getCompanyId(), recordID), getContext(),
                createEditListener(day, AmPmUtils.convertFromAmPm(time), position),
                POST.createMultiEdit(day, AmPmUtils.convertFromAmPm(time),
                        sources, getContext().getCompany().getId())).execute();
    }

    private void setAcquiringUrl(String url) {
        if (getWrapper() == null) return;

        // A null or empty URL is stored as "", so the wrapper never receives null from here.
        if (TextUtils.isEmpty(url)) {
            getWrapper().setAcquiringUrl("");
        } else {
            getWrapper().setAcquiringUrl(url);
        }
    }

    private HttpResponseListener createEditListener(final String day, final String time, final int position) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject objectAnswer) throws JSONException {
                if (objectAnswer != null) {
                    // The raw text is checked for "acquiring" before unmarshalling. Answers
                    // without it clear the URL. A null answer leaves the URL as it was, but the
                    // time is still stored.
                    if (objectAnswer.toString().contains("acquiring")) {
                        ReservationResponse response = GsonUnmarshaller.unmarshal(ReservationResponse.class,
                                objectAnswer.toString());
                        setAcquiringUrl(response.getData().getAcquiring());
                    } else {
                        setAcquiringUrl("");
                    }
                }
                getWrapper().setMultiEntryTime(day, time, position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error, int errorCode) {
                processReservationError(error, errorCode);
            }
        };
    }

    /**
     * Collects only nonzero IDs, the ones with server records. Sources with IDs 0, 77 and 78 send
     * 77 and 78. When none remain, no request is made.
     */
    public void cancelReservation(int position) {
        final ArrayList<Long> ids = new ArrayList<>();
        for (Entry entry : getWrapper().getMultiEntries().get(position).getSources()) {
            if (entry.getId() != 0) ids.add(entry.getId());
        }

        if (ids.isEmpty()) return;

        new OkHttpQuery(Queries.megaCancelReservation(), getContext(), createCancelListener(),
                POST.createCancelParams(ids, getContext().getCompany().getId())).execute();
    }

    /**
     * Both callbacks do nothing. deleteClicked removes the entry whatever the server answers.
     */
    private HttpResponseListener createCancelListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject objectAnswer) throws JSONException {
                //empty
            }

            @Override
            public void onError(String error, int errorCode) {
                //empty
            }
        };
    }

    private void reserveTime(MultiEntry multiEntry, String day, String reserveTime, int position) {
        if (getContext() == null) return;

        new OkHttpQuery(Queries.megaReservation(getContext().getCompanyId()), getContext(),
                createReservationListener(day, AmPmUtils.convertFromAmPm(reserveTime), position),
                POST.oneTimeReservationParams(multiEntry, day, AmPmUtils.convertFromAmPm(reserveTime),
                        getContext().getCompanyId(), getContext().getDiscountID()),
                Garnetix.getStr(R.string.time_reservation)).execute();
    }

    private HttpResponseListener createReservationListener(final String day,
                                                           final String reserveTime,
                                                           final int position) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject objectAnswer) throws JSONException {
                // Unlike the edit listener, this one expects a non-null answer with a data object.
                // The record IDs it returns are then saved for the position.
                ReservationResponse response = GsonUnmarshaller.unmarshal(ReservationResponse.class,
                        objectAnswer.toString());
                setAcquiringUrl(response.getData().getAcquiring());
                saveIDs(response.getData().getRecord(), day, reserveTime, position);
            }

            @Override
            public void onError(String error, int errorCode) {
                processReservationError(error, errorCode);
            }
        };
    }

    private void saveIDs(List<Integer> ids, String day, String reserveTime, int position) {
        // Copied because the wrapper takes an ArrayList. The IDs are stored before the time.
        ArrayList<Integer> idsList = new ArrayList<>(ids);
        getWrapper().setReservedIDs(idsList, position);
        getWrapper().setMultiEntryTime(day, reserveTime, position);
        adapter.notifyDataSetChanged();
    }

    private void processReservationError(String error, int errorCode) {
        // Code 606 opens UpdateTimeDialog on the child fragment manager. Any other code opens
        // ErrorDialog on the parent manager, passing the message under "error_message".
        if (errorCode == 606) {
            new UpdateTimeDialog().show(getChildFragmentManager(), "UpdateTimeDialog");
        } else {
            final Bundle args = new Bundle();
            args.putString("error_message", error);
            final ErrorDialog dialog = new ErrorDialog();
            dialog.setArguments(args);
            dialog.show(getFragmentManager(), "ErrorDialog");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_entry_one_time, container, false);
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getContext().getToolbar().setOnMenuItemClickListener(this);
        inflater.inflate(R.menu.next_menu, menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView hint = fragmentView.findViewById(R.id.hint);
        hint.setText(R.string.hint_one_time);

        RecyclerView listView = fragmentView.findViewById(R.id.times_list);
        // Nested scrolling is turned off for the times list.
        listView.setNestedScrollingEnabled(false);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);

        // Bound after the adapter is attached, using the wrapper's entries and the activity's
        // worker list.
        adapter.setModel(getWrapper().getMultiEntries(), getContext().getWorkerList());
    }

    @Override
    public CreateEntryWrapper getWrapper() {
        // The wrapper is the grandparent here, one level above where the worker fragments find it.
        // The cast throws if that fragment is not a CreateEntryWrapper.
        return (CreateEntryWrapper) getParentFragment().getParentFragment();
    }

    @Override
    public EntryActivity getContext() {
        return (EntryActivity) getActivity();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Moves on only when the wrapper validates every multi-entry's time. It returns false
        // either way.
        if (getWrapper().validateMultiEntryTimes()) {
            getWrapper().nextStep();
        } else {
            Garnetix.showToast(Garnetix.getStr(R.string.time_not_checked));
        }
        return false;
    }
}
