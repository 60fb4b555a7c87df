/*
 * Shows a blinking "typing" label for other users in a dialog and hides it once each has gone
 * quiet. Each typing event for a user schedules a Timer task that, 4.1 seconds later, removes that
 * user from typingUser on the main thread. A newer event for the same user disables the older
 * tasks, so only the latest one removes the user. updateTextLabel rebuilds the text from the
 * remaining names; when nobody is left, it hides the view, stops the blink and tells the callback.
 * bindView must run first, since the other methods use the view and animation it sets.
 */
package net.garnetix.util;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.listener.TypeCallback;
import net.garnetix.model.User;

public class TypingFromManager {

	private TextView typingView;
	private Animation animation;

	/**
	 * Holds every task scheduled so far; updateTime scans it to disable older tasks for the same
	 * user.
	 */
	private final ArrayList<TypingTask> tasksQueue = new ArrayList<>();
	private TypeCallback callback;
	private int dialogID;
	/**
	 * Once set, the label shows the typing text without names.
	 */
	private boolean emptyWriter;

	/**
	 * Keyed by user id, so a user appears in the label once however many events arrive.
	 */
	private final SparseArray<User> typingUser = new SparseArray<>();

	public void bindView(View view, int dialogID) {
		this.typingView = (TextView) view;
		this.dialogID = dialogID;
		animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.blink);
	}

	public void makeEmpty() {
		emptyWriter = true;
	}

	public void addTypingUser(User user) {
		// A repeat event only restarts that user's countdown, while a new user also makes the view
		// visible and starts the blink.
		if (this.typingUser.indexOfKey(user.getId()) >= 0) {
			updateTime(user);
		} else {
			this.typingUser.put(user.getId(), user);
			write(user);
		}
		updateTextLabel();
	}

	private void write(User user) {
		typingView.setVisibility(View.VISIBLE);
		typingView.startAnimation(animation);
		updateTime(user);
	}

	public void setCallback(TypeCallback callback) {
		this.callback = callback;
	}

	public void updateTextLabel() {
		String writers = "";
		// The format is filled with an empty string and trimmed, which removes the space left
		// where names would go.
		if (emptyWriter) {
			typingView.setText(Garnetix.getStr(R.string.typing_message, "").trim());
		} else {

			// With users A and B, writers becomes "A, B, " and the substring strips the trailing
			// ", " to give "A, B".
			for (int i = 0; i < typingUser.size(); i++) {
				writers = writers + typingUser.valueAt(i).getName() + ", ";
			}
			if (!writers.isEmpty()) {
				writers = writers.substring(0, writers.length() - 2);
				typingView.setText(Garnetix.getStr(R.string.typing_message, writers));
			}
		}
		// Runs even when emptyWriter is set, so the label still hides once the last user times
		// out.
		if (typingUser.size() == 0) {
			typingView.setVisibility(View.INVISIBLE);
			clearAnimation();
		}
	}

	private class TypingTask extends TimerTask {

		private final User user;
		private boolean enableAction = true;

		public TypingTask(User user) {
			this.user = user;
		}

		public void disable() {
			this.enableAction = false;
		}

		@Override
		public void run() {
			// A disabled task was superseded by a newer event for the same user. It still fires
			// but does nothing. run executes on the Timer thread, so the removal and the label
			// update are posted to the main looper, the only thread that touches typingUser; a
			// newer event may disable the task before the post runs.
			if (enableAction) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						// enableAction is checked again because a newer event can disable the task
						// after the post but before this runs; the label is refreshed either way.
						if (enableAction) typingUser.remove(user.getId());
						updateTextLabel();
					}
				});
			}
		}

		public User getUser() {
			return this.user;
		}

	}

	private void updateTime(User user) {
		for (TypingTask task : this.tasksQueue) {
			if (task.getUser().getId() == user.getId()) {
				task.disable();
			}
		}
		// Each event creates a new Timer, and with it a new background thread.
		Timer timer = new Timer();
		TypingTask task = new TypingTask(user);
		this.tasksQueue.add(task);
		timer.schedule(task, 4100); // Set timer for 4 sec 100 milliseconds
	}

	/**
	 * Besides stopping the blink, it reports the end of typing for the bound dialog.
	 */
	public void clearAnimation() {
		typingView.clearAnimation();
		if (callback != null) {
			callback.onTypeEnd(dialogID);
		}
	}

	/**
	 * Stops the blink without calling the callback, unlike clearAnimation.
	 */
	public void disableAnim() {
		Animation animation = typingView.getAnimation();

		if (animation != null) {
			typingView.clearAnimation();
		}
	}
}
