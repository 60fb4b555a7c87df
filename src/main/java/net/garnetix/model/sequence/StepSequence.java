package net.garnetix.model.sequence;

import java.util.Arrays;
import java.util.List;

/**
 * The steps of one booking flow. A custom sequence has its first entry given by the caller (the
 * worker is known): services picked go into that entry instead of making an entry each.
 */
public class StepSequence {

    private final boolean custom;
    private final List<Step> steps;

    public StepSequence(boolean custom, Step... steps) {
        this.custom = custom;
        this.steps = Arrays.asList(steps);
    }

    public int size() {
        return steps.size();
    }

    public List<Step> getSteps() {
        return steps;
    }

    public boolean isCustom() {
        return custom;
    }
}
