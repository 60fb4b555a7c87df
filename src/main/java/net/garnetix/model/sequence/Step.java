package net.garnetix.model.sequence;

import androidx.annotation.StringRes;

/**
 * One step of the booking flow: the id of the step fragment (see CreateEntryWrapper.moveToStep)
 * and the title shown in the step bar.
 */
public class Step {

    private final int fragmentID;
    private final int title;

    public Step(int fragmentID, @StringRes int title) {
        this.fragmentID = fragmentID;
        this.title = title;
    }

    public int getFragmentID() {
        return fragmentID;
    }

    @StringRes
    public int getTitle() {
        return title;
    }
}
