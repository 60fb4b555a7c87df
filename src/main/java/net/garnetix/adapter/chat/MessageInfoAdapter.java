/*
 * Lists the actions recorded on a message, each with a name, a formatted time and an optional
 * round icon. Two inputs drive binding: the action list and the private flag, and each setter
 * redraws every row. In private mode, every row shows the same fixed text and no icon, whatever
 * the action's own name or icon.
 */
package net.garnetix.adapter.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.garnetix.Garnetix;
import net.garnetix.R;
import net.garnetix.model.MessageAction;
import net.garnetix.util.DateUtil;

/**
 * Rows of the message info screen: what happened to the message and when. In a private dialog
 * the readers are not named.
 */
public class MessageInfoAdapter extends RecyclerView.Adapter<MessageInfoAdapter.ViewHolderAction> {

    /**
     * Starts empty, so the list can be laid out before setActions is called. Later it holds the
     * caller's list itself.
     */
    private ArrayList<MessageAction> actions = new ArrayList<>();
    private boolean isPrivate;

    public void setActions(ArrayList<MessageAction> actions) {
        this.actions = actions;
        notifyDataSetChanged();
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolderAction onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_message_action, parent, false);
        return new ViewHolderAction(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderAction holder, int position) {
        MessageAction action = actions.get(position);
        holder.name.setText(isPrivate ? Garnetix.getStr(R.string.message_read) : action.getName());
        // The time is shown in private mode too, so readers are hidden while each read still shows
        // when it happened.
        holder.time.setText(DateUtil.createUiDate(action.getTime()));

        // Hidden in private mode or when there is no icon, and made visible again otherwise,
        // because a recycled row may have hidden it.
        if (isPrivate || action.getIcon() == null) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(action.getIcon(), holder.icon, Garnetix.getRoundOptions());
        }
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    class ViewHolderAction extends RecyclerView.ViewHolder {

        private final ImageView icon;
        private final TextView name;
        private final TextView time;

        ViewHolderAction(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.action_icon);
            name = itemView.findViewById(R.id.action_name);
            time = itemView.findViewById(R.id.action_time);
        }
    }
}
