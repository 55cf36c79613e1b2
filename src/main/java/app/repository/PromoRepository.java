/*
 * Talks to the remote "Promo" model: getActive lists active promotions as a JSON array, and check
 * sends a JSON object and returns the server's JSON object. createContract registers four GET
 * routes under the class name and keeps the contract and base path in public fields. It builds the
 * getPromoDetail path from promoId at the moment it runs.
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

import app.model.Appointment;
import app.util.Logger;

public class PromoRepository extends ModelRepository<Appointment>{

    /**
     * Set by createContract; null until that method has run.
     */
    public String basePath;
    /**
     * Read only when createContract builds the getPromoDetail route; changing it afterwards does
     * not alter a contract that has already been built.
     */
    public String promoId;
    public RestContract contract;

    public PromoRepository(){

        super("Promo",Appointment.class);
    }

    public void getActive(final Adapter.JsonArrayCallback callback){
        invokeStaticMethod("active",null,new Adapter.JsonArrayCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("active"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("active"+response);
            }
        });

    }

    public void check( JSONObject data,  final Adapter.JsonObjectCallback callback){

        // The value type is Object so the whole JSONObject can be sent as one "data" parameter
        // instead of being flattened into strings as the other repositories do.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("data",data );
        invokeStaticMethod("check",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("check"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("check"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        contract = super.createContract();
        basePath = "/" + getNameForRestUrl();

        contract.addItem(new RestContractItem(basePath + "/check","GET"), getClassName() + ".check");

        contract.addItem(new RestContractItem(basePath + "/getPromoDetail/"+promoId,"GET"), getClassName() + ".getPromoDetail");

        contract.addItem(new RestContractItem(basePath + "/getAll","GET"), getClassName() + ".getAll");

        contract.addItem(new RestContractItem(basePath + "/active","GET"), getClassName() + ".active");
        return contract;
    }

}
