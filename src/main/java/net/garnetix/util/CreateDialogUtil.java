/*
 * Prepares the arguments for opening a chat with one company. createDialog builds the current user
 * from Preferences and sends a dialog data request; a successful answer is parsed into a Dialog,
 * its users and its messages. An error with code OkHttpQuery.DIALOG_NOT_FOUND builds a local
 * Dialog instead; any other code shows a toast. Either success path packs everything into a Bundle
 * for the DialogCreateListener, which must be set before the answer arrives.
 */
package net.garnetix.util;

import android.os.Bundle;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.DialogCreateListener;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Company;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.model.User;
import net.garnetix.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateDialogUtil {

    private final Company company;
    /**
     * Optional; while null, openChat still builds the Bundle but hands it to no one.
     */
    private DialogCreateListener listener;

    public CreateDialogUtil(Company company) {
        this.company = company;
    }

    public void setDialogListener(DialogCreateListener listener) {
        this.listener = listener;
    }

    public void createDialog() {
        // The user is read from stored preferences at the time of the call, not when this helper
        // is constructed.
        User user = new User(Preferences.getInstance());
        createPersonal(user);
    }

    private void createPersonal(User user) {
        // OkHttpQuery.execute sends the request built by Queries.getDialogData; results return
        // through the listener made by checkListener.
        new OkHttpQuery(Queries.getDialogData(company.getId(),
                0,
                user.getId(),
                true,
                true,
                false),
                checkListener(user))
                .execute();
    }

    private HttpResponseListener checkListener(User user) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject json) throws JSONException {
                // A missing "data" field makes getString throw JSONException, which
                // onAnswerReceived declares, so parsing stops before any chat opens.
                JSON data = new JSON(json.getString(Constants.JSON.DATA));
                parseData(data);
            }

            @Override
            public void onError(String error, int code) {
                // Error code 777 still opens a chat, with a dialog named after the company and no
                // messages; any other code shows the error as a toast.
                if (code == OkHttpQuery.DIALOG_NOT_FOUND) {
                    ArrayList<User> users = new ArrayList<>();
                    users.add(user);
                    // The users list holds the user passed in and a second User read from
                    // Preferences afresh, and the message list is empty.
                    Dialog dialog = new Dialog(company.getName(), user.isOnline());
                    User userCurrent = new User(Preferences.getInstance());
                    users.add(userCurrent);
                    openChat(dialog, users, new ArrayList<>());
                } else Garnetix.showToast(error);
            }

        };
    }

    private void parseData(JSON data) {
        Dialog dialog = new Dialog(data.getJSONObject(Constants.JSON.DIALOG));

        // Users come from an object under users.list whose keys are iterated, so list order
        // follows the order keys() returns.
        JSON users = data.getJSONObject(Constants.JSON.USERS).getJSONObject(Constants.JSON.LIST);
        ArrayList<String> keys = users.keys();

        ArrayList<User> usersList = new ArrayList<>();
        ArrayList<Message> messagesList = new ArrayList<>();

        // Messages come from the array under messages.list and keep the array's order.
        JSONArray array = data.getJSONObject(Constants.JSON.MESSAGES).getArray(Constants.JSON.LIST);
        for (int i = 0; i < array.size(); i++)
            messagesList.add(new Message(array.getJSONObject(i)));

        for (String key : keys) usersList.add(new User(users.getJSONObject(key)));
        openChat(dialog, usersList, messagesList);
    }

    private void openChat(Dialog dialog, ArrayList<User> users, ArrayList<Message> messages) {
        Bundle bundle = new Bundle();
        // The mode travels as an int; the receiving screen must read it with getInt under the same
        // key.
        bundle.putInt(Constants.Args.MODE, 323);
        bundle.putInt(Constants.Args.DIALOG_ID, dialog.getId());
        // The company id and name come from this helper's company, not from the dialog data.
        bundle.putInt(Constants.Args.COMPANY_ID, company.getId());
        bundle.putString(Constants.Args.TITLE, company.getName());
        bundle.putParcelable(Constants.Args.DIALOG, dialog);
        bundle.putParcelableArrayList(Constants.Args.USERS, users);
        bundle.putParcelableArrayList(Constants.Args.MESSAGES, messages);
        // With no listener set, the prepared Bundle is discarded and no chat opens.
        if (listener != null) listener.onDialogCreated(bundle);
    }

}
