/*
 * Lists the facilities of one room from the remote "Kamar" model through the "getFasilitasKamar"
 * GET remote method. getRoomFacilities logs the payload, invokes the method and hands the JSON
 * array to the caller before logging it. createContract registers the route for that name.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Appointment;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonArrayCallback;

public class RoomFacilityRepository extends ModelRepository<Appointment> {

    public RoomFacilityRepository(){
        super("Kamar", Appointment.class);
    }

    /**
     * The room id is sent under the key "id" unchanged; the facility list is returned as a
     * JSONArray.
     */
    public void getRoomFacilities(String id, final JsonArrayCallback callback) {

        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
            payload.put("id", id);
        // Logs the outgoing map, for example {id=21}, before the request.
        Logger.info(payload.toString());

        invokeStaticMethod("getFasilitasKamar", payload, new JsonArrayCallback() {
            @Override public void onError(Throwable e) {
                // The caller's callback runs before the log line.
                callback.onError(e);
                Logger.error("getFasilitasKamar" + e.getMessage());
            }
            @Override public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getFasilitasKamar" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The entry name must equal "getFasilitasKamar" as passed to invokeStaticMethod.
        contract.addItem(new RestContractItem(urlBase + "/getFasilitasKamar", "GET"), getClassName() + ".getFasilitasKamar");

        return contract;
    }
}
