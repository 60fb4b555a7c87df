// Part of the Garnetix backend stand-in: one request (path, parameters, files, the signed-in user) and its answer.
package net.garnetix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Call {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * A file part of a multipart body.
     */
    static class Part {
        final String name, fileName;
        final byte[] bytes;

        Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private final GarnetixServer server;
    private final HttpExchange exchange;
    private final String path;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    final List<Part> files = new ArrayList<>();
    List<String> args;

    Call(GarnetixServer server, HttpExchange exchange) throws IOException {
        this.server = server;
        this.exchange = exchange;
        // "//shares/view/" and a trailing slash lead to the same place.
        path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
        else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8));
    }

    String path() {
        return path;
    }

    boolean isPost() {
        return exchange.getRequestMethod().equals("POST");
    }

    Store store() {
        return server.store;
    }

    GarnetixServer server() {
        return server;
    }

    String arg(int index) {
        return args.get(index);
    }

    int intArg(int index) {
        return toInt(args.get(index));
    }

    String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    int intParam(String name) {
        return toInt(param(name));
    }

    boolean flag(String name) {
        return "1".equals(param(name)) || "true".equals(param(name));
    }

    List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.emptyList() : values;
    }

    Map<String, List<String>> params() {
        return params;
    }

    static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The user of the token parameter (a token no session knows has expired: the app then logs
     * out); without one, the user of the session cookie. A valid token also sets the cookie,
     * which is all that Retrofit's calls carry.
     */
    JsonObject user() {
        String token = param("token");
        JsonObject user;
        if (token != null && !token.isEmpty() && !token.equals("null")) {
            user = store().sessionUser(token);
            if (user == null) throw new Failure(401, 666, "Сессия истекла, войдите снова");
            setSession(token);
        } else {
            user = store().sessionUser(param("user_token") == null ? cookie("session") : param("user_token"));
        }
        if (user != null && Store.bool(user, "blocked"))
            throw new Failure(403, 5, "Доступ к приложению для вас закрыт");
        return user;
    }

    JsonObject requireUser() {
        JsonObject user = user();
        if (user == null) throw new Failure(401, 666, "Сессия истекла, войдите снова");
        return user;
    }

    void setSession(String token) {
        exchange.getResponseHeaders().set("Set-Cookie", "session=" + (token == null ? "; Max-Age=0" : token) + "; Path=/");
    }

    private String cookie(String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String cookie : header.split(";\\s*"))
            if (cookie.startsWith(name + "=")) return cookie.substring(name.length() + 1);
        return null;
    }

    // ---- answers

    /**
     * The envelope both of OkHttpQuery's readers and the Retrofit models accept.
     */
    void ok(JsonElement data) throws IOException {
        json(200, envelope(data));
    }

    static JsonObject envelope(JsonElement data) {
        JsonObject error = new JsonObject();
        error.addProperty("code", 0);
        JsonObject body = new JsonObject();
        body.add("error", error);
        body.add("data", data == null ? new JsonObject() : data);
        return body;
    }

    void json(int status, JsonElement body) throws IOException {
        send(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * OkHttpQuery reads URLs holding "login" or "owner" in its login style, where "error" is an
     * int and code and message sit at the root; every other reader wants an "error" object.
     */
    void fail(Failure failure) throws IOException {
        String uri = exchange.getRequestURI().toString();
        JsonObject body = new JsonObject();
        if (!failure.objectStyle && (uri.contains("login") || uri.contains("owner"))) {
            body.addProperty("error", 1);
            body.add("code", GSON.toJsonTree(failure.code));
            body.addProperty("message", failure.getMessage());
        } else {
            JsonObject error = new JsonObject();
            error.add("code", GSON.toJsonTree(failure.code));
            error.addProperty("message", failure.getMessage());
            body.add("error", error);
        }
        json(failure.status, body);
    }

    void page(String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
        send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String url) throws IOException {
        exchange.getResponseHeaders().set("Location", url);
        send(302, "text/plain", new byte[0]);
    }

    void send(int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---- bodies

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = decode(equals < 0 ? pair : pair.substring(0, equals));
            add(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return text;
        }
    }

    private void add(String name, String value) {
        params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    /**
     * Parts are separated by "--boundary"; each has headers, an empty line and its bytes. Parts
     * with a file name are files, the others plain fields.
     */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] start = new byte[body.length + 2];
        start[0] = '\r';
        start[1] = '\n';
        System.arraycopy(body, 0, start, 2, body.length);
        int position = indexOf(start, delimiter, 0);
        while (position >= 0) {
            int headersStart = position + delimiter.length + 2;
            int next = indexOf(start, delimiter, headersStart);
            if (next < 0 || headersStart >= start.length) break;
            int headersEnd = indexOf(start, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(start, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(start, headersEnd + 4, next - headersEnd - 4);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) files.add(new Part(name, fileName, content.toByteArray()));
            else add(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
            position = next;
        }
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
