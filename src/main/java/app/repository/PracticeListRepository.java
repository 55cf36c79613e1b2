/*
 * Fetches a page of "Praktek" entries from the remote model, filtered by location, type and
 * specialty fields, through a custom GET route. getPraktekList flattens the filter JSON into
 * string parameters and invokes the name createContract registers; the raw JSON array is handed
 * back without conversion to Clinic objects.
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

public class PracticeListRepository extends ModelRepository<Clinic>{

    public PracticeListRepository(){

        super("Praktek", Clinic.class);

    }

    public void getPraktekList(JSONObject filter, final Adapter.JsonArrayCallback callback){

        // All eight keys are always sent: optString turns a missing key into an empty string and
        // any other value into its text, so a filter of {"page":2} produces page "2" and seven
        // empty parameters. A null filter throws before the request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("lokasi", filter.optString("lokasi") );
        params.put("tipe", filter.optString("tipe") );
        params.put("spesialis", filter.optString("spesialis") );
        params.put("spesialis_tipe", filter.optString("spesialis_tipe") );
        params.put("pref_one",  filter.optString("pref_one"));
        params.put("page",  filter.optString("page"));
        params.put("fk_before",  filter.optString("fk_before"));
        params.put("uid", filter.optString("uid") );
        invokeStaticMethod("getPraktekList",params,new Adapter.JsonArrayCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getPraktekList"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getPraktekList"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/getPraktekList","GET"), getClassName() + ".getPraktekList");
        return contract;
    }
}
