package net.garnetix.util;

import com.google.gson.Gson;

public class GsonUnmarshaller {

    private static final Gson GSON = new Gson();

    /**
     * Throws JsonSyntaxException when the text is not JSON of that shape.
     */
    public static <T> T unmarshal(Class<T> type, String json) {
        return GSON.fromJson(json, type);
    }
}
