/*
 * Calls the Janji model's cancelledStatus remote method over PUT with a single id. cancelStatus
 * passes the JSON reply or failure to the caller before logging it.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Appointment;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JanjiCancelRepository extends ModelRepository<Appointment> {

    public JanjiCancelRepository() {
        super("Janji", Appointment.class);
    }

    public void cancelStatus (final String janjiId,
                                final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", janjiId);

        // invokeStaticMethod resolves getClassName() + ".cancelledStatus" against the contract;
        // the Java method name cancelStatus plays no part in routing.
        invokeStaticMethod("cancelledStatus",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("cancelledStatus" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("cancelledStatus" + t.getMessage());
                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        // Only this route is added here; other Janji calls are registered in the other Janji
        // repositories' contracts.
        c.addItem(new RestContractItem(nameForRestUrl + "/cancelledStatus", "PUT"),
                getClassName() + ".cancelledStatus");
        return c;
    }
}
