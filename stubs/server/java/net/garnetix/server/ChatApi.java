// Part of the Garnetix backend stand-in: dialogs with companies, messages, reads, deletions, notify flags and unread counters.
package net.garnetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static net.garnetix.server.Store.bool;
import static net.garnetix.server.Store.ints;
import static net.garnetix.server.Store.num;
import static net.garnetix.server.Store.obj;
import static net.garnetix.server.Store.str;

final class ChatApi {
    private static final int PAGE = 30;
    private static final int DIALOGS_PAGE = 20;

    private ChatApi() {
    }

    static void register(GarnetixServer server) {
        server.route("/chat/dialogs/list", ChatApi::dialogs);
        server.route("/chat/dialog/get", ChatApi::dialog);
        server.route("/chat/dialog/messages", ChatApi::history);
        server.route("/chat/dialog/message", ChatApi::send);
        server.route("/chat/dialog/create", ChatApi::create);
        server.route("/chat/dialog/read", ChatApi::read);
        server.route("/chat/message/get", call -> call.ok(call.store().messageJson(message(call), call.requireUser())));
        server.route("/chat/message/remove", ChatApi::remove);
        server.route("/chat/message/readers", ChatApi::readers);
        server.route("/chat/dialog/notify", call -> {
            JsonObject dialog = dialog(call, call.intParam("dialog"));
            dialog.addProperty("notify", !bool(dialog, "notify"));
            call.ok(obj("is_notify", bool(dialog, "notify")));
        });
        server.route("/chat/dialog/exit", ChatApi::exit);
        server.route("/chat/dialog/writing", call -> {
            dialog(call, call.intParam("dialog"));
            call.ok(new JsonObject());
        });
        server.route("/login/dialogs/counters", ChatApi::counters);
    }

    private static List<JsonObject> dialogsOf(Call call, JsonObject user) {
        List<JsonObject> dialogs = new ArrayList<>();
        for (JsonObject dialog : call.store().rows("dialogs"))
            if (ints(dialog, "users").contains(num(user, "id"))) dialogs.add(dialog);
        return dialogs;
    }

    private static JsonObject dialog(Call call, int id) {
        JsonObject user = call.requireUser();
        JsonObject dialog = call.store().row("dialogs", id);
        if (dialog == null || !ints(dialog, "users").contains(num(user, "id")))
            throw new Failure(404, "DIALOG_NOT_FOUND", "Диалог не найден");
        return dialog;
    }

    private static long updated(Call call, JsonObject dialog) {
        List<JsonObject> messages = call.store().messagesOf(num(dialog, "id"));
        return messages.isEmpty() ? dialog.get("created").getAsLong() : messages.get(0).get("added").getAsLong();
    }

    /**
     * Favourites first (on the first page only), then the others, latest first, in pages that
     * end before "time".
     */
    private static void dialogs(Call call) throws IOException {
        JsonObject user = call.requireUser();
        long before = call.param("time") == null ? 0 : Long.parseLong(call.param("time"));
        List<JsonObject> dialogs = dialogsOf(call, user);
        dialogs.sort((a, b) -> Long.compare(updated(call, b), updated(call, a)));
        JsonArray favorites = new JsonArray();
        JsonArray list = new JsonArray();
        boolean more = false;
        for (JsonObject dialog : dialogs) {
            JsonObject json = call.store().dialogJson(dialog, user, call.flag("msg"));
            if (bool(dialog, "favorite")) {
                if (before == 0) favorites.add(json);
            } else if (before == 0 || updated(call, dialog) < before) {
                if (list.size() == DIALOGS_PAGE) more = true;
                else list.add(json);
            }
        }
        call.ok(obj("favorites", favorites, "list", list, "more", more));
    }

    /**
     * By id, or the user's support dialog with a company; with its messages, users and last
     * message on request.
     */
    private static void dialog(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject dialog = null;
        if (call.intParam("dialog") != 0) dialog = dialog(call, call.intParam("dialog"));
        else for (JsonObject candidate : dialogsOf(call, user))
            if (num(candidate, "company") == call.intParam("company") && "support".equals(str(candidate, "concept")))
                dialog = candidate;
        if (dialog == null) throw new Failure(404, "DIALOG_NOT_FOUND", "Диалог не найден");
        call.ok(dialogData(call, dialog, user, call.flag("messages"), call.flag("users"), call.flag("msg")));
    }

    private static JsonObject dialogData(Call call, JsonObject dialog, JsonObject user, boolean messages, boolean users, boolean msg) {
        Store store = call.store();
        JsonObject data = obj("dialog", store.dialogJson(dialog, user, msg));
        if (messages) {
            List<JsonObject> all = store.messagesOf(num(dialog, "id"));
            JsonArray list = new JsonArray();
            for (int i = 0; i < all.size() && i < PAGE; i++) list.add(store.messageJson(all.get(i), user));
            data.add("messages", obj("more", all.size() > PAGE, "list", list));
        }
        if (users) {
            JsonObject list = new JsonObject();
            for (int id : ints(dialog, "users")) list.add(String.valueOf(id), store.chatUserJson(store.row("users", id)));
            data.add("users", obj("list", list));
        }
        return data;
    }

    /**
     * The page of messages older than "last", newest first. The app reads the page from the root
     * and its size from data.
     */
    private static void history(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject dialog = dialog(call, call.intParam("dialog"));
        JsonArray list = new JsonArray();
        for (JsonObject message : call.store().messagesOf(num(dialog, "id")))
            if (num(message, "id") < call.intParam("last") && list.size() < PAGE) list.add(call.store().messageJson(message, user));
        JsonObject body = Call.envelope(obj("total", list.size(), "list", list));
        body.add("list", list);
        call.json(200, body);
    }

