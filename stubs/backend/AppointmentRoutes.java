// Backend server stand-in: the replaced backend's doctor appointments (Janji): week availability, booking, tickets, status changes.
package backend;

import backend.BackendServer.ApiError;
import backend.BackendServer.J;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * id_ext codes read "DLV<yyyyMMdd>-<n>" (18 characters: the ticket screen strikes through the last 18 of label + code).
 * Appointment statuses: booked (confirmed true/false) -> waiting (checked in) -> engaged -> succeed; notresponded (the hospital asks
 * the patient to confirm); canceled, failed (hospital side, with failed_message). Each practice session has a "kuota" of places.
 */
final class AppointmentRoutes {
    private AppointmentRoutes() { }

    static void register(BackendServer s) {
        Store db = s.store;

        // filter={"practiceId":..}: the next 7 days with the sessions as slots {start, end, menit} (HHMM integers).
        s.get("/Janjis/getPracticeWeekAvailable", r -> {
            String pid = J.s(r.obj("filter"), "practiceId");
            if (pid.isEmpty()) pid = r.require("practiceId");
            JsonObject p = db.need("Praktek", pid);
            JsonArray week = new JsonArray();
            for (int i = 0; i < 7; i++) {
                LocalDate d = Store.today().plusDays(i);
                JsonArray time = new JsonArray();
                for (JsonObject ses : DoctorRoutes.sessions(p, d)) {
                    int left = Math.max(0, J.i(ses, "kuota") - DoctorRoutes.taken(db, pid, d, J.i(ses, "mulai")));
                    time.add(J.o("start", J.i(ses, "mulai"), "end", J.i(ses, "selesai"), "menit", J.i(ses, "menit"), "kuota", J.i(ses, "kuota"), "sisa_slot", left));
                }
                week.add(J.o("day", Store.dayName(d), "date", d.format(Store.DATE), "halangan", DoctorRoutes.blocked(p, d), "time", time));
            }
            return week;
        });

        // Reply: {status:"Success", id, id_ext, isAvailable} | {time:"exist"|"halangan"|"full slot"|"schedule past"} | {status:{valid:false, errors}}.
        s.post("/Janjis/postMdcbAppointment", r -> {
            JsonObject user = db.user(r.str("uid"));
            JsonObject patient = db.need("PasienToc", r.require("pasienTocId"));
            if (!J.s(patient, "accountId").equals(J.s(user, "id"))) throw new ApiError(403, "Not a patient of this account");
            JsonObject p = db.need("Praktek", r.require("praktekFkId"));
            LocalDate d = Store.date(r.require("date"));
            int est = number(r.str("estimateTime"));
            JsonObject ses = null;
            for (JsonObject x : DoctorRoutes.sessions(p, d))
                if (ses == null && est >= J.i(x, "mulai") && est < J.i(x, "selesai")) ses = x;
            if (ses == null && !DoctorRoutes.sessions(p, d).isEmpty() && est <= 0) ses = DoctorRoutes.sessions(p, d).get(0);
            if (DoctorRoutes.blocked(p, d) || ses == null) return J.o("time", "halangan", "status", "failed");
            int nowHm = LocalTime.now().getHour() * 100 + LocalTime.now().getMinute();
            if (d.isBefore(Store.today()) || (d.equals(Store.today()) && nowHm >= J.i(ses, "selesai"))) return J.o("time", "schedule past", "status", "failed");
            String date = d.format(Store.DATE);
            for (JsonObject j : db.all("Janji"))
                if (J.s(j, "pasienTocId").equals(J.s(patient, "id")) && J.s(j, "praktekFkId").equals(J.s(p, "id")) && J.s(j, "date").startsWith(date)
                        && Arrays.asList("booked", "notresponded", "waiting", "engaged").contains(J.s(j, "status")))
                    return J.o("time", "exist", "status", "failed", "id", J.s(j, "id"));
            int taken = DoctorRoutes.taken(db, J.s(p, "id"), d, J.i(ses, "mulai"));
            if (taken >= J.i(ses, "kuota")) return J.o("time", "full slot", "status", "failed");
            String code = r.str("promo_code").trim();
            double harga = J.d(p, "harga"), cut = 0;
            if (!code.isEmpty()) {
                JsonObject check = BookingRoutes.promoCheck(db, J.o("for", "appointment", "place", J.s(p, "rumahSakitId"), "practice", J.s(p, "id"),
                        "doctor", J.s(p, "dokterFkIds"), "promo_code", code), d);
                if (!J.b(J.obj(check, "status"), "valid")) return check;
                cut = BookingRoutes.promoCut(J.obj(check, "promo"), harga);
            }
            int startMin = J.i(ses, "mulai") / 100 * 60 + J.i(ses, "mulai") % 100 + taken * Math.max(1, J.i(ses, "menit"));
            boolean confirmed = J.b(p, "autoConfirm");
            JsonObject j = J.copy(r.body);
            j.remove("id");
            j.addProperty("pasienTocId", J.s(patient, "id"));
            j.addProperty("rumahSakitId", J.s(p, "rumahSakitId"));
            j.addProperty("id_ext", db.newCode("Janji", "id_ext", "DLV" + Store.today().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + "-"));
            j.addProperty("date", date);
            j.addProperty("day", Store.dayName(d));
            j.addProperty("mulai", String.valueOf(J.i(ses, "mulai")));
            j.addProperty("selesai", String.valueOf(J.i(ses, "selesai")));
            j.addProperty("estimateTime", String.valueOf(startMin / 60 * 100 + startMin % 60));
            j.addProperty("consultPlanDuration", String.valueOf(J.i(ses, "menit")));
            j.addProperty("queue_number", taken + 1);
            j.addProperty("status", "booked");
            j.addProperty("confirmed", confirmed);
            j.addProperty("isRead", true);
            j.addProperty("promo_code", code);
            j.add("harga", J.val(harga));
            j.add("promoCut", J.val(cut));
            j.add("hargaFinal", J.val(harga - cut));
            j = db.insert("Janji", j);
            JsonObject old = db.find("Janji", r.str("last_id")); // a reschedule names the appointment it replaces
            if (old != null) old.addProperty("rescheduledTo", J.s(j, "id"));
            return J.o("status", "Success", "id", J.s(j, "id"), "id_ext", J.s(j, "id_ext"), "isAvailable", confirmed,
                    "queue_number", taken + 1, "estimateTime", J.s(j, "estimateTime"), "date", date);
        });

        // uid, page (10 a page, newest first); milis (a time in ms) lists only the ongoing ones from that day on, for check-in.
        s.get("/Janjis/getJanjiListByUid", r -> {
            String uid = r.require("uid");
            String from = null;
            if (r.has("milis")) {
                long ms = (long) number(r.str("milis"));
                from = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneId.systemDefault()).toLocalDate().format(Store.DATE);
            }
            final String since = from;
            List<JsonObject> mine = db.where("Janji", j -> J.s(j, "uid").equals(uid) && (since == null
                    || (J.s(j, "date").compareTo(since) >= 0 && Arrays.asList("booked", "waiting", "engaged").contains(J.s(j, "status")))));
            Collections.reverse(mine);
            if (since == null) mine.sort(Comparator.comparing((JsonObject j) -> J.s(j, "created")).reversed());
            else mine.sort(Comparator.comparing((JsonObject j) -> J.s(j, "date")));
            JsonArray a = new JsonArray();
            for (JsonObject j : J.page(mine, r.page(), HospitalRoutes.PAGE)) a.add(row(db, j));
            return a;
        });

