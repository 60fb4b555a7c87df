// Part of the Garnetix backend stand-in: free days and times, reservations (held until confirmed or cancelled), the user's records and visits.
package net.garnetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static net.garnetix.server.Store.DATE_TIME;
import static net.garnetix.server.Store.ints;
import static net.garnetix.server.Store.list;
import static net.garnetix.server.Store.num;
import static net.garnetix.server.Store.obj;
import static net.garnetix.server.Store.str;

/**
 * Keeps bookings in the store's records table with status reserved, confirmed or cancelled.
 * reserve inserts reserved holds and deletes the ones already inserted if any time is taken (409,
 * 606). confirm marks holds confirmed and raises a share's record count. edit and move reschedule
 * records, cancelReservations deletes holds, and cancelRecord marks a future confirmed record
 * cancelled. Free days and times come from store.freeTimes per worker, ignoring the user's own
 * holds; days scans SCHEDULE_DAYS days from today. Bracketed keys such as
 * masters[j][worker][service], dates[][worker] and records[id] are read through the patterns, and
 * times are grouped by hour/6, so 14:30 falls in part 2.
 */
final class BookingApi {
    // masters[<j>][<worker>][<service>] and dates[][<worker>] name their ids in the keys.
    private static final Pattern MASTERS = Pattern.compile("masters\\[(\\d*)]\\[(\\d+)]\\[(\\d+)]");
    private static final Pattern DATES = Pattern.compile("dates\\[]\\[(\\d+)]");
    private static final Pattern RECORDS = Pattern.compile("records\\[(\\d+)]");
    private static final String RESERVED = "reserved", CONFIRMED = "confirmed", CANCELLED = "cancelled";

    private BookingApi() {
    }

    static void register(GarnetixServer server) {
        server.route("/api/record/getdays", BookingApi::days);
        server.route("/api/v1/record/gettimeslist", BookingApi::workerTimes);
        server.route("/api/record/multi_gettimeslist", BookingApi::commonTimes);
        server.route("/api/service/masters_on_services", BookingApi::workersOfServices);
        server.route("/garnetix/record/reservation", BookingApi::reserve);
        server.route("/garnetix/record/edit", BookingApi::edit);
        server.route("/api/record/multi_reservation_cancel", BookingApi::cancelReservations);
        server.route("/api/record/multi_reservation_confirm", BookingApi::confirm);
        server.route("/api/record/update", BookingApi::move);
        server.route("/api/v1/user/records", BookingApi::records);
        server.route("/api/user/record", call -> call.ok(call.store().entryJson(ownRecord(call, call.intParam("id")))));
        server.route("/api/record/remove", BookingApi::cancelRecord);
        server.route("/api/user/archive_clear", BookingApi::clearArchive);
        server.route("/api/novelty/reset", call -> {
            call.requireUser().addProperty("journal", 0);
            call.ok(new JsonObject());
        });
        server.route("/api/company/lastvizits", BookingApi::visits);
    }

    // ---- free days and times

    /**
     * The workers a request is about: the given one, or every worker of the company doing all
     * the services.
     */
    private static List<JsonObject> workers(Call call, JsonObject company, List<Integer> services) {
        List<JsonObject> workers = new ArrayList<>();
        for (JsonObject worker : list(company, "masters"))
            if ((call.intParam("master") == 0 || num(worker, "id") == call.intParam("master"))
                    && ints(worker, "services").containsAll(services)) workers.add(worker);
        return workers;
    }

    private static List<Integer> serviceIds(Call call) {
        List<Integer> ids = new ArrayList<>();
        for (String id : call.params("service[]")) ids.add(Call.toInt(id));
        return ids;
    }

    /**
     * The length of a visit: the times sent for a record that exists, else the services' times.
     */
    private static int minutes(Call call, JsonObject company, List<Integer> services, String timesKey) {
        int minutes = 0;
        for (String time : call.params(timesKey)) minutes += Call.toInt(time);
        if (minutes == 0) minutes = call.store().minutes(num(company, "id"), services);
        return Math.max(minutes, Store.SLOT_MINUTES);
    }

