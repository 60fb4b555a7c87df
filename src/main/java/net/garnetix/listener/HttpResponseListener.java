package net.garnetix.listener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the answer of an OkHttpQuery on the main thread: the whole reply on success, or the
 * error message and code (a server code, or 560 offline, 999 timeout, 0 other failure).
 */
public interface HttpResponseListener {

    void onAnswerReceived(JSONObject answer) throws JSONException;

    void onError(String error, int code);
}
