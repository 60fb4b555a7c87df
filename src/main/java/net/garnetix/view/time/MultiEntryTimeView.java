/*
 * Lets the user pick a time for a date: it requests the available time groups from the server,
 * buckets each group by the hour of its first time into up to four parts of the day, and fills a
 * DayTimeView whose DayTimeLine rows hold up to six spinners each. When attached it builds the
 * rows at once if a model is already held; otherwise it queries first, so date, entries, company,
 * discountId and diffTime must be set beforehand. A spinner selection is reported to the
 * TimeChooseListener with the date, the chosen time and adapterPosition.
 */
package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.TimeChooseListener;
import net.garnetix.model.Entry;
import net.garnetix.util.AmPmUtils;
import net.garnetix.util.DateUtil;
import net.garnetix.util.GarnetixUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiEntryTimeView extends LinearLayout {

	/**
	 * Keys 0 to 3 are parts of the day; each value holds the time groups whose first time falls in
	 * that part, and each group feeds one spinner.
	 */
	private SparseArray<ArrayList<ArrayList<String>>> dayModel;

	private DayTimeView dayTimeView;

	private TimeChooseListener timeChooseListener;

	/**
	 * Passed back unchanged with every chosen time.
	 */
	private int adapterPosition;

	/**
	 * ResizableViewPager matches this against its current item to find the page to size.
	 */
	private int pagerPosition;

	/**
	 * Selects both which request is sent and where the response's time groups are read from.
	 */
	private boolean diffTime;

	private ArrayList<Entry> entries;

	private String date;

	private int discountId;

	private View container;

	private int company;

	public MultiEntryTimeView(Context context, int company) {
		super(context);
		dayModel = new SparseArray<>();
		LayoutInflater mInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = mInflater.inflate(R.layout.view_day_time, this);
		this.company = company;
	}

	public MultiEntryTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dayModel = new SparseArray<>();
		LayoutInflater mInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = mInflater.inflate(R.layout.view_day_time, this);
	}

	public MultiEntryTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		dayModel = new SparseArray<>();
		container = LayoutInflater.from(context).inflate(R.layout.view_day_time, this);
	}

	public void setDiffTime(boolean diffTime) {
		this.diffTime = diffTime;
	}

	public void setDiscountId(int discountId) {
		this.discountId = discountId;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		dayTimeView = container.findViewById(R.id.spinners_area);

		if (dayModel.size() != 0) {
			setupView();
		} else {
			queryDates(true);
		}
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEntries(ArrayList<Entry> entries) {
		this.entries = entries;
	}

	public void queryDates(boolean anim) {
		// Without diffTime all entries are sent in a POST; with it only the first entry and its
		// worker are used, so entries must not be empty.
		if (!diffTime) {
			new OkHttpQuery(Queries.getMultiDates(),
					createDatesCallback(),
					POST.chooseTimeParams(entries, date, company, discountId),
					anim ? container : null
			).execute();
		} else {
			Entry e0 = entries.get(0);
			new OkHttpQuery(
					Queries.getWorkersSchedule(date, e0, company, e0.getWorkerID(), discountId),
					createDatesCallback(),
					anim ? container : null
			).execute();
		}
	}

	private HttpResponseListener createDatesCallback() {
		return new HttpResponseListener() {
			@Override
			public void onAnswerReceived(JSONObject response) throws JSONException {
				JSONArray json = new JSON(response).getArray("data");

				// An empty data array leaves the current rows as they are.
				if (json.size() == 0) return;

				// With diffTime the groups sit under worktime in the first element; otherwise data
				// itself is the list of groups.
				parseDates(diffTime ? json.getJSONObject(0).getArray("worktime") : json);
				setupView();
			}

			@Override
			public void onError(String message, int error_code) {
				Garnetix.showToast(message);
				container.findViewById(R.id.error_view).setVisibility(VISIBLE);
			}
		};
	}

	public void parseDates(JSONArray json) {
		// Replacing the model means a repeated query never mixes old and new groups. Times are
		// stored in the device's clock format, which is why addDayTimeToModel converts them back.
		dayModel = new SparseArray<>();
		for (int i = 0; i < json.size(); i++) {
			JSONArray array = json.getArray(i);

			ArrayList<String> timeArray = new ArrayList<>();
			for (int t = 0; t < array.size(); t++) {
				if (Garnetix.is24HourFormat()) {
					timeArray.add(array.getString(t));
				} else {
					timeArray.add(AmPmUtils.convertToAmPm(array.getString(t)));
				}
			}

			addDayTimeToModel(timeArray);
		}
	}

	private void addDayTimeToModel(ArrayList<String> timeArray) {
		// A group is placed by its first time only, and an empty group throws here. Example: first
		// hour 13 falls in 12-17, giving key 2. An hour outside 0-23 adds nothing. A 12-hour time
		// is read back as 24-hour.
		String time = AmPmUtils.convertFromAmPm(timeArray.get(0));

		// The date is prefixed so the time can be parsed into millis before its hour is read.
		int firstHour = DateUtil.getHourFromDate(DateUtil.getMillisWithTime(date + " " + time));

		if (firstHour >= 0 && firstHour <= 5) {
			addHourToDayModel(0, timeArray);
		}

		if (firstHour >= 6 && firstHour <= 11) {
			addHourToDayModel(1, timeArray);
		}

		if (firstHour >= 12 && firstHour <= 17) {
			addHourToDayModel(2, timeArray);
		}

		if (firstHour >= 18 && firstHour <= 23) {
			addHourToDayModel(3, timeArray);
		}
	}

	private void addHourToDayModel(int dayType, ArrayList<String> timeArray) {
		if (dayModel.get(dayType) == null) {
			dayModel.put(dayType, new ArrayList<>());
		}

		dayModel.get(dayType).add(timeArray);
	}

	private void setupView() {
		dayTimeView.setNumRows(dayModel.size());
		for (int item = 0; item < 4; item++) {
			DayTimeLine dayTimeLine = (DayTimeLine) dayTimeView.getChildAt(item);
			dayTimeLine.setVisibility(item < dayModel.size() ? View.VISIBLE : View.GONE);

			TextView dayLabel = dayTimeLine.getLabel();
			dayLabel.setVisibility(View.VISIBLE);

			ArrayList<ArrayList<String>> hoursList;
			try {
				// If keyAt throws for a line past the model's size, that line is skipped; it was
				// already hidden above.
				dayLabel.setText(GarnetixUtils.getLabel(dayModel.keyAt(item)));

				hoursList = dayModel.get(dayModel.keyAt(item));

				if (hoursList == null) continue;
			} catch (ArrayIndexOutOfBoundsException ignored) {
				continue;
			}

			// More than three groups need a second line of spinners.
			dayTimeLine.setLines(hoursList.size() > 3 ? 2 : 1);

			for (int timeItem = 0; timeItem < 6; timeItem++) {
				// Spinners beyond the number of groups are hidden; groups past the sixth get no
				// spinner.
				if (hoursList.size() < timeItem + 1) {
					dayTimeLine.getChildAt(timeItem + 1).setVisibility(GONE);
					continue;
				}

				Spinner spinner = dayTimeLine.getSpinnerAt(timeItem + 1);
				spinner.setVisibility(View.VISIBLE);

				final ArrayList<String> list = hoursList.get(timeItem);

				setupSpinner(spinner, list);
			}
		}
		dayTimeView.setVisibility(VISIBLE);
	}

	public void setupSpinner(Spinner spinner, final ArrayList<String> list) {
		ArrayAdapter<String> adapter =
				new ArrayAdapter<>(
						spinner.getContext(),
						android.R.layout.simple_list_item_1,
						android.R.id.text1,
						list);

		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The listener is called without a check, so it has to be set before a spinner
				// reports a selection.
				timeChooseListener.onTimeChoose(date, list.get(i), adapterPosition);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	public int getLineCount() {
		// Counts the rows a page needs, the same way setupView splits lines: one per part of the
		// day, two when it has more than three groups, e.g. parts with 2 and 5 groups give 3.
		int lines = 0;
		for (int i = 0; i < dayModel.size(); i++) {
			if (dayModel.get(dayModel.keyAt(i)).size() > 3) {
				lines += 2;
			} else {
				lines += 1;
			}
		}
		return lines;
	}

	public void setPosition(int position) {
		this.pagerPosition = position;
	}

	public int getPosition() {
		return pagerPosition;
	}

	public void setTimeChooseListener(TimeChooseListener timeChooseListener) {
		this.timeChooseListener = timeChooseListener;
	}

	public void setAdapterPosition(int adapterPosition) {
		this.adapterPosition = adapterPosition;
	}
}
