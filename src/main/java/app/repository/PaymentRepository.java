/*
 * Reads from the remote "Pembayaran" model through two custom GET routes: one lists active entries
 * as a JSON array, the other fetches one entry's detail as a JSON object. Although typed to
 * Patient, neither method builds model objects; both pass raw JSON to the caller and log it.
 * createContract registers both routes under the class name, and each method invokes the matching
 * name.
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

import app.model.Patient;
import app.util.Logger;

public class PaymentRepository extends ModelRepository<Patient>{

    public PaymentRepository(){

        super("Pembayaran",Patient.class);

    }

    public void getActive( final Adapter.JsonArrayCallback callback){

        // The active route takes no parameters, so null is passed in place of a map.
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

    public void getDetail( String id,  final Adapter.JsonObjectCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        // The id argument is sent under the parameter name "key", not "id".
        params.put("key", id );
        invokeStaticMethod("getDetail",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getDetail"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getDetail"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/active","GET"), getClassName() + ".active");
        contract.addItem(new RestContractItem(baseUrl + "/getDetail","GET"), getClassName() + ".getDetail");
        return contract;
    }
}
