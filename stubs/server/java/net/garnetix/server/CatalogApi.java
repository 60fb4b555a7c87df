// Part of the Garnetix backend stand-in: cities, the catalog, company pages, workers, services, promotions, examples and reviews.
package net.garnetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static net.garnetix.server.Store.bool;
import static net.garnetix.server.Store.ints;
import static net.garnetix.server.Store.list;
import static net.garnetix.server.Store.num;
import static net.garnetix.server.Store.obj;
import static net.garnetix.server.Store.str;

final class CatalogApi {
    // How many items of a list the company page shows; its "more" button opens the whole list.
    private static final int WIDGET_ITEMS = 5;

    private CatalogApi() {
    }

    static void register(GarnetixServer server) {
        server.route("/api/city/list", call -> call.ok(cities(call, null)));
        server.route("/api/city/search", call -> call.ok(page(cities(call, call.param("city")), call)));
        server.route("/api/city/check", call -> call.ok(obj("count", cities(call, call.param("city")).size())));
        server.route("/api/city/countries", call -> call.ok(call.store().db.get("countries")));
        server.route("/api/city/our_countries", call -> call.ok(call.store().db.get("countries")));
        server.route("/garnetix/city/change/*", call -> {
            JsonObject user = call.user();
            if (call.store().row("cities", call.intArg(0)) == null) throw new Failure(404, 404, "Город не найден");
            if (user != null) user.addProperty("city", call.intArg(0));
            call.ok(new JsonObject());
        });
        server.route("/api/v2/company/list", CatalogApi::catalog);
        server.route("/api/v1/company/info", CatalogApi::companyInfo);
        server.route("/api/company/*/masters", CatalogApi::workers);
        server.route("/api/company/master/*", CatalogApi::worker);
        server.route("/garnetix/company/services/*", CatalogApi::services);
        server.route("/api/v1/service/info", CatalogApi::serviceInfo);
        server.route("/garnetix/shares/list", CatalogApi::shares);
        server.route("/garnetix/shares/view/*", CatalogApi::share);
        server.route("/api/examples/list", CatalogApi::examples);
        server.route("/api/examples/favorite", CatalogApi::like);
        server.route("/api/reviews/list/*", CatalogApi::reviews);
        server.route("/api/reviews/save", CatalogApi::saveReview);
        server.route("/api/reviews/remove/*", CatalogApi::removeReview);
    }

    /**
     * Cities of the country whose names hold the query (all of them without one).
     */
    private static JsonArray cities(Call call, String query) {
        JsonArray cities = new JsonArray();
        for (JsonObject city : call.store().rows("cities")) {
            boolean inCountry = call.param("country") == null || call.param("country").equalsIgnoreCase(str(city, "country"));
            if (inCountry && (query == null || lower(str(city, "city")).contains(lower(query.trim()))))
                cities.add(obj("id", num(city, "id"), "city", str(city, "city")));
        }
        return cities;
    }

