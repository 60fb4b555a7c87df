/*
 * Hosts a ChatFragment as its only child, built from this wrapper's own arguments. Results move in
 * two directions: results for two request codes are passed down to the chat child, and
 * sendResultToDialogs passes a result up to the dialogs list. Up means either a DialogsWrapper
 * parent or, when there is no parent, the fragment the context finds under the tag
 * "DialogsWrapper". Once the activity is created, a GarnetixActivity host is asked to show the
 * app.
 */
package net.garnetix.fragment.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.chat.ChatFragment;
import net.garnetix.fragment.chat.DialogsFragment;

public class ChatWrapper extends WrapperFragment {

    /**
     * Always reports RESULT_OK. When this wrapper is nested in a parent that is not a
     * DialogsWrapper, the result goes nowhere.
     */
    public void sendResultToDialogs(int requestCode, Intent intent) {
        Fragment parent = getParentFragment();

        if (parent == null) {
            Fragment dialogs = getContext().findFragment("DialogsWrapper");
            if (dialogs != null) dialogs.onActivityResult(requestCode, Activity.RESULT_OK, intent);
        } else {
            if (parent instanceof DialogsWrapper) {
                parent.onActivityResult(requestCode, Activity.RESULT_OK, intent);
            }
        }
    }

    /**
     * The dialog settings screen reports here: the notification switch (3212313) and an updated
     * dialog (DialogsFragment.UPDATE_DIALOG). Both go on to the chat.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3212313 || requestCode == DialogsFragment.UPDATE_DIALOG)
            sendResultToTarget(ChatFragment.class, requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Empties the arguments Bundle on each pause, so anything that reads these arguments
        // afterwards finds no keys.
        if (getArguments() != null) {
            getArguments().clear();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new ChatFragment(), getArguments(), false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).showApp();
        }
    }
}
