package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import app.model.Clinic;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonCallback;

public class DokterRepository extends ModelRepository<Clinic> {

    public DokterRepository(){
        super("Dokter", Clinic.class);
    }

    /**
     * Fetches one doctor's detail and passes the response on untyped, as received.
     */
    public void getDokterDetail(String uid, String email, final JsonCallback success) {

        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        // Keys and arguments are crossed: uid is sent as "id" and the email argument as "uid".
        payload.put("id", uid);
        payload.put("uid", email);

        invokeStaticMethod("getDokterDetail", payload, new JsonCallback() {
            @Override public void onError(Throwable e) {
                // The caller is notified before logging, so a throwing handler skips the log line.
                success.onError(e);
                Logger.error("getDokterDetail" + e.getMessage());
            }
            @Override public void onSuccess(Object response) {
                success.onSuccess(response);
                Logger.info("getDokterDetail" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The route name must match "getDokterDetail" as passed to invokeStaticMethod.
        contract.addItem(new RestContractItem(urlBase + "/getDokterDetail", "GET"), getClassName() + ".getDokterDetail");

        return contract;
    }
}
