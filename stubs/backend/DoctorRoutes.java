// Backend server stand-in: the replaced backend's doctors (Dokter) and practices (Praktek): search, filters, detail, schedules.
package backend;

import backend.BackendServer.J;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DoctorRoutes {
    private DoctorRoutes() { }

    /** Appointment statuses that hold a place in a practice session. */
    static final List<String> HOLDING = Arrays.asList("booked", "notresponded", "waiting", "engaged", "succeed");

    static void register(BackendServer s) {
        Store db = s.store;

        // Practice search: lokasi/tipe (location), spesialis/spesialis_tipe, sort, filters hargamin, hargamax, waktu, gender, hari; page of 10.
        BackendServer.Handler list = r -> {
            String uid = r.str("uid");
            double[] from = Store.latLng(r.str("lokasi"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : matching(db, r)) rows.add(practiceRow(db, p, uid, from));
            HospitalRoutes.sortRows(rows, r.str("sort"), "harga", "rekomendasi");
            if (r.str("pref_one").equalsIgnoreCase("true")) {
                Set<String> seen = new HashSet<>();
                rows.removeIf(o -> !seen.add(J.s(o, "dokterFkIds")));
            }
            return J.list(J.page(rows, r.page(), HospitalRoutes.PAGE));
        };
        s.get("/Prakteks/getPraktekList", list);
        s.get("/Prakteks/getPraktekListWithSort", list);
        s.get("/Prakteks/getPraktekListWithSortAndFilter", list);

        s.get("/Prakteks/getMaxMinPrice", r -> {
            double min = 0, max = 0;
            boolean first = true;
            for (JsonObject p : matching(db, r)) {
                double h = J.d(p, "harga");
                min = first ? h : Math.min(min, h);
                max = first ? h : Math.max(max, h);
                first = false;
            }
            return J.o("min", min, "max", max);
        });

        s.get("/Prakteks/getLokasi", r -> {
            List<JsonObject> hs = new ArrayList<>();
            for (JsonObject p : db.all("Praktek")) hs.add(db.find("Rumahsakit", J.s(p, "rumahSakitId")));
            return HospitalRoutes.suggest(hs, r.str("keyword"));
        });

        s.get("/Prakteks/getSpesialis", r -> {
            String kw = r.str("keyword");
            Map<String, JsonObject> out = new LinkedHashMap<>();
            for (String[] f : new String[][]{{"spesialis", "spesialis_en"}, {"sub_spesialis", "sub_spesialis_en"}, {"nama", "nama"}}) {
                for (JsonObject d : db.all("Dokter")) {
                    String v = J.s(d, f[0]), en = J.s(d, f[1]);
                    if (v.isEmpty() || !(kw.isEmpty() || J.has(v, kw) || J.has(en, kw))) continue;
                    JsonObject e = out.get(f[0] + ":" + v);
                    if (e == null) out.put(f[0] + ":" + v, e = J.o("nama", v, "nama_en", en, "tipe", f[0], "jumlah", 0));
                    int n = f[0].equals("nama") ? practicesOf(db, J.s(d, "id")).size() : 1;
                    e.addProperty("jumlah", J.i(e, "jumlah") + n);
                }
            }
            return J.list(new ArrayList<>(out.values()));
        });

        s.get("/Prakteks/getThisWeekAvailability", r -> {
            JsonObject p = db.need("Praktek", r.require("id"));
            JsonArray week = new JsonArray();
            for (int i = 0; i < 7; i++) {
                LocalDate d = Store.today().plusDays(i);
                JsonArray time = new JsonArray();
                for (JsonObject ses : sessions(p, d)) {
                    int left = blocked(p, d) ? 0 : Math.max(0, J.i(ses, "kuota") - taken(db, J.s(p, "id"), d, J.i(ses, "mulai")));
                    time.add(J.o("mulai", J.i(ses, "mulai"), "selesai", J.i(ses, "selesai"), "kuota", J.i(ses, "kuota"), "menit", J.i(ses, "menit"), "sisa_slot", left));
                }
                week.add(J.o("day", Store.dayName(d), "date", d.format(Store.DATE), "halangan", blocked(p, d), "time", time));
            }
            return week;
        });

        s.get("/Dokters/getDokterDetail", r -> {
            JsonObject d = db.need("Dokter", r.require("id"));
            String uid = r.str("uid");
            JsonObject o = J.copy(d);
            o.remove("rekomendasiBase");
            o.remove("rekomendasiUids");
            o.addProperty("rekomendasi", HospitalRoutes.recCount(d));
            o.addProperty("clickRekomendasi", HospitalRoutes.recBy(d, uid));
            JsonArray ps = new JsonArray();
            for (JsonObject p : practicesOf(db, J.s(d, "id"))) ps.add(practiceRow(db, p, uid, null));
            o.add("Prakteks", ps);
            return o;
        });

        s.put("/Dokters/inputRekomendasi", r -> {
            JsonObject d = db.need("Dokter", r.require("id"));
            db.user(r.str("uid"));
            boolean now = HospitalRoutes.toggle(d, r.str("uid"));
            return J.o("status", "success", "rekomendasi", HospitalRoutes.recCount(d), "clickRekomendasi", now);
        });
    }

    static List<JsonObject> practicesOf(Store db, String doctorId) {
        return db.where("Praktek", p -> J.s(p, "dokterFkIds").equals(doctorId));
    }

    /** Practices matching the request's location, specialty and filters. */
    static List<JsonObject> matching(Store db, BackendServer.Req r) {
        String lokasi = r.str("lokasi"), tipe = r.str("tipe"), sp = r.str("spesialis"), spTipe = r.str("spesialis_tipe");
        String gender = r.str("gender"), hari = r.str("hari").toLowerCase(), waktu = r.str("waktu").toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : db.all("Praktek")) {
            JsonObject d = db.find("Dokter", J.s(p, "dokterFkIds")), h = db.find("Rumahsakit", J.s(p, "rumahSakitId"));
            if (d == null || h == null || !HospitalRoutes.located(h, lokasi, tipe) || !specialty(d, sp, spTipe)) continue;
            if (r.has("hargamin") && J.d(p, "harga") < number(r.str("hargamin"))) continue;
            if (r.has("hargamax") && J.d(p, "harga") > number(r.str("hargamax"))) continue;
            if (!gender.isEmpty() && !gender.equals("0") && !gender.equals(J.s(d, "gender"))) continue;
            if (!hari.isEmpty() && !hasDay(p, hari)) continue;
            if (!waktu.isEmpty() && !hasTime(p, waktu)) continue;
            out.add(p);
        }
        return out;
    }

    private static double number(String s) { try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; } }

    /** spesialis "all" (or tipe "all") matches everyone; tipe "nama" matches the doctor's name; others the specialty names. */
    static boolean specialty(JsonObject d, String sp, String tipe) {
        if (sp.isEmpty() || sp.equalsIgnoreCase("all") || tipe.equalsIgnoreCase("all")) return true;
        if (tipe.equalsIgnoreCase("nama")) return J.has(J.s(d, "nama"), sp);
        String[] fields = tipe.equalsIgnoreCase("sub_spesialis") ? new String[]{"sub_spesialis", "sub_spesialis_en"}
                : new String[]{"spesialis", "spesialis_en", "pekerjaan", "pekerjaan_en"};
        for (String f : fields) if (!J.s(d, f).isEmpty() && (J.s(d, f).equalsIgnoreCase(sp) || J.has(J.s(d, f), sp))) return true;
        return false;
    }

    private static boolean hasDay(JsonObject p, String hari) {
        for (String day : hari.split(",")) if (!day.trim().isEmpty() && J.arr(J.obj(p, "jadwal"), day.trim()).size() > 0) return true;
        return false;
    }

    /** pagi = a session before 12:00, siang = one between 12:00 and 17:00, malam = one after 17:00. */
    private static boolean hasTime(JsonObject p, String waktu) {
        for (Map.Entry<String, JsonElement> day : J.obj(p, "jadwal").entrySet())
            for (JsonElement e : day.getValue().getAsJsonArray()) {
                int from = J.i(e.getAsJsonObject(), "mulai"), to = J.i(e.getAsJsonObject(), "selesai");
                if (waktu.contains("pagi") && from < 1200) return true;
                if (waktu.contains("siang") && from < 1700 && to > 1200) return true;
                if (waktu.contains("malam") && to > 1700) return true;
            }
        return false;
    }

    /** A practice row as the doctor list, detail and hospital screens read it. */
    static JsonObject practiceRow(Store db, JsonObject p, String uid, double[] from) {
        JsonObject d = db.find("Dokter", J.s(p, "dokterFkIds")), h = db.find("Rumahsakit", J.s(p, "rumahSakitId"));
        JsonObject o = J.o("id", J.s(p, "id"), "dokterFkIds", J.s(p, "dokterFkIds"), "rumahSakitId", J.s(p, "rumahSakitId"),
                "nama", J.s(d, "nama"), "gelar", J.s(d, "gelar"), "gender", J.i(d, "gender"), "is_verified", J.b(d, "is_verified"),
                "gambar_profil", J.s(d, "gambar_profil"), "slug", J.s(d, "slug"));
        for (String k : new String[]{"pekerjaan", "pekerjaan_en", "spesialis", "spesialis_en", "sub_spesialis", "sub_spesialis_en"}) o.addProperty(k, J.s(d, k));
        o.addProperty("rs", J.s(h, "nama"));
        o.addProperty("slug_rs", J.s(h, "slug"));
        o.addProperty("telepon", J.s(p, "telepon"));
        o.addProperty("gambar_latar", J.s(p, "gambar_latar"));
        o.add("harga", J.val(J.d(p, "harga")));
        o.addProperty("level_doctor", J.b(p, "level_doctor"));
        o.addProperty("rekomendasi", HospitalRoutes.recCount(d));
        o.addProperty("clickRekomendasi", HospitalRoutes.recBy(d, uid));
        o.add("alamat", J.copy(J.obj(h, "alamat")));
        o.add("posisi", J.copy(J.obj(h, "posisi")));
        addWeek(o, p);
        o.add("Dokters", J.o("id", J.s(d, "id"), "nama", J.s(d, "nama"), "gelar", J.s(d, "gelar"), "gambar_profil", J.s(d, "gambar_profil"),
                "tahun_mulai", J.s(d, "tahun_mulai"), "total_praktek", practicesOf(db, J.s(d, "id")).size(), "slug", J.s(d, "slug")));
        if (from != null) o.add("jarak", J.val(Math.round(HospitalRoutes.distance(h, from) * 10) / 10.0));
        return o;
    }

    /** The weekly schedule as arrays senin..minggu of {mulai, selesai}. */
    static void addWeek(JsonObject o, JsonObject p) {
        for (String day : Store.DAYS) {
            JsonArray a = new JsonArray();
            for (JsonElement e : J.arr(J.obj(p, "jadwal"), day))
                a.add(J.o("mulai", J.i(e.getAsJsonObject(), "mulai"), "selesai", J.i(e.getAsJsonObject(), "selesai")));
            o.add(day, a);
        }
    }

    static List<JsonObject> sessions(JsonObject p, LocalDate d) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : J.arr(J.obj(p, "jadwal"), Store.dayName(d))) out.add(e.getAsJsonObject());
        return out;
    }
    static boolean blocked(JsonObject p, LocalDate d) { return J.strs(p, "halangan").contains(d.format(Store.DATE)); }

    /** Appointments holding a place in the session starting at mulai on that date. */
    static int taken(Store db, String practiceId, LocalDate d, int mulai) {
        String date = d.format(Store.DATE);
        return db.where("Janji", j -> J.s(j, "praktekFkId").equals(practiceId) && J.s(j, "date").startsWith(date)
                && J.i(j, "mulai") == mulai && HOLDING.contains(J.s(j, "status"))).size();
    }
}