    /**
     * The user's own held reservations do not hide times from the user: a pick moves them.
     */
    private static List<Integer> ownHolds(Call call) {
        List<Integer> holds = new ArrayList<>();
        JsonObject user = call.user();
        for (JsonObject record : call.store().rows("records"))
            if (user != null && num(record, "user") == num(user, "id") && RESERVED.equals(str(record, "status")))
                holds.add(num(record, "id"));
        return holds;
    }

    private static void days(Call call) throws IOException {
        JsonObject company = CatalogApi.company(call, call.intParam("company"));
        List<Integer> services = serviceIds(call);
        int minutes = minutes(call, company, services, "info[][time]");
        List<Integer> ignore = ownHolds(call);
        JsonArray days = new JsonArray();
        for (int day = 0; day < Store.SCHEDULE_DAYS; day++) {
            LocalDate date = LocalDate.now().plusDays(day);
            for (JsonObject worker : workers(call, company, services))
                if (!call.store().freeTimes(worker, date, minutes, ignore).isEmpty()) {
                    days.add(date.toString());
                    break;
                }
        }
        call.ok(days);
    }

    /**
     * One row per worker free that day: the worker, his times by part of the day, and the visit
     * as one service (the services' names, prices and times added up).
     */
    private static void workerTimes(Call call) throws IOException {
        Store store = call.store();
        JsonObject company = CatalogApi.company(call, call.intParam("company"));
        List<Integer> services = serviceIds(call);
        int minutes = minutes(call, company, services, "sinfo[][time]");
        JsonObject share = store.row("shares", call.intParam("share"));
        JsonArray rows = new JsonArray();
        for (JsonObject worker : workers(call, company, services)) {
            List<String> times = store.freeTimes(worker, date(call), minutes, ownHolds(call));
            if (times.isEmpty()) continue;
            JsonObject visit = null;
            for (int serviceId : services) {
                JsonObject service = store.serviceJson(store.service(num(company, "id"), serviceId), share);
                if (visit == null) visit = service;
                else for (String key : new String[]{"cost", "discount_cost", "time"})
                    visit.addProperty(key, num(visit, key) + num(service, key));
                if (visit != service) {
                    visit.addProperty("name", str(visit, "name") + ", " + str(service, "name"));
                    visit.addProperty("floating", Store.bool(visit, "floating") || Store.bool(service, "floating"));
                }
            }
            rows.add(obj("master", store.workerJson(company, worker), "service", visit, "worktime", dayParts(times)));
        }
        call.ok(rows);
    }

    private static LocalDate date(Call call) {
        try {
            return LocalDate.parse(call.param("date"));
        } catch (DateTimeParseException | NullPointerException e) {
            throw new Failure(400, "DATE_INVALID", "Неверная дата");
        }
    }

    /**
     * Times grouped as the app shows them: night, morning, day and evening; empty parts left out.
     */
    private static JsonArray dayParts(List<String> times) {
        List<List<String>> parts = new ArrayList<>();
        for (int i = 0; i < 4; i++) parts.add(new ArrayList<>());
        for (String time : times) parts.get(LocalTime.parse(time).getHour() / 6).add(time);
        JsonArray groups = new JsonArray();
        for (List<String> part : parts) if (!part.isEmpty()) groups.add(Store.arr(part));
        return groups;
    }

    /**
     * The workers and their services named in masters[..][worker][service] keys, by worker.
     */
    private static Map<Integer, List<Integer>> servicesByWorker(Call call, int group) {
        Map<Integer, List<Integer>> workers = new LinkedHashMap<>();
        for (String key : call.params().keySet()) {
            Matcher matcher = MASTERS.matcher(key);
            if (!matcher.matches() || (group >= 0 && Call.toInt(matcher.group(1)) != group)) continue;
            workers.computeIfAbsent(Call.toInt(matcher.group(2)), id -> new ArrayList<>()).add(Call.toInt(matcher.group(3)));
        }
        return workers;
    }

    /**
     * Times at which every named worker is free for his services at once.
     */
    private static void commonTimes(Call call) throws IOException {
        Store store = call.store();
        JsonObject company = CatalogApi.company(call, call.intParam("company"));
        List<Integer> ignore = new ArrayList<>();
        for (String id : call.params("records[]")) ignore.add(Call.toInt(id));
        List<String> common = null;
        for (Map.Entry<Integer, List<Integer>> worker : servicesByWorker(call, -1).entrySet()) {
            JsonObject row = store.worker(worker.getKey());
            if (row == null) throw new Failure(404, 404, "Мастер не найден");
            List<String> times = store.freeTimes(row, date(call), store.minutes(num(company, "id"), worker.getValue()), ignore);
            if (common == null) common = times;
            else common.retainAll(times);
        }
        call.ok(common == null ? new JsonArray() : dayParts(common));
    }