    static JsonArray page(JsonArray items, Call call) {
        int offset = call.intParam("offset");
        int limit = call.param("limit") == null ? items.size() : call.intParam("limit");
        JsonArray page = new JsonArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++) page.add(items.get(i));
        return page;
    }

    private static String lower(String text) {
        return text == null ? "" : text.toLowerCase(new Locale("ru"));
    }

    /**
     * The companies of the city (of the country when the city is 0) that match every search word;
     * the first page also carries the VIP ones apart.
     */
    private static void catalog(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.user();
        int cityId = call.intParam("city_id");
        JsonArray vip = new JsonArray();
        JsonArray catalog = new JsonArray();
        for (JsonObject company : store.rows("companies")) {
            JsonObject city = store.row("cities", num(company, "city_id"));
            if (cityId != 0 ? num(company, "city_id") != cityId
                    : call.param("country") != null && !call.param("country").equals(str(city, "country"))) continue;
            if (!matches(store, company, call.params("query[]"))) continue;
            (bool(company, "vip") ? vip : catalog).add(store.companyJson(company, user));
        }
        JsonObject data = obj("catalog", page(catalog, call));
        if (call.intParam("offset") == 0) data.add("vip", vip);
        call.ok(data);
    }

    private static boolean matches(Store store, JsonObject company, List<String> words) {
        StringBuilder text = new StringBuilder(str(company, "name") + " " + str(company, "description") + " " + company.get("categories"));
        for (JsonObject group : list(company, "groups"))
            for (JsonObject service : list(group, "services")) text.append(' ').append(str(service, "name"));
        String haystack = lower(text.toString());
        for (String word : words) if (!word.trim().isEmpty() && !haystack.contains(lower(word.trim()))) return false;
        return true;
    }

    static JsonObject company(Call call, int id) {
        JsonObject company = call.store().company(id);
        if (company == null) throw new Failure(404, 404, "Компания не найдена");
        return company;
    }

    /**
     * The company with its widgets; the order of the keys is the order of the widgets.
     */
    private static void companyInfo(Call call) throws IOException {
        Store store = call.store();
        JsonObject company = company(call, call.intParam("company_id"));
        int id = num(company, "id");
        JsonObject json = store.companyJson(company, call.user());
        JsonElement description = json.remove("description");
        JsonElement links = json.remove("links");

        JsonArray shares = new JsonArray();
        for (JsonObject share : activeShares(store)) if (num(share, "company") == id) shares.add(store.shareJson(share, null));
        widget(json, "shares", shares);
        JsonArray services = new JsonArray();
        for (JsonObject group : list(company, "groups"))
            for (JsonObject service : list(group, "services")) services.add(store.serviceJson(service, null));
        widget(json, "services", services);
        JsonArray workers = new JsonArray();
        for (JsonObject worker : list(company, "masters")) workers.add(store.workerJson(company, worker));
        if (!bool(company, "isMaster")) widget(json, "masters", workers);
        json.add("description", description);
        JsonArray certificates = new JsonArray();
        for (JsonObject template : list(company, "certificates")) certificates.add(AccountApi.templateJson(template));
        if (certificates.size() > 0) json.add("certificates", certificates);
        if (company.getAsJsonArray("gallery").size() > 0) json.add("gallery", company.get("gallery"));
        JsonArray examples = new JsonArray();
        for (JsonObject example : store.rows("examples"))
            if (num(example, "company") == id) examples.add(example.get("image"));
        widget(json, "examples", examples);
        JsonArray reviews = new JsonArray();
        for (JsonObject review : companyReviews(store, id)) reviews.add(store.reviewJson(review, call.user()));
        widget(json, "reviews", reviews);
        if (links.getAsJsonArray().size() > 0) json.add("links", links);
        call.ok(json);
    }

    private static void widget(JsonObject json, String key, JsonArray items) {
        if (items.size() == 0) return;
        JsonArray first = new JsonArray();
        for (int i = 0; i < items.size() && i < WIDGET_ITEMS; i++) first.add(items.get(i));
        json.add(key, obj("total", items.size(), "list", first));
    }

    static List<JsonObject> activeShares(Store store) {
        List<JsonObject> shares = new ArrayList<>();
        for (JsonObject share : store.rows("shares"))
            if (!LocalDate.parse(str(share, "date_end")).isBefore(LocalDate.now())) shares.add(share);
        return shares;
    }

    private static void workers(Call call) throws IOException {
        JsonObject company = company(call, call.intArg(0));
        JsonArray workers = new JsonArray();
        for (JsonObject worker : list(company, "masters")) workers.add(call.store().workerJson(company, worker));
        call.ok(workers);
    }

    private static void worker(Call call) throws IOException {
        JsonObject worker = call.store().worker(call.intArg(0));
        if (worker == null) throw new Failure(404, 404, "Мастер не найден");
        JsonObject company = companyOf(call.store(), worker);
        JsonObject json = call.store().workerJson(company, worker);
        json.add("gallery", worker.get("gallery"));
        call.ok(json);
    }

    static JsonObject companyOf(Store store, JsonObject worker) {
        for (JsonObject company : store.rows("companies"))
            if (list(company, "masters").contains(worker)) return company;
        return null;
    }

    /**
     * The price list by group: a worker's services only when a worker is given, a promotion's
     * services (at their lower price) when a promotion is given.
     */
    private static void services(Call call) throws IOException {
        Store store = call.store();
        JsonObject company = company(call, call.intArg(0));
        JsonObject worker = call.intParam("master") == 0 ? null : store.worker(call.intParam("master"));
        JsonObject share = store.row("shares", call.intParam("share"));
        JsonObject groups = new JsonObject();
        for (JsonObject group : list(company, "groups")) {
            JsonArray services = new JsonArray();
            for (JsonObject service : list(group, "services")) {
                if (worker != null && !ints(worker, "services").contains(num(service, "id"))) continue;
                if (share != null && !ints(share, "services").contains(num(service, "id"))) continue;
                services.add(store.serviceJson(service, share));
            }
            if (services.size() > 0)
                groups.add(String.valueOf(num(group, "id")), obj("name", str(group, "name"), "services", services));
        }
        call.ok(obj("currency", company.get("currency"), "list", groups));
    }

    private static void serviceInfo(Call call) throws IOException {
        Store store = call.store();
        JsonObject company = company(call, call.intParam("company"));
        JsonObject service = store.service(num(company, "id"), call.intParam("id"));
        if (service == null) throw new Failure(404, 404, "Услуга не найдена");
        JsonObject json = store.serviceJson(service, null);
        json.addProperty("description", str(service, "description"));
        JsonArray masters = new JsonArray();
        for (JsonObject worker : list(company, "masters")) {
            if (!ints(worker, "services").contains(num(service, "id"))) continue;
            JsonObject master = store.workerJson(company, worker);
            master.add("service", store.serviceJson(service, null));
            masters.add(master);
        }
        json.add("masters", masters);
        call.ok(json);
    }

    private static void shares(Call call) throws IOException {
        Store store = call.store();
        JsonArray shares = new JsonArray();
        for (JsonObject share : activeShares(store)) {
            JsonObject company = store.company(num(share, "company"));
            if (call.intParam("company") != 0 ? num(company, "id") != call.intParam("company")
                    : call.intParam("city") != 0 && num(company, "city_id") != call.intParam("city")) continue;
            shares.add(store.shareJson(share, call.user()));
        }
        call.ok(obj("list", page(shares, call)));
    }

    private static void share(Call call) throws IOException {
        JsonObject share = call.store().row("shares", call.intArg(0));
        if (share == null) throw new Failure(404, 404, "Акция не найдена");
        share.addProperty("views", num(share, "views") + 1);
        JsonObject json = call.store().shareJson(share, call.user());
        json.add("gallery", share.get("gallery"));
        json.addProperty("description", str(share, "description"));
        call.ok(json);
    }

    /**
     * Examples of one company, or of every company of the city; only the liked ones on request.
     */
    private static void examples(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.flag("favorites") ? call.requireUser() : call.user();
        JsonArray examples = new JsonArray();
        for (JsonObject example : store.rows("examples")) {
            JsonObject company = store.company(num(example, "company"));
            if (call.intParam("company_id") != 0 ? num(company, "id") != call.intParam("company_id")
                    : call.intParam("city_id") != 0 && num(company, "city_id") != call.intParam("city_id")) continue;
            if (call.flag("favorites") && !ints(user, "liked_examples").contains(num(example, "id"))) continue;
            examples.add(store.exampleJson(example, user));
        }
        call.ok(obj("list", page(examples, call)));
    }

    private static void like(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject example = call.store().row("examples", call.intParam("id"));
        if (example == null) throw new Failure(404, 404, "Работа не найдена");
        List<Integer> liked = ints(user, "liked_examples");
        boolean like = !liked.contains(num(example, "id"));
        if (like) liked.add(num(example, "id"));
        else liked.remove(Integer.valueOf(num(example, "id")));
        user.add("liked_examples", Store.arr(liked));
        example.addProperty("favorites", num(example, "favorites") + (like ? 1 : -1));
        call.ok(obj("infav", like, "favorites", num(example, "favorites")));
    }

    static List<JsonObject> companyReviews(Store store, int companyId) {
        List<JsonObject> reviews = new ArrayList<>();
        for (JsonObject review : store.rows("reviews")) if (num(review, "company") == companyId) reviews.add(review);
        reviews.sort((a, b) -> Long.compare(b.get("added").getAsLong(), a.get("added").getAsLong()));
        return reviews;
    }

    private static void reviews(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.user();
        company(call, call.intArg(0));
        JsonArray reviews = new JsonArray();
        JsonArray mine = new JsonArray();
        for (JsonObject review : companyReviews(store, call.intArg(0))) {
            boolean own = user != null && num(review, "user") == num(user, "id");
            (own ? mine : reviews).add(store.reviewJson(review, user));
        }
        call.ok(obj("reviews", page(reviews, call), "myReviews", mine));
    }

    /**
     * One review per user and company: a new one replaces the old. Photos come as ids of earlier
     * uploads, or as file parts when there are none.
     */
    private static void saveReview(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.requireUser();
        JsonObject company = company(call, call.intParam("company"));
        String text = call.param("text") == null ? "" : call.param("text").trim();
        int stars = call.intParam("stars");
        if (text.length() < 5) throw new Failure(400, "TEXT_SHORT", "Отзыв должен быть не короче 5 символов");
        if (stars < 1 || stars > 5) throw new Failure(400, "STARS_INVALID", "Поставьте оценку от 1 до 5");
        JsonArray images = new JsonArray();
        for (String id : call.params("files[]")) {
            if (!store.uploads.containsKey(Long.parseLong(id))) throw new Failure(400, "FILE_NOT_FOUND", "Файл не найден");
            images.add(Pages.imageJson(call, Long.parseLong(id)));
        }
        if (images.size() == 0)
            for (Call.Part part : call.files)
                if (part.name.equals("upload[]")) images.add(Pages.imageJson(call, Pages.store(call, part.bytes)));
        for (JsonObject old : companyReviews(store, num(company, "id")))
            if (num(old, "user") == num(user, "id")) store.delete("reviews", old);
        JsonObject review = obj("id", store.nextId("reviews"), "company", num(company, "id"), "user", num(user, "id"),
                "stars", stars, "text", text, "added", Store.now(), "images", images);
        store.insert("reviews", review);
        call.ok(store.reviewJson(review, user));
    }

    private static void removeReview(Call call) throws IOException {
        JsonObject user = call.requireUser();
        JsonObject review = call.store().row("reviews", call.intArg(0));
        if (review == null) throw new Failure(404, 404, "Отзыв не найден");
        if (num(review, "user") != num(user, "id")) throw new Failure(403, "FORBIDDEN", "Можно удалить только свой отзыв");
        call.store().delete("reviews", review);
        call.ok(new JsonObject());
    }
}
