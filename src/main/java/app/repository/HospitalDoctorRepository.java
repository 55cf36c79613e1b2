package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Clinic;
import app.util.Logger;
import f.k.a.a.f.RestContract;
import f.k.a.a.f.RestRoute;
import f.k.a.a.f.a.c;

/**
 * Bound to the Rumahsakit model. Only the doctor list for one hospital is added here.
 */
public class HospitalDoctorRepository extends ModelRepository<Clinic> {

    public HospitalDoctorRepository(){
        super("Rumahsakit", Clinic.class);
    }

    public void getHospitalDoctors(String uid, final c success) {

        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
            // The uid argument is sent under the key "id".
            payload.put("id", uid);
        Logger.info(payload.toString());

        invokeStaticMethod("getDokterRs", payload, new c() {
            @Override public void onError(Throwable e) {
                // The caller is notified before logging, so a throwing handler skips the log line.
                success.onError(e);
                Logger.error("getDokterRs" + e.getMessage());
            }
            @Override public void onSuccess(JSONArray response) {
                success.onSuccess(response);
                Logger.info("getDokterRs" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The route name must match "getDokterRs" as passed to invokeStaticMethod.
        contract.addRoute(new RestRoute(urlBase + "/getDokterRs", "GET"), getClassName() + ".getDokterRs");

        return contract;
    }
}
