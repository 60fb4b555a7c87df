package net.garnetix.model;

import java.text.DecimalFormat;

/**
 * Average rating over a number of votes.
 */
public class Rating {

    private float value;
    private int count;

    public Rating(float value, int count) {
        this.value = value;
        this.count = count;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getFormatRating() {
        // At most one decimal, as Company.getFormatRating.
        return new DecimalFormat("##.#").format(value);
    }

    public void addRating(float rating) {
        // Running mean, as Company.addRating.
        value = (value * count + rating) / (count + 1);
        count++;
    }

    public void removeRating(float rating) {
        // Inverse of addRating; no votes left resets the value.
        count--;
        if (count == 0) value = 0;
        else
            value = (value * (count + 1) - rating) / count;
    }
}