        // A raw number: appointments with news the user has not opened yet.
        s.get("/Janjis/getUnreadCounter", r -> {
            String uid = r.require("id_user");
            return new JsonPrimitive(db.where("Janji", j -> J.s(j, "uid").equals(uid) && !J.b(j, "isRead")).size());
        });

        s.get("/Janjis/getTicket", r -> {
            JsonObject j = db.need("Janji", r.require("id"));
            j.addProperty("isRead", true);
            JsonObject p = db.find("Praktek", J.s(j, "praktekFkId"));
            JsonObject d = db.find("Dokter", J.s(p, "dokterFkIds")), h = db.find("Rumahsakit", J.s(p, "rumahSakitId"));
            JsonObject pt = PatientRoutes.brief(db.find("PasienToc", J.s(j, "pasienTocId")), J.s(h, "id"));
            JsonObject o = J.o("id", J.s(j, "id"), "idExt", J.s(j, "id_ext"), "id_ext", J.s(j, "id_ext"), "status", J.s(j, "status"),
                    "confirmed", J.b(j, "confirmed"), "isAvailable", J.b(j, "confirmed"), "queue_number", J.i(j, "queue_number"),
                    "date", J.s(j, "date"), "day", Store.dayName(Store.date(J.s(j, "date"))), "estimate", J.s(j, "estimateTime"),
                    "estimateTime", J.s(j, "estimateTime"), "mulai", J.s(j, "mulai"), "selesai", J.s(j, "selesai"),
                    "hospital", J.s(h, "nama"), "city", J.s(J.obj(h, "alamat"), "city"), "telepon", J.s(p, "telepon"), "slug_rs", J.s(h, "slug"),
                    "posisi", J.copy(J.obj(h, "posisi")), "doctor", J.s(d, "nama"), "gelar", J.s(d, "gelar"), "gambar_profil", J.s(d, "gambar_profil"),
                    "pid", J.s(p, "id"), "hid", J.s(h, "id"), "dId", J.s(d, "id"), "failed_message", J.s(j, "failed_message"),
                    "patientName", J.s(pt, "nama"), "patientMr", J.s(pt, "noMr"), "patientGender", J.s(pt, "gender"),
                    "patientBirth", J.s(pt, "tanggalLahir"), "complaint", J.s(j, "complaint"));
            DoctorRoutes.addWeek(o, p);
            return o;
        });

