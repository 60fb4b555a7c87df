// Part of the Garnetix backend stand-in: sign-in, registration, recovery, social sign-in, the SMS gateway and captcha, profile and devices.
package net.garnetix.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Random;
import java.util.UUID;

import static net.garnetix.server.Store.digits;
import static net.garnetix.server.Store.num;
import static net.garnetix.server.Store.obj;
import static net.garnetix.server.Store.str;

/**
 * Sign-in, registration and recovery go through SMS codes kept in store.sms. checkNumber sends a
 * code unless the number already got two in the last 3600 seconds; in that case it stores a
 * five-letter captcha, and solving the captcha sends the code. create, recover and checkKey accept
 * a key when a stored code matches its number and type. Each success ends in startSession, which
 * refuses blocked users with 403, stores a new session token, hands it to setSession and answers
 * with the user JSON. An unknown social token gets a link code in socialLinks, and checkKey later
 * consumes it together with a social-link SMS code.
 */
final class AuthApi {
    // A number that has been sent this many codes in the last hour must solve a captcha first.
    private static final int CODES_BEFORE_CAPTCHA = 2;
    private static final Random RANDOM = new Random();

    private AuthApi() {
    }

    static void register(GarnetixServer server) {
        server.route("/login/auth/user/login", AuthApi::signIn);
        server.route("/login/auth/check/registration", AuthApi::checkRegistration);
        server.route("/login/auth/check/number", AuthApi::checkNumber);
        server.route("/login/auth/check/captcha", AuthApi::solveCaptcha);
        server.route("/login/auth/check/key", AuthApi::checkKey);
        server.route("/login/auth/user/create", AuthApi::create);
        server.route("/login/auth/user/recovery", AuthApi::recover);
        server.route("/login/auth/user/save", AuthApi::save);
        server.route("/login/auth/user/session", call -> call.ok(user(call, call.requireUser(), call.param("token"))));
        server.route("/login/auth/user/logout", AuthApi::logout);
        server.route("/login/auth/user/social", AuthApi::social);
        server.route("/garnetix/user/device", AuthApi::device);
        server.route("/login/user/device", AuthApi::device);
        server.route("/garnetix/auth/types", call -> {
            JsonObject types = call.store().db.getAsJsonObject("login_types");
            String country = call.param("country");
            call.ok(types.get(country != null && types.has(country) ? country : "RU"));
        });
        server.route("/garnetix/country/list", call -> call.ok(obj("list", call.store().db.get("countries"))));
    }

    private static void signIn(Call call) throws IOException {
        JsonObject user = call.store().userByNumber(call.param("number"));
        if (user == null || str(user, "password") == null)
            throw new Failure(400, "USER_NUMBER_NOT_FOUND", "Пользователь с таким номером не найден");
        if (!str(user, "password").equals(call.param("password")))
            throw new Failure(400, "WRONG_PASSWORD", "Неверный номер телефона или пароль");
        startSession(call, user);
    }

    private static void checkRegistration(Call call) throws IOException {
        if (call.store().userByNumber(call.param("number")) == null)
            throw new Failure(400, "USER_NUMBER_NOT_FOUND", "Номер не зарегистрирован");
        call.ok(obj("registration", "1"));
    }

    /**
     * Sends an SMS code for registration, recovery or linking a social account; a number that
     * asks too often gets a captcha instead. The social link is Retrofit's, which reads errors as
     * {"error":{code, message}}.
     */
    private static void checkNumber(Call call) throws IOException {
        String type = call.param("type");
        boolean retrofit = "social-link".equals(type);
        String number = digits(call.param("number"));
        JsonObject user = call.store().userByNumber(number);
        if ("registration".equals(type) && user != null)
            throw new Failure(400, "USER_EXISTS", "Этот номер уже зарегистрирован");
        if ("recovery".equals(type) && user == null)
            throw new Failure(400, "USER_NUMBER_NOT_FOUND", "Пользователь с таким номером не найден");
        if (number.length() < 10) throw new Failure(400, "NUMBER_INVALID", "Неверный номер телефона", retrofit);

        int recent = 0;
        for (JsonObject sent : call.store().sms)
            if (str(sent, "number").equals(number) && Store.now() - num(sent, "time") < 3600) recent++;
        if (recent < CODES_BEFORE_CAPTCHA) {
            sendCode(call.store(), number, type);
            call.ok(new JsonObject());
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) text.append((char) ('A' + RANDOM.nextInt(26)));
        call.store().captchas.put(id, obj("text", text.toString(), "number", number, "type", type, "retrofit", retrofit));
        call.ok(obj("captcha", call.server().baseUrl() + "file/captcha/" + id,
                "callback", call.server().baseUrl() + "login/auth/check/captcha/?id=" + id));
    }

    private static void solveCaptcha(Call call) throws IOException {
        JsonObject captcha = call.store().captchas.get(call.param("id"));
        if (captcha == null) throw new Failure(400, "CAPTCHA_EXPIRED", "Картинка устарела, обновите её");
        if (!str(captcha, "text").equalsIgnoreCase(String.valueOf(call.param("captcha")).trim()))
            throw new Failure(400, "CAPTCHA_WRONG", "Неверный текст с картинки", Store.bool(captcha, "retrofit"));
        call.store().captchas.remove(call.param("id"));
        sendCode(call.store(), str(captcha, "number"), str(captcha, "type"));
        call.ok(new JsonObject());
    }

    /**
     * The SMS gateway stand-in: the code is kept where a test can read it, and logged.
     */
    private static void sendCode(Store store, String number, String type) {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        store.sms.add(obj("number", number, "type", type, "code", code, "time", Store.now()));
        System.out.println("SMS to +" + number + ": code " + code);
    }

