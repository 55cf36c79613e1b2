/*
 * Lists a hospital's rooms in a requested order from the remote "Rumahsakit" model through the
 * "getKamarListWithSort" GET remote method. getRoomListSorted sends the hospital id and the sort
 * value and logs the payload. It then relays the JSON array to the caller before logging it.
 * createContract registers the route.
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

public class HospitalRoomSortRepository extends ModelRepository<Clinic> {

    public HospitalRoomSortRepository(){
        super("Rumahsakit", Clinic.class);
    }

    /**
     * sort is sent unchanged, so its accepted values are whatever the server understands; null is
     * put into the map as is.
     */
    public void getRoomListSorted(String idRs, String sort, final JsonArrayCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", idRs);
        payload.put("sort", sort);

        // HashMap order is not fixed, so the log may read {sort=..., id=...} or the reverse.
        Logger.info(payload.toString());

        invokeStaticMethod("getKamarListWithSort", payload, new JsonArrayCallback() {
            @Override public void onError(Throwable e) {
                // Forwards before logging, so the caller is told of the failure first.
                callback.onError(e);
                Logger.error("getKamarListWithSort" + e.getMessage());
            }
            @Override public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getKamarListWithSort" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();

        final String urlBase = "/" + getNameForRestUrl();

        // Must equal the name given to invokeStaticMethod, or the call has no route.
        contract.addItem(new RestContractItem(urlBase + "/getKamarListWithSort", "GET"), getClassName() + ".getKamarListWithSort");

        return contract;
    }
}
