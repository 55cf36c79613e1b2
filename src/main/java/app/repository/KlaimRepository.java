/*
 * Submits a claim to the remote "Klaim" model through the "postKlaimDetail" POST remote method.
 * submitClaim copies four fields from the caller's JSONObject into a map, invokes the method and
 * forwards the parsed response or the error to the caller before logging. createContract registers
 * the route for that name.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Clinic;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonCallback;

public class KlaimRepository extends ModelRepository<Clinic> {

    public KlaimRepository(){
        super("Klaim", Clinic.class);
    }

    /**
     * Every field is read with optString, so missing keys are sent as empty strings. A JSON array
     * under "dokterFkIds" such as ["3","4"] is sent as its JSON text, the string "[\"3\",\"4\"]",
     * not as an array.
     */
    public void submitClaim(final JSONObject klaim, final JsonCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("dokterFkIds", klaim.optString("dokterFkIds"));
        payload.put("uid", klaim.optString("uid"));
        payload.put("email", klaim.optString("email"));
        payload.put("hp", klaim.optString("hp"));

        invokeStaticMethod("postKlaimDetail", payload, new JsonCallback() {
            @Override public void onError(Throwable e) {
                // The caller is told first, then the message is logged.
                callback.onError(e);
                Logger.error("postKlaimDetail" + e.getMessage());
            }
            @Override public void onSuccess(Object response) {
                callback.onSuccess(response);
                Logger.info("postKlaimDetail" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The entry name must equal "postKlaimDetail" as passed to invokeStaticMethod.
        contract.addItem(new RestContractItem(urlBase + "/postKlaimDetail", "POST"), getClassName() + ".postKlaimDetail");

        return contract;
    }
}
