package net.garnetix.firebase;

import android.content.Intent;

import java.util.ArrayList;

import net.garnetix.fragment.chat.DialogsFragment;
import net.garnetix.fragment.entry.AbsEntries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.util.Constants;

/**
 * Builds a Push from the "params" of a push message. Its request code and extras are the ones the
 * open screens read in onActivityResult. Every push intent carries its "type".
 */
public class PushFactory {

    /**
     * Codes of the dialog list and the chat (888 a new message, 999 a dialog created, left or
     * changed, 131 messages read, 1212 a message removed, 123141 typing) and of the entries
     * (AbsEntries.UPDATE, INSERT, DELETE). Other types use 0, which no screen reads.
     */
    private static final int MESSAGE_CODE = 888;
    private static final int DIALOG_CODE = 999;
    private static final int READ_CODE = 131;
    private static final int REMOVE_CODE = 1212;
    private static final int WRITING_CODE = 123141;
    private static final int OTHER_CODE = 0;

    /**
     * Never null: a type no screen reads gives a push with the type alone.
     */
    public Push createPush(JSON params) {
        String type = params.getString(Constants.PUSH.TYPE);
        if (isMessage(type)) return new SimplePush(params, MESSAGE_CODE);
        if (isDialog(type)) return new SimplePush(params, DIALOG_CODE);
        if (Constants.PUSH.MESSAGE_READ.equals(type)) return new ReadPush(params);
        if (Constants.PUSH.MESSAGE_REMOVE.equals(type)) return new SimplePush(params, REMOVE_CODE);
        if (Constants.PUSH.WRITING.equals(type)) return new SimplePush(params, WRITING_CODE);
        if (isEntry(type)) return new EntryPush(params);
        return new SimplePush(params, OTHER_CODE);
    }

    public static boolean isMessage(String type) {
        return Constants.PUSH.MESSAGE.equals(type);
    }

    public static boolean isDialog(String type) {
        return Constants.PUSH.DIALOG_CREATE.equals(type) || Constants.PUSH.DIALOG_EXIT.equals(type)
                || Constants.PUSH.DIALOG_CHANGE.equals(type);
    }

    public static boolean isEntry(String type) {
        return "ir".equals(type) || "dr".equals(type) || "ur".equals(type);
    }

    public static boolean isBonus(String type) {
        return Constants.PUSH.BONUSES.equals(type);
    }

    /**
     * Only these pushes have a screen for the snackbar's action to open.
     */
    public static boolean isNeedSnack(String type) {
        return isEntry(type) || isBonus(type);
    }

    /**
     * Any push but an entry or read one: the dialog id ("d"), the message id ("id") and the typing
     * user ("u") that the chat screens read, and for dialog pushes the mode DialogsFragment reads
     * (45 created, 56 left, 32 changed).
     */
    private static class SimplePush extends Push {

        SimplePush(JSON json, int requestCode) {
            super(json, requestCode);
        }

        @Override
        protected Intent createParams(JSON json) {
            String type = json.getString(Constants.PUSH.TYPE);
            Intent intent = new Intent();
            intent.putExtra("type", type);
            intent.putExtra("dialog_id", json.getInt(Constants.PUSH.DIALOG));
            intent.putExtra("message", json.getInt(Constants.PUSH.ID));
            intent.putExtra("user", json.getInt(Constants.PUSH.USER));
            if (Constants.PUSH.DIALOG_CREATE.equals(type)) intent.putExtra("mode", DialogsFragment.CREATE_DIALOG);
            if (Constants.PUSH.DIALOG_EXIT.equals(type)) intent.putExtra("mode", DialogsFragment.EXIT_DIALOG);
            if (Constants.PUSH.DIALOG_CHANGE.equals(type)) intent.putExtra("mode", DialogsFragment.CHANGE_DIALOG);
            return intent;
        }
    }

    /**
     * Messages of a dialog ("d") that the other side has read: their ids ("id", an array).
     */
    private static class ReadPush extends Push {

        ReadPush(JSON json) {
            super(json, READ_CODE);
        }

        @Override
        protected Intent createParams(JSON json) {
            ArrayList<Integer> ids = new ArrayList<>();
            JSONArray array = json.getArray(Constants.PUSH.ID);
            for (int i = 0; i < array.size(); i++) ids.add(array.getInt(i));
            Intent intent = new Intent();
            intent.putExtra("type", json.getString(Constants.PUSH.TYPE));
            intent.putExtra("dialog_id", json.getInt(Constants.PUSH.DIALOG));
            intent.putIntegerArrayListExtra("messages_id", ids);
            return intent;
        }
    }

    /**
     * An entry push: the entry id ("r"); the entries screen fetches the entry itself.
     */
    private static class EntryPush extends Push {

        EntryPush(JSON json) {
            super(json, codeOf(json.getString(Constants.PUSH.TYPE)));
        }

        private static int codeOf(String type) {
            if (type.equals("ir")) return AbsEntries.INSERT;
            if (type.equals("dr")) return AbsEntries.DELETE;
            return AbsEntries.UPDATE;
        }

        @Override
        protected Intent createParams(JSON json) {
            String type = json.getString(Constants.PUSH.TYPE);
            Intent intent = new Intent();
            intent.putExtra("type", type);
            intent.putExtra("entry_id", json.getLong(Constants.PUSH.ENTRY_ID));
            intent.putExtra("deleted", type.equals("dr"));
            return intent;
        }
    }
}
