package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Column of the four DayTimeLine rows (night, morning, day, evening) of MultiEntryTimeView.
 */
public class DayTimeView extends LinearLayout {

    public DayTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Shows the first numRows lines and hides the others.
     */
    public void setNumRows(int numRows) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i < numRows ? VISIBLE : GONE);
        }
    }
}
