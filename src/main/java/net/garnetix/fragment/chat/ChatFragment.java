/*
 * Shows one chat conversation and keeps it in step with the server. It loads the dialog, its users
 * and a page of messages, and keeps them oldest-first in a list that mirrors the adapter rows. It
 * also sends new messages, read receipts, deletions and uploaded image attachments. Events such as
 * new, read, removed or updated messages arrive as request codes in onActivityResult and are
 * merged into that list. A dialogId of 0 means no dialog exists on the server yet, so the first
 * send creates one. onActivityCreated reads the arguments only while dialogId is 0, and onPause
 * resets that state unless isDeep says a child screen was pushed on top.
 */
package net.garnetix.fragment.chat;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.adapter.chat.ChatAdapter;
import net.garnetix.adapter.chat.MessageGalleryAdapter;
import net.garnetix.dialog.DeleteDialog;
import net.garnetix.dialog.ErrorDialog;
import net.garnetix.fragment.AlbumFragment;
import net.garnetix.fragment.ChildFragment;
import net.garnetix.fragment.wrapper.ChatWrapper;
import net.garnetix.http.FileLoader;
import net.garnetix.http.OkHttpQuery;
import net.garnetix.http.Queries;
import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;
import net.garnetix.listener.HttpResponseListener;
import net.garnetix.listener.PhotoClickListener;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.model.ServerImage;
import net.garnetix.model.User;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.GarnetixUtils;
import net.garnetix.util.PermissionUtils;
import net.garnetix.util.TypingFromManager;
import net.garnetix.util.TypingToManager;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handles all button clicks by comparing view ids: send, toolbar header, exit and
 * attach.
 */
public class ChatFragment extends ChildFragment implements View.OnClickListener {

    /**
     * Request code handed to the confirmation DeleteDialog in exitDialogClick; when it returns
     * through onActivityResult, the exit query is sent.
     */
    public static final int EXIT_DIALOG = 5860;


    /**
     * Passed to startActivityForResult for the image picker; onActivityResult acts on it only
     * together with RESULT_OK.
     */
    private static final int REQUEST_CODE_CHOOSE = 1023;
    private MessageGalleryAdapter attachmentsAdapter;
    /**
     * Index into messages of the last message tapped; onDeleteCodeReceived reads it after the
     * confirmation dialog returns, because that result carries no message.
     */
    private int lastClickedPosition;
    private String companyName;
    private ArrayList<User> users;
    /**
     * Kept oldest-first, so index 0 is the oldest loaded message. loadHistory uses its id as the
     * paging cursor, and readMessages treats adapter positions as indexes into this list.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private ChatAdapter adapter;
    private Dialog dialog;
    /**
     * 0 means the dialog does not exist on the server yet, or that onPause has reset the state. In
     * that case loads are skipped and sending goes through createDialog.
     */
    private int dialogId = 0;
    private LinearLayoutManager manager;
    private View fragmentView;
    //if true = deep in back stack
    //need for prevent repeat loading
    private boolean isDeep;
    private EditText messageText;
    /**
     * Set once the server reports no more history; loadListener then stops asking for older pages.
     */
    private boolean isLoadingFinished = false;
    /**
     * Prevents a second history request from starting while one is still pending; the
     * past-messages callback clears it.
     */
    private boolean isLoading = false;
    private View customToolbar;
    /**
     * Sent with dialog data and create requests; it is overwritten from the company object in each
     * full dialog load.
     */
    private int companyID;


    /**
     * Shows which other users are typing, fed by the typing branch of onActivityResult;
     * typingToManager instead watches messageText and reports this user's own typing.
     */
    private final TypingFromManager typingManager = new TypingFromManager();
    private final TypingToManager typingToManager = new TypingToManager();
    /**
     * Images already uploaded and waiting to go out with the next message; sendMessage copies them
     * into the message and then empties this list.
     */
    private final ArrayList<ServerImage> attachments = new ArrayList<>();

