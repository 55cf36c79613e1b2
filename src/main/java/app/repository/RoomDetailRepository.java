/*
 * Fetches the details of one room from the remote "Kamar" model through the "getKamarDetail" GET
 * remote method. getRoomDetail logs the payload, invokes the method and relays the JSON object to
 * the caller before logging it. createContract registers the route for that name.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Appointment;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

public class RoomDetailRepository extends ModelRepository<Appointment> {

    public RoomDetailRepository(){
        super("Kamar", Appointment.class);
    }

    /**
     * The room id is sent under the key "id"; the single detail object comes back unchanged.
     */
    public void getRoomDetail(String roomId, final JsonObjectCallback callback) {

        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
            payload.put("id", roomId);
        // Logs the outgoing map, for example {id=21}, before the request.
        Logger.info(payload.toString());

        invokeStaticMethod("getKamarDetail", payload, new JsonObjectCallback() {
            @Override public void onError(Throwable e) {
                // Forwards first and logs after, so a throw in the caller's onError skips the log.
                callback.onError(e);
                Logger.error("getKamarDetail" + e.getMessage());
            }
            @Override public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getKamarDetail" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // Must equal "getKamarDetail" as used in invokeStaticMethod, or the call has no route.
        contract.addItem(new RestContractItem(urlBase + "/getKamarDetail", "GET"), getClassName() + ".getKamarDetail");

        return contract;
    }
}
