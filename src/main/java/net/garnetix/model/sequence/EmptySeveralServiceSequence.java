package net.garnetix.model.sequence;

import net.garnetix.R;

/**
 * Booking by service with nothing given and several services picked: services, a worker for
 * each, then one time for all or a time for each.
 */
public class EmptySeveralServiceSequence extends StepSequence {

    public EmptySeveralServiceSequence() {
        super(false,
                new Step(37, R.string.choose_services),
                new Step(34, R.string.choose_workers),
                new Step(38, R.string.choose_a_time));
    }
}
