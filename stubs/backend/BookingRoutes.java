// Backend server stand-in: the replaced backend's inpatient room bookings (Booking), their payment steps, and promos (Promo).
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.J;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Booking statuses: marked / waitinglisted (made) -> ticked (startTick: payment window of TICK_MINUTES) -> holded (holdRoom with a
 * payment method) -> booked (confirmPayment) -> filled (checked in, hospital side); refundrequested, canceled, expired (window passed),
 * failed and rejected (hospital side) end it. Booked, filled, holded and ticked bookings hold one of the room's "kuota" beds for the date.
 */
final class BookingRoutes {
    private BookingRoutes() { }

    static final int TICK_MINUTES = 60;
    static final List<String> OCCUPYING = Arrays.asList("booked", "filled", "holded", "ticked");
    static final List<String> OPEN = Arrays.asList("marked", "waitinglisted");
    static final List<String> ENDED = Arrays.asList("canceled", "expired", "failed", "rejected", "refunded");

    static void register(BackendServer s) {
        Store db = s.store;

        s.post("/Bookings/book", r -> {
            JsonObject user = db.user(r.str("uid"));
            JsonObject k = db.need("Kamar", r.require("kamarId"));
            JsonObject h = db.need("Rumahsakit", J.s(k, "rumahSakitFkIds"));
            JsonObject patient = db.need("PasienToc", r.require("id_patient"));
            if (!J.s(patient, "accountId").equals(J.s(user, "id"))) throw new ApiError(403, "Not a patient of this account");
            LocalDate date = Store.date(r.require("tanggal"));
            String tanggal = date.format(Store.DATE);
            if (date.isBefore(Store.today())) return J.o("status", "expired", "message", "Check-in date has passed");
            for (JsonObject b : db.all("Booking"))
                if (J.s(b, "id_patient").equals(J.s(patient, "id")) && J.s(b, "tanggal").equals(tanggal) && J.s(b, "rsId").equals(J.s(h, "id"))
                        && !ENDED.contains(J.s(b, "status")) && !J.s(b, "status").equals("refundrequested"))
                    return J.o("status", "exist", "message", "The patient already has a booking at this hospital on that date", "id", J.s(b, "id"));
            int kuota = J.i(k, "kuota");
            if (confirmedCount(db, J.s(k, "id"), tanggal) >= kuota) return J.o("status", "full slot", "message", "The room is full on that date");
            double harga = J.d(k, "harga"), fee = J.d(h, "convinience");
            JsonObject b = J.o("bookId", db.newCode("Booking", "bookId", ""), "uid", J.s(user, "id"), "id_patient", J.s(patient, "id"),
                    "rsId", J.s(h, "id"), "kamarId", J.s(k, "id"), "rumahSakit", J.s(h, "nama"), "kamar", J.s(k, "nama"), "tanggal", tanggal,
                    "tanggalPesan", "", "status", occupied(db, J.s(k, "id"), tanggal, null) >= kuota ? "waitinglisted" : "marked",
                    "metodeBayar", "", "harga", harga, "convinience", fee, "promoCut", 0, "hargaFinal", Math.max(0, harga - fee), "promoCode", "",
                    "namaPe", r.str("namaPe"), "emailPe", r.str("emailPe"), "hpPe", r.str("hpPe"), "is_dalvotix", r.str("is_dalvotix"));
            b = db.insert("Booking", b);
            return result("success", b);
        });

        s.put("/Bookings/updateBook", r -> {
            JsonObject b = booking(db, r.require("bookId"));
            if (!OPEN.contains(J.s(b, "status"))) return J.o("status", "wrong status", "bookingStatus", J.s(b, "status"));
            if (r.has("id_patient")) {
                JsonObject patient = db.need("PasienToc", r.str("id_patient"));
                if (!J.s(patient, "accountId").equals(J.s(b, "uid"))) throw new ApiError(403, "Not a patient of this account");
                b.addProperty("id_patient", J.s(patient, "id"));
            }
            for (String k : new String[]{"namaPe", "emailPe", "hpPe"}) if (r.has(k)) b.addProperty(k, r.str(k));
            return result("success", b);
        });

        s.put("/Bookings/cancelBook", r -> {
            JsonObject b = booking(db, r.require("id"));
            List<String> cancellable = Arrays.asList("marked", "waitinglisted", "ticked", "holded");
            if (!cancellable.contains(J.s(b, "status"))) throw new ApiError(409, "A booking with status " + J.s(b, "status") + " cannot be canceled");
            b.addProperty("status", "canceled");
            return result("canceled", b);
        });

        s.get("/Bookings/getBookingDetail", r -> view(db, booking(db, r.require("id"))));

        s.get("/Bookings/getBooList", r -> {
            String uid = r.require("uid");
            List<JsonObject> mine = db.where("Booking", b -> J.s(b, "uid").equals(uid));
            Collections.reverse(mine);
            mine.sort(Comparator.comparing((JsonObject b) -> J.s(b, "created")).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject b : J.page(mine, r.page(), HospitalRoutes.PAGE)) a.add(view(db, b));
            return a;
        });

        s.put("/Bookings/startTick", r -> {
            JsonObject b = booking(db, r.require("id"));
            String st = J.s(b, "status");
            if (st.equals("ticked")) return tick(b);
            if (!OPEN.contains(st)) throw new ApiError(409, "A booking with status " + st + " cannot go to payment");
            if (Store.date(J.s(b, "tanggal")).isBefore(Store.today())) throw new ApiError(409, "The check-in date has passed");
            if (!free(db, b)) throw new ApiError(409, "The room is not available on that date");
            b.addProperty("status", "ticked");
            b.addProperty("tanggalPesan", LocalDateTime.now().withNano(0).plusMinutes(TICK_MINUTES).format(Store.DATETIME));
            return tick(b);
        });

        s.get("/Kamars/checkBookRoomAvailable", r -> {
            JsonObject b = booking(db, r.require("id"));
            boolean ok = (J.s(b, "status").equals("ticked") || OPEN.contains(J.s(b, "status"))) && free(db, b)
                    && !Store.date(J.s(b, "tanggal")).isBefore(Store.today());
            return J.o("available", ok, "status", J.s(b, "status"), "id", J.s(b, "id"), "kamarId", J.s(b, "kamarId"));
        });

        s.put("/Bookings/holdRoom", r -> {
            JsonObject b = booking(db, r.require("id"));
            String method = r.require("metodeBayar");
            if (db.where("Pembayaran", p -> J.s(p, "key").equals(method) && J.b(p, "active")).isEmpty())
                throw new ApiError(400, "Unknown payment method " + method);
            if (J.s(b, "status").equals("expired")) throw new ApiError(409, "expired");
            if (!J.s(b, "status").equals("ticked")) throw new ApiError(409, "A booking with status " + J.s(b, "status") + " cannot be held");
            b.addProperty("status", "holded");
            b.addProperty("metodeBayar", method);
            return tick(b);
        });

        // The app takes every status but "error" and "timeout" as paid; "timeout" is its answer for a lapsed hold, "error" for other refusals.
        s.put("/Bookings/confirmPayment", r -> {
            JsonObject b = booking(db, r.require("id"));
            String st = J.s(b, "status");
            if (st.equals("expired")) return J.o("status", "timeout", "message", "expired", "id", J.s(b, "id"));
            if (!st.equals("holded")) return J.o("status", "error", "message", "wrong status " + st, "id", J.s(b, "id"));
            b.addProperty("status", "booked");
            b.addProperty("paid", Store.now());
            if (!J.s(b, "promoCode").isEmpty()) b.addProperty("promoUsed", true);
            return result("booked", b);
        });

        s.put("/Bookings/refundRequestedStatus", r -> {
            JsonObject b = booking(db, r.require("id"));
            if (!J.s(b, "status").equals("booked")) throw new ApiError(409, "A booking with status " + J.s(b, "status") + " cannot be refunded");
            b.addProperty("status", "refundrequested");
            b.addProperty("refundRequested", Store.now());
            return result("refundrequested", b);
        });

        s.put("/Bookings/promo", r -> {
            JsonObject b = booking(db, r.require("book_id"));
            if (!(OPEN.contains(J.s(b, "status")) || J.s(b, "status").equals("ticked")))
                throw new ApiError(409, "A booking with status " + J.s(b, "status") + " cannot take a promo");
            JsonObject data = J.o("for", "booking", "place", J.s(b, "rsId"), "room", J.s(b, "kamarId"), "book_id", J.s(b, "id"), "promo_code", r.require("promo_code"));
            JsonObject check = promoCheck(db, data, Store.date(J.s(b, "tanggal")));
            if (!J.b(J.obj(check, "status"), "valid"))
                throw new ApiError(400, "Promo code not valid: " + J.obj(J.obj(check, "status"), "errors").entrySet().iterator().next().getKey());
            JsonObject promo = J.obj(check, "promo");
            double base = Math.max(0, J.d(b, "harga") - J.d(b, "convinience"));
            double cut = Math.min(promoCut(promo, J.d(b, "harga")), base);
            b.addProperty("promoCode", J.s(promo, "code"));
            b.add("promoCut", J.val(cut));
            b.add("hargaFinal", J.val(base - cut));
            return J.o("status", "success", "promo_code", J.s(promo, "code"), "promoCut", cut, "hargaFinal", base - cut, "id", J.s(b, "id"));
        });

        s.get("/Bookings/getTicket", r -> {
            JsonObject b = booking(db, r.require("id"));
            JsonObject h = db.find("Rumahsakit", J.s(b, "rsId"));
            JsonObject o = view(db, b);
            o.add("rsAlamat", J.copy(J.obj(h, "alamat")));
            JsonArray g = J.arr(h, "gambar");
            o.add("rsGambar", g.size() > 0 ? J.copy(g.get(0)) : J.o("nama", ""));
            o.add("rsPosisi", J.o("latitude", J.d(J.obj(h, "posisi"), "lat"), "longitude", J.d(J.obj(h, "posisi"), "lng")));
            o.addProperty("rsTelepon", J.s(h, "telepon"));
            o.addProperty("ipr", !PatientRoutes.mrAt(db.find("PasienToc", J.s(b, "id_patient")), J.s(h, "id")).isEmpty());
            o.addProperty("bpjs", J.b(h, "bpjs"));
            o.addProperty("ugd", J.b(h, "ugd"));
            return o;
        });

        // ---- promos

        s.get("/Promos/active", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject p : db.all("Promo")) if (running(p)) a.add(promoView(p));
            return a;
        });
        s.get("/Promos/getAll", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject p : db.all("Promo")) a.add(promoView(p));
            return a;
        });
        s.get("/Promos/getPromoDetail/:id", r -> {
            JsonObject p = db.find("Promo", r.str("id"));
            if (p == null) p = promoByCode(db, r.str("id"));
            if (p == null) throw new ApiError(404, "Unknown promo \"" + r.str("id") + "\"");
            return promoView(p);
        });
        s.get("/Promos/check", r -> {
            JsonObject data = r.obj("data");
            LocalDate date = null;
            if (!J.s(data, "book_id").isEmpty()) date = Store.date(J.s(booking(db, J.s(data, "book_id")), "tanggal"));
            if (!J.s(data, "date").isEmpty()) date = Store.date(J.s(data, "date"));
            return promoCheck(db, data, date);
        });
    }

    // ---- bookings

    static JsonObject booking(Store db, String key) {
        JsonObject b = db.find("Booking", key);
        if (b == null) for (JsonObject x : db.all("Booking")) if (J.s(x, "bookId").equals(key)) b = x;
        if (b == null) throw new ApiError(404, "Unknown booking \"" + key + "\"");
        return b;
    }

    /** Bookings holding the room on that date (other than the one excluded). */
    static int occupied(Store db, String kamarId, String tanggal, String exclude) {
        return db.where("Booking", b -> J.s(b, "kamarId").equals(kamarId) && J.s(b, "tanggal").equals(tanggal)
                && OCCUPYING.contains(J.s(b, "status")) && !J.s(b, "id").equals(exclude)).size();
    }
    /** Bookings that are paid or being paid by transfer (booked, filled, holded). */
    static int confirmedCount(Store db, String kamarId, String tanggal) {
        return db.where("Booking", b -> J.s(b, "kamarId").equals(kamarId) && J.s(b, "tanggal").equals(tanggal)
                && Arrays.asList("booked", "filled", "holded").contains(J.s(b, "status"))).size();
    }
    static boolean free(Store db, JsonObject b) {
        JsonObject k = db.find("Kamar", J.s(b, "kamarId"));
        return k != null && occupied(db, J.s(k, "id"), J.s(b, "tanggal"), J.s(b, "id")) < J.i(k, "kuota");
    }

    static JsonObject view(Store db, JsonObject b) {
        JsonObject o = J.copy(b);
        o.add("Pasiens", PatientRoutes.brief(db.find("PasienToc", J.s(b, "id_patient")), J.s(b, "rsId")));
        JsonObject promo = promoByCode(db, J.s(b, "promoCode"));
        if (promo != null) o.add("Promo", promoView(promo));
        String st = J.s(b, "status");
        o.addProperty("isAvailable", (OPEN.contains(st) || st.equals("ticked")) && free(db, b) && !Store.date(J.s(b, "tanggal")).isBefore(Store.today()));
        return o;
    }

    private static JsonObject result(String status, JsonObject b) {
        return J.o("status", status, "id", J.s(b, "id"), "bookId", J.s(b, "bookId"), "convinience", J.d(b, "convinience"),
                "harga", J.d(b, "harga"), "hargaFinal", J.d(b, "hargaFinal"), "tanggal", J.s(b, "tanggal"), "bookingStatus", J.s(b, "status"));
    }

    /** startTick / holdRoom reply: "tanggal" is the end of the payment window, "yyyy-MM-dd HH:mm:ss". */
    private static JsonObject tick(JsonObject b) {
        return J.o("status", J.s(b, "status"), "id", J.s(b, "id"), "bookId", J.s(b, "bookId"), "tanggal", J.s(b, "tanggalPesan"),
                "tanggalPesan", J.s(b, "tanggalPesan"), "checkin", J.s(b, "tanggal"), "hargaFinal", J.d(b, "hargaFinal"), "metodeBayar", J.s(b, "metodeBayar"));
    }

    // ---- promos

    static JsonObject promoByCode(Store db, String code) {
        if (code.isEmpty()) return null;
        for (JsonObject p : db.all("Promo")) if (J.s(p, "code").equalsIgnoreCase(code.trim())) return p;
        return null;
    }
    /** The discount on a price: a percentage (capped at maxPotongan when set) or a fixed amount, never above the price. */
    static double promoCut(JsonObject promo, double harga) {
        double cut = J.s(promo, "tipe").equals("persen") ? harga * J.d(promo, "nilai") / 100 : J.d(promo, "nilai");
        if (J.d(promo, "maxPotongan") > 0) cut = Math.min(cut, J.d(promo, "maxPotongan"));
        return Math.min(cut, harga);
    }
    static boolean running(JsonObject p) {
        LocalDate t = Store.today();
        return J.b(p, "active") && !t.isBefore(Store.date(J.s(p, "start"))) && !t.isAfter(Store.date(J.s(p, "end")));
    }
    static JsonObject promoView(JsonObject p) {
        JsonObject o = J.copy(p);
        o.remove("usedBefore");
        return o;
    }

    /** Times a promo code was used: seed count plus live bookings and appointments carrying it (one booking excluded). */
    static int used(Store db, String code, String excludeBooking) {
        int n = J.i(promoByCode(db, code), "usedBefore");
        for (JsonObject b : db.all("Booking"))
            if (J.s(b, "promoCode").equalsIgnoreCase(code) && !ENDED.contains(J.s(b, "status")) && !J.s(b, "id").equals(excludeBooking)) n++;
        for (JsonObject j : db.all("Janji"))
            if (J.s(j, "promo_code").equalsIgnoreCase(code) && DoctorRoutes.HOLDING.contains(J.s(j, "status"))) n++;
        return n;
    }

    /**
     * Checks data {for, place, room, practice, promo_code, book_id} against the promo's rules: its order type (errors.for), places and
     * rooms (errors.place), practices (errors.practice), period versus today and the order date (errors.date), max use (errors.usage);
     * an unknown, inactive or ended promo gives errors.expired. Reply {status:{valid, errors}, promo}.
     */
    static JsonObject promoCheck(Store db, JsonObject data, LocalDate orderDate) {
        JsonObject errors = new JsonObject();
        JsonObject p = promoByCode(db, J.s(data, "promo_code"));
        LocalDate today = Store.today();
        if (p == null) errors.addProperty("expired", "Unknown promo code");
        else if (!J.b(p, "active") || today.isAfter(Store.date(J.s(p, "end")))) errors.addProperty("expired", "The promo has ended");
        else {
            String forWhat = J.s(p, "for");
            if (!forWhat.equals("all") && !forWhat.equalsIgnoreCase(J.s(data, "for"))) errors.addProperty("for", "Not for " + J.s(data, "for"));
            List<String> places = J.strs(p, "places"), rooms = J.strs(p, "rooms"), practices = J.strs(p, "practices");
            if ((!places.isEmpty() && !places.contains(J.s(data, "place"))) || (!rooms.isEmpty() && !rooms.contains(J.s(data, "room"))))
                errors.addProperty("place", "Not for this place");
            if (!practices.isEmpty() && J.s(data, "for").equals("appointment") && !practices.contains(J.s(data, "practice")))
                errors.addProperty("practice", "Not for this practice");
            LocalDate start = Store.date(J.s(p, "start")), end = Store.date(J.s(p, "end"));
            if (today.isBefore(start) || (orderDate != null && (orderDate.isBefore(start) || orderDate.isAfter(end))))
                errors.addProperty("date", "Valid from " + J.s(p, "start") + " to " + J.s(p, "end"));
            String exclude = J.s(data, "book_id").isEmpty() ? null : J.s(bookingOrNull(db, J.s(data, "book_id")), "id");
            if (used(db, J.s(p, "code"), exclude) >= J.i(p, "maxUse")) errors.addProperty("usage", "The promo has reached its maximum use");
        }
        JsonObject out = J.o("status", J.o("valid", errors.entrySet().isEmpty(), "errors", errors));
        if (p != null) out.add("promo", promoView(p));
        return out;
    }

    private static JsonObject bookingOrNull(Store db, String key) {
        try { return booking(db, key); } catch (ApiError e) { return null; }
    }
}
