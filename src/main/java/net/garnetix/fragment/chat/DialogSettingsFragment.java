package net.garnetix.fragment.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.fragment.wrapper.CompanyWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.model.User;
import net.garnetix.util.ColorUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for one chat dialog, showing its icon, name, participant label, notification
 * switch, company link and exit action. It must be hosted in a ChatWrapper (see getWrapper) and
 * reads the arguments "bsID", "title", "dialog" and "users".
 */
public class DialogSettingsFragment extends ChildFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private int companyID;
    private Dialog dialog;
    private ArrayList<User> users;
    private View fragmentView;
    private SwitchCompat notification;
    private String company_name;

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }

        getContext().setCurrentTitle(Garnetix.getStr(R.string.dialog_info));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_dialog_settings, container, false);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Argument keys must match what the caller put in the bundle. "bsID" and "title" are
        // passed unchanged to CompanyWrapper in onClick.
        companyID = getArguments().getInt("bsID");
        company_name = getArguments().getString("title");
        dialog = getArguments().getParcelable("dialog");
        users = getArguments().getParcelableArrayList("users");

        setupView();
    }

    private void setupView() {
        ImageView imageView = (ImageView) fragmentView.findViewById(R.id.user_icon);
        // Without an icon URL, the background is built from the dialog id instead of loading an
        // image.
        if (dialog.getIcon() == null) {
            imageView.setBackground(ColorUtils.createFixedBackground(dialog.getId()));
        } else {
            ImageLoader.getInstance().displayImage(dialog.getIcon(), imageView, Garnetix.getRoundOptions());
        }
        TextView chatName = (TextView) fragmentView.findViewById(R.id.chat_name);
        TextView participantsCount = (TextView) fragmentView.findViewById(R.id.participants_count);
        // Exactly one user selects the freelancer label; any other count selects the beauty shop
        // label.
        participantsCount.setText(Garnetix.getStr(users.size() == 1 ? R.string.chat_with_freelancer : R.string.chat_with_beauty_shop));
        fragmentView.findViewById(R.id.beauty_shop_button).setOnClickListener(this);
        fragmentView.findViewById(R.id.exit).setOnClickListener(this);

        chatName.setText(dialog.getDialogName());
        setupSwitch();
    }

    private void setupSwitch() {
        notification = (SwitchCompat) fragmentView.findViewById(R.id.notification_switch);
        // The listener is detached while the stored state is set and attached after, so neither
        // the first setup nor an updated dialog sends a change request.
        notification.setOnCheckedChangeListener(null);
        notification.setChecked(dialog.isNotifyEnabled());
        notification.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        changeNotificationState();
    }

    private void changeNotificationState() {
        new OkHttpQuery(Queries.changeNotify(dialog.getId()), createListener()).execute();
    }

    private HttpResponseListener createListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSON json = new JSON(answer);
                // The server's "data.is_notify" value is applied to the switch and reported to the
                // wrapper under request code 3212313 with the extra "notification".
                boolean isNotifyEnabled = json.getJSONObject("data").getBoolean("is_notify");
                // Showing the server's value is no new change, so it sends no request.
                notification.setOnCheckedChangeListener(null);
                notification.setChecked(isNotifyEnabled);
                notification.setOnCheckedChangeListener(DialogSettingsFragment.this);
                Intent intent = new Intent();
                intent.putExtra("notification", isNotifyEnabled);
                getWrapper().onActivityResult(3212313, Activity.RESULT_OK, intent);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {

            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.beauty_shop_button) {
            Bundle data = new Bundle();
            data.putInt("bsID", companyID);
            data.putString("title", company_name);
            getContext().setFragment(new CompanyWrapper(), data, true);
        }
        // The two ids differ, so at most one of these branches runs per click.
        if (view.getId() == R.id.exit) {
            DeleteDialog dialog = new DeleteDialog();
            dialog.setHeader(Garnetix.getStr(R.string.attention));
            dialog.setMessage(Garnetix.getStr(R.string.sure_exit_dialog));
            dialog.show(getChildFragmentManager(), "DeleteDialog");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 777 starts the exit request, which shows the exit_from_dialog text while it
        // runs.
        if (requestCode == DeleteDialog.DELETE_RESULT) {
            //dialog exit
            new OkHttpQuery(Queries.exitDialog(companyID, dialog.getId()), getContext(), createExitListener(), null, Garnetix.getStr(R.string.exit_from_dialog)).execute();
        }

        if (requestCode == DialogsFragment.UPDATE_DIALOG) {
            onUpdateDialog(data);
        }
    }

    /**
     * The updated dialog is written back into the arguments, so a later onActivityCreated reads it
     * instead of the one originally passed.
     */
    private void onUpdateDialog(Intent data) {
        dialog = data.getParcelableExtra("dialog");
        getArguments().putParcelable("dialog", dialog);
        setupView();
    }

    private void parseData(JSON json) {
        Dialog dialog = new Dialog(json.getJSONObject("dialog"));
        ArrayList<User> users = new ArrayList<>();

        Message message = new Message(json.getJSONObject("msg"));
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);

        Intent intent = new Intent();
        intent.putExtra("dialog", dialog);
        intent.putParcelableArrayListExtra("users", users);
        intent.putParcelableArrayListExtra("messages", messages);
        getWrapper().onActivityResult(DialogsFragment.UPDATE_DIALOG, Activity.RESULT_OK, intent);
    }

    /**
     * On success, DialogsFragment receives code 999 with mode EXIT_DIALOG and drops the dialog
     * from its list. Popping the back stack that holds the chat (the activity's when the wrapper has
     * no parent) then leaves the chat.
     */
    private HttpResponseListener createExitListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                Intent data = new Intent();
                data.putExtra("mode", DialogsFragment.EXIT_DIALOG);
                data.putExtra("dialog_id", dialog.getId());
                getWrapper().sendResultToDialogs(999, data);

                if (getWrapper().getParentFragment() == null) {
                    getContext().getSupportFragmentManager().popBackStack();
                } else {
                    getWrapper().getParentFragment().getChildFragmentManager().popBackStack();
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {

                Garnetix.showToast(errorMessage);
            }
        };
    }

    @Override
    public ChatWrapper getWrapper() {
        return (ChatWrapper) getParentFragment();
    }
}