    private static boolean codeMatches(Store store, String number, String type, String key) {
        for (JsonObject sent : store.sms)
            if (str(sent, "number").equals(digits(number)) && str(sent, "type").equals(type) && str(sent, "code").equals(key))
                return true;
        return false;
    }

    /**
     * With a link code this is the last step of a social sign-in (Retrofit); without one, the
     * check of a registration or recovery code.
     */
    private static void checkKey(Call call) throws IOException {
        Store store = call.store();
        if (call.param("code") == null) {
            call.ok(obj("check", codeMatches(store, call.param("number"), call.param("type"), call.param("key")) ? "1" : "0"));
            return;
        }
        if (!codeMatches(store, call.param("number"), "social-link", call.param("key")))
            throw new Failure(400, "KEY_WRONG", "Неверный код из SMS", true);
        JsonObject link = store.socialLinks.remove(call.param("code"));
        if (link == null) throw new Failure(400, "CODE_EXPIRED", "Вход через соцсеть устарел, начните заново", true);
        JsonObject user = store.userByNumber(call.param("number"));
        if (user == null) user = newUser(store, "Пользователь", call.param("number"), null, null);
        store.insert("social_accounts", obj("type", str(link, "type"), "token", str(link, "token"), "user", num(user, "id")));
        startSession(call, user);
    }

    private static void create(Call call) throws IOException {
        Store store = call.store();
        if (!codeMatches(store, call.param("number"), "registration", call.param("key")))
            throw new Failure(400, "KEY_WRONG", "Неверный код из SMS");
        if (store.userByNumber(call.param("number")) != null)
            throw new Failure(400, "USER_EXISTS", "Этот номер уже зарегистрирован");
        startSession(call, newUser(store, call.param("name"), call.param("number"), call.param("email"), call.param("password")));
    }

    private static JsonObject newUser(Store store, String name, String number, String email, String password) {
        JsonObject user = obj("id", store.nextId("users"), "name", name, "number", digits(number), "email", email,
                "email_confirmed", 0, "password", password, "city", 0, "journal", 0);
        store.insert("users", user);
        return user;
    }

    private static void recover(Call call) throws IOException {
        JsonObject user = call.store().userByNumber(call.param("number"));
        if (user == null || !codeMatches(call.store(), call.param("number"), "recovery", call.param("key")))
            throw new Failure(400, "KEY_WRONG", "Неверный код из SMS");
        user.addProperty("password", call.param("password"));
        startSession(call, user);
    }

    /**
     * A new session: its token goes back in the user object and in the cookie.
     */
    private static void startSession(Call call, JsonObject user) throws IOException {
        if (Store.bool(user, "blocked")) throw new Failure(403, 5, "Доступ к приложению для вас закрыт");
        String token = call.store().newSession(user);
        call.setSession(token);
        call.ok(user(call, user, token));
    }

    private static JsonObject user(Call call, JsonObject user, String token) {
        return call.store().userJson(user, token);
    }

    private static void save(Call call) throws IOException {
        JsonObject user = call.requireUser();
        String password = call.param("password");
        if (password != null) {
            if (password.length() < 6) throw new Failure(400, "PASSWORD_SHORT", "Пароль не короче 6 символов");
            if (!password.equals(call.param("password_repeat"))) throw new Failure(400, "PASSWORD_MISMATCH", "Пароли не совпадают");
            user.addProperty("password", password);
        }
        if (call.param("name") != null) {
            if (call.param("name").trim().isEmpty()) throw new Failure(400, "NAME_EMPTY", "Имя не может быть пустым");
            user.addProperty("name", call.param("name").trim());
        }
        if (call.param("email") != null) {
            user.addProperty("email", call.param("email").isEmpty() ? null : call.param("email"));
            user.addProperty("email_confirmed", 0);
        }
        if (call.param("icon") != null) {
            long icon = Long.parseLong(call.param("icon"));
            if (!call.store().uploads.containsKey(icon)) throw new Failure(400, "FILE_NOT_FOUND", "Файл не найден");
            user.addProperty("icon_id", String.valueOf(icon));
            user.addProperty("icon", call.server().baseUrl() + "file/u/" + icon);
        }
        call.ok(user(call, user, call.param("token")));
    }

    private static void logout(Call call) throws IOException {
        // A session that has already ended logs out too: after error 666 the app signs out this way.
        call.store().sessions.remove(call.param("token"));
        call.setSession(null);
        call.ok(new JsonObject());
    }

    /**
     * A known account signs in; an unknown one gets a link code and must confirm a phone.
     */
    private static void social(Call call) throws IOException {
        Store store = call.store();
        for (JsonObject account : store.rows("social_accounts"))
            if (str(account, "type").equals(call.param("type")) && str(account, "token").equals(call.param("token"))) {
                startSession(call, store.row("users", num(account, "user")));
                return;
            }
        if (call.param("token") == null || call.param("token").isEmpty())
            throw new Failure(400, "TOKEN_EMPTY", "Соцсеть не вернула доступ", true);
        String code = UUID.randomUUID().toString().replace("-", "");
        store.socialLinks.put(code, obj("type", call.param("type"), "token", call.param("token")));
        call.ok(obj("id", 0, "code", code));
    }

    private static void device(Call call) throws IOException {
        JsonObject user = call.user();
        for (JsonObject device : call.store().rows("devices"))
            if (String.valueOf(call.param("uuid")).equals(str(device, "uuid"))) call.store().delete("devices", device);
        call.store().insert("devices", obj("uuid", call.param("uuid"), "device_token", call.param("device_token"),
                "user", user == null ? 0 : num(user, "id"), "app", call.param("app"), "version", call.param("version")));
        call.ok(new JsonObject());
    }
}
