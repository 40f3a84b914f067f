/*
 * Stand-in for the app's backend API, whose servers can't be had here: a small working server
 * written from the app's Retrofit clients (network/client/), with every endpoint they name, real
 * rules and in-memory state. The catalogue (settings, promos, groups, home, menu, provinces,
 * cities, stores) comes from backend.json beside it; the images it serves are generated.
 * Tests and the start command run it in-process on 127.0.0.1 and point the app at it with the
 * "mostaza.backend" setting.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class BackendStub {

    /** How long an access token is accepted; the refresh token does not expire. */
    public static final long ACCESS_TOKEN_MILLIS = TimeUnit.HOURS.toMillis(1);

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject catalogue;
    private final Map<String, JsonObject> promosByCode = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private HttpServer server;
    private long clockOffset;

    static class User {
        String username, password, gender, birth, facebookToken, deviceType, deviceToken;
        boolean receivePush = true;
        /** The user's coupons by promo code. */
        final Map<String, JsonObject> coupons = new LinkedHashMap<>();

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("username", username);
            o.addProperty("gender", gender);
            o.addProperty("birth", birth);
            o.addProperty("receivePush", receivePush);
            o.addProperty("deviceType", deviceType);
            o.addProperty("deviceToken", deviceToken);
            return o;
        }
    }

    static class Token {
        final String username;
        final long expires;

        Token(String username, long expires) {
            this.username = username;
            this.expires = expires;
        }
    }

    /** What a handler answers: a status with a JSON body, or image bytes. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply message(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("response", message);
            return json(status, o);
        }
    }

    public BackendStub() {
        InputStream data = BackendStub.class.getResourceAsStream("/backend.json");
        catalogue = new JsonParser().parse(new InputStreamReader(data, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement promo : catalogue.getAsJsonArray("promos")) {
            promosByCode.put(promo.getAsJsonObject().get("code").getAsString(), promo.getAsJsonObject());
        }
    }

    /** Starts serving on 127.0.0.1 at the given port (0: any free one); returns the base URL. */
    public String start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Moves the server's clock on, as the passing of time does to the access tokens. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
            }
        } catch (RuntimeException e) {
            reply = Reply.message(400, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = "GET".equals(method) ? new HashMap<String, String>()
                : form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String last = parts[parts.length - 1];

        if (path.equals("/oauth/token") && method.equals("POST")) return token(exchange, form);
        if (!path.startsWith("/api/")) return Reply.message(404, "No encontrado");
        String api = path.substring("/api/".length()).replaceAll("/+$", "");

        // The catalogue, open to everybody.
        if (api.equals("settings/initial")) return Reply.json(200, catalogue.get("settings"));
        if (api.equals("home")) return Reply.json(200, home());
        if (api.equals("groups")) return Reply.json(200, groups());
        if (api.equals("featuredpromos")) return Reply.json(200, promos("featured"));
        if (api.equals("promosqr")) return Reply.json(200, promos("qr"));
        if (api.equals("promos")) return query.containsKey("latitude")
                ? Reply.json(200, promosNear(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude"))))
                : Reply.json(200, promos(null));
        if (api.equals("menutypes")) return Reply.json(200, menuTypes());
        if (api.startsWith("menutypes/")) return menuItems(last);
        if (api.equals("provinces")) return Reply.json(200, named(catalogue.getAsJsonArray("provinces")));
        if (api.startsWith("cities/")) return cities(last);
        if (api.equals("locations")) return Reply.json(200, locations(null));
        if (api.startsWith("locations/")) return Reply.json(200, locations(last));
        if (api.equals("splash")) return image(new Color(0xC8102E), null);
        if (api.startsWith("promos/image/") || api.startsWith("promosv2/image/")) return promoImage(last);
        if (api.startsWith("images/")) return image(new Color(0x8D6E63), null);

        // Accounts.
        if (api.equals("users/create")) return createUser(form);
        if (api.equals("login/facebook")) return facebookLogin(form);
        if (api.equals("resetPassword")) return users.containsKey(form.get("email"))
                ? Reply.message(200, "Te enviamos un email para restablecer tu contraseña.")
                : Reply.message(404, "No hay una cuenta con ese email.");

        // What needs the bearer token of a session.
        User user = bearer(exchange);
        if (user == null) return Reply.message(401, "No autorizado");
        if (api.equals("oauth/revoke-token")) {
            accessTokens.values().removeIf(t -> t.username.equals(user.username));
            refreshTokens.values().removeIf(u -> u.equals(user.username));
            return Reply.message(200, "Sesión cerrada.");
        }
        if (api.equals("users/me")) return method.equals("PATCH") ? updateUser(user, form) : Reply.json(200, user.json());
        if (api.equals("device/type")) {
            user.deviceType = form.get("deviceType");
            user.deviceToken = form.get("deviceToken");
            return Reply.json(200, user.json());
        }
        if (api.equals("device/token")) {
            user.deviceToken = form.get("deviceToken");
            return Reply.json(200, user.json());
        }
        if (api.equals("device/subscribe")) {
            user.receivePush = Boolean.parseBoolean(form.get("receivePush"));
            return Reply.json(200, user.json());
        }
        if (api.equals("coupons")) {
            JsonArray list = new JsonArray();
            user.coupons.values().forEach(list::add);
            return Reply.json(200, list);
        }
        if (api.equals("coupons/create")) return createCoupon(user, form.get("promoCode"));
        if (api.equals("coupons/remove")) return user.coupons.remove(form.get("promoCode")) != null
                ? Reply.message(200, "Cupón eliminado.")
                : Reply.message(404, "No tenés un cupón de esa promo.");
        if (api.startsWith("coupons/qrcodes/")) return qrCode(user, last);
        return Reply.message(404, "No encontrado");
    }

    // ---- sessions

    private Reply token(HttpExchange exchange, Map<String, String> form) {
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic == null || !basic.startsWith("Basic ")) return Reply.message(401, "Falta la autenticación del cliente");
        String username;
        if ("password".equals(form.get("grant_type"))) {
            User user = users.get(form.get("username"));
            String password = form.get("password");
            if (user == null || password == null || !(password.equals(user.password) || password.equals(user.facebookToken))) {
                return invalidGrant();
            }
            username = user.username;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            username = refreshTokens.remove(form.get("refresh_token"));
            if (username == null) return invalidGrant();
        } else {
            return invalidGrant();
        }
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, new Token(username, now() + ACCESS_TOKEN_MILLIS));
        refreshTokens.put(refresh, username);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", ACCESS_TOKEN_MILLIS / 1000);
        return Reply.json(200, o);
    }

    private static Reply invalidGrant() {
        JsonObject o = new JsonObject();
        o.addProperty("error", "invalid_grant");
        return Reply.json(400, o);
    }

    /** 64 hex characters, longer than the 60 the app asks of a stored token. */
    private static String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private User bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.toLowerCase(Locale.ROOT).startsWith("bearer ")) return null;
        Token token = accessTokens.get(header.substring("bearer ".length()).trim());
        if (token == null || token.expires <= now()) return null;
        return users.get(token.username);
    }

    // ---- accounts

    private Reply createUser(Map<String, String> form) {
        String username = form.get("username");
        if (username == null || username.isEmpty() || form.get("password") == null) return Reply.message(400, "Faltan datos");
        if (users.containsKey(username)) return Reply.message(402, "El usuario ya existe.");
        User user = new User();
        user.username = username;
        user.password = form.get("password");
        user.gender = form.get("gender");
        user.birth = form.get("birth");
        users.put(username, user);
        return Reply.json(200, user.json());
    }

    /** Links the Facebook token to the account of that email, creating it the first time. */
    private Reply facebookLogin(Map<String, String> form) {
        String email = form.get("email");
        String token = form.get("userToken");
        if (email == null || token == null || form.get("userID") == null) return Reply.message(400, "Faltan datos");
        User user = users.get(email);
        if (user == null) {
            user = new User();
            user.username = email;
            user.gender = form.get("gender");
            user.birth = form.get("birth");
            users.put(email, user);
        }
        user.facebookToken = token;
        return Reply.message(200, "ok");
    }

    private Reply updateUser(User user, Map<String, String> form) {
        if (form.get("password") != null) user.password = form.get("password");
        if (form.get("gender") != null) user.gender = form.get("gender");
        if (form.get("birth") != null) user.birth = form.get("birth");
        return Reply.json(200, user.json());
    }

    // ---- coupons

    private Reply createCoupon(User user, String promoCode) {
        JsonObject promo = promosByCode.get(promoCode);
        if (promo == null) return Reply.message(404, "La promo no existe.");
        if (user.coupons.containsKey(promoCode)) return Reply.message(226, "Ya tenés un cupón de esta promo.");
        long day = TimeUnit.DAYS.toMillis(1);
        JsonObject coupon = new JsonObject();
        coupon.addProperty("code", Long.toString(Math.abs(RANDOM.nextLong()) % 2176782336L, 36).toUpperCase(Locale.ROOT));
        coupon.addProperty("trade_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now())));
        coupon.add("promoDTO", promoJson(promo));
        coupon.add("userDTO", user.json());
        coupon.addProperty("expirationDate", new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                .format(new Date(now() + promo.get("validity_days").getAsLong() * day)));
        user.coupons.put(promoCode, coupon);
        return Reply.json(200, coupon);
    }

    private Reply qrCode(User user, String couponCode) throws IOException {
        for (JsonObject coupon : user.coupons.values()) {
            if (coupon.get("code").getAsString().equals(couponCode)) {
                try {
                    return image(null, new QRCodeWriter().encode(couponCode, BarcodeFormat.QR_CODE, 240, 240));
                } catch (WriterException e) {
                    throw new IOException(e);
                }
            }
        }
        return Reply.message(404, "No tenés ese cupón.");
    }

    // ---- catalogue

    /** A promo as the app reads it: the catalogue's own fields (group, flags, area) left out. */
    private static JsonObject promoJson(JsonObject promo) {
        JsonObject o = promo.deepCopy();
        for (String key : new String[]{"group", "featured", "qr", "latitude", "longitude", "radiusKm"}) o.remove(key);
        return o;
    }

    private JsonArray promos(String flag) {
        JsonArray list = new JsonArray();
        for (JsonObject promo : promosByCode.values()) {
            if (flag == null || (promo.has(flag) && promo.get(flag).getAsBoolean())) list.add(promoJson(promo));
        }
        return list;
    }

    /** The promos whose area (a radius around a point) holds the given position. */
    private JsonArray promosNear(double latitude, double longitude) {
        JsonArray list = new JsonArray();
        for (JsonObject promo : promosByCode.values()) {
            if (promo.has("latitude") && kilometres(latitude, longitude, promo.get("latitude").getAsDouble(),
                    promo.get("longitude").getAsDouble()) <= promo.get("radiusKm").getAsDouble()) {
                list.add(promoJson(promo));
            }
        }
        return list;
    }

    static double kilometres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonArray groups() {
        JsonArray list = new JsonArray();
        for (JsonElement name : catalogue.getAsJsonArray("groups")) {
            JsonArray promos = new JsonArray();
            for (JsonObject promo : promosByCode.values()) {
                if (name.getAsString().equals(promo.get("group").getAsString())) promos.add(promoJson(promo));
            }
            JsonObject group = new JsonObject();
            group.add("name", name);
            group.add("promos", promos);
            list.add(group);
        }
        return list;
    }

    private JsonArray home() {
        JsonArray list = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("home")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("image1Url", url() + "/api/images/home/" + item.get("id").getAsString());
            list.add(item);
        }
        return list;
    }

    private JsonArray menuTypes() {
        JsonArray list = new JsonArray();
        for (JsonElement element : catalogue.getAsJsonArray("menuTypes")) {
            JsonObject type = element.getAsJsonObject().deepCopy();
            type.remove("items");
            type.addProperty("image1Url", url() + "/api/images/menu/" + type.get("id").getAsString());
            list.add(type);
        }
        return list;
    }

    private Reply menuItems(String typeId) {
        JsonObject type = byId(catalogue.getAsJsonArray("menuTypes"), typeId);
        if (type == null) return Reply.message(404, "No existe ese tipo de menú.");
        JsonArray list = new JsonArray();
        for (JsonElement element : type.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("image1Url", url() + "/api/images/menuitem/" + item.get("id").getAsString());
            list.add(item);
        }
        return Reply.json(200, list);
    }

    private Reply cities(String provinceId) {
        JsonObject province = byId(catalogue.getAsJsonArray("provinces"), provinceId);
        return province == null ? Reply.message(404, "No existe esa provincia.")
                : Reply.json(200, named(province.getAsJsonArray("cities")));
    }

    /** The stores of one city, or of every city when cityId is null. */
    private JsonArray locations(String cityId) {
        JsonArray list = new JsonArray();
        for (JsonElement province : catalogue.getAsJsonArray("provinces")) {
            for (JsonElement city : province.getAsJsonObject().getAsJsonArray("cities")) {
                if (cityId == null || city.getAsJsonObject().get("id").getAsString().equals(cityId)) {
                    list.addAll(city.getAsJsonObject().getAsJsonArray("locations"));
                }
            }
        }
        return list;
    }

    private static JsonObject byId(JsonArray array, String id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    /** Id and name of each entry. */
    private static JsonArray named(JsonArray array) {
        JsonArray list = new JsonArray();
        for (JsonElement element : array) {
            JsonObject o = new JsonObject();
            o.add("id", element.getAsJsonObject().get("id"));
            o.add("name", element.getAsJsonObject().get("name"));
            list.add(o);
        }
        return list;
    }

    // ---- images

    private Reply promoImage(String code) throws IOException {
        if (!promosByCode.containsKey(code)) return Reply.message(404, "La promo no existe.");
        return image(Color.getHSBColor((code.hashCode() % 12) / 12f, .6f, .9f), null);
    }

    /** A PNG: a solid colour, or the given QR matrix in black on white. */
    private static Reply image(Color color, BitMatrix qr) throws IOException {
        int width = qr != null ? qr.getWidth() : 320;
        int height = qr != null ? qr.getHeight() : 240;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        if (qr != null) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) image.setRGB(x, y, qr.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        } else {
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
