// Backend server stand-in: the replaced backend's hospitals (Rumahsakit) and rooms (Kamar): search, detail, rooms, locations.
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.J;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HospitalRoutes {
    private HospitalRoutes() { }

    static final int PAGE = 10;
    static final double NEAR_KM = 25;

    static void register(BackendServer s) {
        Store db = s.store;

        // Hospital search (inpatient): nama = location text ("lat,lng" when tipe is "near"), tipe = location type.
        BackendServer.Handler list = r -> {
            String uid = r.str("uid"), nama = r.str("nama"), tipe = r.str("tipe"), sort = r.str("sort");
            List<String> kinds = new ArrayList<>();
            for (String k : r.str("tipe_instansi").split(",")) if (!k.trim().isEmpty()) kinds.add(k.trim().toLowerCase());
            double[] from = Store.latLng(nama);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject h : db.all("Rumahsakit")) {
                if (rooms(db, J.s(h, "id")).isEmpty() || !located(h, nama, tipe)) continue;
                if (!kinds.isEmpty() && !kinds.contains(J.s(h, "kelas_instansi").toLowerCase())) continue;
                rows.add(hospitalRow(db, h, uid, from));
            }
            sortRows(rows, sort, "harga", "rekomendasi");
            List<JsonObject> page = J.page(rows, r.page(), PAGE);
            return J.o("items", J.list(page), "count", rows.size(), "page", r.page(), "limit", PAGE);
        };
        s.get("/Kamars/getHospitalList", list);
        s.get("/Kamars/getHospitalListWithSort", list);
        s.get("/Kamars/getHospitalListWithSortAndFilter", list);

        s.get("/Rumahsakits/getHospitalDetail", r -> {
            JsonObject h = db.need("Rumahsakit", r.require("id"));
            JsonObject o = hospitalRow(db, h, r.str("uid"), null);
            o.addProperty("isVerified", J.b(h, "is_verified"));
            o.add("FasilitasRss", facilities(db, h));
            o.add("MetodePembayarans", payments(db, h));
            o.add("Kamars", roomList(db, J.s(h, "id"), "Default"));
            return o;
        });

        s.get("/Rumahsakits/getBpjsStatus", r -> {
            String key = r.has("slug") ? r.str("slug") : r.require("id");
            for (JsonObject h : db.all("Rumahsakit"))
                if (J.s(h, "slug").equalsIgnoreCase(key) || J.s(h, "id").equals(key))
                    return J.o("status", J.b(h, "bpjs"), "slug", J.s(h, "slug"), "id", J.s(h, "id"));
            throw new ApiError(404, "Unknown hospital \"" + key + "\"");
        });

        s.get("/Rumahsakits/getDokterRs", r -> {
            JsonObject h = db.need("Rumahsakit", r.require("id"));
            JsonArray a = new JsonArray();
            for (JsonObject p : db.where("Praktek", p -> J.s(p, "rumahSakitId").equals(J.s(h, "id"))))
                a.add(DoctorRoutes.practiceRow(db, p, r.str("uid"), null));
            return a;
        });
        s.get("/Rumahsakits/getFasilitasRs", r -> facilities(db, db.need("Rumahsakit", r.require("id"))));
        s.get("/Rumahsakits/getPaymentRs", r -> payments(db, db.need("Rumahsakit", r.require("id"))));
        s.get("/Rumahsakits/getKamarList", r -> roomList(db, db.need("Rumahsakit", r.require("id")).get("id").getAsString(), "Default"));
        s.get("/Rumahsakits/getKamarListWithSort", r -> roomList(db, db.need("Rumahsakit", r.require("id")).get("id").getAsString(), r.str("sort")));

        s.get("/Rumahsakits/getLokasi", r -> {
            List<JsonObject> hs = new ArrayList<>();
            for (JsonObject h : db.all("Rumahsakit")) if (!rooms(db, J.s(h, "id")).isEmpty()) hs.add(h);
            return suggest(hs, r.str("keyword"));
        });

        s.put("/Rumahsakits/inputRekomendasi", r -> {
            JsonObject h = db.need("Rumahsakit", r.require("id"));
            db.user(r.str("uid"));
            boolean now = toggle(h, r.str("uid"));
            return J.o("status", "success", "rekomendasi", recCount(h), "clickRekomendasi", now);
        });

        s.get("/Kamars/getKamarDetail", r -> roomRow(db, db.need("Kamar", r.require("id"))));
        s.get("/Kamars/getFasilitasKamar", r -> codes(db.facilities, db.need("Kamar", r.require("id")), "fasilitas"));
        s.get("/Kamars/checkRoomAvailable", r -> {
            JsonObject k = db.need("Kamar", r.require("id"));
            String tanggal = r.has("tanggal") ? r.str("tanggal") : Store.today().format(Store.DATE);
            int free = J.i(k, "kuota") - BookingRoutes.occupied(db, J.s(k, "id"), Store.date(tanggal).format(Store.DATE), null);
            boolean ok = free > 0 && !Store.date(tanggal).isBefore(Store.today());
            return J.o("available", ok, "sisa", Math.max(0, free), "tanggal", Store.date(tanggal).format(Store.DATE), "id", J.s(k, "id"));
        });
    }

    // ---- views

    static List<JsonObject> rooms(Store db, String hospitalId) {
        return db.where("Kamar", k -> J.s(k, "rumahSakitFkIds").equals(hospitalId));
    }

    static JsonObject hospitalRow(Store db, JsonObject h, String uid, double[] from) {
        JsonObject o = J.copy(h);
        for (String k : new String[]{"rekomendasiBase", "rekomendasiUids", "fasilitas", "pembayaran"}) o.remove(k);
        o.addProperty("rumahSakitFkIds", J.s(h, "id"));
        o.addProperty("isVerified", J.b(h, "is_verified"));
        double min = 0;
        for (JsonObject k : rooms(db, J.s(h, "id"))) min = min == 0 ? J.d(k, "harga") : Math.min(min, J.d(k, "harga"));
        o.add("harga", J.val(min));
        o.addProperty("rekomendasi", recCount(h));
        o.addProperty("clickRekomendasi", recBy(h, uid));
        if (from != null) o.add("jarak", J.val(Math.round(distance(h, from) * 10) / 10.0));
        return o;
    }

    static JsonObject roomRow(Store db, JsonObject k) {
        JsonObject h = db.find("Rumahsakit", J.s(k, "rumahSakitFkIds"));
        JsonObject o = J.copy(k);
        o.remove("fasilitas");
        o.add("fasilitaskamar", codes(db.facilities, k, "fasilitas"));
        o.addProperty("nama_instansi", J.s(h, "nama"));
        o.addProperty("level_inpatient", J.b(h, "level_inpatient"));
        o.addProperty("available", J.i(k, "kuota") - BookingRoutes.occupied(db, J.s(k, "id"), Store.today().format(Store.DATE), null) > 0);
        return o;
    }

    static JsonArray roomList(Store db, String hospitalId, String sort) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject k : rooms(db, hospitalId)) rows.add(roomRow(db, k));
        sortRows(rows, sort, "harga", null);
        return J.list(rows);
    }

    static JsonArray facilities(Store db, JsonObject h) { return codes(db.facilities, h, "fasilitas"); }
    static JsonArray payments(Store db, JsonObject h) { return codes(db.payments, h, "pembayaran"); }
    static JsonArray codes(Map<String, JsonObject> catalog, JsonObject o, String field) {
        JsonArray a = new JsonArray();
        for (String c : J.strs(o, field)) if (catalog.containsKey(c)) a.add(J.copy(catalog.get(c)));
        return a;
    }

    // ---- recommendations (a base count from the seed plus the users who recommended)

    static int recCount(JsonObject o) { return J.i(o, "rekomendasiBase") + J.arr(o, "rekomendasiUids").size(); }
    static boolean recBy(JsonObject o, String uid) { return !uid.isEmpty() && J.strs(o, "rekomendasiUids").contains(uid); }
    /** Adds or removes the user's recommendation; returns whether it is now set. */
    static boolean toggle(JsonObject o, String uid) {
        List<String> uids = J.strs(o, "rekomendasiUids");
        boolean now = !uids.remove(uid);
        if (now) uids.add(uid);
        o.add("rekomendasiUids", J.strings(uids));
        return now;
    }

    // ---- locations

    static double distance(JsonObject h, double[] from) {
        JsonObject p = J.obj(h, "posisi");
        return Store.km(from[0], from[1], J.d(p, "lat"), J.d(p, "lng"));
    }

    /** Whether a hospital lies in the searched location: near (lat,lng within 25 km), city, region, district, nama, or any. */
    static boolean located(JsonObject h, String nama, String tipe) {
        JsonObject al = J.obj(h, "alamat");
        String t = tipe.toLowerCase();
        if (nama.isEmpty() || t.equals("all")) return true;
        double[] from = Store.latLng(nama);
        if (from != null) return distance(h, from) <= NEAR_KM;
        if (t.equals("near")) return true; // no position known: every place
        switch (t) {
            case "city": case "region": case "district": return J.s(al, t).equalsIgnoreCase(nama);
            case "nama": case "rs": case "hospital": return J.has(J.s(h, "nama"), nama);
            default: return J.has(J.s(al, "city") + "|" + J.s(al, "region") + "|" + J.s(al, "district") + "|" + J.s(h, "nama"), nama);
        }
    }

    /** Location suggestions {nama, nama_en, tipe, jumlah} from the places of the given hospitals (one entry per counted item). */
    static JsonArray suggest(List<JsonObject> hospitals, String keyword) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (String field : Arrays.asList("city", "region", "district", "nama")) {
            for (JsonObject h : hospitals) {
                String v = field.equals("nama") ? J.s(h, "nama") : J.s(J.obj(h, "alamat"), field);
                if (v.isEmpty() || !(keyword.isEmpty() || J.has(v, keyword))) continue;
                JsonObject e = out.get(field + ":" + v);
                if (e == null) out.put(field + ":" + v, e = J.o("nama", v, "nama_en", v, "tipe", field, "jumlah", 0));
                e.addProperty("jumlah", J.i(e, "jumlah") + 1);
            }
        }
        return J.list(new ArrayList<>(out.values()));
    }

    /** Sorts rows: ASC/DESC by price, RED by recommendations, NAA by distance (jarak), Default keeps the data order. */
    static void sortRows(List<JsonObject> rows, String sort, String priceKey, String recKey) {
        Comparator<JsonObject> c = null;
        switch (sort.toUpperCase()) {
            case "ASC": c = Comparator.comparingDouble(o -> J.d(o, priceKey)); break;
            case "DESC": c = Comparator.comparingDouble((JsonObject o) -> J.d(o, priceKey)).reversed(); break;
            case "RED": if (recKey != null) c = Comparator.comparingDouble((JsonObject o) -> J.d(o, recKey)).reversed(); break;
            case "NAA": c = Comparator.comparingDouble(o -> o.has("jarak") ? J.d(o, "jarak") : Double.MAX_VALUE); break;
            default: break;
        }
        if (c != null) rows.sort(c);
    }
}
