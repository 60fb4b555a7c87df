package net.garnetix.view.time;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner of one group of free times. Its listener hears only times the user picks (also the one
 * already shown), never the first item that a new adapter selects on layout: a pick reserves the
 * time at once.
 */
public class TimeSpinner extends AppCompatSpinner {

    private OnItemSelectedListener listener;

    public TimeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The drop-down sets the picked item through here.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }
}