        s.put("/Janjis/confirmedStatus", r -> {
            JsonObject j = db.need("Janji", r.require("id"));
            if (!Arrays.asList("booked", "notresponded").contains(J.s(j, "status")))
                throw new ApiError(409, "An appointment with status " + J.s(j, "status") + " cannot be confirmed");
            j.addProperty("status", "booked");
            j.addProperty("confirmed", true);
            j.addProperty("confirmedBy", J.b(r.body, "is_user") || r.str("is_user").equals("true") ? "user" : "hospital");
            return J.o("status", "success", "id", J.s(j, "id"), "janjiStatus", "booked", "confirmed", true);
        });

        s.put("/Janjis/cancelledStatus", r -> {
            JsonObject j = db.need("Janji", r.require("id"));
            if (!Arrays.asList("booked", "notresponded").contains(J.s(j, "status")))
                throw new ApiError(409, "An appointment with status " + J.s(j, "status") + " cannot be canceled");
            j.addProperty("status", "canceled");
            return J.o("status", "success", "id", J.s(j, "id"), "janjiStatus", "canceled");
        });

        // By id, or as the QR scanner sends it: uid and the scanned hospital code (receiverId: the hospital's id or slug), which checks in
        // the user's booked appointment of today at that hospital. Reply {status:"ok", rs, doctor} or {status:"failed", message}.
        s.put("/Janjis/checkin", r -> {
            if (!r.has("id")) {
                String uid = r.require("uid"), code = r.require("receiverId"), today = Store.today().format(Store.DATE);
                JsonObject h = db.find("Rumahsakit", code);
                if (h == null) for (JsonObject x : db.all("Rumahsakit")) if (J.s(x, "slug").equals(code)) h = x;
                if (h == null) return J.o("status", "failed", "message", "Unknown hospital code");
                final String hid = J.s(h, "id");
                List<JsonObject> due = db.where("Janji", x -> J.s(x, "uid").equals(uid) && J.s(x, "rumahSakitId").equals(hid)
                        && J.s(x, "date").startsWith(today) && J.s(x, "status").equals("booked"));
                if (due.isEmpty()) return J.o("status", "failed", "message", "No booked appointment today at " + J.s(h, "nama"));
                JsonObject j = due.get(0);
                JsonObject d = db.find("Dokter", J.s(db.find("Praktek", J.s(j, "praktekFkId")), "dokterFkIds"));
                j.addProperty("status", "waiting");
                j.addProperty("checkin", Store.now());
                return J.o("status", "ok", "id", J.s(j, "id"), "janjiStatus", "waiting", "rs", J.s(h, "nama"),
                        "doctor", J.s(d, "gelar").replace("*", " " + J.s(d, "nama") + " ").trim());
            }
            JsonObject j = db.need("Janji", r.require("id"));
            if (!J.s(j, "status").equals("booked")) throw new ApiError(409, "An appointment with status " + J.s(j, "status") + " cannot check in");
            if (!J.s(j, "date").startsWith(Store.today().format(Store.DATE))) throw new ApiError(409, "Check-in is only possible on the appointment day");
            j.addProperty("status", "waiting");
            j.addProperty("checkin", Store.now());
            return J.o("status", "success", "id", J.s(j, "id"), "janjiStatus", "waiting");
        });
    }

    private static int number(String s) {
        try { return (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** A history row: the appointment with Prakteks{.., Dokters} and Pasiens nested. */
    static JsonObject row(Store db, JsonObject j) {
        JsonObject p = db.find("Praktek", J.s(j, "praktekFkId"));
        JsonObject d = db.find("Dokter", J.s(p, "dokterFkIds")), h = db.find("Rumahsakit", J.s(p, "rumahSakitId"));
        JsonObject o = J.copy(j);
        o.addProperty("day", Store.dayName(Store.date(J.s(j, "date"))));
        o.addProperty("estimate", J.s(j, "estimateTime"));
        o.addProperty("doctorName", J.s(d, "nama"));
        JsonObject pr = J.o("id", J.s(p, "id"), "rs", J.s(h, "nama"), "telepon", J.s(p, "telepon"), "slug_rs", J.s(h, "slug"),
                "rumahSakitId", J.s(h, "id"), "alamat", J.copy(J.obj(h, "alamat")), "posisi", J.copy(J.obj(h, "posisi")),
                "Dokters", J.o("id", J.s(d, "id"), "nama", J.s(d, "nama"), "gelar", J.s(d, "gelar"), "gambar_profil", J.s(d, "gambar_profil")));
        o.add("Prakteks", pr);
        o.add("Pasiens", PatientRoutes.brief(db.find("PasienToc", J.s(j, "pasienTocId")), J.s(h, "id")));
        return o;
    }
}