    @Override
    public void onStart() {
        super.onStart();

        // When the app returns from the background, the dialog is reloaded so messages that
        // arrived meanwhile appear.
        if (((Garnetix) getContext().getApplication()).fromBackground())
            loadDataBackground();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume because onPause always removes the custom toolbar views.
        initToolbar();

        boolean showBack = getArguments().getBoolean("show_back", false);

        if (getContext() instanceof GarnetixActivity) {

            GarnetixActivity activity = (GarnetixActivity) getContext();

            // The drawer is enabled only when isSingle() is true, the wrapper has no parent
            // fragment and the "show_back" argument is unset; any other case disables it.
            if (activity.isSingle() && getWrapper().getParentFragment() == null && !showBack) {
                activity.enableDrawer();
            } else {
                activity.disableDrawer();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Both adapters are created once per fragment instance, so a recreated view reuses them
        // and their contents.
        adapter = new ChatAdapter(createItemClick());
        attachmentsAdapter = new MessageGalleryAdapter(createPhotoClick());
    }

    private PhotoClickListener createPhotoClick() {
        return new PhotoClickListener() {
            @Override
            public void onPhotoClick(View imageView, int pos) {
            }

            @Override
            public void onDeleteClick(int pos) {
                // Removes the attachment by its position in the strip, then rebinds the strip so
                // it hides once nothing is left.
                attachments.remove(pos);
                setupAttachments();
            }
        };
    }

    private OnMessageClick createItemClick() {
        return new OnMessageClick() {
            @Override
            public void onMessageClick(View view, int position) {
                messageClick(view, position);
            }

            @Override
            public void onImageClick(ArrayList<ServerImage> images, int position) {
                imageClick(images, position);
            }
        };
    }

    private void messageClick(View view, int position) {
        Message message = messages.get(position);
        lastClickedPosition = position;

        // Only the user's own messages open the popup; taps on others' messages only update
        // lastClickedPosition.
        if (message.isFromMe()) {
            showPopup(view, message);
        }
    }

    private void imageClick(ArrayList<ServerImage> images, int index) {
        // isDeep keeps onPause from wiping the chat state while the album screen is on top.
        isDeep = true;
        Bundle bundle = new Bundle();
        bundle.putInt("clicked_pos", index);
        bundle.putSerializable("images_server", images);
        getWrapper().setFragment(new AlbumFragment(), bundle, true);
    }

    private void showPopup(View v, Message message) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_my_message, popup.getMenu());

        // The menu layout defines what items 0 and 1 are; failed messages reveal item 0 and all
        // others reveal item 1.
        if (message.isError()) {
            popup.getMenu().getItem(0).setVisible(true);
        } else {
            popup.getMenu().getItem(1).setVisible(true);
        }

        popup.setOnMenuItemClickListener(createPopupClick(message));

        popup.show();
    }