    /**
     * For each service, the workers doing it with their price and time, keyed by ids.
     */
    private static void workersOfServices(Call call) throws IOException {
        Store store = call.store();
        JsonObject company = CatalogApi.company(call, call.intParam("company"));
        JsonObject share = store.row("shares", call.intParam("share"));
        JsonObject data = new JsonObject();
        for (String id : call.params("id[]")) {
            JsonObject service = store.service(num(company, "id"), Call.toInt(id));
            if (service == null) throw new Failure(404, 404, "Услуга не найдена");
            JsonObject workers = new JsonObject();
            for (JsonObject worker : list(company, "masters"))
                if (ints(worker, "services").contains(num(service, "id")))
                    workers.add(String.valueOf(num(worker, "id")), store.serviceJson(service, share));
            data.add(id, workers);
        }
        call.ok(data);
    }

    // ---- reservations

    /**
     * One record per worker of dates[][worker], or one per group j of masters[j][..] at the common
     * date. Every new record holds its time until it is confirmed or cancelled.
     */
    private static void reserve(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.requireUser();
        JsonObject company = CatalogApi.company(call, call.intParam("company"));
        List<JsonObject> records = new ArrayList<>();
        for (String key : call.params().keySet()) {
            Matcher matcher = DATES.matcher(key);
            if (matcher.matches())
                records.add(newRecord(call, user, company, Call.toInt(matcher.group(1)), servicesByWorker(call, 0)
                        .getOrDefault(Call.toInt(matcher.group(1)), List.of()), call.param(key)));
        }
        if (records.isEmpty()) {
            Map<Integer, Map<Integer, List<Integer>>> groups = new LinkedHashMap<>();
            for (String key : call.params().keySet()) {
                Matcher matcher = MASTERS.matcher(key);
                if (matcher.matches())
                    groups.computeIfAbsent(Call.toInt(matcher.group(1)), j -> new LinkedHashMap<>())
                            .computeIfAbsent(Call.toInt(matcher.group(2)), w -> new ArrayList<>()).add(Call.toInt(matcher.group(3)));
            }
            for (Map<Integer, List<Integer>> group : groups.values())
                for (Map.Entry<Integer, List<Integer>> worker : group.entrySet())
                    records.add(newRecord(call, user, company, worker.getKey(), worker.getValue(), call.param("date")));
        }
        if (records.isEmpty()) throw new Failure(400, "NOTHING_TO_BOOK", "Не выбраны услуги");
        List<Integer> ids = new ArrayList<>();
        for (JsonObject record : records) {
            if (!store.isFree(num(record, "master"), start(record), num(record, "minutes"), List.of())) {
                for (JsonObject held : records) if (held.has("id")) store.delete("records", held);
                throw new Failure(409, 606, "Это время уже занято, выберите другое");
            }
            record.addProperty("id", store.nextId("records"));
            store.insert("records", record);
            ids.add(num(record, "id"));
        }
        call.ok(reservation(call, company, ids));
    }

    private static JsonObject newRecord(Call call, JsonObject user, JsonObject company, int workerId, List<Integer> services, String dateTime) {
        Store store = call.store();
        JsonObject worker = store.worker(workerId);
        if (worker == null || !list(company, "masters").contains(worker)) throw new Failure(404, 404, "Мастер не найден");
        if (services.isEmpty() || !ints(worker, "services").containsAll(services))
            throw new Failure(400, "SERVICE_INVALID", "Мастер не оказывает выбранные услуги");
        int minutes = store.minutes(num(company, "id"), services);
        LocalDateTime start = parse(dateTime);
        if (!store.worksAt(worker, start, minutes)) throw new Failure(400, "TIME_INVALID", "Мастер не работает в это время");
        JsonObject share = store.row("shares", call.intParam("share"));
        boolean shared = share != null && !Collections.disjoint(ints(share, "services"), services);
        return obj("user", num(user, "id"), "company", num(company, "id"), "master", workerId,
                "services", Store.arr(services), "date", start.format(DATE_TIME), "minutes", minutes,
                "status", RESERVED, "remind", 0, "comment", null, "share", shared ? num(share, "id") : 0);
    }

