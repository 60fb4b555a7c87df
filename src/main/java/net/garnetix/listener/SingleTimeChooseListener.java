package net.garnetix.listener;

import net.garnetix.model.Service;

/**
 * A slot of the schedule was tapped: date "yyyy-MM-dd", time as shown, the worker of the slot and
 * that worker's price and duration of the service.
 */
public interface SingleTimeChooseListener {
    void onTimeChoose(String date, String time, int workerID, Service service);
}
