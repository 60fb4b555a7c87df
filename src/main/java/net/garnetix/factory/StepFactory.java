package net.garnetix.factory;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.activity.EntryActivity;
import net.garnetix.model.CategoryService;
import net.garnetix.model.Worker;
import net.garnetix.model.sequence.EmptyServiceSequence;
import net.garnetix.model.sequence.Step;
import net.garnetix.model.sequence.StepSequence;

/**
 * Picks the steps of the booking flow from what the caller already gave: a worker, services, both
 * or nothing, and the create mode.
 */
public class StepFactory {

    public StepSequence createSequence(ArrayList<CategoryService> services, Worker worker, int createMode) {
        // Moving and repeating an entry keep its worker and services; only the time is chosen.
        if (createMode == EntryActivity.MOVE_MODE || createMode == EntryActivity.RETRY_MODE) {
            return new StepSequence(true, new Step(46, R.string.choose_a_time));
        }

        if (worker != null && !services.isEmpty()) {
            return new StepSequence(true, new Step(46, R.string.choose_a_time));
        }

        if (worker != null) {
            return new StepSequence(true,
                    new Step(37, R.string.choose_services),
                    new Step(46, R.string.choose_a_time));
        }

        if (services.size() == 1) {
            return new StepSequence(false,
                    new Step(36, R.string.choose_worker),
                    new Step(46, R.string.choose_a_time));
        }

        if (services.size() > 1) {
            return new StepSequence(false,
                    new Step(34, R.string.choose_workers),
                    new Step(38, R.string.choose_a_time));
        }

        if (createMode == EntryActivity.FROM_WORKER) {
            return new StepSequence(false,
                    new Step(33, R.string.choose_workers),
                    new Step(35, R.string.choose_services),
                    new Step(38, R.string.choose_a_time));
        }

        return new EmptyServiceSequence();
    }
}
