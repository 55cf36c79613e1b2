/*
 * Updates one field of a citizen's record through the Masyarakat model's updateData remote method
 * over PUT. updateData packs the user id, the field name and the new value into a parameter map.
 * The JSON reply or failure goes first to the caller and then to the log.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Citizen;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CitizenDataRepository extends ModelRepository<Citizen> {

    public CitizenDataRepository() {
        super("Masyarakat", Citizen.class);
    }

    /**
     * field is sent under the intent key and userId under uid; value goes under data as given.
     */
    public void updateData (final String userId,
                             final String field,
                             final String value,
                             final JsonObjectCallback callback) {
        // One call changes one field; value is typed String, so a caller with a number or date
        // must format it as text before the call.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", userId);
        params.put("intent", field);
        params.put("data", value);

        invokeStaticMethod("updateData",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("updateData" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("updateData" + t.getMessage());
                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        // The key getClassName() + ".updateData" is what invokeStaticMethod above resolves;
        // renaming one side alone leaves the call without a route.
        c.addItem(new RestContractItem(nameForRestUrl + "/updateData", "PUT"),
                getClassName() + ".updateData");
        return c;
    }
}
