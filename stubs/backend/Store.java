// Backend server stand-in: the in-memory data of the replaced backend, loaded fresh from /backend/seed.json per server.
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.J;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tables of JSON records keyed by id, plus tokens and the mail outbox. */
final class Store {
    static final List<String> MODELS = Arrays.asList("AppVersion", "Booking", "Dokter", "Faqs", "Janji", "Kamar", "Klaim",
            "Lapor", "Masyarakat", "PasienToc", "Pembayaran", "Praktek", "Promo", "Rumahsakit", "installation");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] DAYS = {"senin", "selasa", "rabu", "kamis", "jumat", "sabtu", "minggu"};

    private final Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();
    /** Catalogs referenced by code from the seed: facilities and hospital payment methods. */
    final Map<String, JsonObject> facilities = new LinkedHashMap<>(), payments = new LinkedHashMap<>();
    /** Access tokens: token id -> {id, userId, created, ttl}. */
    final Map<String, JsonObject> tokens = new LinkedHashMap<>();
    final JsonArray outbox = new JsonArray();
    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    static Store load() {
        Store s = new Store();
        for (String m : MODELS) s.tables.put(m, new LinkedHashMap<>());
        s.tables.put("ResumeMedic", new LinkedHashMap<>());
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null) throw new IllegalStateException("/backend/seed.json is not on the class path");
            seed = J.parse(new String(BackendServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { throw new IllegalStateException(e); }
        seed = (JsonObject) resolve(seed);
        for (JsonElement e : J.arr(seed, "Fasilitas")) s.facilities.put(J.s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : J.arr(seed, "MetodePembayaran")) s.payments.put(J.s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (String table : s.tables.keySet())
            for (JsonElement e : J.arr(seed, table)) {
                JsonObject o = e.getAsJsonObject();
                // Seed passwords and later ones become a hex SHA-256 digest of a fixed prefix plus
                // the password, not the bcrypt hash that LoopBack's User model stores.
                if (o.has("password")) { o.addProperty("password", hash(J.s(o, "password"))); }
                s.tables.get(table).put(J.s(o, "id"), o);
            }
        return s;
    }

    /** Seed values "@today+N" (date), "@now-Nm|h|d" (date time) and "@ms-Nd" (epoch millis text) are relative to the start. */
    private static final Pattern REL = Pattern.compile("@(today|now|ms)([+-]\\d+)?([mhd])?");
    private static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) o.add(en.getKey(), resolve(en.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(resolve(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = REL.matcher(e.getAsString());
            if (m.matches()) {
                long n = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
                if (m.group(1).equals("today")) return new JsonPrimitive(today().plusDays(n).format(DATE));
                String unit = m.group(3) == null ? "d" : m.group(3);
                LocalDateTime t = LocalDateTime.now().withNano(0);
                t = unit.equals("m") ? t.plusMinutes(n) : unit.equals("h") ? t.plusHours(n) : t.plusDays(n);
                if (m.group(1).equals("now")) return new JsonPrimitive(t.format(DATETIME));
                return new JsonPrimitive(String.valueOf(t.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
            }
        }
        return e;
    }

    // ---- tables

    List<JsonObject> all(String model) { return new ArrayList<>(tables.get(model).values()); }
    List<JsonObject> where(String model, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : tables.get(model).values()) if (p.test(o)) out.add(o);
        return out;
    }
    JsonObject find(String model, String id) { return id == null ? null : tables.get(model).get(id); }
    JsonObject need(String model, String id) {
        JsonObject o = find(model, id);
        if (o == null) throw new ApiError(404, "Unknown \"" + model + "\" id \"" + id + "\".");
        return o;
    }
    JsonObject insert(String model, JsonObject body) {
        JsonObject o = J.copy(body);
        if (J.s(o, "id").isEmpty()) o.addProperty("id", newId());
        if (!o.has("created")) o.addProperty("created", now());
        tables.get(model).put(J.s(o, "id"), o);
        return o;
    }
    String newId() { return String.valueOf(++seq); }
    /** A code shown to people: the next number after the highest one in that field, after an optional prefix ending in "-". */
    String newCode(String model, String field, String prefix) {
        long max = 100000;
        for (JsonObject o : tables.get(model).values()) {
            String v = J.s(o, field);
            try { max = Math.max(max, Long.parseLong(v.substring(v.lastIndexOf('-') + 1))); } catch (NumberFormatException ignored) { }
        }
        return prefix + (max + 1);
    }
    String randomToken(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    // ---- accounts

    static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("dalvotix:" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder("sha256:");
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    JsonObject account(String id) { return find("Masyarakat", id); }
    JsonObject accountByEmail(String email) {
        for (JsonObject a : tables.get("Masyarakat").values()) if (J.s(a, "email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }
    /** The account without password and secret tokens. */
    static JsonObject publicAccount(JsonObject a) {
        JsonObject o = J.copy(a);
        for (String k : new String[]{"password", "verificationToken", "resetToken", "facebookToken"}) o.remove(k);
        return o;
    }
    JsonObject issueToken(String userId) {
        JsonObject t = J.o("id", randomToken(48), "ttl", 1209600, "created", now(), "userId", userId);
        tokens.put(J.s(t, "id"), t);
        return t;
    }
    /** The account of the request's access token, or null. */
    JsonObject tokenUser(String token) {
        // The token's ttl is stored but never compared with its created time, so a token here
        // never lapses, unlike LoopBack, which rejects an access token once its ttl has passed.
        JsonObject t = token == null ? null : tokens.get(token);
        return t == null ? null : account(J.s(t, "userId"));
    }
    /** The account with that id; an unknown one (the app sends "null" when logged out) is a 401. */
    JsonObject user(String id) {
        JsonObject a = account(id);
        if (a == null) throw new ApiError(401, "Please log in first");
        return a;
    }
    JsonObject needUser(String token) {
        JsonObject u = tokenUser(token);
        if (u == null) throw new ApiError(401, "Authorization Required");
        return u;
    }
    void dropTokens(String userId) { tokens.values().removeIf(t -> J.s(t, "userId").equals(userId)); }

    void mail(String to, String purpose, String token) {
        outbox.add(J.o("to", to, "purpose", purpose, "token", token, "created", now(),
                "link", "https://dalvotix.example/app?purpose=" + purpose + "&email=" + java.net.URLEncoder.encode(to, StandardCharsets.UTF_8) + "&token=" + token));
    }
    JsonArray mails(String to) {
        JsonArray a = new JsonArray();
        for (JsonElement m : outbox) if (to == null || J.s(m.getAsJsonObject(), "to").equalsIgnoreCase(to)) a.add(m);
        return a;
    }

    // ---- time

    static LocalDate today() { return LocalDate.now(); }
    static String now() { return LocalDateTime.now().withNano(0).format(DATETIME); }
    static LocalDate date(String s) {
        try { return LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s, DATE); }
        catch (RuntimeException e) { throw new ApiError(400, "Invalid date \"" + s + "\", expected yyyy-MM-dd"); }
    }
    static LocalDateTime dateTime(String s) {
        try { return LocalDateTime.parse(s, DATETIME); } catch (RuntimeException e) { return null; }
    }
    static String dayName(LocalDate d) { return DAYS[d.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue()]; }

    /** Lapses timed bookings whose payment window has passed. */
    void sweep() {
        LocalDateTime now = LocalDateTime.now();
        for (JsonObject b : tables.get("Booking").values()) {
            String st = J.s(b, "status");
            LocalDateTime exp = dateTime(J.s(b, "tanggalPesan"));
            if ((st.equals("ticked") || st.equals("holded")) && exp != null && exp.isBefore(now)) b.addProperty("status", "expired");
        }
    }

    /** Distance in km between two points. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
    /** "lat,lng" text as two numbers, or null. */
    static double[] latLng(String s) {
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try { return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())}; }
        catch (NumberFormatException e) { return null; }
    }
}
