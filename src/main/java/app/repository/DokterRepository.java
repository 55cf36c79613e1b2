/*
 * Fetches one doctor's detail from the remote "Dokter" model with a GET remote method.
 * getDokterDetail sends the doctor id and the user's uid. It forwards the parsed response or the
 * error to the caller before logging. createContract adds the route that the "getDokterDetail"
 * name resolves to.
 */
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
     * JsonCallback hands back the response as Object, so a caller must cast it to the JSON type
     * the server returns.
     */
    public void getDokterDetail(String doctorId, String uid, final JsonCallback callback) {

        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", doctorId);
        payload.put("uid", uid);

        invokeStaticMethod("getDokterDetail", payload, new JsonCallback() {
            // The caller is notified before logging, so an exception thrown by the caller's
            // onError skips the log line.
            @Override public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("getDokterDetail" + e.getMessage());
            }
            @Override public void onSuccess(Object response) {
                callback.onSuccess(response);
                Logger.info("getDokterDetail" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // Must match the name passed to invokeStaticMethod; GET is used because this only reads.
        contract.addItem(new RestContractItem(urlBase + "/getDokterDetail", "GET"), getClassName() + ".getDokterDetail");

        return contract;
    }
}
