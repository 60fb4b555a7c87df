/*
 * Keeps messages in the RecyclerArrayAdapter item list and picks one of three row layouts per
 * message: system, sent by the current user, or sent by someone else, whose name is looked up in
 * the list given to setUsers. Each row's text is parsed as HTML, attached files become tappable
 * thumbnails, and the sticky header id is the message's day, so adjacent messages of one day share
 * a header showing that date. addTop grows the list at the start for older pages, while the base
 * class's add appends at the end.
 */
package net.garnetix.adapter.chat;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;

import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;
import net.garnetix.fragment.chat.ChatFragment;
import net.garnetix.model.Message;
import net.garnetix.model.ServerImage;
import net.garnetix.model.User;
import net.garnetix.util.DateUtil;

/**
 * Messages of one dialog, oldest first, with a sticky header per day. Positions match the
 * fragment's message list.
 */
public class ChatAdapter extends RecyclerArrayAdapter<Message, RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<ChatAdapter.ViewHolderHeader> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; any code
     * other than the first two creates a system row.
     */
    private static final int MY_MESSAGE = 0;
    private static final int MESSAGE = 1;
    private static final int SYSTEM_MESSAGE = 2;

    private final ChatFragment.OnMessageClick listener;
    /**
     * Never null: setUsers turns null into an empty list, so findUser can loop over it without a
     * check.
     */
    private ArrayList<User> users = new ArrayList<>();

    public ChatAdapter(ChatFragment.OnMessageClick listener) {
        this.listener = listener;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users == null ? new ArrayList<>() : users;
        notifyDataSetChanged();
    }

    /**
     * Takes a page of older messages, newest first, and puts it before the loaded ones, so the
     * oldest ends up at position 0.
     */
    public void addTop(ArrayList<Message> messages) {
        // Inserting each message at 0 in turn reverses the page: given newest-first m30, m29, m28,
        // the list ends up starting m28, m29, m30, followed by the messages loaded before.
        for (Message message : messages)
            items.add(0, message);
        // One range notice covers all inserted rows; every earlier row moves down by
        // messages.size(), so with 20 older messages the former first message is now at position
        // 20.
        notifyItemRangeInserted(0, messages.size());
    }

    /**
     * Linear scan by message id over all loaded items; an empty list gives false.
     */
    public boolean containsMessage(int id) {
        for (Message message : items)
            if (message.getId() == id)
                return true;
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = items.get(position);
        // The system flag is checked first, so a system message is never shown as one of mine,
        // whatever its sender flag.
        if (message.isSystem()) return SYSTEM_MESSAGE;
        return message.isFromMe() ? MY_MESSAGE : MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == MY_MESSAGE)
            return new ViewHolderMyMessage(inflater.inflate(R.layout.list_item_my_message, parent, false));
        if (viewType == MESSAGE)
            return new ViewHolderMessage(inflater.inflate(R.layout.list_item_message, parent, false));
        return new ViewHolderSystem(inflater.inflate(R.layout.list_item_system_message, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message message = items.get(position);

        // Dispatch goes by holder class, which matches the view type because onCreateViewHolder
        // built the holder for this position's type.
        if (holder instanceof ViewHolderMyMessage) {
            ViewHolderMyMessage viewHolder = (ViewHolderMyMessage) holder;
            viewHolder.text.setText(Html.fromHtml(textOf(message)));
            viewHolder.time.setText(DateUtil.createTime(message.getAdded()));
            // The unread mark stays until someone has read the message.
            viewHolder.checked.setVisibility(message.isMyReaded() ? View.GONE : View.VISIBLE);
            viewHolder.error.setVisibility(message.isError() ? View.VISIBLE : View.GONE);
            bindImages(viewHolder.images, message.getFiles());
        } else if (holder instanceof ViewHolderMessage) {
            ViewHolderMessage viewHolder = (ViewHolderMessage) holder;
            // A sender missing from users, or any sender before setUsers, gets an empty name
            // rather than a null text.
            User user = findUser(message.getUserId());
            viewHolder.sender.setText(user == null ? "" : user.getName());
            viewHolder.text.setText(Html.fromHtml(textOf(message)));
            viewHolder.time.setText(DateUtil.createTime(message.getAdded()));
            bindImages(viewHolder.images, message.getFiles());
        } else {
            ((ViewHolderSystem) holder).text.setText(Html.fromHtml(message.getText()));
        }
    }

    /**
     * A removed message comes with an empty text; it reads as the chat shows a live removal.
     */
    private static String textOf(Message message) {
        return message.isRemoved() ? "Сообщение удалено" : message.getText();
    }

    /**
     * One thumbnail per file; a tap opens the album at that file.
     */
    private void bindImages(LinearLayout container, ArrayList<ServerImage> files) {
        // Holders are reused, so the previous message's thumbnails are removed first; with no
        // files the container stays empty and hidden.
        container.removeAllViews();
        container.setVisibility(files.isEmpty() ? View.GONE : View.VISIBLE);

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < files.size(); i++) {
            ImageView image = (ImageView) inflater.inflate(R.layout.view_message_image, container, false);
            ImageLoader.getInstance().displayImage(files.get(i).getLink(), image);
            // The lambda needs an effectively final copy of the loop index; a tap on the third
            // thumbnail passes index 2 along with the whole files list.
            final int index = i;
            image.setOnClickListener(v -> listener.onImageClick(files, index));
            container.addView(image);
        }
    }

    private User findUser(int id) {
        for (User user : users)
            if (user.getId() == id)
                return user;
        return null;
    }

    /**
     * Messages of the same day share a header: the id is the day's midnight.
     */
    @Override
    public long getHeaderId(int position) {
        // Two messages share a header only when resetTimeToMidnight gives the same value, e.g.
        // 09:15 and 22:40 of one day, and they sit next to each other in the list.
        return DateUtil.resetTimeToMidnight(items.get(position).getAdded());
    }

    @Override
    public ViewHolderHeader onCreateHeaderViewHolder(ViewGroup parent) {
        return new ViewHolderHeader(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolderHeader holder, int position) {
        // The position is that of a row under this header, so every row of the same day gives the
        // same date text.
        holder.title.setText(DateUtil.createUIDate(items.get(position).getAdded()));
    }

    class ViewHolderMyMessage extends RecyclerView.ViewHolder {

        private final TextView text;
        private final TextView time;
        private final View checked;
        private final View error;
        private final LinearLayout images;

        ViewHolderMyMessage(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.myMessage);
            time = itemView.findViewById(R.id.timeText);
            checked = itemView.findViewById(R.id.checked_msg);
            error = itemView.findViewById(R.id.error_mark);
            images = itemView.findViewById(R.id.message_images);
            // Only the text of the user's own messages is clickable; the other row types set no
            // message click.
            text.setOnClickListener(v -> listener.onMessageClick(v, getAdapterPosition()));
        }
    }

    class ViewHolderMessage extends RecyclerView.ViewHolder {

        private final TextView sender;
        private final TextView text;
        private final TextView time;
        private final LinearLayout images;

        ViewHolderMessage(View itemView) {
            super(itemView);
            sender = itemView.findViewById(R.id.sender_name);
            text = itemView.findViewById(R.id.message_text);
            time = itemView.findViewById(R.id.time_text);
            images = itemView.findViewById(R.id.message_images);
        }
    }

    class ViewHolderSystem extends RecyclerView.ViewHolder {

        private final TextView text;

        ViewHolderSystem(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.system_text);
        }
    }

    static class ViewHolderHeader extends RecyclerView.ViewHolder {

        final TextView title;

        ViewHolderHeader(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.header_text);
        }
    }
}
