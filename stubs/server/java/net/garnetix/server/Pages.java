// Part of the Garnetix backend stand-in: web pages, the payment pages (a billing stand-in that answers unpaid), uploads and images.
package net.garnetix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import static net.garnetix.server.Store.num;
import static net.garnetix.server.Store.obj;
import static net.garnetix.server.Store.str;

final class Pages {

    private Pages() {
    }

    static void register(GarnetixServer server) {
        server.route("/pages/terms_of_use", call -> call.page("Пользовательское соглашение",
                "<p>Сервис помогает записываться к мастерам и в салоны. Записываясь, вы соглашаетесь прийти вовремя "
                        + "или отменить запись заранее.</p>"));
        server.route("/pages/*", call -> {
            JsonObject company = null;
            for (JsonObject candidate : call.store().rows("companies"))
                for (JsonObject link : Store.list(candidate, "links"))
                    if (str(link, "value").endsWith("/pages/" + call.arg(0))) company = candidate;
            if (company == null) throw new Failure(404, 404, "Страница не найдена");
            call.page(str(company, "name"), "<p>" + str(company, "description") + "</p>");
        });
        server.route("/view/profile", Pages::profile);
        server.route("/shares/*", call -> {
            JsonObject share = call.store().row("shares", call.intArg(0));
            if (share == null) throw new Failure(404, 404, "Акция не найдена");
            call.page(str(share, "name"), "<p>" + str(share, "description") + "</p><p>До " + str(share, "date_end") + "</p>");
        });
        server.route("/pay/*", Pages::payment);
        server.route("/pay/*/success", call -> call.page("Оплата прошла", "<p>Спасибо! Заказ оплачен.</p>"));
        server.route("/pay/*/failure", call -> call.page("Оплата не прошла", "<p>Платёж отклонён. Попробуйте ещё раз.</p>"));
        server.route("/file/upload", Pages::upload);
        server.route("/file/u/*", call -> {
            byte[] bytes = call.store().uploads.get((long) call.intArg(0));
            if (bytes == null) throw new Failure(404, 404, "Файл не найден");
            call.send(200, bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? "image/jpeg" : "image/png", bytes);
        });
        server.route("/file/img/*", call -> call.send(200, "image/png", placeholder(call.arg(0))));
        server.route("/file/captcha/*", call -> {
            String text = call.store().captchaText(call.arg(0));
            if (text == null) throw new Failure(404, 404, "Картинка устарела");
            call.send(200, "image/png", captcha(text));
        });
    }

    /**
     * The linked accounts page of the signed-in user.
     */
    private static void profile(Call call) throws IOException {
        JsonObject user = call.user();
        if (user == null) {
            call.page("Профиль", "<p>Войдите в приложение, чтобы увидеть профиль.</p>");
            return;
        }
        StringBuilder accounts = new StringBuilder();
        for (JsonObject account : call.store().rows("social_accounts"))
            if (num(account, "user") == num(user, "id")) accounts.append("<li>").append(str(account, "type")).append("</li>");
        call.page("Профиль: " + str(user, "name"), accounts.length() == 0 ? "<p>Нет привязанных соцсетей.</p>"
                : "<p>Привязанные соцсети:</p><ul>" + accounts + "</ul>");
    }

    /**
     * GET shows the order with a pay button; POST asks the billing and leads to the "success" or
     * "failure" address, which the app watches for.
     */
    private static void payment(Call call) throws IOException {
        String id = call.arg(0);
        JsonObject order = call.store().orders.get(id);
        if (order == null) throw new Failure(404, 404, "Заказ не найден");
        String self = call.server().baseUrl() + "pay/" + id;
        if (!call.isPost()) {
            call.page("Оплата", "<p>" + str(order, "title") + "</p><p>К оплате: " + num(order, "amount") + " ₽</p>"
                    + "<form method=\"post\" action=\"" + self + "\"><input name=\"card\" placeholder=\"Номер карты\">"
                    + "<button type=\"submit\">Оплатить</button></form>");
            return;
        }
        if (!call.server().billing.charge(id, num(order, "amount"))) {
            call.redirect(self + "/failure");
            return;
        }
        order.addProperty("paid", true);
        if (str(order, "kind").equals("records"))
            for (int record : Store.ints(order, "records")) call.store().row("records", record).addProperty("paid", true);
        else call.store().insert("certificates", obj("id", call.store().nextId("certificates"), "order", id,
                "company", num(order, "company"), "template", num(order, "template"), "email", str(order, "email"),
                "background", str(order, "background"), "amount", num(order, "amount")));
        call.redirect(self + "/success");
    }

    private static void upload(Call call) throws IOException {
        call.requireUser();
        JsonArray files = new JsonArray();
        for (Call.Part part : call.files) {
            if (!part.name.equals("file")) continue;
            long id = store(call, part.bytes);
            files.add(obj("id", id, "link", link(call, id)));
        }
        if (files.size() == 0) throw new Failure(400, "FILE_EMPTY", "Файл не получен");
        call.ok(files);
    }

    static long store(Call call, byte[] bytes) {
        long id = call.store().uploads.size() + 1L;
        call.store().uploads.put(id, bytes);
        return id;
    }

    static String link(Call call, long id) {
        return call.server().baseUrl() + "file/u/" + id;
    }

    static JsonObject imageJson(Call call, long id) {
        return obj("thumb", link(call, id), "origin", link(call, id));
    }

    /**
     * A plain square whose colour follows the name, for the seed's pictures.
     */
    private static byte[] placeholder(String name) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xFFFF) / 65535f, 0.45f, 0.85f));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        return png(image);
    }

    private static byte[] captcha(String text) {
        BufferedImage image = new BufferedImage(180, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 180, 60);
        graphics.setColor(Color.DARK_GRAY);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        graphics.drawString(text, 20, 42);
        graphics.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
