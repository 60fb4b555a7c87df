package net.garnetix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that reports the selection to its listener even when the item is selected again, so a
 * replaced list refreshes whatever the listener derives from the selected item.
 */
public class SelectableSpinner extends AppCompatSpinner {

    public SelectableSpinner(Context context) {
        super(context);
    }

    public SelectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifySelected(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            notifySelected(position);
        }
    }

    private void notifySelected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
