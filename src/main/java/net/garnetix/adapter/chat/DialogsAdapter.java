/*
 * Binds dialogs to rows and, when favorites exist, splits them under two sticky headers. Typing
 * state is kept as a map from dialog id to an expiry time in milliseconds. postWriting and
 * stopWrite change that map and redraw the whole list. Each bind compares the stored expiry with
 * the current clock to decide whether the typing label replaces the last message. A delayed redraw
 * on the main looper lets an expired label disappear without a further event. Row taps reach the
 * listener with the adapter position.
 */
package net.garnetix.adapter.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.SparseLongArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.adapter.RecyclerArrayAdapter;
import net.garnetix.listener.SimpleItemClickListener;
import net.garnetix.model.Dialog;
import net.garnetix.model.Message;
import net.garnetix.util.ColorUtils;
import net.garnetix.util.DateUtil;

/**
 * Dialog rows: icon or initials, name, last message, time, unread badge, online mark and a typing
 * label. With favorites present, favorites and the others each get a sticky header.
 */
public class DialogsAdapter extends RecyclerArrayAdapter<Dialog, DialogsAdapter.ViewHolderDialog>
        implements StickyRecyclerHeadersAdapter<DialogsAdapter.ViewHolderHeader> {

    /**
     * A typing label goes away this long after the last typing event, as in the chat.
     */
    private static final long TYPING_TIME = 4100;

    private final SimpleItemClickListener listener;
    /**
     * Maps a dialog id to the System.currentTimeMillis moment when its typing label expires.
     * Expired entries stay in the map; isWriting simply finds their time in the past.
     */
    private final SparseLongArray writing = new SparseLongArray();
    /**
     * Bound to the main looper, so the delayed redraw runs on the thread where RecyclerView
     * notifications belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read by getHeaderId and by nothing else.
     */
    private boolean hasFavorites;

    public DialogsAdapter(SimpleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the list, so the new header split appears only at the next redraw.
     */
    public void setHasFavorites(boolean hasFavorites) {
        this.hasFavorites = hasFavorites;
    }

    /**
     * Shows the typing label on the dialog's row; it hides by itself after TYPING_TIME.
     */
    public void postWriting(int dialogId) {
        // Each call moves the expiry forward. An event at t=1000 stores 5100, and a second event
        // at t=3000 stores 7100.
        writing.put(dialogId, System.currentTimeMillis() + TYPING_TIME);
        notifyDataSetChanged();
        // Each call schedules its own redraw. A redraw that runs before the latest expiry still
        // finds the dialog typing and keeps the label, so the last scheduled redraw is the one
        // that hides it.
        handler.postDelayed(this::notifyDataSetChanged, TYPING_TIME);
    }

    public void stopWrite(int dialogId) {
        // Deleting the entry hides the label on this redraw. Any delayed redraw still pending then
        // just repaints the same state.
        writing.delete(dialogId);
        notifyDataSetChanged();
    }

    private boolean isWriting(int dialogId) {
        // SparseLongArray.get returns 0 for an unknown id, and 0 is never later than the current
        // time, so a dialog with no entry counts as not typing.
        return writing.get(dialogId) > System.currentTimeMillis();
    }

    @Override
    public ViewHolderDialog onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dialog, parent, false);
        return new ViewHolderDialog(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderDialog holder, int position) {
        Dialog dialog = items.get(position);

        // The dialog name is parsed as HTML, so markup in it is rendered rather than shown as
        // text.
        holder.name.setText(Html.fromHtml(dialog.getDialogName()));

        // Without an icon, the row shows the short name on a background built from the dialog id.
        // The image is cleared so that a recycled row does not keep another dialog's picture.
        if (dialog.getIcon() == null) {
            holder.shortName.setVisibility(View.VISIBLE);
            holder.shortName.setText(dialog.getShortName());
            holder.shortName.setBackground(ColorUtils.createFixedBackground(dialog.getId()));
            holder.icon.setImageDrawable(null);
        } else {
            // INVISIBLE rather than GONE keeps the short-name view's space in the layout while the
            // loaded image shows.
            holder.shortName.setVisibility(View.INVISIBLE);
            ImageLoader.getInstance().displayImage(dialog.getIcon(), holder.icon, Garnetix.getRoundOptions());
        }

        holder.online.setVisibility(dialog.isOnline() ? View.VISIBLE : View.GONE);

        Message message = dialog.getMessage();
        // With no last message, every message field is blanked or hidden so that a recycled row
        // carries nothing over.
        if (message == null) {
            holder.lastMessage.setText("");
            holder.time.setText("");
            holder.unread.setVisibility(View.GONE);
        } else {
            holder.lastMessage.setText(Html.fromHtml(message.getText()));
            holder.time.setText(createTime(message.getAdded()));
            // My own last message keeps its unread mark until someone reads it.
            holder.unread.setVisibility(message.isFromMe() && !message.isMyReaded() ? View.VISIBLE : View.GONE);
        }

        // The count text is always set, but the badge is shown only when the count is above zero.
        holder.badge.setVisibility(dialog.getBadges() > 0 ? View.VISIBLE : View.GONE);
        holder.badge.setText(String.valueOf(dialog.getBadges()));

        boolean typing = isWriting(dialog.getId());
        // The typing text comes from a format resource filled with an empty argument and then
        // trimmed of surrounding whitespace.
        holder.typing.setText(Garnetix.getStr(R.string.typing_message, "").trim());
        holder.typing.setVisibility(typing ? View.VISIBLE : View.GONE);
        // The typing label and the last message swap places; only one of them is ever visible in a
        // row.
        holder.lastMessage.setVisibility(typing ? View.GONE : View.VISIBLE);
    }

    /**
     * Today's messages show the time, older ones the date.
     */
    private String createTime(long added) {
        // Both times are cut to midnight and then compared, and equal values mean the same day. A
        // message from 09:15 today shows its time, while one from 23:59 yesterday shows a dotted
        // date.
        if (DateUtil.resetTimeToMidnight(added) == DateUtil.resetTimeToMidnight(System.currentTimeMillis()))
            return DateUtil.createTime(added);
        return DateUtil.createDottedDate(added);
    }

    /**
     * 0 for favorites and 1 for the others; no headers at all without favorites.
     */
    @Override
    public long getHeaderId(int position) {
        if (!hasFavorites) return -1;
        // The sticky-header library starts a new header where the id changes from the previous
        // row. A single favorites header therefore needs the favorites to sit together as one run.
        return items.get(position).isFavorite() ? 0 : 1;
    }

    @Override
    public ViewHolderHeader onCreateHeaderViewHolder(ViewGroup parent) {
        return new ViewHolderHeader(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolderHeader holder, int position) {
        // Uses the same favorite test as getHeaderId, so the title always matches the group the
        // header id was built from.
        holder.title.setText(items.get(position).isFavorite() ? R.string.favorite_dialogs : R.string.other_dialogs);
    }

    class ViewHolderDialog extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView icon;
        private final TextView shortName;
        private final View online;
        private final TextView name;
        private final TextView lastMessage;
        private final TextView typing;
        private final TextView time;
        private final View unread;
        private final TextView badge;

        ViewHolderDialog(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.dialog_icon);
            shortName = itemView.findViewById(R.id.short_name);
            online = itemView.findViewById(R.id.online_mark);
            name = itemView.findViewById(R.id.dialog_name);
            lastMessage = itemView.findViewById(R.id.last_message);
            typing = itemView.findViewById(R.id.typing);
            time = itemView.findViewById(R.id.message_time);
            unread = itemView.findViewById(R.id.checked_msg);
            badge = itemView.findViewById(R.id.badge);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or right after a data change.
            listener.onItemClick(v, getAdapterPosition());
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
