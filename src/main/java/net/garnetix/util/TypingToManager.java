/*
 * Tells the server that the local user is typing in a dialog, and after each answer waits five
 * seconds before it can report again. A change to the bound field's text sends a writing request
 * once the text has at least four characters. Each successful answer schedules a five-second task,
 * and changes are ignored until that task completes. send cancels the task and clears started, so
 * the next change reports at once.
 */
package net.garnetix.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.listener.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TypingToManager implements HttpResponseListener {

	private boolean started;
	/**
	 * This initial task is never scheduled and so never completes; until the first answer replaces
	 * it, changes after the first request send nothing.
	 */
	private TypingTask task = new TypingTask();
	private int dialogID;

	/**
	 * Used as listener on the text input field
	 * If the task is not complete TypingToManager will skip all next calls on text changes
	 */
	public void bindView(View view, int dialogID) {
		this.dialogID = dialogID;
		EditText editText = (EditText) view;
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Text shorter than four characters is never reported, whatever the state.
				if (charSequence.length() < 4) {
					return;
				}
				if (started) {
					if (charSequence.length() == 0) {
						return;
					}
					// Changes made while the five-second task is pending are dropped.
					if (!task.isComplete()) {
						return;
					}
				}
				started = true;
				executeQuery();
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
	}

	public void send() {
		// Cancelling stops a pending wait, and clearing started lets the next change skip the
		// completion check.
		task.cancel();
		started = false;
	}

	private void executeQuery() {
		new OkHttpQuery(Queries.writing(dialogID), this).execute();
	}

	@Override
	public void onAnswerReceived(JSONObject answer) throws JSONException {
		// Replaces the task that onTextChanged checks, with a new Timer for each answer; onError
		// schedules nothing, so the previous task stays in place.
		task = new TypingTask();
		Timer timer = new Timer();
		timer.schedule(task, 5000);
	}

	@Override
	public void onError(String errorMessage, int errorCode) {
	}

	private class TypingTask extends TimerTask {
		private boolean complete = false;

		@Override
		public void run() {
			this.complete = true;
		}

		boolean isComplete() { return this.complete; }
	}

}
