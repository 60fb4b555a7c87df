package net.garnetix.model.sequence;

import net.garnetix.R;

/**
 * Booking by service with nothing given and one service picked: service, worker, time.
 */
public class EmptyServiceSequence extends StepSequence {

    public EmptyServiceSequence() {
        super(false,
                new Step(37, R.string.choose_services),
                new Step(36, R.string.choose_worker),
                new Step(46, R.string.choose_a_time));
    }
}
