/*
 * Lays out one row of a time picker: child 0 is a label in the left quarter, and the children
 * after it, spinners, fill the remaining three quarter-width columns. They sit on one line or,
 * after setLines(2), on two stacked lines of equal height. onMeasure and onLayout both depend on
 * that child order.
 */
package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import net.garnetix.R;

public class DayTimeLine extends ViewGroup {

	/**
	 * 48dp converted to pixels, e.g. 96 at density 2; every child is measured to exactly this
	 * height.
	 */
	private final int itemHeight;

	/**
	 * Only the value 2 changes the layout; any other value gives a single line.
	 */
	private int lines;

	public DayTimeLine(Context context) {
		super(context);
		itemHeight = (int) ((48 * getResources().getDisplayMetrics().density));
	}

	public DayTimeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = (int) ((48 * getResources().getDisplayMetrics().density));
	}

	public DayTimeLine(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		itemHeight = (int) ((48 * getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getVisibility() != GONE) {
			int w = MeasureSpec.getSize(widthMeasureSpec);

			// The label takes the first quarter, the spinners fill the other three columns
			getChildAt(0).measure(
					MeasureSpec.makeMeasureSpec(w / 4, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY)
			);

			int heightForLayout = 0;
			for (int i = 1; i < getChildCount(); i++) {
				int iIndex = i - 1;
				int n = iIndex / 3 + 1;

				View v = getChildAt(i);
				if (v.getVisibility() == GONE) {
					continue;
				}

				// Column widths are differences of rounded quarter positions, e.g. w = 1001 gives
				// 500 - 250 = 250 for the first line and 750 - 500 = 250 for the second.
				int width = n * w / 4;
				int nextWidth = (n + 1) * w / 4;

				v.measure(
						MeasureSpec.makeMeasureSpec(nextWidth - width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY)
				);

				if (v.getMeasuredHeight() > heightForLayout) {
					heightForLayout = v.getMeasuredHeight();
				}
			}

			// The row height is the tallest visible spinner, doubled for two lines; the label is
			// not counted.
			if (lines == 2) {
				heightForLayout *= 2;
			}

			setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), heightForLayout + getPaddingTop() + getPaddingBottom());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;

		if (lines == 2) {
			height = height / 2;
		}

		int width = r - l;

		getChildAt(0).layout(0, 0, width / 4, height);

		// Spinners 1-3 go on the first line, 4-6 on the second
		for (int i = 1; i < getChildCount(); i++) {
			// Children 4 to 6 reuse columns 1 to 3, e.g. at width 400 child 5 gets left 200 and
			// right 300 on the second line.
			int iIndex = i > 3 ? i - 3 : i;

			View view = getChildAt(i);

			int left = iIndex * width / 4;
			int right = (iIndex + 1) * width / 4;
			int n = (i - 1) / 3;
			if (n == 0) {
				view.layout(left, 0, right, height);
			} else {
				view.layout(left, height, right, height * 2);
			}
		}
	}

	public TextView getLabel() {
		return (TextView) getChildAt(0);
	}

	public Spinner getSpinnerAt(int index) {
		return getChildAt(index).findViewById(R.id.time_spinner);
	}

	public void setLines(int lines) {
		this.lines = lines;
	}

	public int getLines() {
		return lines;
	}
}
