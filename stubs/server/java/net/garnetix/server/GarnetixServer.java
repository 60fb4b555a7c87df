// Stand-in for the Garnetix backend: a small HTTP server on 127.0.0.1 serving every endpoint the app calls, from an in-memory store.
package net.garnetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every base of the app hangs off one origin: api/ (legacy), garnetix/, login/, login/auth/,
 * chat/, file/, and web pages under the root. Requests are served one at a time, so the store
 * needs no locking.
 */
public class GarnetixServer {

    /**
     * The payment service behind the payment pages. The server's own answers "unpaid"; only a
     * test may hand in another.
     */
    public interface Billing {
        boolean charge(String order, int amount);
    }

    interface Handler {
        void handle(Call call) throws IOException;
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String baseUrl;
    Store store;
    Billing billing;

    public GarnetixServer() {
        AuthApi.register(this);
        CatalogApi.register(this);
        BookingApi.register(this);
        ChatApi.register(this);
        AccountApi.register(this);
        Pages.register(this);
    }

    /**
     * Starts on a free port and answers with the origin, e.g. "http://127.0.0.1:40123".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::dispatch);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        reset();
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Reseeds the store and puts the unpaid billing back.
     */
    public void reset() {
        store = new Store(baseUrl + "/");
        requests.clear();
        billing = (order, amount) -> false;
    }

    /**
     * The requests served since the last reset, oldest first, each as "METHOD /path?query".
     */
    public List<String> requests() {
        return requests;
    }

    public void setBilling(Billing billing) {
        this.billing = billing;
    }

    /**
     * The companies the app serves, all of them when none is named; one alone makes the app a
     * single-company one. Until the next reset.
     */
    public void serveOnly(int... companyIds) {
        JsonArray companies = new JsonArray();
        for (int id : companyIds) companies.add(id);
        store.db.getAsJsonObject("app").add("companies", companies);
    }

    /**
     * Adds copies of a company (new ids, names numbered from 1), for lists longer than a page.
     * Until the next reset.
     */
    public void copyCompany(int id, int copies) {
        for (int i = 1; i <= copies; i++) {
            JsonObject copy = store.company(id).deepCopy();
            copy.addProperty("id", store.nextId("companies"));
            copy.addProperty("name", Store.str(copy, "name") + " " + i);
            store.insert("companies", copy);
        }
    }

    /**
     * Adds copies of one of a user's operations (its index in the user's list; names numbered from
     * 1, same time), for lists longer than a page. Until the next reset.
     */
    public void copyOperation(int userId, int index, int copies) {
        JsonArray operations = store.row("users", userId).getAsJsonArray("operations");
        for (int i = 1; i <= copies; i++) {
            JsonObject copy = operations.get(index).getAsJsonObject().deepCopy();
            copy.addProperty("operation_name", Store.str(copy, "operation_name") + " " + i);
            operations.add(copy);
        }
    }

    /**
     * The SMS gateway stand-in: the last code "sent" to a number (digits only), or null.
     */
    public String lastSmsCode(String number) {
        return store.lastSmsCode(number);
    }

    /**
     * The text a captcha image shows, for the captcha whose image URL is given.
     */
    public String captchaText(String imageUrl) {
        return store.captchaText(imageUrl);
    }

    String baseUrl() {
        return baseUrl + "/";
    }

    /**
     * A pattern is a path without its trailing slash; "*" stands for one segment.
     */
    void route(String pattern, Handler handler) {
        routes.put(pattern, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Call call = new Call(this, exchange);
        try {
            Handler handler = find(call);
            if (handler == null) throw new Failure(404, 404, "Не найдено");
            handler.handle(call);
        } catch (Failure failure) {
            call.fail(failure);
        } catch (RuntimeException e) {
            e.printStackTrace();
            call.fail(new Failure(500, 500, "Внутренняя ошибка сервера"));
        } finally {
            exchange.close();
        }
    }

    private Handler find(Call call) {
        String[] path = call.path().split("/");
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] pattern = route.getKey().split("/");
            if (pattern.length != path.length) continue;
            List<String> args = new ArrayList<>();
            boolean match = true;
            for (int i = 0; i < pattern.length && match; i++) {
                if (pattern[i].equals("*")) args.add(path[i]);
                else match = pattern[i].equals(path[i]);
            }
            if (match) {
                call.args = args;
                return route.getValue();
            }
        }
        return null;
    }
}
