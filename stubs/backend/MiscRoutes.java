// Backend server stand-in: the replaced backend's FAQs, app versions, payment methods (Pembayaran), reports (Lapor) and claims (Klaim).
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.J;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class MiscRoutes {
    private MiscRoutes() { }

    static void register(BackendServer s) {
        Store db = s.store;

        BackendServer.Handler faqs = r -> {
            String kw = r.str("keyword").trim();
            JsonArray a = new JsonArray();
            for (JsonObject f : db.all("Faqs"))
                if (kw.isEmpty() || J.has(J.s(f, "askid") + " " + J.s(f, "answerid") + " " + J.s(f, "asken") + " " + J.s(f, "answeren"), kw)) a.add(J.copy(f));
            return a;
        };
        s.get("/Faqss/getFAQs", faqs);
        s.get("/Faqss/searchFAQs", faqs);

        s.get("/AppVersions/getLatestVersion", r -> {
            JsonObject v = J.copy(version(db, r.require("platform")));
            v.remove("s3_id");
            v.remove("s3_key");
            return v;
        });
        s.get("/AppVersions/getConfidential", r -> {
            JsonObject v = version(db, r.require("platform"));
            return J.o("s3_id", J.s(v, "s3_id"), "s3_key", J.s(v, "s3_key"), "bucket", "bpjs.health-app.example", "region", "ap-southeast-1");
        });

        // Active payment methods grouped by type: [{type, type_en, type_id, info:[{key, bank_name, icon, ..}]}].
        s.get("/Pembayarans/active", r -> {
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonObject p : db.all("Pembayaran")) {
                if (!J.b(p, "active")) continue;
                JsonObject g = groups.get(J.s(p, "type"));
                if (g == null) groups.put(J.s(p, "type"), g = J.o("type", J.s(p, "type"), "type_en", J.s(p, "type_en"), "type_id", J.s(p, "type_id"), "info", new JsonArray()));
                g.getAsJsonArray("info").add(J.o("key", J.s(p, "key"), "bank_name", J.s(p, "bank_name"), "icon", J.s(p, "icon"),
                        "account_name", J.s(p, "account_name"), "account_no", J.s(p, "account_no"), "branch", J.s(p, "branch")));
            }
            JsonArray a = new JsonArray();
            for (JsonObject g : groups.values()) a.add(g);
            return a;
        });
        s.get("/Pembayarans/getDetail", r -> {
            String key = r.require("key");
            for (JsonObject p : db.all("Pembayaran")) if (J.s(p, "key").equals(key) && J.b(p, "active")) return J.copy(p);
            throw new ApiError(404, "Unknown payment method \"" + key + "\"");
        });

        s.post("/Lapors/postLaporDetail", r -> {
            db.user(r.str("uid"));
            boolean doctor = r.str("is_doctor").equalsIgnoreCase("true");
            JsonObject target = db.need(doctor ? "Dokter" : "Rumahsakit", r.require("id_purpose"));
            JsonObject l = J.o("id_purpose", J.s(target, "id"), "nama_purpose", J.s(target, "nama"), "is_doctor", doctor,
                    "is_problem_data", r.str("is_problem_data").equalsIgnoreCase("true"), "is_problem_experience", r.str("is_problem_experience").equalsIgnoreCase("true"),
                    "uid", r.str("uid"), "detail", r.str("detail"), "rate", r.str("rate"), "status", "received");
            return J.copy(db.insert("Lapor", l));
        });

        s.post("/Klaims/postKlaimDetail", r -> {
            JsonObject d = db.need("Dokter", r.require("dokterFkIds"));
            db.user(r.str("uid"));
            for (JsonObject k : db.all("Klaim"))
                if (J.s(k, "dokterFkIds").equals(J.s(d, "id")) && J.s(k, "uid").equals(r.str("uid")))
                    throw new ApiError(409, "This profile was already claimed by you");
            JsonObject k = J.o("dokterFkIds", J.s(d, "id"), "nama", J.s(d, "nama"), "uid", r.str("uid"), "email", r.str("email"), "hp", r.str("hp"), "status", "pending");
            return J.copy(db.insert("Klaim", k));
        });
    }

    static JsonObject version(Store db, String platform) {
        for (JsonObject v : db.all("AppVersion"))
            if (J.s(v, "platform").equalsIgnoreCase(platform) || J.s(v, "code").equalsIgnoreCase(platform)) return v;
        throw new ApiError(404, "Unknown platform \"" + platform + "\"");
    }
}
