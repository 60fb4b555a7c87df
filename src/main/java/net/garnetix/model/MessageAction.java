package net.garnetix.model;

import androidx.annotation.StringRes;

import net.garnetix.Garnetix;
import net.garnetix.http.json.JSON;

/**
 * One row of the message info screen: an event label (e.g. "sent") with its time, or a reader
 * from the server JSON {user:{id, name, icon}, time (unix seconds)}.
 */
public class MessageAction {

    private final long time;
    private final String name;
    private String icon;

    public MessageAction(long time, @StringRes int label) {
        this.time = time;
        this.name = Garnetix.getStr(label);
    }

    public MessageAction(JSON reader) {
        JSON user = reader.getJSONObject("user");
        this.name = user == null ? null : user.getString("name");
        this.icon = user == null ? null : user.getString("icon");
        this.time = reader.getLong("time") * 1000;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
