/*
 * Submits a report with a rating to the remote "Lapor" model through the "postLaporDetail" POST
 * remote method. submitReport copies seven fields from the caller's JSONObject into a map, invokes
 * the method and forwards the parsed response or the error to the caller before logging.
 * createContract registers the route for that name.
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

public class LaporRepository extends ModelRepository<Clinic> {

    public LaporRepository(){
        super("Lapor", Clinic.class);
    }

    /**
     * Every field, flags and rating included, is read with optString, so values are sent as text.
     * A boolean true under "is_doctor" goes out as "true", a number 4 under "rate" as "4", and a
     * missing key as an empty string.
     */
    public void submitReport(final JSONObject lapor, final JsonCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("id_purpose", lapor.optString("id_purpose"));
        payload.put("is_doctor", lapor.optString("is_doctor"));
        payload.put("is_problem_data", lapor.optString("is_problem_data"));
        payload.put("is_problem_experience", lapor.optString("is_problem_experience"));
        payload.put("uid", lapor.optString("uid"));
        payload.put("detail", lapor.optString("detail"));
        payload.put("rate", lapor.optString("rate"));

        invokeStaticMethod("postLaporDetail", payload, new JsonCallback() {
            @Override public void onError(Throwable e) {
                // Forwards the error before logging, so an exception in the caller's handler skips
                // the log.
                callback.onError(e);
                Logger.error("postLaporDetail" + e.getMessage());
            }
            @Override public void onSuccess(Object response) {
                callback.onSuccess(response);
                Logger.info("postLaporDetail" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // Must equal the name given to invokeStaticMethod, or the call has no route.
        contract.addItem(new RestContractItem(urlBase + "/postLaporDetail", "POST"), getClassName() + ".postLaporDetail");

        return contract;
    }
}
