package net.garnetix.listener;

/**
 * Tap on a step of the booking step bar: its index in the sequence and its fragment id.
 */
public interface StepClickListener {
    void onStepClick(int selectedIndex, int fragmentID);
}
