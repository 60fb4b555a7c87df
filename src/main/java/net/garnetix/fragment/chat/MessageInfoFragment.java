/*
 * Shows the details of one chat message: its bubble with text, time and a check marker, a list of
 * actions that starts with the send time, and a list of readers fetched from the server.
 * onActivityCreated reads the "message" parcelable and the "is_private" flag from the arguments.
 * It attaches the two adapters made in onCreate to their lists, fills the bubble and then requests
 * the message info; the retry button repeats that request. Each successful answer refills the
 * readers list, and setupContent reveals the data layout and hands both lists to their adapters.
 * In private chats the reader count and the seen label stay hidden.
 */
package net.garnetix.fragment.chat;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.chat.MessageInfoAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.model.Message;
import net.garnetix.model.MessageAction;
import net.garnetix.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageInfoFragment extends ChildFragment {

    /**
     * Timeline entries for the actions list; createActionsList replaces this list with a single
     * "sent" entry built from the message's added time.
     */
    private ArrayList<MessageAction> messageActions = new ArrayList<>();
    /**
     * Reader entries parsed from the server answer; both the seen label count and the readers
     * adapter read this list.
     */
    private ArrayList<MessageAction> readers = new ArrayList<>();

    private Message message;
    private long messageID;
    private MessageInfoAdapter actionsAdapter;
    private MessageInfoAdapter readersAdapter;

    private View fragmentView;
    /**
     * Taken from the "is_private" argument; it hides the reader count and seen label and is passed
     * on to the readers adapter.
     */
    private boolean isPrivate;

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() instanceof GarnetixActivity) {
            ((GarnetixActivity) getContext()).disableDrawer();
        }
        getContext().setCurrentTitle(Garnetix.getStr(R.string.info_about_message));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapters are built here so they already exist when onActivityCreated attaches them,
        // and setupContent can later fill them without touching the lists.
        this.actionsAdapter = new MessageInfoAdapter();
        this.readersAdapter = new MessageInfoAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.fragmentView = inflater.inflate(R.layout.fragment_message_data, container, false);
        return this.fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Precondition: the arguments must carry a "message" parcelable, because every later setup
        // step reads from it.
        this.message = getArguments().getParcelable("message");
        this.isPrivate = getArguments().getBoolean("is_private");
        this.messageID = this.message.getId();
        // The lists and the retry button are wired before loadData, so an answer that arrives can
        // go straight into attached adapters.
        setupActionsRecyclerView();
        setupReaderRecyclerView();
        setupRetryButton();
        createActionsList();
        setupContactMessage();
        loadData();
    }

    private void createActionsList() {
        this.messageActions = new ArrayList<>();
        this.readers = new ArrayList<>();
        this.messageActions.add(new MessageAction(message.getAdded(),
                R.string.sent));
    }

    private void setupReaderRecyclerView() {
        RecyclerView readers = fragmentView.findViewById(R.id.readers_list);
        readers.setLayoutManager(new LinearLayoutManager(getContext()));
        readers.setAdapter(this.readersAdapter);
    }

    private void setupActionsRecyclerView() {
        RecyclerView actionsList = fragmentView.findViewById(R.id.message_info);
        actionsList.setLayoutManager(new LinearLayoutManager(getContext()));
        actionsList.setAdapter(this.actionsAdapter);
    }

    private void setupContactMessage() {
        RelativeLayout view = fragmentView.findViewById(R.id.my_message);
        TextView txt = view.findViewById(R.id.myMessage);
        // The message text is rendered as HTML, so markup in it is shown formatted rather than as
        // raw tags.
        txt.setText(Html.fromHtml(this.message.getText()));
        TextView time = view.findViewById(R.id.timeText);
        time.setText(DateUtil.createTime(this.message.getAdded()));
        // The check marker is visible only while the message is unseen; setupContent also hides it
        // when the read count is above zero.
        view.findViewById(R.id.checked_msg).setVisibility(this.message
                .isSeen() ? View.GONE : View.VISIBLE);
    }

    private void setupRetryButton() {
        View retry = fragmentView.findViewById(R.id.retry_button);
        retry.setOnClickListener(v -> loadData());
    }

    private void loadData() {
        OkHttpQuery loader = new OkHttpQuery(Queries.getMessageInfo(this.messageID),
                createMessageInfoListener(), fragmentView);
        loader.execute();
    }

    private HttpResponseListener createMessageInfoListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // Expects an answer shaped as {"data": {"list": [...]}}, where each list element
                // becomes one MessageAction.
                JSON data = new JSON(answer.getJSONObject("data"));
                JSONArray list = data.getArray("list");
                // A repeated load replaces the readers, so none is listed twice.
                readers.clear();
                for (int index = 0; index < list.size(); index++) {
                    JSON readerData = list.getJSONObject(index);
                    readers.add(new MessageAction(readerData));
                }
                setupContent();
            }

            @Override
            public void onError(String message, int errorId) {
                Garnetix.showToast(message);
            }
        };
    }

    private void setupContent() {
        TextView seenLabel = fragmentView.findViewById(R.id.seen_label);
        TextView readersCount = fragmentView.findViewById(R.id.readers);
        setupReadEye(readersCount);
        // The read count comes from the message passed in the arguments, not from the server
        // answer.
        if (this.message.getReadCount() > 0) {
            fragmentView.findViewById(R.id.checked_msg).setVisibility(View.GONE);
        }
        if (this.isPrivate) {
            seenLabel.setVisibility(View.GONE);
        }
        // The count is the number of readers parsed from the answer; with 3 readers,
        // seen_with_colon is formatted with "3".
        seenLabel.setText(Garnetix.getStr(R.string.seen_with_colon, String.valueOf(this.readers.size())));
        fragmentView.findViewById(R.id.message_data_layout).setVisibility(View.VISIBLE);
        readersAdapter.setActions(this.readers);
        readersAdapter.setPrivate(this.isPrivate);
        actionsAdapter.setActions(this.messageActions);
    }

    /**
     * The count is hidden in private chats or when the read count is 0; otherwise it shows the
     * number, so a read count of 4 shows "4".
     */
    private void setupReadEye(TextView readEye) {
        if (this.isPrivate) {
            readEye.setVisibility(View.GONE);
        } else if (this.message.getReadCount() == 0) {
            readEye.setVisibility(View.GONE);
        } else {
            readEye.setVisibility(View.VISIBLE);
            readEye.setText(String.valueOf(this.message.getReadCount()));
        }
    }

}
