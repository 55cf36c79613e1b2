/*
 * Queries the "Kamar" model's GET method getHospitalListWithSort for one page of hospitals
 * matching a name and type, ordered by a sort value. The fetch method builds the parameter map and
 * logs it. It invokes the remote method and then relays the JSON object result or error to the
 * caller, logging after each. createContract registers the route under the model's REST URL.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Clinic;
import app.util.Logger;

public class HospitalSortRepository extends ModelRepository<Clinic> {

    public HospitalSortRepository() {
        super("Kamar", Clinic.class);
    }

    public void fetchHospitalListWithSort(String query, String type, String sortVal, String page, String uid, final Adapter.JsonObjectCallback callback) {

        // These are the same keys the filter variant uses, without "tipe_instansi". Every value is
        // a string passed through unchecked, including page and uid.
        Map<String, Object> options = new HashMap<>();
        options.put("nama", query);
        options.put("tipe", type);
        options.put("sort",sortVal);
        options.put("page", page);
        options.put("uid", uid);

        // The map is logged with every value, uid included, before the call.
        Logger.info("hospital list sort "+options);


        invokeStaticMethod("getHospitalListWithSort", options, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {

                // The callback runs before logging, so a throw from the caller's handler skips the
                // log line.
                callback.onError(t);
                Logger.error("getHospitalListWithSort"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getHospitalListWithSort"+response);

            }
        });
    }



    @Override
    public RestContract createContract() {
        // The registered name must equal the method name used in invokeStaticMethod above.
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(prefix + "/getHospitalListWithSort", "GET"), getClassName() + ".getHospitalListWithSort");
        return contract;
    }
}
