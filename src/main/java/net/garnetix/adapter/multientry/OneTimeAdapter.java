/*
 * Binds one row per MultiEntry and fetches the dates on which an expanded row can be booked. The
 * dates are cached per MultiEntry in a map. onBindViewHolder fills the header and toggles the
 * delete and add buttons. For an expanded row it then either starts a date request or, once a list
 * exists, builds a ViewPager of time pages with matching day tabs. When an answer arrives, a full
 * notifyDataSetChanged rebinds the rows and builds the pager. Header, delete and add taps, and
 * time choices made inside the pages, go to the TimeChooseListener with the row's adapter
 * position.
 */
package net.garnetix.adapter.multientry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.garnetix.R;
import net.garnetix.dialog.CalendarDialog;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Entry;
import net.garnetix.model.JournalDay;
import net.garnetix.model.MultiEntry;
import net.garnetix.model.Worker;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.view.DaysTabLayout;
import net.garnetix.view.time.MultiEntryTimeView;
import net.garnetix.view.time.ResizableViewPager;

import org.json.JSONObject;

/**
 * One row per MultiEntry: all its entries are booked at one time. The header shows the workers,
 * services and the chosen time; an open row shows day tabs and, per day, the times free for all
 * entries together. The first row is the main MultiEntry and cannot be deleted; "add" books the
 * same entries once more at another time.
 */
public class OneTimeAdapter extends RecyclerView.Adapter<OneTimeAdapter.RowHolder> {

    private final TimeChooseListener listener;
    private final FragmentManager fragmentManager;
    private ArrayList<MultiEntry> multiEntries = new ArrayList<>();
    /**
     * Used only to look up worker names for the row titles.
     */
    private ArrayList<Worker> workers = new ArrayList<>();

    /**
     * Available dates per row, loaded once. An empty list is put while the request runs.
     */
    private final HashMap<MultiEntry, ArrayList<String>> dates = new HashMap<>();

    public OneTimeAdapter(TimeChooseListener listener, FragmentManager fragmentManager) {
        this.listener = listener;
        this.fragmentManager = fragmentManager;
    }

    /**
     * The date cache is not cleared here, so a MultiEntry that already has an entry in the map
     * keeps its earlier dates.
     */
    public void setModel(ArrayList<MultiEntry> multiEntries, ArrayList<Worker> workers) {
        this.multiEntries = multiEntries;
        this.workers = workers;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_one_time, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        MultiEntry multiEntry = multiEntries.get(position);
        holder.title.setText(createTitle(multiEntry));
        // With no chosen time the label is empty; otherwise it is the date of getTimeBegin without
        // its time, a comma and a space, then getTime().
        holder.time.setText(multiEntry.getTime() == null ? ""
                : DateUtil.createUiDateWithoutTime(multiEntry.getTimeBegin()) + ", " + multiEntry.getTime());
        // The first row never shows delete.
        holder.delete.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // Add appears only on the last row, and only once that row has a time. With three rows,
        // only row 2 can show it, and only after its time is set.
        holder.add.setVisibility(position == multiEntries.size() - 1 && multiEntry.getTime() != null
                ? View.VISIBLE : View.GONE);
        holder.timeArea.setVisibility(multiEntry.isVisible() ? View.VISIBLE : View.GONE);

        // A collapsed row stops here, so it never starts a date request.
        if (!multiEntry.isVisible()) return;

        // null means the dates were never asked for, or the last request failed. An empty list
        // means a request is still running or the server sent none; then the pager is built with
        // zero pages.
        ArrayList<String> rowDates = dates.get(multiEntry);
        if (rowDates == null) {
            queryDates(multiEntry, holder.timeArea);
        } else {
            setupPager(holder, multiEntry, rowDates, position);
        }
    }

    /**
     * "Anna: Haircut, Styling; Olga: Manicure".
     */
    private String createTitle(MultiEntry multiEntry) {
        StringBuilder builder = new StringBuilder();
        // Entries are joined with "; " and services with ", ". An entry whose worker is not found
        // shows its services with no name prefix. For example, Anna with Haircut and Styling plus
        // an unknown worker with Manicure gives "Anna: Haircut, Styling; Manicure".
        for (Entry entry : multiEntry.getEntries()) {
            if (builder.length() > 0) builder.append("; ");
            Worker worker = GarnetixUtils.findWorkerByID(entry.getWorkerID(), workers);
            if (worker != null) builder.append(worker.getName()).append(": ");
            for (int i = 0; i < entry.getServices().size(); i++) {
                CategoryService service = entry.getServices().get(i);
                builder.append(i == 0 ? "" : ", ").append(service.getName());
            }
        }
        return builder.toString();
    }

