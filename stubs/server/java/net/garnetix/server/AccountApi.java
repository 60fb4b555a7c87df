// Part of the Garnetix backend stand-in: the user's bonuses, balances, discounts and operations, gift certificates, badges and the app's settings.
package net.garnetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static net.garnetix.server.Store.dbl;
import static net.garnetix.server.Store.list;
import static net.garnetix.server.Store.num;
import static net.garnetix.server.Store.obj;
import static net.garnetix.server.Store.str;

/**
 * Serves the signed-in user's bonus, balance and discount cards, with one card per company row,
 * and their operations, which are filtered by kind and company, sorted latest first and paged. It
 * also serves the user's profile, badge counts, online flag, app version and served companies, all
 * read from the in-memory Store. For a gift certificate, prepare checks the email, the background
 * and the price, then stores an order under a random hex id and answers with the server's own pay/
 * URL; check reads that order's paid flag. Errors are thrown as Failure with a status, a code and
 * a message.
 */
final class AccountApi {

    private AccountApi() {
    }

    static void register(GarnetixServer server) {
        server.route("/garnetix/user/bonuses", call -> call.ok(obj("bonuses", cards(call, "bonuses"))));
        server.route("/garnetix/user/balance", call -> call.ok(obj("bonuses", cards(call, "balances"))));
        server.route("/garnetix/user/discount", call -> call.ok(obj("discounts", cards(call, "discounts"))));
        server.route("/garnetix/user/bonus_operations", call -> operations(call, "bonus"));
        server.route("/garnetix/user/balance_operations", call -> operations(call, "balance"));
        server.route("/garnetix/user/info", call -> call.ok(call.store().userJson(call.requireUser(), null)));
        server.route("/garnetix/app/active", call -> online(call, true));
        server.route("/garnetix/app/background", call -> online(call, false));
        server.route("/garnetix/certificate/templates", AccountApi::templates);
        server.route("/garnetix/certificate/template", AccountApi::template);
        server.route("/garnetix/certificate/prepare", AccountApi::prepare);
        server.route("/garnetix/certificate/check", call -> {
            JsonObject order = call.store().orders.get(call.param("certificate"));
            if (order == null) throw new Failure(404, "NOT_FOUND", "Сертификат не найден");
            call.ok(obj("id", call.param("certificate"), "paid", Store.bool(order, "paid")));
        });
        server.route("/api/office/beauty/badges", call -> {
            JsonObject user = call.requireUser();
            call.ok(obj("journal", num(user, "journal"), "chat", ChatApi.unread(call, user)));
        });
        server.route("/api/office/beauty/version", call ->
                call.ok(obj("version", num(call.store().db.getAsJsonObject("app"), "version"))));
        server.route("/api/v1/company/list", AccountApi::appCompanies);
    }

    /**
     * One card per company of the user's bonuses, balances or discounts.
     */
    private static JsonArray cards(Call call, String kind) {
        Store store = call.store();
        JsonArray cards = new JsonArray();
        for (JsonObject row : list(call.requireUser(), kind)) {
            JsonObject company = store.company(num(row, "company"));
            JsonObject card = obj("id", String.valueOf(num(company, "id")), "name", str(company, "name"),
                    "image", company.getAsJsonObject("image").get("thumb"));
            JsonObject currency = obj("iso", str(company.getAsJsonObject("currency"), "id"));
            if (kind.equals("bonuses")) {
                card.add("currency", currency);
                card.add("bonus", obj("balance", dbl(row, "balance"), "cashback", num(row, "cashback")));
                card.add("background", obj("color", str(row, "color")));
            } else if (kind.equals("balances")) {
                card.addProperty("balance", dbl(row, "balance"));
                card.add("currency", currency);
            } else {
                card.addProperty("discount", num(row, "discount"));
            }
            cards.add(card);
        }
        return cards;
    }

