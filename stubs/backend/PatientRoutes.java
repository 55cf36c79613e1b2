// Backend server stand-in: the replaced backend's patients (PasienToc), their registered clinics and medical résumés.
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.J;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PatientRoutes {
    private PatientRoutes() { }

    static final List<String> FIELDS = Arrays.asList("nama", "gender", "tanggalLahir", "religion", "birth_place", "address_domicile", "job",
            "ktp_no", "blood_type", "phone", "noMr");

    static void register(BackendServer s) {
        Store db = s.store;

        s.get("/PasienTocs/getPasienByAccount", r -> {
            db.user(r.require("id"));
            List<JsonObject> mine = of(db, r.require("id"));
            return mine.isEmpty() ? new JsonObject() : view(mine.get(0));
        });

        s.get("/PasienTocs/getPasienListByUid", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject p : of(db, r.require("id_users"))) a.add(view(p));
            return a;
        });

        s.post("/PasienTocs/postDetail", r -> {
            db.need("Masyarakat", r.require("accountId"));
            r.require("nama");
            Store.date(r.require("tanggalLahir"));
            JsonObject p = J.o("accountId", r.str("accountId"), "noMr", "", "isVerified", false);
            for (String f : FIELDS) if (r.raw(f) != null && !r.raw(f).isJsonNull()) p.add(f, J.copy(r.raw(f)));
            p.addProperty("gender", J.i(r.body, "gender"));
            p.add("address", address(r.obj("address"), null));
            p.add("ph", J.arr(r.body, "ph"));
            return view(db.insert("PasienToc", p));
        });

        // The app's edit form sends the address parts (a plain "address" text is taken as the street) and the hospital records as "ph".
        s.put("/PasienTocs/:id", r -> {
            JsonObject p = db.need("PasienToc", r.str("id"));
            if (r.has("id_users") && !r.str("id_users").equals(J.s(p, "accountId"))) throw new ApiError(403, "Not a patient of this account");
            for (String f : FIELDS) {
                JsonElement v = r.body.get(f);
                if (v != null && !v.isJsonNull() && !(f.equals("tanggalLahir") && v.getAsString().isEmpty())) p.add(f, J.copy(v));
            }
            if (r.body.has("gender")) p.addProperty("gender", J.i(r.body, "gender"));
            JsonElement addr = r.body.get("address");
            if (addr != null && addr.isJsonObject()) p.add("address", address(addr.getAsJsonObject(), null));
            else if (addr != null && !addr.isJsonNull() && !addr.getAsString().isEmpty()) p.add("address", address(J.o("jalan", addr.getAsString()), J.obj(p, "address")));
            if (r.body.get("ph") != null && r.body.get("ph").isJsonArray()) {
                Map<String, JsonObject> ph = new LinkedHashMap<>();
                for (JsonElement e : J.arr(p, "ph")) ph.put(J.s(e.getAsJsonObject(), "id_rs"), e.getAsJsonObject());
                for (JsonElement e : r.body.getAsJsonArray("ph")) {
                    JsonObject in = e.getAsJsonObject();
                    String rs = J.s(in, "id_rs");
                    if (rs.isEmpty()) continue;
                    JsonObject cur = ph.computeIfAbsent(rs, k -> J.o("id_rs", k, "code", ""));
                    if (!J.s(in, "code").isEmpty()) cur.addProperty("code", J.s(in, "code"));
                }
                p.add("ph", J.list(new ArrayList<>(ph.values())));
            }
            p.addProperty("modified", Store.now());
            return view(p);
        });

        s.get("/PasienTocs/getRegisteredClinic", r -> {
            Map<String, JsonObject> out = new LinkedHashMap<>();
            for (JsonObject p : of(db, r.require("uid")))
                for (JsonElement e : J.arr(p, "ph")) {
                    JsonObject h = db.find("Rumahsakit", J.s(e.getAsJsonObject(), "id_rs"));
                    if (h == null || out.containsKey(J.s(h, "id"))) continue;
                    out.put(J.s(h, "id"), J.o("id", J.s(h, "id"), "nama", J.s(h, "nama"), "slug", J.s(h, "slug"), "logo", J.s(h, "logo"),
                            "alamat", J.copy(J.obj(h, "alamat")), "gambar", J.copy(J.arr(h, "gambar")), "tipe", J.s(h, "tipe"),
                            "noMr", J.s(e.getAsJsonObject(), "code"), "pasienTocId", J.s(p, "id")));
                }
            return J.list(J.page(new ArrayList<>(out.values()), r.page(), 10));
        });

        s.get("/PasienTocs/getResumeMedicList", r -> {
            String pid = r.require("pasienTocId");
            List<JsonObject> list = db.where("ResumeMedic", m -> J.s(m, "pasienTocId").equals(pid));
            list.sort(Comparator.comparingDouble((JsonObject m) -> J.d(m, "milis")).reversed());
            JsonArray a = new JsonArray();
            for (JsonObject m : J.page(list, r.page(), 10)) {
                JsonObject full = resume(db, m);
                a.add(J.o("id", J.s(m, "id"), "milis", J.s(m, "milis"), "isBpjs", J.b(m, "isBpjs"), "Hospitals", full.get("Hospitals"), "Practices", full.get("Practices")));
            }
            return a;
        });

        s.get("/PasienTocs/getResumeMedicDetail", r -> {
            JsonObject m = db.find("ResumeMedic", r.require("id"));
            if (m == null) throw new ApiError(404, "Unknown medical resume \"" + r.str("id") + "\"");
            return resume(db, m);
        });
    }

    static List<JsonObject> of(Store db, String accountId) {
        return db.where("PasienToc", p -> J.s(p, "accountId").equals(accountId));
    }

    /** The patient as the profile, form and booking screens read it. */
    static JsonObject view(JsonObject p) {
        JsonObject o = J.copy(p);
        o.addProperty("uid", J.s(p, "accountId"));
        o.addProperty("genderPasien", J.i(p, "gender"));
        o.addProperty("tanggallahir", J.s(p, "tanggalLahir"));
        return o;
    }

    static JsonObject brief(JsonObject p, String hospitalId) {
        if (p == null) return J.o("nama", "", "tanggalLahir", "0000-00-00", "gender", 0, "noMr", "");
        String mr = mrAt(p, hospitalId);
        return J.o("id", J.s(p, "id"), "nama", J.s(p, "nama"), "tanggalLahir", J.s(p, "tanggalLahir"), "gender", J.i(p, "gender"),
                "noMr", mr.isEmpty() ? J.s(p, "noMr") : mr);
    }

    /** The patient's medical record number at that hospital ("" when not registered there). */
    static String mrAt(JsonObject p, String hospitalId) {
        for (JsonElement e : J.arr(p, "ph"))
            if (J.s(e.getAsJsonObject(), "id_rs").equals(hospitalId)) return J.s(e.getAsJsonObject(), "code").isEmpty() ? "-" : J.s(e.getAsJsonObject(), "code");
        return "";
    }

    private static JsonObject address(JsonObject in, JsonObject old) {
        JsonObject a = old == null ? new JsonObject() : J.copy(old);
        for (String k : new String[]{"jalan", "district", "city", "region", "postcode"}) {
            if (in.has(k) && !in.get(k).isJsonNull()) a.addProperty(k, J.s(in, k));
            else if (!a.has(k)) a.addProperty(k, "");
        }
        return a;
    }

    private static JsonObject resume(Store db, JsonObject m) {
        JsonObject o = J.copy(m);
        JsonObject h = db.find("Rumahsakit", J.s(m, "rumahSakitId"));
        JsonObject p = db.find("Praktek", J.s(m, "praktekId"));
        JsonObject d = p == null ? null : db.find("Dokter", J.s(p, "dokterFkIds"));
        o.add("Hospitals", J.o("id", J.s(h, "id"), "nama", J.s(h, "nama")));
        if (d != null) o.add("Practices", J.o("id", J.s(p, "id"), "nama", J.s(d, "nama"), "gelar", J.s(d, "gelar")));
        for (String k : new String[]{"DoctorNotes", "VitalSigns", "KMCUPlans", "KOrganAssesments", "Kesimpulans"}) if (!o.has(k)) o.add(k, new JsonArray());
        return o;
    }
}
