package net.garnetix.fragment.chat;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.DrawerActivity;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.chat.DialogsAdapter;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.POST;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of chat dialogs, with favorites first and each group newest first. It pages by the last
 * dialog's seconds and reacts to events from other screens through onActivityResult codes.
 */
public class DialogsFragment extends ChildFragment implements View.OnClickListener {

    public static final int ADD_DIALOG = 31123;

    /**
     * CREATE_DIALOG, CHANGE_DIALOG and EXIT_DIALOG are values of the "mode" extra sent with
     * request code 999, not request codes themselves.
     */
    public static final int CHANGE_DIALOG = 32;
    public static final int UPDATE_DIALOG = 2313112;
    public static final int REQUEST_BADGES = 112;
    public static final int UPDATE_LAST_MESSAGE = 333;
    public static final int CREATE_DIALOG = 45;
    public static final int EXIT_DIALOG = 56;

    private ArrayList<Dialog> dialogs = new ArrayList<>();

    private DialogsAdapter dialogsAdapter;
    private View fragmentView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;

    private boolean isLoadingFinished;
    /**
     * Set before a page request and cleared in its response, so scroll events do not start a
     * second request for the same page.
     */
    private boolean isLoading = false;

    /**
     * Paging response. Each page puts favorites first and then regular dialogs, and is appended
     * both to the list and to the adapter.
     */
    private HttpResponseListener dialogs() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {

                JSON json = new JSON(answer.getJSONObject("data"));
                JSONArray others = json.getArray("list");
                JSONArray favorites = json.getArray("favorites");

                ArrayList<Dialog> dialogs = new ArrayList<>();

                for (int i = 0; i < favorites.size(); i++) {
                    Dialog dialog = new Dialog(favorites.getJSONObject(i));
                    dialog.setFavorite(true);
                    dialogs.add(dialog);
                }

                for (int i = 0; i < others.size(); i++) {
                    dialogs.add(new Dialog(others.getJSONObject(i)));
                }
                // The list and the adapter must stay in the same order, because the click listener
                // maps an adapter position straight to a dialogs index.
                DialogsFragment.this.dialogs.addAll(dialogs);

                // A false "more" stops further paging requests from the scroll listener.
                if (json.getBoolean("more") == false)
                    isLoadingFinished = true;

                isLoading = false;
                addQuantumToAdapter(dialogs);
                requestDialogBadge();

                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);

