package net.garnetix.util.rx;

import io.reactivex.Scheduler;

/**
 * Where the presenters run their requests (io) and get the results (ui).
 */
public interface SchedulerProvider {

    Scheduler io();

    Scheduler ui();
}
