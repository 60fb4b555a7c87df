/*
 * Sizes a ViewPager to the page being shown: after a normal measure it finds the child whose
 * position matches the current item, multiplies that page's line count by the sub-toolbar height
 * and measures again with that exact height.
 */
package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import net.garnetix.Garnetix;
import net.garnetix.R;

public class ResizableViewPager extends ViewPager {

	private final int itemHeight;
	private int viewHeight;

	public ResizableViewPager(Context context) {
		super(context);
		itemHeight = (int) Garnetix.getDimen(R.dimen.sub_toolbar_height);
	}

	public ResizableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemHeight = (int) Garnetix.getDimen(R.dimen.sub_toolbar_height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		MultiEntryTimeView view = getCurrentView(getCurrentItem());

		// With no matching page or an empty model, the standard measurement stands.
		if (view == null) return;

		int lines = view.getLineCount();

		if (lines == 0) return;

		// E.g. 3 lines at an item height of 56 pixels give 168 pixels.
		int height = itemHeight * lines;

		if (height != viewHeight) {
			// Layout params are written only for the first height; later changes only alter the
			// exact measure spec below.
			if (viewHeight == 0) {
				getLayoutParams().height = height;
			}
			viewHeight = height;
		}

		if (viewHeight == 0) {
			viewHeight = lines * itemHeight;
			getLayoutParams().height = viewHeight;
		}

		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY));
	}

	public MultiEntryTimeView getCurrentView(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is cast, so all pages must be MultiEntryTimeView.
			MultiEntryTimeView child = (MultiEntryTimeView) getChildAt(i);

			if (child.getPosition() == position) {
				return child;
			}
		}
		return null;
	}
}
