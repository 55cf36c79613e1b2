/*
 * Fetches one page of the hospital list from the "Kamar" model through the GET method
 * getHospitalList. The fetch method fills a parameter map and invokes the remote method by name.
 * It passes the JSON object result or the error to the caller, and then logs it. createContract
 * adds the matching route to the inherited contract.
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

public class HospitalListRepository extends ModelRepository<Clinic> {

    public HospitalListRepository() {
        super("Kamar", Clinic.class);
    }

    /**
     * Each argument goes to a fixed server key: query to "nama", type to "tipe", page to
     * "page" and uid to "uid".
     */
    public void fetchHospitalList(String query, String type, String page, String uid, final Adapter.JsonObjectCallback callback) {

        Map<String, Object> options = new HashMap<>();
        options.put("nama", query);
        options.put("tipe", type);
        options.put("page", page);
        options.put("uid", uid);

        // The adapter parses the reply as a JSON object and passes it on unchanged.
        invokeStaticMethod("getHospitalList", options, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {

                // The caller's callback is called before logging. If the caller throws, the error
                // is never logged.
                callback.onError(t);
                Logger.error("getHospitalList"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getHospitalList"+response);

            }
        });
    }



    @Override
    public RestContract createContract() {
         // The item key "<class name>.getHospitalList" is the one invokeStaticMethod resolves. If
         // it is missing, the call has no route.
         RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(prefix + "/getHospitalList", "GET"), getClassName() + ".getHospitalList");
        return contract;
    }
}
