/*
 * Builds one ViewPager page per date given to setModel, and for each page starts an OkHttpQuery
 * built from that date, the entry, company id, worker id and discount id; the inflated page view
 * itself is the pager's key object. When the answer arrives, each element of data becomes a worker
 * row with name, photo, current price and a grid of time slots, and an answer with no rows or a
 * failed request shows the page's error view. The last tapped slot is kept in the chosen fields
 * shared by all pages, so a page built later marks the same slot again, and only one slot view is
 * drawn as selected at a time.
 */
package net.garnetix.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SingleTimeChooseListener;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Company;
import net.garnetix.model.Entry;
import net.garnetix.model.Worker;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONObject;

/**
 * One page per available date. A page loads the free times of that date (v1/record/gettimeslist)
 * and shows a row per worker: {master: worker, service: the entry's services as he does them,
 * worktime: groups of "HH:mm"}. A tapped time goes to the listener with the worker and his service.
 */
public class WorkerScheduleAdapter extends PagerAdapter {

    private final SingleTimeChooseListener listener;
    /**
     * Each string is passed unchanged as its page's query date and compared with chosenDate when
     * slots are built.
     */
    private ArrayList<String> dates = new ArrayList<>();
    private Entry entry;
    private int discountId;
    private Company company;
    private int workerId;

    /**
     * The slot tapped last (date, time as shown, worker); marked when a page is built.
     */
    private String chosenDate;
    private String chosenTime;
    private int chosenWorker;
    /**
     * The single slot view drawn as selected across all pages; markChosen moves it from one slot
     * to the next.
     */
    private View chosenView;

    public WorkerScheduleAdapter(SingleTimeChooseListener listener) {
        this.listener = listener;
    }

    public void setModel(ArrayList<String> dates, Entry entry, int discountId, Company company, int workerId) {
        this.dates = dates;
        this.entry = entry;
        this.discountId = discountId;
        this.company = company;
        this.workerId = workerId;
        // Because getItemPosition returns POSITION_NONE, this makes the pager destroy every page
        // and build it again, which sends a fresh request for each page it instantiates.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated page itself, so key object and view are the same
        // instance.
        return view == object;
    }

    /**
     * Pages are rebuilt on every change of the model.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.page_worker_schedule, container, false);
        // The page is in the container before the request starts, and the listener fills it in
        // whenever the answer comes back.
        container.addView(page);
        String date = dates.get(position);
        new OkHttpQuery(Queries.getWorkersSchedule(date, entry, company.getId(), workerId, discountId),
                createScheduleListener(page, date), page).execute();
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private HttpResponseListener createScheduleListener(final View page, final String date) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) {
                JSONArray workers = new JSON(answer).getArray("data");
                LinearLayout rows = page.findViewById(R.id.workers_area);
                // getArray gives null when data is absent; the loop guard then ends at once and no
                // rows are added.
                for (int i = 0; workers != null && i < workers.size(); i++) {
                    rows.addView(createWorkerRow(rows, date, workers.getJSONObject(i)));
                }
                // No rows, whether data was empty or absent, shows the error view with whatever
                // text it already has.
                if (rows.getChildCount() == 0) {
                    page.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String error, int code) {
                // A null message keeps the view's existing text; the view is shown in both cases.
                if (error != null) {
                    ((TextView) page.findViewById(R.id.error_view)).setText(error);
                }
                page.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private View createWorkerRow(ViewGroup parent, final String date, JSON data) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View row = inflater.inflate(R.layout.list_item_worker_schedule, parent, false);
        final Worker worker = new Worker(data.getJSONObject("master"));
        final CategoryService service = new CategoryService(data.getJSONObject("service"));

        ((TextView) row.findViewById(R.id.worker_name)).setText(worker.getName());
        ImageLoader.getInstance().displayImage(worker.getThumb(), (ImageView) row.findViewById(R.id.worker_photo),
                Garnetix.getRoundOptions());
        // Shows the price the worker charges now: a price of 1500 with a discount price of 1200
        // shows 1200, and without a discount it shows 1500.
        int price = service.hasDiscount() ? service.getDiscountPrice() : service.getPrice();
        ((TextView) row.findViewById(R.id.service_cost)).setText(
                GarnetixUtils.getPriceLabel(service.isFloating(), price, company.getCurrency()));

        GridLayout grid = row.findViewById(R.id.times_grid);
        JSONArray groups = data.getArray("worktime");
        // worktime is an array of arrays; the strings of every inner array become slots in order,
        // all added to the one grid of this row.
        for (int g = 0; groups != null && g < groups.size(); g++) {
            JSONArray times = groups.getArray(g);
            for (int t = 0; t < times.size(); t++) {
                // The shown form is also what goes into chosenTime and onTimeChoose, so in 12-hour
                // mode the listener gets the converted string, and the match below compares
                // converted strings with each other.
                final String time = Garnetix.is24HourFormat() ? times.getString(t) : AmPmUtils.convertToAmPm(times.getString(t));
                TextView slot = (TextView) inflater.inflate(R.layout.item_time_slot, grid, false);
                slot.setText(time);
                // All three must match, so the same time for another worker or on another date is
                // not marked; this brings the selection back when a page is built again.
                if (date.equals(chosenDate) && time.equals(chosenTime) && worker.getID() == chosenWorker) {
                    markChosen(slot);
                }
                // The lambda captures this slot's own date, time, worker and service, so each slot
                // reports its own values.
                slot.setOnClickListener(v -> {
                    chosenDate = date;
                    chosenTime = time;
                    chosenWorker = worker.getID();
                    markChosen(v);
                    listener.onTimeChoose(date, time, worker.getID(), service);
                });
                grid.addView(slot);
            }
        }
        return row;
    }

    private void markChosen(View slot) {
        // Clears the previous slot first so that at most one slot view is selected at a time.
        if (chosenView != null) {
            chosenView.setSelected(false);
        }
        slot.setSelected(true);
        chosenView = slot;
    }
}