                Garnetix.showToast(errorMessage);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning from background reloads the whole list through updateDialog.
        if (((Garnetix) getContext().getApplication()).fromBackground()) {
            loadDialogsBackground();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_list_dialogs, container, false);
        return fragmentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        dialogsAdapter = new DialogsAdapter(createDialogClick());
    }

    private SimpleItemClickListener createDialogClick() {
        return (view, position) -> {
            Bundle data = new Bundle();
            data.putInt("dialog_id", dialogs.get(position).getId());
            startChat(data);
        };
    }

    private void startChat(Bundle data) {
        getWrapper().setFragmentWithoutTransition(new ChatWrapper(), data, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getContext().enableDrawer();
        getContext().setCurrentTitle(Garnetix.getStr(R.string.dialogs_title));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRetryButton();
        setupRecycleView();
        initSwipe();
        fragmentView.findViewById(R.id.empty_button).setOnClickListener(this);
        // The dialog list survives view recreation. If it is already filled, the new view is
        // rebound instead of refetched.
        if (dialogs.isEmpty()) {
            loadDialogs(0L);
        } else {
            refreshList();
        }
    }

    private void initSwipe() {
        swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.refresh_dialogs);
        // Pull to refresh replaces the whole list instead of appending a page.
        swipeRefreshLayout.setOnRefreshListener(this::loadDialogsBackground);
    }

    private void setupRetryButton() {
        fragmentView.findViewById(R.id.retry_button).setOnClickListener(view -> {
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            // Dialogs already listed are kept, so the page after the last one is asked for.
            loadDialogs(dialogs.isEmpty() ? 0l : dialogs.get(dialogs.size() - 1).getSeconds());
        });
    }

    public void setupRecycleView() {
        fragmentView.findViewById(R.id.dialogs_layout).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.dialogs);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(loadListener());
        recyclerView.setAdapter(dialogsAdapter);
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(dialogsAdapter);
        recyclerView.addItemDecoration(headersDecor);

        // Sticky headers are cached and would show stale groups after a full data change unless
        // they are invalidated.
        dialogsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    private RecyclerView.OnScrollListener loadListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Guards the read of the last element below.
                if (dialogs.isEmpty())
                    return;
                Dialog lastDialog = dialogs.get(dialogs.size() - 1);
                if (layoutManager.findLastVisibleItemPosition() >= dialogs.size() - 6 && !isLoading && !isLoadingFinished) {
                    isLoading = true;
                    // The last dialog's seconds value is the cursor for the next page.
                    loadDialogs(lastDialog.getSeconds());
                }
            }
        };
    }

    public void requestDialogBadge() {
        new OkHttpQuery(Queries.messageCounter(), getContext(), counterListener(), POST.messageCount()).execute();
    }

    public HttpResponseListener counterListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // Counters are keyed by the dialog id as a string. unreadDialogs counts dialogs
                // with unread messages, not the total number of unread messages.
                JSON json = new JSON(answer);
                int unreadDialogs = 0;
                for (Dialog dialog : dialogs) {
                    JSON counters = json.getJSONObject("counters");
                    int currentCount = counters.getInt(String.valueOf(dialog.getId()));
                    if (currentCount != 0) {
                        unreadDialogs++;
                    }
                    if (counters == null)
                        currentCount = 0;
                    dialog.setBadges(currentCount);
                }
                // The response may arrive after the fragment is detached, when getContext returns
                // null.
                if (getContext() == null) return;
                getContext().updateBadges(unreadDialogs, DrawerActivity.MESSAGES);
                dialogsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
            }
        };
    }

    private void loadDialogs(long seconds) {
        // Seconds 0 requests the first page; later pages pass the last loaded dialog's seconds.
        new OkHttpQuery(Queries.getDialogs(seconds, false), dialogs(), seconds == 0 ? fragmentView : null).execute();
    }

    /**
     * Refresh response. It builds a new list, favorites first, and rebinds the adapter to it with
     * setAll.
     */
    private HttpResponseListener updateDialog() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                JSON json = new JSON(answer.getJSONObject("data"));
                JSONArray others = json.getArray("list");
                JSONArray favorites = json.getArray("favorites");

                dialogs = new ArrayList<>();

                for (int i = 0; i < favorites.size(); i++) {
                    Dialog dialog = new Dialog(favorites.getJSONObject(i));
                    dialog.setFavorite(true);
                    dialogs.add(dialog);
                }
                for (int i = 0; i < others.size(); i++) {
                    dialogs.add(new Dialog(others.getJSONObject(i)));
                }

                isLoadingFinished = !json.getBoolean("more");

                isLoading = false;
                refreshList();
                requestDialogBadge();

                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                swipeRefreshLayout.setRefreshing(false);

                Garnetix.showToast(errorMessage);
            }
        };
    }

    private void loadDialogsBackground() {
        new OkHttpQuery(Queries.getDialogs(0L, false), getContext(), updateDialog()).execute();
    }

    /**
     * Favorites come first, then the other dialogs, each group ordered by getUpdated descending.
     * getUpdated must be non-null. Ascending sort then reverse: updated 1, 3, 2 becomes 1, 2, 3,
     * then 3, 2, 1.
     */
    private void sortDialogs() {
        ArrayList<Dialog> favorites = new ArrayList<>();
        ArrayList<Dialog> dialogs = new ArrayList<>();

        for (Dialog dialog : this.dialogs) {
            if (dialog.isFavorite())
                favorites.add(dialog);
            else
                dialogs.add(dialog);
        }
        dialogsAdapter.setHasFavorites(!favorites.isEmpty());
        sortByDateFavorites(favorites);
        sortByDateOther(dialogs);

        // The field gets a new list object, so the adapter shows the new order only after
        // refreshList.
        this.dialogs = new ArrayList<>();
        this.dialogs.addAll(favorites);
        this.dialogs.addAll(dialogs);

    }

    private void sortByDateOther(ArrayList<Dialog> dialogs) {
        Collections.sort(dialogs, (dialog1, dialog2) -> dialog1.getUpdated().compareTo(dialog2.getUpdated()));
        Collections.reverse(dialogs);
    }

    private void sortByDateFavorites(ArrayList<Dialog> dialogs) {
        Collections.sort(dialogs, (dialog1, dialog2) -> dialog1.getUpdated().compareTo(dialog2.getUpdated()));
        Collections.reverse(dialogs);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code has its own handler. The codes are distinct, so at most one branch
        // runs.
        if (requestCode == 888)
            onMessageReceived(data);

        if (requestCode == 999)
            onDialogsCodeReceived(data);

        if (requestCode == UPDATE_LAST_MESSAGE)
            onUpdateDialogReceived(data);

        if (requestCode == 131) {
            onReadMessageReceived(data);
        }

        if (requestCode == ADD_DIALOG) {
            onAddDialogReceived(data);
        }

        if (requestCode == UPDATE_DIALOG) {
            onUpdateDialog(data);
        }

        if (requestCode == REQUEST_BADGES) {
            requestDialogBadge();
        }

        if (requestCode == 123141) {
            int id = data.getIntExtra("dialog_id", 0);
            dialogsAdapter.postWriting(id);
        }
    }

    /**
     * Expects a "dialog" extra and a "messages" extra with at least one entry; the first message
     * becomes the dialog's last message. The entry with the same id is replaced, or the dialog is
     * appended, and the list is re-sorted.
     */
    private void onUpdateDialog(Intent data) {
        Dialog dialog = data.getParcelableExtra("dialog");
        ArrayList<Message> messages = data.getParcelableArrayListExtra("messages");
        boolean contains = false;


        dialog.setMessage(messages.get(0));

        for (int i = 0; i < this.dialogs.size(); i++) {
            if (this.dialogs.get(i).getId() == dialog.getId()) {
                this.dialogs.set(i, dialog);
                sortDialogs();
                refreshList();

                contains = true;

                break;
            }
        }

        if (!contains) {
            dialogs.add(dialog);

            sortDialogs();
            refreshList();
        }
    }

    private void onAddDialogReceived(Intent data) {
        Dialog dialog = data.getParcelableExtra("dialog");
        dialogs.add(dialog);

        sortDialogs();
        refreshList();
    }

    /**
     * The readers count is bumped only when the dialog's last message is mine, not yet read, and
     * among the reported ids. A dialog without a last message ends the whole loop.
     */
    private void onReadMessageReceived(Intent data) {
        requestDialogBadge();
        ArrayList<Integer> messages = data.getIntegerArrayListExtra("messages_id");
        int dialogID = data.getIntExtra("dialog_id", 0);

        for (Dialog dialog : dialogs) {
            if (dialog.getId() == dialogID) {
                Message message = dialog.getMessage();
                if (message == null)
                    return;

                if (message.isFromMe() && !message.isMyReaded())
                    if (messages.contains(message.getId())) {
                        message.updateReadersCount();
                        dialogsAdapter.notifyDataSetChanged();
                    }
            }
        }
    }

    private void onUpdateDialogReceived(Intent data) {
        Message message = data.getParcelableExtra("message");
        Dialog dialog = data.getParcelableExtra("dialog");
        updateMessage(message, dialog.getId());
        refreshList();
    }

    /**
     * Setting updated to the message time moves the dialog to the top on sort. This method does
     * not rebind the adapter, so the caller must call refreshList.
     */
    private void updateMessage(Message message, int dialogID) {
        for (Dialog dialog : dialogs) {
            if (dialog.getId() == dialogID) {
                dialog.setUpdated(message.getAdded());
                dialog.setMessage(message);
                sortDialogs();
                return;
            }
        }
        // Unknown dialog: load it and add it to the list
        loadData(dialogID, CREATE_DIALOG);
    }

    private void onDialogsCodeReceived(Intent data) {
        int mode = data.getIntExtra("mode", 0);
        int dialogID = data.getIntExtra("dialog_id", 0);

        if (mode == CREATE_DIALOG) {
            loadData(dialogID, mode);
        }

        if (mode == EXIT_DIALOG) {
            for (int i = 0; i < dialogs.size(); i++) {
                if (dialogs.get(i).getId() == dialogID) {
                    // Removing at the same index from the list and the adapter keeps positions
                    // aligned before the full rebind.
                    dialogs.remove(i);

                    dialogsAdapter.remove(i);
                    refreshList();

                    break;
                }
            }
        }

        if (mode == CHANGE_DIALOG) {
            loadData(dialogID, mode);
        }
    }

    private void loadData(int dialogID, int mode) {
        OkHttpQuery query = new OkHttpQuery(Queries.getDialogData(0, dialogID, 0, false, false, true), chatDataCallback(mode), fragmentView);
        query.execute();
    }

    private void refreshList() {
        dialogsAdapter.setAll(dialogs);

        setupLayouts();
    }

    /**
     * Only the new page is appended to the adapter; the list already holds it.
     */
    private void addQuantumToAdapter(ArrayList<Dialog> dialogs) {
        dialogsAdapter.addAll(dialogs);

        setupLayouts();
    }

    private void setupLayouts() {
        // Responses can arrive before onCreateView sets the view.
        if (fragmentView == null)
            return;

        if (dialogs.isEmpty()) {
            fragmentView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.dialogs_layout).setVisibility(View.GONE);
        } else {
            fragmentView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.dialogs_layout).setVisibility(View.VISIBLE);
        }
    }

    private HttpResponseListener chatDataCallback(int mode) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                // A response that arrives after the fragment is removed is dropped.
                if (!isAdded()) {
                    return;
                }
                JSON json = new JSON(answer.getString("data"));
                Dialog dialog = new Dialog(json.getJSONObject("dialog"));

                // CREATE_DIALOG appends the dialog. Any other mode replaces the entry with the
                // same id and adds nothing if none matches.
                if (mode == CREATE_DIALOG)
                    dialogs.add(dialog);
                else
                    updateDialog(dialog);

                sortDialogs();
                refreshList();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {

                Garnetix.showToast(errorMessage);

                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    private void updateDialog(Dialog dialog) {
        for (int i = 0; i < this.dialogs.size(); i++) {
            if (this.dialogs.get(i).getId() == dialog.getId()) {
                this.dialogs.set(i, dialog);
                break;
            }
        }
    }

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    private void onMessageReceived(Intent data) {
        int message_id = data.getIntExtra("message", 0);
        int dialogID = data.getIntExtra("dialog_id", 0);

        // New-message events are ignored while the list is not visible.
        if (isVisible())
            loadSingleMessage(message_id, dialogID);
    }

    private void loadSingleMessage(int message_id, int dialogID) {
        new OkHttpQuery(Queries.getSingleMessage(message_id), getContext(), getSingleMessage(dialogID)).execute();
    }

    private HttpResponseListener getSingleMessage(int dialogID) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject answer) throws JSONException {
                if (!isAdded()) {
                    return;
                }
                // The sound plays for every fetched message, but badges are requested only for
                // messages from others.
                MediaPlayer.create(getContext(), R.raw.hangouts_message).start();
                JSON json = new JSON(answer.getString("data"));
                Message message = new Message(json);
                if (!message.isFromMe())
                    requestDialogBadge();

                updateMessage(message, dialogID);
                refreshList();

                // A received message clears the typing indicator for that dialog.
                dialogsAdapter.stopWrite(dialogID);
            }

            @Override
            public void onError(String errorMessage, int errorCode) {

                Garnetix.showToast(errorMessage);

                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.empty_button)
            getContext().selectMenuItem(DrawerActivity.CATALOG);
    }
}
