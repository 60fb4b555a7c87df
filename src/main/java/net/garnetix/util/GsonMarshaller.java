/*
 * Turns an object into JSON text through one shared Gson instance.
 */
package net.garnetix.util;

import com.google.gson.Gson;

public class GsonMarshaller {

    private static final Gson GSON = new Gson();

    public static String marshal(Object object) {
        return GSON.toJson(object);
    }
}