    private void checkStoragePermission() {

        boolean check = PermissionUtils.isNotGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

        // Request code 55 ties this request to the check in onRequestPermissionsResult; when
        // permission is already granted, the picker opens directly.
        if (check)
            PermissionUtils.requestPermission(getContext(), 55, Manifest.permission.READ_EXTERNAL_STORAGE, Garnetix.getStr(R.string.permission_rationale_external));
        else
            startPicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // When the permission is denied nothing happens, and the user must tap attach again.
        if (requestCode == 55)
            if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startPicker();
            }
    }

    private PopupMenu.OnMenuItemClickListener createPopupClick(final Message message) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.message_info) {
                    startMessageInfo(message);
                    return true;
                }

                if (item.getItemId() == R.id.delete) {
                    delete(message);
                    return true;
                }

                if (item.getItemId() == R.id.retry_send) {
                    sendMessage(message);
                    return true;
                }

                // Returning false for ids not handled here lets the menu deal with the click
                // itself.
                return false;
            }
        };
    }

    private void startPicker() {
        // The chosen image comes back in onActivityResult under REQUEST_CODE_CHOOSE and is
        // uploaded by onPickCodeReceived.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_CHOOSE);
    }

    private void startMessageInfo(Message message) {
        isDeep = true;
        Bundle bundle = new Bundle();
        // Whether the dialog is a client dialog is passed on under the key "is_private".
        bundle.putBoolean("is_private", dialog.isClient());
        bundle.putParcelable("message", message);
        getWrapper().setFragment(new MessageInfoFragment(), bundle, true);


    }

    private void delete(final Message message) {

        // A failed message never reached the server, so it is only marked removed locally. Other
        // messages need confirmation first, and DeleteDialog.DELETE_RESULT then leads to
        // onDeleteCodeReceived.
        if (message.isError()) {
            removeMessage(message);
        } else {
            DeleteDialog dialog = new DeleteDialog();
            dialog.setHeader(Garnetix.getStr(R.string.attention));
            dialog.setMessage(Garnetix.getStr(R.string.sure_delete_message));
            dialog.show(getChildFragmentManager(), "DeleteDialog");
        }
    }

    private HttpResponseListener createRemoveMessageListener(@NonNull final Message message) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {
                // The row is marked removed only after the server confirms the deletion; on error
                // a toast shows and the row is left unchanged.
                removeMessage(message);
            }

            @Override
            public void onError(String text, int code) {
                Garnetix.showToast(text);
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_chat, container, false);

        // The indicator is bound using whatever dialogId the field holds at this point, because
        // onActivityCreated has not read the arguments yet.
        typingManager.bindView(fragmentView.findViewById(R.id.typing_indicator), dialogId);

        return fragmentView;
    }

    private Drawable createBackground() {
        // The factory runs on each resize and decodes chat_background again each time, tiling it
        // in both directions to fill the view.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                Bitmap background = BitmapFactory.decodeResource(getResources(),
                        R.drawable.chat_background);
                return new BitmapShader(background, Shader.TileMode.REPEAT,
                        Shader.TileMode.REPEAT);
            }
        };

        PaintDrawable drawable = new PaintDrawable();
        drawable.setShape(new RectShape());
        drawable.setShaderFactory(shaderFactory);

        return drawable;
    }

    private void initToolbar() {

        // Checking for chat_toolbar keeps the header from being inflated twice. When dialog is
        // still null, nothing is built here and setupContent calls this method again after
        // loading.
        boolean hasToolbar = getContext().getToolbar().findViewById(R.id.chat_toolbar) != null;

        if (!hasToolbar && dialog != null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // With a root given, inflate attaches the layout and returns the root, so
            // customToolbar refers to the activity toolbar and lookups search inside it.
            customToolbar = inflater.inflate(R.layout.toolbar_chat, getContext().getToolbar());

            customToolbar.findViewById(R.id.chat_toolbar).setOnClickListener(this);

            setupToolbar();


        }

    }

    private void setupToolbar() {

        setupDialogIcon();
        setupToolbarTitle();
    }

    private void setupDialogIcon() {

        TextView shortName = customToolbar.findViewById(R.id.short_name);
        ImageView chatIcon = customToolbar.findViewById(R.id.chat_icon);

        // Without an icon, a colored placeholder keyed by dialog id is shown: client dialogs get
        // the chat glyph with empty text, and others get their short name.
        if (dialog.getIcon() == null) {

            shortName.setVisibility(View.VISIBLE);

            if (dialog.isClient()) {
                chatIcon.setVisibility(View.VISIBLE);
                shortName.setText("");
            } else {
                chatIcon.setVisibility(View.GONE);
                shortName.setText(dialog.getShortName());
            }

            shortName.setBackground(ColorUtils.createFixedBackground(dialog.getId()));


        } else {
            // INVISIBLE rather than GONE keeps the placeholder's space, so the loaded icon sits in
            // the same spot.
            shortName.setVisibility(View.INVISIBLE);
        }

        ImageView dialogIcon = customToolbar.findViewById(R.id.dialog_icon);

        ImageLoader.getInstance().displayImage(dialog.getIcon(), dialogIcon, Garnetix.getRoundOptions());
    }

    private void setupToolbarTitle() {

        TextView title = customToolbar.findViewById(R.id.title_action);
        TextView members = customToolbar.findViewById(R.id.count_members);

        // The dialog name is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        title.setText(Html.fromHtml(dialog.getDialogName()));

        if (dialog.isGroup()) {
            // Group dialogs show a member count in the subtitle, while one-to-one dialogs show the
            // peer's online or offline status.
            members.setText(Garnetix.getStr(R.string.chat_count_members, String.valueOf(dialog.getUserCount())));
        } else {
            members.setText(dialog.isOnline() ? Garnetix.getStr(R.string.online_status) : Garnetix.getStr(R.string.offline_status));
        }

        ImageView exit = customToolbar.findViewById(R.id.exit_dialog);
        // The exit button appears only for client dialogs that already exist on the server.
        exit.setVisibility(dialog.isClient() && dialogId != 0 ? View.VISIBLE : View.GONE);
        exit.setOnClickListener(this);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reaching this point means the view was rebuilt, so any child screen is gone and the next
        // onPause may reset the state again.
        isDeep = false;

        // Arguments are read only on first creation or after onPause reset dialogId. Coming back
        // from a child screen keeps the in-memory messages and users.
        if (dialogId == 0) {
            dialogId = getArguments().getInt("dialog_id");

            if (dialog == null)
                dialog = getArguments().getParcelable("dialog");

            companyName = getArguments().getString("title");
            companyID = getArguments().getInt("bsID");
            users = parseUsers();
            messages = parseMessages();
        }

        setupRecycleView();
        setupRetryButton();

        messageText = fragmentView.findViewById(R.id.messageText);
        ImageView sendButton = fragmentView.findViewById(R.id.sendButton);

        messageText.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        fragmentView.findViewById(R.id.attach_button).setOnClickListener(this);

        // An existing dialog with no passed messages is fetched from the server. A new dialog (id
        // 0), or one with passed messages, is shown right away.
        if (messages.isEmpty() && dialogId != 0) {
            loadData();
        } else {
            setupContent();
        }


    }


    //reverse passed messages for ascending order
    private ArrayList<Message> parseMessages() {

        // Messages still held in memory win over the arguments, and a missing argument gives an
        // empty list.
        if (!messages.isEmpty())
            return messages;

        ArrayList<Message> passed = getArguments().getParcelableArrayList("messages");
        if (passed == null) passed = new ArrayList<Message>();
        Collections.reverse(passed);
        return passed;
    }

    private ArrayList<User> parseUsers() {
        ArrayList<User> passed = getArguments().getParcelableArrayList("users");
        // Keeps the current users, which may be null, when no "users" argument was passed.
        if (passed == null) return users;
        return passed;
    }

    private void setupRetryButton() {

        View retry = fragmentView.findViewById(R.id.retry_button);
        retry.setOnClickListener(v -> {
            // Hides the error view and repeats the full load; chatDataCallback shows the view
            // again if this attempt also fails.
            fragmentView.findViewById(R.id.error_view).setVisibility(View.GONE);
            loadData();
        });

    }

    private void setupContent() {

        // Shows the chat, sets the tiled background and binds outgoing typing to this dialog
        // before passing data to the adapter.
        initToolbar();

        fragmentView.findViewById(R.id.chat_layout).setVisibility(View.VISIBLE);

        fragmentView.setBackground(createBackground());
        typingToManager.bindView(messageText, dialogId);

        setupAdapterParams();
    }

    private void setupAdapterParams() {
        // The adapter is loaded from the messages list, so its positions follow the same
        // oldest-first order.
        adapter.setAll(messages);
        adapter.setUsers(users);
    }

    private void loadData() {

        if (dialogId == 0)
            return;

        // Fetches the dialog, its users and the latest page of messages; chatDataCallback rebuilds
        // the state from the answer.
        OkHttpQuery query = new OkHttpQuery(Queries.getDialogData(companyID, dialogId, 0, true, true, false), chatDataCallback(), fragmentView);
        query.execute();
    }

    private void loadDataBackground() {

        if (dialogId == 0)
            return;

        // Same request as loadData, built with the context instead of the fragment view; used when
        // the app returns from the background.
        OkHttpQuery query = new OkHttpQuery(Queries.getDialogData(companyID, dialogId, 0, true, true, false), getContext(), chatDataCallback());
        query.execute();
    }

    private void loadHistory() {
        // The oldest loaded message's id is the cursor, so each request fetches the page just
        // before it.
        OkHttpQuery query = new OkHttpQuery(Queries.getPastMessages(dialogId, messages.get(0).getId()), getContext(), createPastMessagesListener());
        query.execute();
    }

    private HttpResponseListener createPastMessagesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {

                JSONObject data = result.getJSONObject("data");
                JSONArray array = new JSONArray(result.getJSONArray("list"));

                // data.total is compared with a page size of 30 below: for example, a total of 12
                // marks the history finished, and 30 allows another request on the next scroll
                // near the top.
                int count = data.getInt("total");

                isLoading = false;

                ArrayList<Message> page = new ArrayList<>();

                for (int i = 0; i < array.size(); i++)
                    page.add(new Message(array.getJSONObject(i)));

                // The adapter receives the page as the server sent it, before the reversal below.
                adapter.addTop(page);

                // Reversing before inserting at index 0 keeps messages oldest-first, matching the
                // reversal done in chatDataCallback.
                Collections.reverse(page);
                messages.addAll(0, page);

                if (count < 30)
                    isLoadingFinished = true;
            }

            @Override
            public void onError(String text, int code) {
                Garnetix.showToast(text);
            }
        };
    }


    private HttpResponseListener chatDataCallback() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {
                // Clearing first means a reload replaces the list instead of appending duplicate
                // messages.
                clearState();

                JSON data = new JSON(result.getString("data"));

                JSON chat = data.getJSONObject("messages");
                JSON child = data.getJSONObject("dialog").getJSONObject("company");

                // The company object may be absent; companyID and companyName then keep their
                // earlier values.
                if (child != null) {
                    companyID = child.getInt("id");
                    companyName = child.getString("name");
                }

                if (!chat.getBoolean("more"))
                    isLoadingFinished = true;

                JSONArray array = chat.getArray("list");

                for (int i = 0; i < array.size(); i++) {
                    messages.add(new Message(array.getJSONObject(i)));
                }

                dialog = new Dialog(data.getJSONObject("dialog"));

                // Messages are appended in server order and then the whole list is reversed, so
                // index 0 holds the oldest one.
                Collections.reverse(messages);
                setupAdapter(data);

                // Rebinding here makes outgoing typing events use the dialogId loaded for this
                // dialog.
                typingToManager.bindView(messageText, dialogId);

                // Reports as read any unread messages visible once the new rows are laid out.
                readWithDelay();
            }

            @Override
            public void onError(String text, int code) {
                // Reveals the error view, whose retry button is wired in setupRetryButton.
                fragmentView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                Garnetix.showToast(text);
            }
        };
    }

    private void setupAdapter(JSON data) {
        users = readUsers(data);

        // setupContent needs a visible fragment for its toolbar and views; setupAdapterParams
        // below runs in every case, so the adapter is filled even while hidden.
        if (isVisible()) setupContent();

        setupAdapterParams();

    }

    private void clearState() {
        messages.clear();
        // The adapter is cleared together with the list so positions keep matching indexes.
        adapter.clear();

        isLoading = false;
        isLoadingFinished = false;
    }

    private ArrayList<User> readUsers(JSON data) {
        ArrayList<User> result = new ArrayList<>();
        // users.list is a JSON object keyed by strings, and each value becomes one User in key
        // iteration order.
        JSON list = data.getJSONObject("users").getJSONObject("list");

        for (String key : list.keys()) {
            JSON user = list.getJSONObject(key);
            result.add(new User(user));
        }
        return result;
    }

    private void setupRecycleView() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.messageList);
        // With no item animator, rows change in place, which avoids animating whole-list
        // refreshes.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(messageScrollListener());
        recyclerView.addOnScrollListener(loadListener());


        manager = new LinearLayoutManager(getContext());
        // stackFromEnd anchors the list at the bottom, so the newest messages are visible first.
        manager.setStackFromEnd(true);

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);

        // Sticky date headers are recalculated only on full notifyDataSetChanged calls, because
        // only onChanged is overridden.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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

                if (messages.isEmpty()) return;

                int firstVisible = manager.findFirstVisibleItemPosition();

                // Loads history once the first visible row is within 6 of the top. For example,
                // with the first visible row at 4, not loading and not finished, isLoading is set
                // and one page is requested.
                if (firstVisible < 6)
                    if (!isLoading && !isLoadingFinished) {
                        isLoading = true;
                        loadHistory();
                    }
            }
        };
    }

    private RecyclerView.OnScrollListener messageScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                readMessages(newState);
                // Any change of scroll state also hides the soft keyboard.
                Garnetix.hideKeyboard(getContext());
            }
        };
    }

    private void readMessages(int newState) {

        int firstVisibleItem = manager.findFirstVisibleItemPosition();
        int lastVisibleItem = manager.findLastVisibleItemPosition();

        // Nothing is laid out yet.
        if (firstVisibleItem == RecyclerView.NO_POSITION || lastVisibleItem == RecyclerView.NO_POSITION)
            return;

        // Reads are reported only once scrolling stops.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {

            ArrayList<Message> unread = new ArrayList<>();

            if (messages.isEmpty()) return;

            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {

                // Rows past the end of messages are skipped in case the adapter holds more rows
                // than the list.
                if (i >= messages.size()) continue;

                Message message = messages.get(i);

                if (!message.isSeen() && !message.isFromMe() && !message.isSystem()) {
                    // The message is marked seen before the request goes out, so scrolling over it
                    // again will not queue it a second time.
                    message.makeSeen();
                    unread.add(message);
                }
            }

            if (!unread.isEmpty())
                sendReadMessage(unread);
        }
    }

    private void readWithDelay() {
        // The 50 ms delay lets RecyclerView lay out the new rows before readMessages checks the
        // visible range.
        fragmentView.postDelayed(() -> readMessages(RecyclerView.SCROLL_STATE_IDLE), 50);
    }

    /**
     * The parameter shadows the messages field and holds only the batch being reported.
     */
    private void sendReadMessage(final ArrayList<Message> messages) {

        OkHttpQuery query = new OkHttpQuery(Queries.readMessages(), getContext(), new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {

                for (Message message : messages)
                    message.makeSeen();

                // On success, the dialogs list is asked to refresh its badges; errors are ignored.
                getWrapper().sendResultToDialogs(DialogsFragment.REQUEST_BADGES, null);
            }

            @Override
            public void onError(String text, int code) {
            }
        }, createMessageReadParams(messages));
        query.execute();
    }

    /**
     * Builds a form with the token, the dialog id and one msg[] entry per message; for example,
     * ids 7 and 9 give msg[]=7 and msg[]=9.
     */
    public RequestBody createMessageReadParams(ArrayList<Message> messages) {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", Preferences.getInstance().getToken());
        builder.add("dialog", String.valueOf(dialog.getId()));

        for (int i = 0; i < messages.size(); i++)
            builder.add("msg[]", String.valueOf(messages.get(i).getId()));

        return builder.build();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are ignored until the adapter, the view and the dialog all exist.
        if (adapter == null) return;
        if (fragmentView == null) return;
        if (dialog == null) return;

        if (requestCode == 888) {
            // This result carries a message id and a target dialog id; only messages not already
            // shown and meant for this dialog are fetched.
            int message_id = data.getIntExtra("message", 0);
            int destination_id = data.getIntExtra("dialog_id", 0);

            if (message_id == 0 || adapter.containsMessage(message_id)) return;
            // message exist = dont update

            if (destination_id == dialogId)
                loadSingleMessage(message_id);

        }

        // The checks below are separate if statements, so each request code is tested on its own.
        if (requestCode == 131)
            onReadMessageReceived(data);

        if (requestCode == 1212)
            onRemoveMessageReceived(data);

        if (requestCode == 999)
            onUpdateDialogReceived(data);

        if (requestCode == DeleteDialog.DELETE_RESULT)
            onDeleteCodeReceived();

        if (requestCode == DialogsFragment.UPDATE_DIALOG)
            onUpdateDialog(data);

        if (requestCode == 3212313)
            dialog.setNotifyEnabled(data.getBooleanExtra("notification", false));

        if (requestCode == EXIT_DIALOG) {
            // Runs after the user confirms in the exit dialog; the extra string is the progress
            // text shown while the query runs.
            OkHttpQuery query = new OkHttpQuery(Queries.exitDialog(companyID, dialogId), getContext(), createExitListener(), null, Garnetix.getStr(R.string.exit_from_dialog));
            query.execute();
        }

        // A typing event counts only when it is for this dialog; the user is looked up in users
        // and is null if not found.
        if (requestCode == 123141 && dialogId == data.getIntExtra("dialog_id", 0)) {
            User user = findUserById(data.getIntExtra("user", 0));
            typingManager.addTypingUser(user);
        }

        // Picker results count only with RESULT_OK, so a cancelled pick does nothing.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            onPickCodeReceived(data);
        }

    }

    private void onPickCodeReceived(Intent data) {
        Uri uri = data.getData();
        // The picked Uri is resolved to a file path, then uploaded to the user's server while
        // ProgressDialogLoader shows progress.
        String path = GarnetixUtils.getPath(getContext(), uri);
        FileLoader loader = new FileLoader(path, serverImageListener());
        loader.setLoadingWrapper(new ProgressDialogLoader());
        loader.upload(Preferences.getInstance().getUser().getServer());
    }

    @NonNull
    private FileLoader.FilesLoadingListener serverImageListener() {
        return list -> {
            // The uploaded images join any earlier ones, and the strip is shown once the list is
            // non-empty.
            attachments.addAll(list);

            setupAttachments();
        };
    }

    private void setupAttachments() {
        RecyclerView recyclerView = fragmentView.findViewById(R.id.attachments);
        // The layout manager and adapter are set again on each call, so this works no matter which
        // path shows the strip first.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(attachmentsAdapter);

        recyclerView.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);

        attachmentsAdapter.setImages(attachments);
    }

    private User findUserById(int user) {

        // Linear search by id; returns null when no user matches.
        for (User u : users)
            if (u.getId() == user)
                return u;

        return null;
    }

    private HttpResponseListener createExitListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {

                Intent data = new Intent();
                // Tells the dialogs list under code 999, with mode EXIT_DIALOG and the dialog id,
                // that this dialog was left.
                data.putExtra("mode", DialogsFragment.EXIT_DIALOG);
                data.putExtra("dialog_id", dialogId);

                getWrapper().sendResultToDialogs(999, data);

                // Pops from the same place the chat was pushed: the activity's manager when the
                // wrapper has no parent, and the parent's child manager otherwise.
                if (getWrapper().getParentFragment() == null) {
                    getContext().getSupportFragmentManager().popBackStack();
                } else {
                    getWrapper().getParentFragment().getChildFragmentManager().popBackStack();
                }


            }

            @Override
            public void onError(String text, int code) {
                Garnetix.showToast(text);
            }
        };
    }


    private void onUpdateDialog(Intent data) {

        // Only the first message is inserted, so newMessages must be non-empty. The users are appended
        // to the existing list.
        ArrayList<Message> newMessages = data.getParcelableArrayListExtra("messages");
        ArrayList<User> newUsers = data.getParcelableArrayListExtra("users");
        users.addAll(newUsers);

        // The dialog is replaced before insertMessage, so sendMessageToDialogs passes along the
        // updated dialog.
        dialog = data.getParcelableExtra("dialog");
        insertMessage(newMessages.get(0));
    }

    private void onDeleteCodeReceived() {

        // The confirmation result carries no message, so the position stored by messageClick is
        // used to find it.
        Message message = messages.get(lastClickedPosition);
        OkHttpQuery query = new OkHttpQuery(Queries.removeMessage(message.getId()), getContext(), createRemoveMessageListener(message));
        query.execute();
    }

    private void onUpdateDialogReceived(Intent data) {

        int dialog_id = data.getIntExtra("dialog_id", 0);
        int message_id = data.getIntExtra("message", 0);

        // Events for other dialogs are ignored.
        if (dialog_id != dialogId) return;

        loadSingleMessage(message_id);

        // Besides fetching the new message, this refreshes the dialog header and users.
        updateDialogBackground();
    }

    private void updateDialogBackground() {
        // Reloads the dialog data, but its listener reads only the dialog and users, so the
        // message list is untouched.
        OkHttpQuery query = new OkHttpQuery(Queries.getDialogData(companyID, dialogId, 0, true, false, false), getContext(), updateDialogListener());
        query.execute();
    }

    private HttpResponseListener updateDialogListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {

                JSON data = new JSON(result.getString("data"));
                dialog = new Dialog(data.getJSONObject("dialog"));

                users = readUsers(data);
                adapter.setUsers(users);

                // The toolbar views exist only while the fragment is shown; otherwise onResume
                // rebuilds them through initToolbar.
                if (isVisible())
                    setupToolbar();
            }

            @Override
            public void onError(String text, int code) {

            }
        };
    }

    // dialog_id = id of dialog
    // message = message id
    private void onRemoveMessageReceived(Intent data) {
        int messageId = data.getIntExtra("message", 0);
        int dialogID = data.getIntExtra("dialog_id", 0);

        if (dialogID != dialogId) return;

        if (messages.isEmpty()) return;

        // Only the first message with the matching id is marked removed, and the loop then stops.
        for (Message message : messages) {
            if (message.getId() == messageId) {
                removeMessage(message);
                return;
            }
        }
    }

    private void removeMessage(Message message) {
        int index = messages.indexOf(message);
        // Soft removal: the row stays in place with fixed replacement text, removed status and no
        // files.
        message.setText("Сообщение удалено");
        message.setStatusRemoved();
        message.setFiles(new ArrayList<ServerImage>());

        //if this last message
        if (index == messages.size() - 1)
            sendMessageToDialogs(message);

        // Only the changed row is redrawn.
        adapter.notifyItemChanged(index);
    }

    private void onReadMessageReceived(Intent data) {
        ArrayList<Integer> messages_ids = data.getIntegerArrayListExtra("messages_id");
        int dialog_id = data.getIntExtra("dialog_id", 0);

        if (dialog_id == dialogId) {
            // Each message whose id is in the received list updates its readers count.
            for (Message message : messages)
                if (messages_ids.contains(message.getId()))
                    message.updateReadersCount();
        }

        adapter.notifyDataSetChanged();
    }

    private void loadSingleMessage(int message_id) {
        OkHttpQuery query = new OkHttpQuery(Queries.getSingleMessage(message_id), getContext(), singleMessagesListener());
        query.execute();
    }

    private HttpResponseListener singleMessagesListener() {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {

                // The answer can arrive after the fragment is detached, and then it is dropped
                // before the sound plays.
                if (!isAdded()) return;

                MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.hangouts_message);
                mp.start();

                JSON data = new JSON(result.getString("data"));
                Message message = new Message(data);
                insertMessage(message);
            }

            @Override
            public void onError(String text, int code) {
                Garnetix.showToast(text);
            }
        };
    }

    /**
     * Inserts by added time so the list stays oldest-first. For example, with added values [10,
     * 20, 30], a new value of 25 stops at i=1 because 30 > 25, giving [10, 20, 25, 30]; a value of
     * 40 reaches the last index and is appended.
     */
    private void insertMessage(Message message) {

        if (messages.isEmpty()) {
            messages.add(message);
            adapter.add(message);
        } else
        for (int i = 0; i < messages.size(); i++)
            if (i + 1 == messages.size()) {
                messages.add(message);
                adapter.add(message);
                break;
            } else if (messages.get(i + 1).getAdded() > message.getAdded()) {
                messages.add(i + 1, message);
                adapter.add(i + 1, message);
                break;
            }

        // Always scrolls to the last row after inserting, then updates the dialogs list and sends
        // read receipts.
        manager.scrollToPosition(adapter.getItemCount() - 1);

        sendMessageToDialogs(message);

        readWithDelay();
    }

    private void sendMessageToDialogs(Message message) {

        // A dialog not yet on the server has no entry in the dialogs list to update.
        if (dialogId == 0)
            return;

        Intent intent = new Intent();
        intent.putExtra("message", message);
        intent.putExtra("dialog", dialog);
        getWrapper().sendResultToDialogs(DialogsFragment.UPDATE_LAST_MESSAGE, intent);
    }


    @Override
    public void onClick(View v) {

        // These are separate if statements rather than else-if; the ids are distinct, so at most
        // one branch runs.
        if (v.getId() == R.id.sendButton)
            sendMessageClick();

        if (v.getId() == R.id.chat_toolbar)
            chatDataClick();

        if (v.getId() == R.id.exit_dialog)
            exitDialogClick();

        if (v.getId() == R.id.attach_button)
            checkStoragePermission();
    }

    private void exitDialogClick() {

        DeleteDialog dialog = new DeleteDialog();
        // The custom code makes the confirmation return as EXIT_DIALOG instead of DELETE_RESULT,
        // so onActivityResult leaves the dialog rather than deleting a message.
        dialog.setCustomCode(EXIT_DIALOG);
        dialog.setHeader(Garnetix.getStr(R.string.attention));
        dialog.setMessage(Garnetix.getStr(R.string.sure_exit_dialog));
        dialog.show(getChildFragmentManager(), "DeleteDialog");
    }

    private void sendMessageClick() {

        // A message is sent when it has text or at least one attachment, so image-only messages
        // are allowed.
        if (messageText.getText().length() > 0 || !attachments.isEmpty()) {
            sendMessage(messageText.getText().toString());
            typingToManager.send();
            messageText.getText().clear();
        }

    }

    private void chatDataClick() {

        if (dialog.getId() == 0) return;

        isDeep = true;

        Bundle bundle = new Bundle();
        bundle.putParcelable("dialog", dialog);
        bundle.putParcelableArrayList("users", users);
        bundle.putString("title", companyName);
        bundle.putInt("bsID", companyID);
        getWrapper().setFragment(new DialogSettingsFragment(), bundle, true);
    }

    private void sendMessage(String text) {

        MediaPlayer mp = MediaPlayer.create(getContext(), R.raw.facebook_pop);
        mp.start();

        // The message gets a random id from ColorUtils.createRandomID until sendMessageCallback
        // replaces it with the server's id.
        Message message = new Message(ColorUtils.createRandomID(), text);
        // Copying the attachments keeps the message's files intact when the attachments list is
        // cleared below.
        ArrayList<ServerImage> copy = new ArrayList<>(attachments);
        message.setFiles(copy);

        // The message is shown at once, before the server answers; a failure later marks it with
        // an error.
        insertMessage(message);


        if (dialogId == 0) {
            createDialog(message);
        } else {
            sendMessage(message);
        }


        attachments.clear();
        setupAttachments();
    }

    private void createDialog(final Message message) {

        // The request carries the message text and the company id from createDialogParams.
        OkHttpQuery query = new OkHttpQuery(Queries.createDialog(), getContext(), createDialogListener(message), createDialogParams(message.getText(), companyID));
        query.execute();
    }

    private HttpResponseListener createDialogListener(@NonNull final Message message) {
        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {

                message.setError(false);

                // Wipes the locally inserted message; the list is rebuilt from the message the
                // server returns.
                clearState();

                JSON root = new JSON(result.getString("data"));

                messages.add(new Message(root.getJSONObject("msg")));

                dialog = new Dialog(root.getJSONObject("dialog"));

                setupDialogIcon();
                setupToolbarTitle();

                sendDialogsToFragment(dialog);

                // dialogId is set before setupAdapter so the typing binding in setupContent uses
                // it. It is also written to the arguments so a rebuilt fragment finds the new
                // dialog instead of a new one.
                dialogId = dialog.getId();
                getArguments().putInt("dialog_id", dialogId);

                setupAdapter(root);

            }

            @Override
            public void onError(String text, int code) {
                // Marks the local message as failed, so its popup offers a retry, then redraws the
                // rows.
                message.setError(true);

                Bundle bundle = new Bundle();
                bundle.putString("error_message", text);

                ErrorDialog dialog = new ErrorDialog();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "ErrorDialog");

                adapter.notifyDataSetChanged();
            }
        };
    }

    private void sendDialogsToFragment(Dialog dialog) {

        Intent intent = new Intent();
        intent.putExtra("dialog", dialog);
        getWrapper().sendResultToDialogs(DialogsFragment.ADD_DIALOG, intent);

    }

    private RequestBody createDialogParams(String message, int companyID) {

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("project", "beauty");
        builder.add("token", Preferences.getInstance().getToken());
        builder.add("lang", Locale.getDefault().getLanguage());
        builder.add("text", message);
        builder.add("access", "user");
        builder.add("company", String.valueOf(companyID));
        builder.add("concept", "support");

        // For non-client dialogs, each user is added as a field; for example, users 4 and 8 give
        // users[4]=user and users[8]=user.
        if (!dialog.isClient())
            for (User user : users)
                builder.add("users[" + user.getId() + "]", "user");

        return builder.build();
    }

    /**
     * Used both for new messages and for retries from the popup, always against the current dialog
     * id.
     */
    private void sendMessage(Message message) {

        OkHttpQuery query = new OkHttpQuery(Queries.sendMessage(), getContext(), sendMessageCallback(message), createSendMessageParams(message));
        query.execute();
    }

    public RequestBody createSendMessageParams(Message message) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", Preferences.getInstance().getToken());
        builder.add("dialog", String.valueOf(dialog.getId()));
        // Text is left out when empty, which covers messages made only of attachments.
        if (!message.getText().isEmpty())
            builder.add("text", message.getText());

        ArrayList<ServerImage> files = message.getFiles();

        for (ServerImage serverFile : files)
            builder.add("files[]", String.valueOf(serverFile.getId()));

        return builder.build();
    }

    private HttpResponseListener sendMessageCallback(final Message localMessage) {

        return new HttpResponseListener() {
            @Override
            public void onAnswerReceived(JSONObject result) throws JSONException {

                JSON data = new JSON(result.getJSONObject("data"));
                Message message = new Message(data);

                // The local message is updated in place with the server id and time, so later
                // reads and deletions use the server id; its position in the list is not changed.
                localMessage.setId(message.getId());
                localMessage.setError(false);
                localMessage.setAdded(message.getAdded());

                adapter.notifyDataSetChanged();

            }

            @Override
            public void onError(String text, int code) {
                localMessage.setError(true);

                Bundle bundle = new Bundle();
                bundle.putString("error_message", text);

                ErrorDialog dialog = new ErrorDialog();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "ErrorDialog");

                adapter.notifyDataSetChanged();
            }
        };
    }


    @Override
    public void onPause() {
        super.onPause();

        // The state is reset only when the fragment is being left, not when it is hidden by a
        // child screen; dialogId 0 makes onActivityCreated read the arguments again next time.
        if (!isDeep && !isVisible()) {
            messages.clear();

            if (adapter != null)
                adapter.clear();

            dialogId = 0;
            users = null;
            dialog = null;
            isLoading = false;
            isLoadingFinished = false;
        }

        // Always removed here, and onResume adds it again through initToolbar.
        removeCustomToolbar();

        Garnetix.hideKeyboard(getContext());
    }

    @Override
    public ChatWrapper getWrapper() {
        // This fragment must be hosted inside a ChatWrapper, or the cast fails.
        return (ChatWrapper) getParentFragment();
    }

    private void removeCustomToolbar() {
        if (getContext().getToolbar().findViewById(R.id.chat_toolbar) != null)
            getContext().getToolbar().removeView(getContext().getToolbar().findViewById(R.id.chat_toolbar));
    }


    /**
     * Shows upload progress as "count of total" in a ProgressDialog; onCreate must run first
     * because it creates the dialog the other callbacks use.
     */
    class ProgressDialogLoader implements FileLoader.LoadingCallback {

        private ProgressDialog dialog;

        @Override
        public void onCreate(int photos) {
            dialog = new ProgressDialog(getContext());
            dialog.setMessage(Garnetix.getStr(R.string.loading_count, "0", String.valueOf(photos)));
            dialog.show();
        }

        @Override
        public void onProgress(int count, int max) {
            dialog.setMessage(Garnetix.getStr(R.string.loading_count, String.valueOf(count), String.valueOf(max)));
        }

        @Override
        public void onDestroy() {
            dialog.dismiss();
        }
    }

    /**
     * Callbacks ChatAdapter calls for row and image taps; the position in onMessageClick is an
     * index into messages.
     */
    public interface OnMessageClick {
        void onMessageClick(View view, int position);

        void onImageClick(ArrayList<ServerImage> images, int position);
    }

}
