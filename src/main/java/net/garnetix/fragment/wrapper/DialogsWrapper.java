package net.garnetix.fragment.wrapper;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.fragment.chat.DialogsFragment;

/**
 * Hosts the dialog list and the chats opened from it. A chat reports to the list through
 * ChatWrapper.sendResultToDialogs, which reaches only this wrapper.
 */
public class DialogsWrapper extends WrapperFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new DialogsFragment(), getArguments(), false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opened from a message push this is the first screen, and the list does not hide the
        // splash itself.
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).showApp();
        }
    }

    /**
     * Hands the chat's codes on to the list. Activity results and pushes (intents with a "type")
     * reach the list directly, so they are not handed on a second time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.hasExtra("type")) return;
        if (requestCode == DialogsFragment.REQUEST_BADGES || requestCode == DialogsFragment.UPDATE_LAST_MESSAGE
                || requestCode == 999 || requestCode == DialogsFragment.ADD_DIALOG
                || requestCode == DialogsFragment.UPDATE_DIALOG) {
            sendResultToTarget(DialogsFragment.class, requestCode, resultCode, data);
        }
    }
}
