// Part of the Garnetix backend stand-in: the in-memory store, seeded from seed.json, and the JSON forms of its rows.
package net.garnetix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Store {
    static final Gson GSON = new Gson();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter DATE_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Slots start every half hour; the schedule reaches this many days ahead.
    static final int SLOT_MINUTES = 30;
    static final int SCHEDULE_DAYS = 30;

    final String base;
    final JsonObject db;
    final Map<String, Integer> sessions = new HashMap<>();
    // SMS the gateway stand-in "sent": {number, type, code, time}; captchas by id; social
    // accounts waiting for a phone, by link code; uploads and payment orders by id.
    final List<JsonObject> sms = new ArrayList<>();
    final Map<String, JsonObject> captchas = new HashMap<>();
    final Map<String, JsonObject> socialLinks = new HashMap<>();
    final Map<Long, byte[]> uploads = new HashMap<>();
    final Map<String, JsonObject> orders = new HashMap<>();

    Store(String base) {
        this.base = base;
        db = JsonParser.parseString(readSeed().replace("{base}", base)).getAsJsonObject();
        for (JsonObject session : rows("sessions")) sessions.put(str(session, "token"), num(session, "user"));
        // The seed dates its rows relative to today, so the store always has past and future.
        LocalDate today = LocalDate.now();
        for (JsonObject record : rows("records")) {
            record.addProperty("date", today.plusDays(num(record, "days")) + " " + str(record, "time"));
            record.addProperty("minutes", minutes(num(record, "company"), ints(record, "services")));
        }
        for (JsonObject review : rows("reviews")) review.addProperty("added", seconds(LocalDateTime.now().plusDays(num(review, "days"))));
        for (JsonObject message : rows("messages")) {
            message.addProperty("added", seconds(LocalDateTime.now().plusMinutes(num(message, "minutes"))));
            JsonObject read = new JsonObject();
            for (Map.Entry<String, JsonElement> reader : message.getAsJsonObject("read").entrySet())
                read.addProperty(reader.getKey(), seconds(LocalDateTime.now().plusMinutes(reader.getValue().getAsInt())));
            message.add("read", read);
        }
        for (JsonObject share : rows("shares")) share.addProperty("date_end", today.plusDays(num(share, "days_left")).toString());
        for (JsonObject user : rows("users"))
            for (JsonObject operation : list(user, "operations"))
                operation.addProperty("insert", LocalDateTime.now().plusDays(num(operation, "days")).format(DATE_SECONDS));
    }

    private static String readSeed() {
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- rows

    List<JsonObject> rows(String table) {
        return list(db, table);
    }

    static List<JsonObject> list(JsonObject object, String key) {
        List<JsonObject> rows = new ArrayList<>();
        if (object.has(key) && object.get(key).isJsonArray())
            for (JsonElement row : object.getAsJsonArray(key)) rows.add(row.getAsJsonObject());
        return rows;
    }

    JsonObject row(String table, int id) {
        for (JsonObject row : rows(table)) if (num(row, "id") == id) return row;
        return null;
    }

    void insert(String table, JsonObject row) {
        if (!db.has(table)) db.add(table, new JsonArray());
        db.getAsJsonArray(table).add(row);
    }

    void delete(String table, JsonObject row) {
        db.getAsJsonArray(table).remove(row);
    }

    int nextId(String table) {
        int max = 0;
        for (JsonObject row : rows(table)) max = Math.max(max, num(row, "id"));
        return max + 1;
    }

    JsonObject company(int id) {
        return row("companies", id);
    }

    JsonObject worker(int id) {
        for (JsonObject company : rows("companies"))
            for (JsonObject worker : list(company, "masters")) if (num(worker, "id") == id) return worker;
        return null;
    }

    JsonObject service(int companyId, int serviceId) {
        JsonObject company = company(companyId);
        if (company != null)
            for (JsonObject group : list(company, "groups"))
                for (JsonObject service : list(group, "services")) if (num(service, "id") == serviceId) return service;
        return null;
    }

    int minutes(int companyId, Collection<Integer> serviceIds) {
        int minutes = 0;
        for (int id : serviceIds) {
            JsonObject service = service(companyId, id);
            if (service != null) minutes += num(service, "time");
        }
        return minutes;
    }

    JsonObject userByNumber(String number) {
        for (JsonObject user : rows("users")) if (digits(number).equals(str(user, "number"))) return user;
        return null;
    }

    JsonObject sessionUser(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : row("users", id);
    }

    String newSession(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, num(user, "id"));
        return token;
    }

    String lastSmsCode(String number) {
        String code = null;
        for (JsonObject sent : sms) if (str(sent, "number").equals(digits(number))) code = str(sent, "code");
        return code;
    }

    String captchaText(String imageUrl) {
        JsonObject captcha = captchas.get(imageUrl.substring(imageUrl.lastIndexOf('/') + 1));
        return captcha == null ? null : str(captcha, "text");
    }

    // ---- the schedule

    /**
     * Start times on a date at which the worker is free for the given minutes: inside the
     * worker's hours, not past, not overlapping a held or confirmed record (those in ignore
     * aside).
     */
    List<String> freeTimes(JsonObject worker, LocalDate date, int minutes, Collection<Integer> ignore) {
        List<String> times = new ArrayList<>();
        JsonObject hours = worker.getAsJsonObject("hours");
        LocalTime from = LocalTime.parse(str(hours, "from"));
        // A step past midnight wraps below "from" and ends the day.
        for (LocalTime time = from; time.isBefore(LocalTime.parse(str(hours, "to"))) && !time.isBefore(from);
             time = time.plusMinutes(SLOT_MINUTES)) {
            if (worksAt(worker, date.atTime(time), minutes) && isFree(num(worker, "id"), date.atTime(time), minutes, ignore))
                times.add(time.toString());
        }
        return times;
    }

    /**
     * Inside the worker's days and hours, and not past.
     */
    boolean worksAt(JsonObject worker, LocalDateTime start, int minutes) {
        JsonObject hours = worker.getAsJsonObject("hours");
        LocalTime from = start.toLocalTime();
        return ints(hours, "days").contains(start.getDayOfWeek().getValue()) && start.isAfter(LocalDateTime.now())
                && !from.isBefore(LocalTime.parse(str(hours, "from")))
                && !from.plusMinutes(minutes).isAfter(LocalTime.parse(str(hours, "to")))
                && !from.plusMinutes(minutes).isBefore(from);
    }

    boolean isFree(int workerId, LocalDateTime start, int minutes, Collection<Integer> ignore) {
        for (JsonObject record : rows("records")) {
            if (num(record, "master") != workerId || ignore.contains(num(record, "id"))
                    || str(record, "status").equals("cancelled")) continue;
            LocalDateTime from = LocalDateTime.parse(str(record, "date"), DATE_TIME);
            if (from.isBefore(start.plusMinutes(minutes)) && start.isBefore(from.plusMinutes(num(record, "minutes"))))
                return false;
        }
        return true;
    }

    LocalDate firstFreeDay(JsonObject worker, int minutes) {
        for (int day = 0; day < SCHEDULE_DAYS; day++) {
            LocalDate date = LocalDate.now().plusDays(day);
            if (!freeTimes(worker, date, minutes, List.of()).isEmpty()) return date;
        }
        return null;
    }

    // ---- JSON forms read by the app's models

    /**
     * The user object of a sign-in answer, as AppUser and UserResponse read it.
     */
    JsonObject userJson(JsonObject user, String token) {
        JsonObject email = str(user, "email") == null ? null
                : obj("value", str(user, "email"), "confirmed", num(user, "email_confirmed"));
        // Always an object, empty without a picture: the app writes a new picture's link into it.
        JsonObject icon = obj("id", str(user, "icon_id"), "link", str(user, "icon"));
        return obj("id", num(user, "id"), "name", str(user, "name"), "number", str(user, "number"), "email", email,
                "token", token, "icon", icon, "fileServer", base + "file/");
    }

    JsonObject companyJson(JsonObject company, JsonObject viewer) {
        int id = num(company, "id");
        float rating = 0;
        int count = 0;
        for (JsonObject review : rows("reviews")) {
            if (num(review, "company") != id) continue;
            rating += num(review, "stars");
            count++;
        }
        JsonObject json = obj("id", id, "name", str(company, "name"), "currency", company.get("currency"),
                "message", bool(company, "message"), "isMaster", bool(company, "isMaster"), "master_id", num(company, "master_id"),
                "description", str(company, "description"), "categories", company.get("categories"),
                "image", company.get("image"), "phones", company.get("phones"), "links", company.get("links"),
                "schedule", company.get("schedule"), "city", str(company, "city"), "street", str(company, "street"),
                "house", str(company, "house"), "lat", company.get("lat"), "lng", company.get("lng"),
                "features", company.get("features"), "rating", count == 0 ? 0 : Math.round(rating / count * 10) / 10f,
                "reviewsCount", count, "infav", viewer != null && ints(viewer, "favorite_companies").contains(id));
        if (bool(company, "isMaster")) {
            JsonObject worker = worker(num(company, "master_id"));
            LocalDate day = firstFreeDay(worker, shortestService(company, worker));
            if (day != null) json.addProperty("mindate", day.toString());
        }
        JsonObject bonus = viewer == null ? null : companyRow(viewer, "bonuses", id);
        JsonObject balance = viewer == null ? null : companyRow(viewer, "balances", id);
        if (bonus != null || balance != null)
            json.add("client_info", obj("balance", balance == null ? 0 : dbl(balance, "balance"),
                    "bonus", obj("balance", bonus == null ? 0 : dbl(bonus, "balance"), "cashback", bonus == null ? 0 : num(bonus, "cashback"))));
        return json;
    }

    private int shortestService(JsonObject company, JsonObject worker) {
        int shortest = Integer.MAX_VALUE;
        for (int serviceId : ints(worker, "services"))
            shortest = Math.min(shortest, num(service(num(company, "id"), serviceId), "time"));
        return shortest;
    }

    /**
     * The row of a user's per-company list (bonuses, balances, discounts) for one company.
     */
    static JsonObject companyRow(JsonObject user, String key, int companyId) {
        for (JsonObject row : list(user, key)) if (num(row, "company") == companyId) return row;
        return null;
    }

    /**
     * A promotion lowers the price of the services it names.
     */
    JsonObject serviceJson(JsonObject service, JsonObject share) {
        int cost = num(service, "cost");
        int discount = 0;
        if (share != null && ints(share, "services").contains(num(service, "id")))
            discount = str(share, "type").equals("percent") ? cost * (100 - num(share, "value")) / 100
                    : Math.max(cost - num(share, "value"), 0);
        return obj("id", num(service, "id"), "name", str(service, "name"), "cost", cost, "discount_cost", discount,
                "time", num(service, "time"), "floating", bool(service, "floating"));
    }

    JsonObject workerJson(JsonObject company, JsonObject worker) {
        JsonArray popular = new JsonArray();
        for (int serviceId : ints(worker, "popular"))
            popular.add(serviceJson(service(num(company, "id"), serviceId), null));
        return obj("id", num(worker, "id"), "name", str(worker, "name"), "thumb", str(worker, "thumb"),
                "post", str(worker, "post"), "category", str(worker, "category"),
                "description", str(worker, "description"), "services", popular);
    }

    JsonObject entryJson(JsonObject record) {
        JsonObject company = company(num(record, "company"));
        JsonObject worker = worker(num(record, "master"));
        JsonObject share = row("shares", num(record, "share"));
        JsonArray services = new JsonArray();
        for (int serviceId : ints(record, "services"))
            services.add(serviceJson(service(num(company, "id"), serviceId), share));
        return obj("id", num(record, "id"), "master_id", num(worker, "id"), "master_name", str(worker, "name"),
                "master_category", str(worker, "category"), "master_image", str(worker, "thumb"),
                "company", companyJson(company, null), "currency", company.get("currency"), "services", services,
                "date", str(record, "date"), "remind", num(record, "remind"), "comment", str(record, "comment"),
                "deleted", str(record, "status").equals("cancelled"));
    }

    JsonObject shareJson(JsonObject share, JsonObject viewer) {
        return obj("id", num(share, "id"), "name", str(share, "name"), "icon", str(share, "icon"),
                "value", num(share, "value"), "type", str(share, "type"), "date_end", str(share, "date_end"),
                "records", num(share, "records"), "views", num(share, "views"), "link", base + "shares/" + num(share, "id"),
                "company", companyJson(company(num(share, "company")), viewer));
    }

    JsonObject reviewJson(JsonObject review, JsonObject viewer) {
        JsonObject author = row("users", num(review, "user"));
        return obj("id", num(review, "id"), "stars", num(review, "stars"), "text", str(review, "text"),
                "added", review.get("added"), "my", viewer != null && num(viewer, "id") == num(review, "user"),
                "user", obj("id", num(author, "id"), "name", str(author, "name"), "icon", str(author, "icon")),
                "images", review.get("images"));
    }

    JsonObject exampleJson(JsonObject example, JsonObject viewer) {
        JsonObject company = company(num(example, "company"));
        JsonObject worker = worker(num(example, "master"));
        return obj("id", num(example, "id"), "is_master", bool(company, "isMaster"), "master_id", num(worker, "id"),
                "master_name", str(worker, "name"), "master_icon", str(worker, "thumb"), "company_id", num(company, "id"),
                "company_name", str(company, "name"), "company_icon", company.getAsJsonObject("image").get("thumb"),
                "address", str(company, "city") + ", " + str(company, "street") + ", " + str(company, "house"),
                "image", example.get("image"), "favorites", num(example, "favorites"),
                "infav", viewer != null && ints(viewer, "liked_examples").contains(num(example, "id")));
    }

    /**
     * "seen" tells whether the viewer has read the message (own messages count as read);
     * "readers" counts the others who have.
     */
    JsonObject messageJson(JsonObject message, JsonObject viewer) {
        JsonObject read = message.getAsJsonObject("read");
        String viewerId = viewer == null ? "" : String.valueOf(num(viewer, "id"));
        return obj("id", num(message, "id"), "text", bool(message, "removed") ? "" : str(message, "text"),
                "added", message.get("added"), "user", num(message, "user"),
                "seen", num(message, "user") == Call.toInt(viewerId) || read.has(viewerId),
                "readers", read.size(), "system", bool(message, "system"), "removed", bool(message, "removed"),
                "files", bool(message, "removed") ? new JsonArray() : message.get("files"));
    }

    List<JsonObject> messagesOf(int dialogId) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject message : rows("messages")) if (num(message, "dialog") == dialogId) messages.add(message);
        messages.sort((a, b) -> Integer.compare(num(b, "id"), num(a, "id")));
        return messages;
    }

    JsonObject dialogJson(JsonObject dialog, JsonObject viewer, boolean withMessage) {
        JsonObject company = company(num(dialog, "company"));
        boolean online = false;
        for (int userId : ints(dialog, "users")) online |= userId != num(viewer, "id") && bool(row("users", userId), "online");
        List<JsonObject> messages = messagesOf(num(dialog, "id"));
        JsonObject json = obj("id", num(dialog, "id"), "name", str(company, "name"),
                "icon", company.getAsJsonObject("image").get("thumb"), "online", online,
                "users", ints(dialog, "users").size(), "group", ints(dialog, "users").size() > 2,
                "concept", str(dialog, "concept"), "is_notify", bool(dialog, "notify"),
                "updated", messages.isEmpty() ? dialog.get("created") : messages.get(0).get("added"),
                "company", obj("id", num(company, "id"), "name", str(company, "name")));
        if (withMessage && !messages.isEmpty()) json.add("msg", messageJson(messages.get(0), viewer));
        return json;
    }

    JsonObject chatUserJson(JsonObject user) {
        return obj("id", num(user, "id"), "name", str(user, "name"), "online", bool(user, "online"), "icon", str(user, "icon"));
    }

    // ---- small helpers

    static JsonObject obj(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return object;
    }

    static JsonArray arr(Collection<?> items) {
        JsonArray array = new JsonArray();
        for (Object item : items) array.add(GSON.toJsonTree(item));
        return array;
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value instanceof JsonNull ? null : value.getAsString();
    }

    static int num(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value instanceof JsonNull ? 0 : value.getAsInt();
    }

    static double dbl(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value instanceof JsonNull ? 0 : value.getAsDouble();
    }

    static boolean bool(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && !(value instanceof JsonNull) && value.getAsBoolean();
    }

    static List<Integer> ints(JsonObject object, String key) {
        List<Integer> values = new ArrayList<>();
        if (object != null && object.has(key) && object.get(key).isJsonArray())
            for (JsonElement value : object.getAsJsonArray(key)) values.add(value.getAsInt());
        return values;
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }

    static long seconds(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static long now() {
        return seconds(LocalDateTime.now());
    }
}