    private void queryDates(final MultiEntry multiEntry, View timeArea) {
        // The placeholder goes in before the request, so rebinding while the request runs builds
        // an empty pager instead of sending a second request.
        dates.put(multiEntry, new ArrayList<>());
        // Only the first entry's worker id and the row's discount id are sent, together with the
        // MultiEntry.
        new OkHttpQuery(Queries.getDates(multiEntry, multiEntry.getWorkerIDAt(0), multiEntry.getDiscountId()),
                new HttpResponseListener() {
                    @Override
                    public void onAnswerReceived(JSONObject answer) {
                        JSONArray array = new JSON(answer).getArray("data");
                        // Fills the same list object that was put in as the placeholder. A "data"
                        // array that is missing leaves the list empty. The full rebind that
                        // follows gives the row a new pager over the filled list.
                        ArrayList<String> rowDates = dates.get(multiEntry);
                        for (int i = 0; array != null && i < array.size(); i++) {
                            rowDates.add(array.getString(i));
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String error, int code) {
                        // Binding the row again asks again.
                        dates.remove(multiEntry);
                    }
                }, timeArea).execute();
    }

    private void setupPager(RowHolder holder, final MultiEntry multiEntry, final ArrayList<String> rowDates, final int row) {
        // A new pager adapter is made on every bind, so its pages carry the row's current
        // position.
        holder.pager.setAdapter(new TimePagerAdapter(multiEntry, rowDates, row));
        // A row may be bound while detached, when the pager cannot build its pages yet; a new
        // layout builds them once the row is attached.
        holder.pager.requestLayout();

        ArrayList<JournalDay> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // One tab per date, in the same order as the pages, so tab i and page i share a date. A
        // single Calendar is reused for the conversion.
        for (String date : rowDates) {
            calendar.setTimeInMillis(DateUtil.getMillis(date));
            days.add(new JournalDay(calendar));
        }
        holder.days.setTabModel(days);
        // The tabs are linked to the pager only after their model is set.
        holder.days.setViewPager(holder.pager);

        // The click lambda keeps the pager of this holder as it was at bind time.
        final ResizableViewPager pager = holder.pager;
        holder.calendar.setOnClickListener(v -> {
            CalendarDialog calendarDialog = new CalendarDialog();
            Bundle bundle = new Bundle();
            // The dialog receives the row's dates under the key "date".
            bundle.putStringArrayList("date", rowDates);
            calendarDialog.setArguments(bundle);
            // The chosen date is turned back into the string form of the list, and its index in
            // rowDates is the page to show.
            calendarDialog.setDateSelectedListener(date -> pager.setCurrentItem(rowDates.indexOf(DateUtil.createDate(date))));
            calendarDialog.show(fragmentManager, "CalendarDialog");
        });
    }

    @Override
    public int getItemCount() {
        return multiEntries.size();
    }

    class RowHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView time;
        private final View delete;
        private final View add;
        private final View timeArea;
        private final View calendar;
        private final DaysTabLayout days;
        private final ResizableViewPager pager;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            time = itemView.findViewById(R.id.time);
            delete = itemView.findViewById(R.id.delete_button);
            add = itemView.findViewById(R.id.add_button);
            timeArea = itemView.findViewById(R.id.time_area);
            calendar = itemView.findViewById(R.id.calendar_button);
            days = itemView.findViewById(R.id.days_header);
            pager = itemView.findViewById(R.id.times_pager);

            // Each button reports getAdapterPosition at tap time, so the position stays correct
            // after rows move or are removed.
            itemView.findViewById(R.id.header_area).setOnClickListener(v -> listener.onHeaderClicked(getAdapterPosition()));
            delete.setOnClickListener(v -> listener.onDeleteClicked(getAdapterPosition()));
            add.setOnClickListener(v -> listener.onAddClicked(getAdapterPosition()));
        }
    }

    /**
     * A page of free times for each date of the row.
     */
    private class TimePagerAdapter extends PagerAdapter {

        private final MultiEntry multiEntry;
        private final ArrayList<String> rowDates;
        /**
         * The row's adapter position at bind time, passed to every page so that a chosen time can
         * be matched to its MultiEntry.
         */
        private final int row;

        TimePagerAdapter(MultiEntry multiEntry, ArrayList<String> rowDates, int row) {
            this.multiEntry = multiEntry;
            this.rowDates = rowDates;
            this.row = row;
        }

        @Override
        public int getCount() {
            // Reads the shared date list directly: one page per date.
            return rowDates.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is its view itself.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Every page is a new MultiEntryTimeView for the row's company, set up with its date,
            // the row's entries and discount, and the shared listener that receives the chosen
            // time.
            MultiEntryTimeView view = new MultiEntryTimeView(container.getContext(), multiEntry.getCompany().getId());
            view.setPosition(position);
            view.setAdapterPosition(row);
            view.setDate(rowDates.get(position));
            view.setEntries(multiEntry.getEntries());
            view.setDiscountId(multiEntry.getDiscountId());
            view.setTimeChooseListener(listener);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added when the pager drops a page.
            container.removeView((View) object);
        }
    }
}
