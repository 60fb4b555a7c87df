package net.garnetix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollFABBehavior extends FloatingActionButton.Behavior {
	/**
	 * CoordinatorLayout needs this (Context, AttributeSet) constructor to create the behavior from
	 * a layout attribute.
	 */
	public ScrollFABBehavior(Context context, AttributeSet attrs) {

	}

	@Override
	public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
		// Claims every vertical nested scroll so onNestedScroll receives it.
		return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		// Positive dy (scrolling down) hides the button and negative dy shows it. The visibility
		// checks avoid repeated calls. The hidden button is left INVISIBLE, not GONE, since
		// CoordinatorLayout sends no nested scroll to a GONE child.
		if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
			child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onHidden(FloatingActionButton fab) {
					fab.setVisibility(View.INVISIBLE);
				}
			});
		} else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
			child.show();
		}
	}
}
