/*
 * Lists the rooms of one hospital from the remote "Rumahsakit" model through the "getKamarList"
 * GET remote method. getRoomList logs the payload, invokes the method and hands the JSON array to
 * the caller before logging it. createContract registers the route for that name.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Clinic;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonArrayCallback;

public class HospitalRoomRepository extends ModelRepository<Clinic> {

    public HospitalRoomRepository(){
        super("Rumahsakit", Clinic.class);
    }

    /**
     * The hospital id idRs is sent under the key "id", matching the other hospital lookups.
     */
    public void getRoomList(String idRs, final JsonArrayCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", idRs);

        // Logs the outgoing map before the request, for example {id=7}.
        Logger.info(payload.toString());

        invokeStaticMethod("getKamarList", payload, new JsonArrayCallback() {
            @Override public void onError(Throwable e) {
                // The caller's onError runs before the log, so a throw there skips logging.
                callback.onError(e);
                Logger.error("getKamarList" + e.getMessage());
            }
            @Override public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getKamarList" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();

        final String urlBase = "/" + getNameForRestUrl();

        // Must match "getKamarList"; the sorted listing uses a separate route in
        // HospitalRoomSortRepository.
        contract.addItem(new RestContractItem(urlBase + "/getKamarList", "GET"), getClassName() + ".getKamarList");

        return contract;
    }
}