    /**
     * The user's operations of one kind at one company, latest first, paged.
     */
    private static void operations(Call call, String kind) throws IOException {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : list(call.requireUser(), "operations"))
            if (str(row, "kind").equals(kind) && num(row, "company") == call.intParam("company_id")) rows.add(row);
        rows.sort((a, b) -> str(b, "insert").compareTo(str(a, "insert")));
        JsonArray operations = new JsonArray();
        for (JsonObject row : rows)
            operations.add(obj("insert", str(row, "insert"), "operation_name", str(row, "operation_name"),
                    "type", str(row, "type"), "sum", dbl(row, "sum"), "operation_sum", num(row, "operation_sum"),
                    "cashback", num(row, "cashback")));
        call.ok(obj("operations", CatalogApi.page(operations, call)));
    }

    private static void online(Call call, boolean online) throws IOException {
        JsonObject user = call.user();
        if (user != null) user.addProperty("online", online);
        call.ok(new JsonObject());
    }

    /**
     * A template as the company page and the template list show it.
     */
    static JsonObject templateJson(JsonObject template) {
        JsonObject first = list(template, "prices").get(0);
        return obj("id", num(template, "id"), "used_for", num(template, "used_for"),
                "price_type", String.valueOf(num(template, "price_type")), "price_string", str(template, "price_string"),
                "prices", prices(template), "background", str(list(template, "backgrounds").get(0), "image_url"),
                "discount_percent", dbl(first, "discount_percent"), "discount_absolute", dbl(first, "discount_absolute"),
                "date_from_type_id", num(template, "date_from_type"), "date_from_range_type_id", 0, "date_from_range", 0,
                "date_to_type_id", 1, "date_to_range_type_id", num(template, "date_to_range_type"),
                "date_to_range", num(template, "date_to_range"));
    }

    private static JsonArray prices(JsonObject template) {
        JsonArray prices = new JsonArray();
        for (JsonObject price : list(template, "prices"))
            prices.add(obj("id", str(price, "id"), "template_id", String.valueOf(num(template, "id")),
                    "price_type_id", String.valueOf(num(template, "price_type")), "price_from", dbl(price, "price_from"),
                    "price_to", dbl(price, "price_to"), "discount_percent", dbl(price, "discount_percent"),
                    "discount_absolute", dbl(price, "discount_absolute")));
        return prices;
    }

    private static JsonObject template(Call call, int companyId, int templateId) {
        for (JsonObject template : list(CatalogApi.company(call, companyId), "certificates"))
            if (num(template, "id") == templateId) return template;
        throw new Failure(404, "NOT_FOUND", "Сертификат не найден");
    }

    /**
     * Templates of one company, or of every company when it is 0.
     */
    private static void templates(Call call) throws IOException {
        JsonArray templates = new JsonArray();
        for (JsonObject company : call.store().rows("companies"))
            if (call.intParam("company") == 0 || num(company, "id") == call.intParam("company"))
                for (JsonObject template : list(company, "certificates")) templates.add(templateJson(template));
        call.ok(templates);
    }

    private static void template(Call call) throws IOException {
        JsonObject template = template(call, call.intParam("company"), call.intParam("template_id"));
        JsonArray backgrounds = new JsonArray();
        for (JsonObject background : list(template, "backgrounds"))
            backgrounds.add(obj("default", backgrounds.size() == 0 ? "1" : "0", "id", str(background, "id"),
                    "blocked", false, "image_url", str(background, "image_url")));
        call.ok(obj("template_id", num(template, "id"), "price_type", num(template, "price_type"), "prices", prices(template),
                "price_string", str(template, "price_string"), "used_for", num(template, "used_for"),
                "date_from_type", num(template, "date_from_type"), "date_from_range_type", 0, "date_from_range", 0,
                "date_to_range_type", num(template, "date_to_range_type"), "date_to_range", num(template, "date_to_range"),
                "backgrounds", obj("default", backgrounds.get(0), "list", backgrounds)));
    }

    /**
     * Checks the chosen price and background and opens an order; its payment page is the answer.
     */
    private static void prepare(Call call) throws IOException {
        JsonObject template = template(call, call.intParam("company_id"), call.intParam("company_template_id"));
        String email = call.param("recipient_email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Failure(400, "EMAIL_INVALID", "Неверный адрес почты получателя");
        boolean background = false;
        for (JsonObject row : list(template, "backgrounds")) background |= str(row, "id").equals(call.param("background_id"));
        if (!background) throw new Failure(400, "BACKGROUND_INVALID", "Выберите фон сертификата");
        int amount = 0;
        if (call.param("price_id") != null) {
            for (JsonObject price : list(template, "prices"))
                if (str(price, "id").equals(call.param("price_id")))
                    amount = (int) (dbl(price, "price_from") - dbl(price, "discount_absolute"));
        } else {
            JsonObject range = list(template, "prices").get(0);
            amount = call.intParam("price_value");
            if (amount < dbl(range, "price_from") - dbl(range, "discount_absolute") || amount > dbl(range, "price_to"))
                amount = 0;
        }
        if (amount <= 0) throw new Failure(400, "PRICE_INVALID", "Выберите номинал сертификата");
        String order = UUID.randomUUID().toString().replace("-", "");
        call.store().orders.put(order, obj("kind", "certificate", "company", call.intParam("company_id"),
                "template", num(template, "id"), "email", email, "background", call.param("background_id"),
                "amount", amount, "title", "Подарочный сертификат: " + str(CatalogApi.company(call, call.intParam("company_id")), "name")));
        call.ok(obj("url", call.server().baseUrl() + "pay/" + order));
    }

    /**
     * The companies this app serves (every one unless the store names some); one alone makes a
     * single-company app.
     */
    private static void appCompanies(Call call) throws IOException {
        Store store = call.store();
        JsonObject user = call.user();
        List<Integer> served = Store.ints(store.db.getAsJsonObject("app"), "companies");
        JsonArray companies = new JsonArray();
        for (JsonObject company : store.rows("companies"))
            if (served.isEmpty() || served.contains(num(company, "id"))) companies.add(store.companyJson(company, user));
        JsonArray page = CatalogApi.page(companies, call);
        call.ok(obj("catalog", page, "more", call.intParam("offset") + page.size() < companies.size()));
    }
}
