/*
 * Fetches a sorted page of "Praktek" entries through a custom GET route on the remote model and
 * returns the raw JSON array. getPraktekListWithSort sends the same eight keys as the plain list
 * call plus "sort", then invokes the name createContract registers under the class name.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContractItem;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Clinic;
import app.util.Logger;

public class PracticeSortRepository extends ModelRepository<Clinic>{

    public PracticeSortRepository(){

        super("Praktek", Clinic.class);

    }

    public void getPraktekListWithSort( JSONObject filter, final Adapter.JsonArrayCallback callback){

        // optString turns a missing key into an empty string, so all nine parameters are always
        // present; with no "sort" in the filter the request carries sort="" and the ordering is
        // left to the server.
        Map<String, String> params = new HashMap<String, String>();
        params.put("lokasi", filter.optString("lokasi") );
        params.put("tipe", filter.optString("tipe") );
        params.put("spesialis", filter.optString("spesialis") );
        params.put("sort", filter.optString("sort") );
        params.put("spesialis_tipe", filter.optString("spesialis_tipe") );
        params.put("pref_one",  filter.optString("pref_one"));
        params.put("page",  filter.optString("page"));
        params.put("fk_before", filter.optString("fk_before"));
        params.put("uid",filter.optString("uid"));
        invokeStaticMethod("getPraktekListWithSort",params,new Adapter.JsonArrayCallback(){
            @Override
            public void onError(Throwable t) {
                // A null filter throws a NullPointerException at the first optString, before any
                // request, so this callback is never reached in that case.
                callback.onError(t);
                Logger.error("getPraktekListWithSort"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getPraktekListWithSort"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/getPraktekListWithSort","GET"), getClassName() + ".getPraktekListWithSort");
        return contract;
    }
}