    private static LocalDateTime parse(String dateTime) {
        try {
            return LocalDateTime.parse(dateTime.trim(), DATE_TIME);
        } catch (DateTimeParseException | NullPointerException e) {
            throw new Failure(400, "DATE_INVALID", "Неверная дата или время");
        }
    }

    private static LocalDateTime start(JsonObject record) {
        return LocalDateTime.parse(str(record, "date"), DATE_TIME);
    }

    /**
     * The reservation answer; a company that takes prepayment adds the payment page of an order
     * for these records.
     */
    private static JsonObject reservation(Call call, JsonObject company, List<Integer> ids) {
        JsonObject data = obj("record", Store.arr(ids));
        if (num(company, "prepayment") > 0) {
            String order = UUID.randomUUID().toString().replace("-", "");
            call.store().orders.put(order, obj("kind", "records", "records", Store.arr(ids),
                    "amount", num(company, "prepayment") * ids.size(), "title", str(company, "name")));
            data.addProperty("acquiring", call.server().baseUrl() + "pay/" + order);
        }
        return data;
    }

    private static JsonObject ownRecord(Call call, int id) {
        JsonObject user = call.requireUser();
        JsonObject record = call.store().row("records", id);
        if (record == null || num(record, "user") != num(user, "id")) throw new Failure(404, 404, "Запись не найдена");
        return record;
    }

    /**
     * Moves held reservations to another time (and worker, for one).
     */
    private static void edit(Call call) throws IOException {
        Store store = call.store();
        JsonObject company = CatalogApi.company(call, call.intParam("company"));
        LocalDateTime start = parse(call.param("time"));
        List<Integer> ids = new ArrayList<>();
        for (String id : call.params("id[]")) ids.add(Call.toInt(id));
        List<JsonObject> records = new ArrayList<>();
        for (int id : ids) {
            JsonObject record = ownRecord(call, id);
            if (!RESERVED.equals(str(record, "status"))) throw new Failure(400, "RECORD_CONFIRMED", "Запись уже подтверждена");
            records.add(record);
        }
        for (JsonObject record : records) {
            int worker = call.intParam("master") != 0 ? call.intParam("master") : num(record, "master");
            if (!store.isFree(worker, start, num(record, "minutes"), ids))
                throw new Failure(409, 606, "Это время уже занято, выберите другое");
        }
        for (JsonObject record : records) {
            if (call.intParam("master") != 0) record.addProperty("master", call.intParam("master"));
            record.addProperty("date", start.format(DATE_TIME));
        }
        call.ok(reservation(call, company, ids));
    }

    private static void cancelReservations(Call call) throws IOException {
        JsonObject user = call.requireUser();
        for (String id : call.params("id[]")) {
            JsonObject record = call.store().row("records", Call.toInt(id));
            if (record != null && num(record, "user") == num(user, "id") && RESERVED.equals(str(record, "status")))
                call.store().delete("records", record);
        }
        call.ok(new JsonObject());
    }

    /**
     * records[<id>] confirms a held reservation, with its reminder (seconds) and comment.
     */
    private static void confirm(Call call) throws IOException {
        Store store = call.store();
        List<JsonObject> records = new ArrayList<>();
        for (String key : call.params().keySet()) {
            Matcher matcher = RECORDS.matcher(key);
            if (!matcher.matches()) continue;
            JsonObject record = ownRecord(call, Call.toInt(matcher.group(1)));
            if (!RESERVED.equals(str(record, "status"))) throw new Failure(400, "RECORD_NOT_HELD", "Бронь времени истекла, выберите время заново");
            records.add(record);
        }
        if (records.isEmpty()) throw new Failure(400, "NOTHING_TO_CONFIRM", "Нет записей для подтверждения");
        JsonArray entries = new JsonArray();
        for (JsonObject record : records) {
            String id = String.valueOf(num(record, "id"));
            String comment = call.param("records[" + id + "][comment]");
            record.addProperty("status", CONFIRMED);
            record.addProperty("remind", Call.toInt(call.param("records[" + id + "][remind]")));
            record.addProperty("comment", comment == null || comment.equals("null") || comment.isEmpty() ? null : comment);
            JsonObject share = store.row("shares", num(record, "share"));
            if (share != null) share.addProperty("records", num(share, "records") + 1);
            entries.add(store.entryJson(record));
        }
        call.ok(obj("records", entries));
    }

