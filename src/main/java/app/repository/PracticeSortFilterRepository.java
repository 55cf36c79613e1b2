/*
 * Fetches a sorted and filtered page of "Praktek" entries through a custom GET route on the remote
 * model. getPraktekListWithSortAndFilter copies fourteen filter keys into string parameters,
 * invokes the name createContract registers, and passes the raw JSON array to the caller with
 * nothing added but logging. Its keys are a superset of those sent by the plain and sort-only list
 * calls.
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

public class PracticeSortFilterRepository extends ModelRepository<Clinic>{

    public PracticeSortFilterRepository(){

        super("Praktek", Clinic.class);

    }

    public void getPraktekListWithSortAndFilter( JSONObject filter, final Adapter.JsonArrayCallback callback){

        // Every key is sent even when absent from the filter, because optString yields an empty
        // string. A filter holding only {"hargamin":50000,"hargamax":200000} sends those as
        // "50000" and "200000" and the other twelve as "". Price bounds go out as text exactly as
        // given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("lokasi", filter.optString("lokasi") );
        params.put("tipe", filter.optString("tipe") );
        params.put("spesialis", filter.optString("spesialis") );
        params.put("sort", filter.optString("sort") );
        params.put("spesialis_tipe", filter.optString("spesialis_tipe") );
        params.put("pref_one", filter.optString("pref_one"));
        params.put("page", filter.optString("page"));
        params.put("uid",filter.optString("uid"));
        params.put("fk_before", filter.optString("fk_before"));
        params.put("hargamin", filter.optString("hargamin"));
        params.put("hargamax", filter.optString("hargamax"));
        params.put("waktu", filter.optString("waktu"));
        params.put("gender", filter.optString("gender"));
        params.put("hari", filter.optString("hari"));
        invokeStaticMethod("getPraktekListWithSortAndFilter",params,new Adapter.JsonArrayCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getPraktekListWithSortAndFilter"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getPraktekListWithSortAndFilter"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/getPraktekListWithSortAndFilter","GET"), getClassName() + ".getPraktekListWithSortAndFilter");
        return contract;
    }
}
