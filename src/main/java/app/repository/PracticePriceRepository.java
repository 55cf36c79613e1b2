/*
 * Asks the remote "Praktek" model for a maximum and minimum price matching a location, type and
 * specialty filter, through a custom GET route, and returns the raw JSON object. createContract
 * registers getMaxMinPrice under the class name, and the method invokes that name.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContractItem;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Clinic;
import app.util.Logger;

public class PracticePriceRepository extends ModelRepository<Clinic>{

    public PracticePriceRepository(){

        super("Praktek", Clinic.class);

    }

    public void getMaxMinPrice(JSONObject filter, final Adapter.JsonObjectCallback callback){

        // Only four filter keys are sent, without page, uid or sort, so a filter object built for
        // the list calls can be passed here and its extra keys are ignored. Missing keys become
        // empty strings through optString.
        Map<String, String> params = new HashMap<String, String>();
        params.put("lokasi", filter.optString("lokasi") );
        params.put("tipe", filter.optString("tipe") );
        params.put("spesialis", filter.optString("spesialis") );
        params.put("spesialis_tipe", filter.optString("spesialis_tipe") );
        invokeStaticMethod("getMaxMinPrice",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getMaxMinPrice"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getMaxMinPrice"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/getMaxMinPrice","GET"), getClassName() + ".getMaxMinPrice");
        return contract;
    }
}
