package net.garnetix.model;

import java.io.Serializable;

import net.garnetix.http.json.JSON;
import net.garnetix.http.json.JSONArray;

/**
 * A file stored on the file server. It is sent back to the server by its id (message and review
 * files, profile icon) and shown from its link.
 */
public class ServerImage implements Serializable {

    private final long id;
    private final String link;

    /**
     * data is the answer of an upload, [{id, link}], one entry for the uploaded file. A link
     * without a scheme is a path on fileServerUrl.
     */
    public ServerImage(JSONArray data, String fileServerUrl) {
        JSON file = data.getJSONObject(0);
        id = file.getLong("id");
        String path = file.getString("link");
        link = path == null || path.startsWith("http") ? path : fileServerUrl + path;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }
}