    /**
     * Moves a confirmed record to the time of a reservation made for it, which it replaces.
     */
    private static void move(Call call) throws IOException {
        Store store = call.store();
        JsonObject record = ownRecord(call, call.intParam("record_id"));
        JsonObject hold = ownRecord(call, call.intParam("reservation_id"));
        if (!CONFIRMED.equals(str(record, "status")) || !start(record).isAfter(LocalDateTime.now()))
            throw new Failure(400, "RECORD_NOT_MOVABLE", "Эту запись нельзя перенести");
        LocalDateTime start = parse(call.param("date") + " " + call.param("time"));
        int worker = call.intParam("master_id") != 0 ? call.intParam("master_id") : num(hold, "master");
        if (!store.isFree(worker, start, num(record, "minutes"), List.of(num(record, "id"), num(hold, "id"))))
            throw new Failure(409, 606, "Это время уже занято, выберите другое");
        store.delete("records", hold);
        record.addProperty("master", worker);
        record.addProperty("date", start.format(DATE_TIME));
        call.ok(store.entryJson(record));
    }

    // ---- the user's records

    private static List<JsonObject> recordsOf(Call call, JsonObject user) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : call.store().rows("records"))
            if (num(record, "user") == num(user, "id") && !RESERVED.equals(str(record, "status"))) records.add(record);
        return records;
    }

    private static boolean isFuture(JsonObject record) {
        return CONFIRMED.equals(str(record, "status")) && start(record).isAfter(LocalDateTime.now());
    }

    /**
     * Coming records, soonest first; or past and cancelled ones not cleared away, latest first
     * and paged.
     */
    private static void records(Call call) throws IOException {
        JsonObject user = call.requireUser();
        boolean past = call.flag("past");
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : recordsOf(call, user))
            if (past ? !isFuture(record) && !Store.bool(record, "archived") : isFuture(record)) records.add(record);
        records.sort((a, b) -> past ? start(b).compareTo(start(a)) : start(a).compareTo(start(b)));
        JsonArray entries = new JsonArray();
        for (JsonObject record : records) entries.add(call.store().entryJson(record));
        call.ok(obj("records", past ? CatalogApi.page(entries, call) : entries));
    }

    private static void cancelRecord(Call call) throws IOException {
        JsonObject record = ownRecord(call, call.intParam("id"));
        if (!isFuture(record)) throw new Failure(400, "RECORD_NOT_CANCELLABLE", "Эту запись уже нельзя отменить");
        record.addProperty("status", CANCELLED);
        call.ok(new JsonObject());
    }

    private static void clearArchive(Call call) throws IOException {
        for (JsonObject record : recordsOf(call, call.requireUser()))
            if (!isFuture(record)) record.addProperty("archived", true);
        call.ok(new JsonObject());
    }

    /**
     * Visits of the last month, apart by whether the user has reviewed the company since.
     */
    private static void visits(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.requireUser();
        JsonArray without = new JsonArray();
        JsonArray with = new JsonArray();
        for (JsonObject record : recordsOf(call, user)) {
            LocalDateTime start = start(record);
            if (!CONFIRMED.equals(str(record, "status")) || start.isAfter(LocalDateTime.now())
                    || start.isBefore(LocalDateTime.now().minusMonths(1))) continue;
            boolean reviewed = false;
            for (JsonObject review : CatalogApi.companyReviews(store, num(record, "company")))
                reviewed |= num(review, "user") == num(user, "id") && review.get("added").getAsLong() >= Store.seconds(start);
            JsonObject company = store.company(num(record, "company"));
            (reviewed ? with : without).add(obj("company_id", num(company, "id"), "company_name", str(company, "name"),
                    "company_image", company.getAsJsonObject("image").get("thumb"), "date", str(record, "date")));
        }
        call.ok(obj("withoutReviewLastMonth", without, "withReviewLastMonth", with));
    }
}