    private static JsonObject addMessage(Call call, JsonObject dialog, JsonObject user, String text) {
        Store store = call.store();
        JsonArray files = new JsonArray();
        for (String id : call.params("files[]")) {
            long file = Long.parseLong(id);
            if (!store.uploads.containsKey(file)) throw new Failure(400, "FILE_NOT_FOUND", "Файл не найден");
            files.add(obj("id", file, "link", call.server().baseUrl() + "file/u/" + file));
        }
        if ((text == null || text.trim().isEmpty()) && files.size() == 0)
            throw new Failure(400, "MESSAGE_EMPTY", "Пустое сообщение");
        String html = text == null ? "" : text.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        JsonObject message = obj("id", store.nextId("messages"), "dialog", num(dialog, "id"), "user", num(user, "id"),
                "text", html, "added", Store.now(), "read", new JsonObject(), "files", files);
        store.insert("messages", message);
        return message;
    }

    private static void send(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject dialog = dialog(call, call.intParam("dialog"));
        call.ok(call.store().messageJson(addMessage(call, dialog, user, call.param("text")), user));
    }

    /**
     * The first message to a company opens the support dialog with its staff (and any users
     * named); an existing one is used again.
     */
    private static void create(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.requireUser();
        JsonObject company = CatalogApi.company(call, call.intParam("company"));
        if (!bool(company, "message")) throw new Failure(403, "CHAT_DISABLED", "Компания не принимает сообщения");
        JsonObject dialog = null;
        for (JsonObject candidate : dialogsOf(call, user))
            if (num(candidate, "company") == num(company, "id") && "support".equals(str(candidate, "concept"))) dialog = candidate;
        if (dialog == null) {
            List<Integer> users = new ArrayList<>(List.of(num(user, "id")));
            for (JsonObject staff : store.rows("users")) if (num(staff, "staff_of") == num(company, "id")) users.add(num(staff, "id"));
            for (String key : call.params().keySet())
                if (key.matches("users\\[\\d+]") && !users.contains(Call.toInt(key.substring(6, key.length() - 1))))
                    users.add(Call.toInt(key.substring(6, key.length() - 1)));
            dialog = obj("id", store.nextId("dialogs"), "company", num(company, "id"), "users", Store.arr(users),
                    "concept", "support", "notify", true, "favorite", false, "created", Store.now());
            store.insert("dialogs", dialog);
        }
        JsonObject message = addMessage(call, dialog, user, call.param("text"));
        JsonObject data = dialogData(call, dialog, user, false, true, true);
        data.add("msg", store.messageJson(message, user));
        call.ok(data);
    }

    private static void read(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject dialog = dialog(call, call.intParam("dialog"));
        for (String id : call.params("msg[]")) {
            JsonObject message = call.store().row("messages", Call.toInt(id));
            if (message != null && num(message, "dialog") == num(dialog, "id") && num(message, "user") != num(user, "id")
                    && !message.getAsJsonObject("read").has(String.valueOf(num(user, "id"))))
                message.getAsJsonObject("read").addProperty(String.valueOf(num(user, "id")), Store.now());
        }
        call.ok(new JsonObject());
    }

    private static JsonObject message(Call call) {
        JsonObject message = call.store().row("messages", call.intParam("id"));
        if (message == null) throw new Failure(404, "MESSAGE_NOT_FOUND", "Сообщение не найдено");
        dialog(call, num(message, "dialog"));
        return message;
    }

    private static void remove(Call call) throws IOException {
        JsonObject message = message(call);
        if (num(message, "user") != num(call.requireUser(), "id"))
            throw new Failure(403, "FORBIDDEN", "Можно удалить только своё сообщение");
        message.addProperty("removed", true);
        call.ok(new JsonObject());
    }

    private static void readers(Call call) throws IOException {
        JsonObject message = message(call);
        JsonArray list = new JsonArray();
        for (String id : message.getAsJsonObject("read").keySet()) {
            JsonObject reader = call.store().row("users", Call.toInt(id));
            list.add(obj("user", obj("id", num(reader, "id"), "name", str(reader, "name"), "icon", str(reader, "icon")),
                    "time", message.getAsJsonObject("read").get(id)));
        }
        call.ok(obj("list", list));
    }

    private static void exit(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject dialog = dialog(call, call.intParam("dialog"));
        List<Integer> users = ints(dialog, "users");
        users.remove(Integer.valueOf(num(user, "id")));
        dialog.add("users", Store.arr(users));
        call.ok(new JsonObject());
    }

    /**
     * Unread messages per dialog, at the root of the answer where the app reads them.
     */
    private static void counters(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject counters = new JsonObject();
        for (JsonObject dialog : dialogsOf(call, user)) counters.addProperty(String.valueOf(num(dialog, "id")), unread(call, dialog, user));
        JsonObject body = Call.envelope(new JsonObject());
        body.add("counters", counters);
        call.json(200, body);
    }

    static int unread(Call call, JsonObject dialog, JsonObject user) {
        int unread = 0;
        for (JsonObject message : call.store().messagesOf(num(dialog, "id")))
            if (num(message, "user") != num(user, "id") && !bool(message, "removed")
                    && !message.getAsJsonObject("read").has(String.valueOf(num(user, "id")))) unread++;
        return unread;
    }

    static int unread(Call call, JsonObject user) {
        int unread = 0;
        for (JsonObject dialog : dialogsOf(call, user)) unread += unread(call, dialog, user);
        return unread;
    }
}
