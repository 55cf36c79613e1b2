/*
 * Sends one hospital list query to the "Kamar" model through the GET method
 * getHospitalListWithSortAndFilter. It combines a name search, type, sort value, page, instance
 * type and uid. The method packs its arguments into a parameter map, logs the map, calls the
 * remote method, and then forwards the result to the caller before logging it.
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

public class HospitalFilterRepository extends ModelRepository<Clinic> {

    public HospitalFilterRepository() {
        super("Kamar", Clinic.class);
    }

    public void fetchHospitalListWithSortAndFilter(String query, String type, String sortVal, String page,String instanceType, String uid, final Adapter.JsonObjectCallback callback) {


        // All six values are strings, page included, and each goes under a fixed server key. For
        // example, query "umum" with page "2" is sent as nama=umum and page=2.
        Map<String, Object> options = new HashMap<>();
        options.put("nama", query);
        options.put("tipe", type);
        options.put("sort",sortVal);
        options.put("page", page);
        options.put("tipe_instansi",instanceType);
        options.put("uid", uid);

        // The whole map is logged, uid included, before the request is made.
        Logger.info("hospital list filter "+options);



        invokeStaticMethod("getHospitalListWithSortAndFilter", options, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {

                // The caller is told first and the log line comes after, so an exception thrown in
                // the caller's handler stops the logging.
                callback.onError(t);
                Logger.error("getHospitalListWithSortAndFilter"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getHospitalListWithSortAndFilter"+response);

            }
        });
    }



    @Override
    public RestContract createContract() {
        // The route name must match the string given to invokeStaticMethod above. The default
        // routes come from super.createContract.
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(prefix + "/getHospitalListWithSortAndFilter", "GET"), getClassName() + ".getHospitalListWithSortAndFilter");
        return contract;
    }

}
