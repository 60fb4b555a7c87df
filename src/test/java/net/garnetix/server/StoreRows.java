package net.garnetix.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnetix.TestBackend;

/**
 * Test support: rows put straight into the backend replacement's store, for what its API cannot
 * make (many dialogs with their own times). They last until the next reset.
 */
public final class StoreRows {

    private StoreRows() {
    }

    public static void add(String table, String json) {
        TestBackend.server().store.insert(table, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * The store's tables as they stand, to read or change (e.g. "devices", "app"); until the next
     * reset.
     */
    public static JsonObject db() {
        return TestBackend.server().store.db;
    }

    /**
     * Now, in the store's unit (unix seconds).
     */
    public static long now() {
        return Store.now();
    }
}
