/*
 * Wraps two GET remote methods of the "Rumahsakit" LoopBack model, getBpjsStatus and
 * getHospitalDetail, as callback-style calls. createContract maps each method name to a route
 * under the model's REST URL. Each fetch method builds a parameter map and calls
 * invokeStaticMethod with the same name. It hands the result to the caller's callback and then
 * logs it. The class keeps no state of its own beyond what ModelRepository holds.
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

public class HospitalDetailRepository extends ModelRepository<Clinic> {


    public HospitalDetailRepository() {
        super("Rumahsakit", Clinic.class);
    }

    /**
     * The slug is not checked: HashMap takes a null value, so a null or empty slug is passed on as
     * it is.
     */
    public void fetchBpjsStatus(String slug, final Adapter.JsonObjectCallback callback) {

        Map<String, Object> options = new HashMap<>();
        options.put("slug", slug);

        invokeStaticMethod("getBpjsStatus", options, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                // The caller's callback runs before the log call in both handlers, so if the
                // caller's handler throws, that log line is skipped.
                callback.onError(t);
                Logger.error("getBpjsStatus" + t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getBpjsStatus" + response);
            }
        });
    }

    /**
     * The uid travels as an ordinary parameter under the key "uid", not as a header.
     */
    public void fetchHospitalDetail(String hospitalId, String uid, final Adapter.JsonObjectCallback callback) {

        Map<String, Object> options = new HashMap<>();
        options.put("id", hospitalId);
        options.put("uid", uid);

        // The name passed here must match the "getHospitalDetail" item that createContract
        // registers, or invokeStaticMethod finds no route to call.
        invokeStaticMethod("getHospitalDetail",options, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getHospitalDetail"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getHospitalDetail"+response);

            }
        });
    }

    @Override
    public RestContract createContract() {
        // super.createContract keeps the model's default routes. Each added item is keyed by class
        // name plus "." plus method name, which is the key invokeStaticMethod looks up, so a
        // rename must change both places together.
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(prefix + "/getHospitalDetail", "GET"), getClassName() + ".getHospitalDetail");
        contract.addItem(new RestContractItem(prefix + "/getBpjsStatus", "GET"), getClassName() + ".getBpjsStatus");
        return contract;
    }
}
